/*
 * Gives drawable entries fixed int IDs as static final fields of one final class, with no methods
 * or instance state. Some fields have their value in the declaration and are compile-time
 * constants. The rest are blank finals that the static block assigns when the class is
 * initialized. Both kinds share one numbering: every value starts with 0x7f08, and the values rise
 * in the order the fields are declared. No value in this class is used twice. Code reads the
 * fields directly; nothing here computes or changes them after initialization.
 */
package app.resources;

/**
 * Declaration order and value order match across both kinds of field, so a new field belongs where
 * its value fits in the sequence. For example, abc_btn_check_material_anim (0x7f08000a, static
 * block) comes just before abc_btn_check_to_on_mtrl_000 (0x7f08000b, declared here).
 */
public final class DrawableIds {
    /**
     * Blank final: the static block below must assign it exactly once, or the class does not
     * compile. Code that reads it gets the value from this class at run time, after
     * initialization.
     */
    public static final int abc_ab_share_pack_mtrl_alpha;
    /**
     * Constant field: its value is copied into any code that reads it when that code is compiled.
     * A change here only reaches such code once that code is compiled again. Reading this field
     * alone does not run the static block.
     */
    public static final int abc_action_bar_item_background_material = 0x7f080007;
    public static final int abc_btn_borderless_material;
    public static final int abc_btn_check_material;
    public static final int abc_btn_check_material_anim;
    /**
     * Fields with a value here and blank finals interleave in one numbering: 0x7f08000a goes to a
     * blank final, then 0x7f08000b and 0x7f08000c are given here.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000b;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000c;
    /**
     * Being a blank final, this field cannot be a switch case label, because case labels need
     * constant expressions; a field such as abc_btn_check_to_on_mtrl_000 can be.
     */
    public static final int abc_btn_colored_material;
    public static final int abc_btn_default_mtrl_shape;
    public static final int abc_btn_radio_material;
    public static final int abc_btn_radio_material_anim;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080011;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080012;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080013;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080014;
    public static final int abc_cab_background_internal_bg;
    public static final int abc_cab_background_top_material;
    public static final int abc_cab_background_top_mtrl_alpha;
    /**
     * After a run of three blank finals (0x7f080015 to 0x7f080017), the numbering goes on at
     * 0x7f080018 with a value given here.
     */
    public static final int abc_control_background_material = 0x7f080018;
    public static final int abc_dialog_material_background;
    public static final int abc_edit_text_material;
    public static final int abc_ic_ab_back_material;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001c;
    public static final int abc_ic_clear_material = 0x7f08001d;
    public static final int abc_ic_commit_search_api_mtrl_alpha;
    public static final int abc_ic_go_search_api_material = 0x7f08001f;
    public static final int abc_ic_menu_copy_mtrl_am_alpha;
    public static final int abc_ic_menu_cut_mtrl_alpha;
    public static final int abc_ic_menu_overflow_material = 0x7f080022;
    public static final int abc_ic_menu_paste_mtrl_am_alpha;
    public static final int abc_ic_menu_selectall_mtrl_alpha;
    public static final int abc_ic_menu_share_mtrl_alpha;
    public static final int abc_ic_search_api_material = 0x7f080026;
    public static final int abc_ic_star_black_16dp = 0x7f080027;
    public static final int abc_ic_star_black_36dp = 0x7f080028;
    public static final int abc_ic_star_black_48dp = 0x7f080029;
    public static final int abc_ic_star_half_black_16dp = 0x7f08002a;
    public static final int abc_ic_star_half_black_36dp = 0x7f08002b;
    public static final int abc_ic_star_half_black_48dp = 0x7f08002c;
    public static final int abc_ic_voice_search_api_material = 0x7f08002d;
    public static final int abc_item_background_holo_dark = 0x7f08002e;
    public static final int abc_item_background_holo_light = 0x7f08002f;
    public static final int abc_list_divider_material = 0x7f080030;
    /**
     * Assigned 0x7f080031 in the static block, so it fills the single slot between
     * abc_list_divider_material (0x7f080030) and abc_list_focused_holo (0x7f080032).
     */
    public static final int abc_list_divider_mtrl_alpha;
    public static final int abc_list_focused_holo = 0x7f080032;
    public static final int abc_list_longpressed_holo = 0x7f080033;
    public static final int abc_list_pressed_holo_dark = 0x7f080034;
    public static final int abc_list_pressed_holo_light = 0x7f080035;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080036;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f080037;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f080038;
    public static final int abc_list_selector_disabled_holo_light = 0x7f080039;
    public static final int abc_list_selector_holo_dark = 0x7f08003a;
    public static final int abc_list_selector_holo_light = 0x7f08003b;
    public static final int abc_menu_hardkey_panel_mtrl_mult;
    public static final int abc_popup_background_mtrl_mult;
    public static final int abc_ratingbar_indicator_material;
    public static final int abc_ratingbar_material;
    public static final int abc_ratingbar_small_material;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080041;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080042;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080043;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080044;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080045;
    public static final int abc_seekbar_thumb_material;
    public static final int abc_seekbar_tick_mark_material;
    public static final int abc_seekbar_track_material;
    public static final int abc_spinner_mtrl_am_alpha;
    public static final int abc_spinner_textfield_background_material;
    public static final int abc_switch_thumb_material;
    public static final int abc_switch_track_mtrl_alpha;
    public static final int abc_tab_indicator_material;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004e;
    public static final int abc_text_cursor_material;
    public static final int abc_text_select_handle_left_mtrl_dark;
    public static final int abc_text_select_handle_left_mtrl_light;
    public static final int abc_text_select_handle_middle_mtrl_dark;
    public static final int abc_text_select_handle_middle_mtrl_light;
    public static final int abc_text_select_handle_right_mtrl_dark;
    public static final int abc_text_select_handle_right_mtrl_light;
    public static final int abc_textfield_activated_mtrl_alpha;
    public static final int abc_textfield_default_mtrl_alpha;
    public static final int abc_textfield_search_activated_mtrl_alpha;
    public static final int abc_textfield_search_default_mtrl_alpha;
    public static final int abc_textfield_search_material;
    /**
     * Last field of an unbroken run: every value from 0x7f080006 to 0x7f08005b belongs to exactly
     * one field, given here or in the static block.
     */
    public static final int abc_vector_test = 0x7f08005b;
    /**
     * Values jump from 0x7f08005b to 0x7f080079; no field in this class uses the values in
     * between.
     */
    public static final int btn_checkbox_checked_mtrl = 0x7f080079;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08007a;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f08007b;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f08007c;
    public static final int btn_radio_off_mtrl = 0x7f08007d;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f08007e;
    public static final int btn_radio_on_mtrl = 0x7f08007f;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080080;
    /**
     * Another jump, to 0x7f08011a. A new field needs a value that no other field here uses, since
     * code that is only handed the int cannot tell two equal fields apart.
     */
    public static final int notification_action_background = 0x7f08011a;
    public static final int notification_bg = 0x7f08011b;
    public static final int notification_bg_low = 0x7f08011c;
    public static final int notification_bg_low_normal = 0x7f08011d;
    public static final int notification_bg_low_pressed = 0x7f08011e;
    public static final int notification_bg_normal = 0x7f08011f;
    public static final int notification_bg_normal_pressed = 0x7f080120;
    public static final int notification_icon_background = 0x7f080121;
    public static final int notification_template_icon_bg = 0x7f080122;
    public static final int notification_template_icon_low_bg = 0x7f080123;
    public static final int notification_tile_bg = 0x7f080124;
    public static final int notify_panel_notification_icon_bg = 0x7f080125;
    /**
     * The last two values, 0x7f080151 and 0x7f080152, are the highest in the class.
     */
    public static final int tooltip_frame_dark = 0x7f080151;
    public static final int tooltip_frame_light = 0x7f080152;

    // Assigned at class initialization, so these are not compile-time constants
    static {
        // The block runs once, when the class is first initialized, for instance on the first read
        // of a blank final such as this one. No assignment reads another field, so their order
        // does not change any result.
        abc_ab_share_pack_mtrl_alpha = 0x7f080006;
        abc_btn_borderless_material = 0x7f080008;
        abc_btn_check_material = 0x7f080009;
        abc_btn_check_material_anim = 0x7f08000a;
        abc_btn_colored_material = 0x7f08000d;
        abc_btn_default_mtrl_shape = 0x7f08000e;
        abc_btn_radio_material = 0x7f08000f;
        abc_btn_radio_material_anim = 0x7f080010;
        abc_cab_background_internal_bg = 0x7f080015;
        abc_cab_background_top_material = 0x7f080016;
        abc_cab_background_top_mtrl_alpha = 0x7f080017;
        abc_dialog_material_background = 0x7f080019;
        abc_edit_text_material = 0x7f08001a;
        abc_ic_ab_back_material = 0x7f08001b;
        abc_ic_commit_search_api_mtrl_alpha = 0x7f08001e;
        abc_ic_menu_copy_mtrl_am_alpha = 0x7f080020;
        abc_ic_menu_cut_mtrl_alpha = 0x7f080021;
        abc_ic_menu_paste_mtrl_am_alpha = 0x7f080023;
        abc_ic_menu_selectall_mtrl_alpha = 0x7f080024;
        abc_ic_menu_share_mtrl_alpha = 0x7f080025;
        abc_list_divider_mtrl_alpha = 0x7f080031;
        abc_menu_hardkey_panel_mtrl_mult = 0x7f08003c;
        abc_popup_background_mtrl_mult = 0x7f08003d;
        abc_ratingbar_indicator_material = 0x7f08003e;
        abc_ratingbar_material = 0x7f08003f;
        abc_ratingbar_small_material = 0x7f080040;
        // These values continue the numbering after the constant-valued scrubber fields end at
        // 0x7f080045: 0x7f080046 to 0x7f08004d, followed by abc_tab_indicator_mtrl_alpha at
        // 0x7f08004e above.
        abc_seekbar_thumb_material = 0x7f080046;
        abc_seekbar_tick_mark_material = 0x7f080047;
        abc_seekbar_track_material = 0x7f080048;
        abc_spinner_mtrl_am_alpha = 0x7f080049;
        abc_spinner_textfield_background_material = 0x7f08004a;
        abc_switch_thumb_material = 0x7f08004b;
        abc_switch_track_mtrl_alpha = 0x7f08004c;
        abc_tab_indicator_material = 0x7f08004d;
        abc_text_cursor_material = 0x7f08004f;
        abc_text_select_handle_left_mtrl_dark = 0x7f080050;
        abc_text_select_handle_left_mtrl_light = 0x7f080051;
        abc_text_select_handle_middle_mtrl_dark = 0x7f080052;
        abc_text_select_handle_middle_mtrl_light = 0x7f080053;
        abc_text_select_handle_right_mtrl_dark = 0x7f080054;
        abc_text_select_handle_right_mtrl_light = 0x7f080055;
        abc_textfield_activated_mtrl_alpha = 0x7f080056;
        abc_textfield_default_mtrl_alpha = 0x7f080057;
        abc_textfield_search_activated_mtrl_alpha = 0x7f080058;
        abc_textfield_search_default_mtrl_alpha = 0x7f080059;
        // Final assignment, 0x7f08005a. Once the block finishes, each of the blank finals declared
        // above holds its value.
        abc_textfield_search_material = 0x7f08005a;
    }
}
