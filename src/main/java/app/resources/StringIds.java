/*
 * Gives string entries fixed int IDs, all starting with 0x7f0f and rising in declaration order
 * without repeats. Fields with a value here are compile-time constants. The blank finals are set
 * once in the static block.
 */
package app.resources;

public final class StringIds {
    /**
     * Compile-time constant, copied into callers when they are compiled, so a changed value needs
     * those callers compiled again.
     */
    public static final int abc_action_bar_home_description = 0x7f0f0006;
    public static final int abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = 0x7f0f0008;
    public static final int abc_action_mode_done = 0x7f0f0009;
    public static final int abc_activity_chooser_view_see_all = 0x7f0f000a;
    public static final int abc_activitychooserview_choose_application = 0x7f0f000b;
    public static final int abc_capital_off = 0x7f0f000c;
    public static final int abc_capital_on = 0x7f0f000d;
    /**
     * Ten blank finals in a row take 0x7f0f000e to 0x7f0f0017, between abc_capital_on and
     * abc_search_hint.
     */
    public static final int abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label;
    public static final int abc_search_hint = 0x7f0f0018;
    public static final int abc_searchview_description_clear = 0x7f0f0019;
    public static final int abc_searchview_description_query = 0x7f0f001a;
    public static final int abc_searchview_description_search;
    public static final int abc_searchview_description_submit = 0x7f0f001c;
    public static final int abc_searchview_description_voice = 0x7f0f001d;
    public static final int abc_shareactionprovider_share_with = 0x7f0f001e;
    public static final int abc_shareactionprovider_share_with_application = 0x7f0f001f;
    public static final int abc_toolbar_collapse_description = 0x7f0f0020;
    /**
     * The numbering jumps from 0x7f0f0020 to 0x7f0f016b here.
     */
    public static final int search_menu_title = 0x7f0f016b;
    public static final int status_bar_notification_info_overflow = 0x7f0f0188;

    // Assigned at class initialization, so these are not compile-time constants
    static {
        // Runs once on class initialization and assigns each blank final exactly once.
        abc_action_bar_up_description = 0x7f0f0007;
        abc_menu_alt_shortcut_label = 0x7f0f000e;
        abc_menu_ctrl_shortcut_label = 0x7f0f000f;
        abc_menu_delete_shortcut_label = 0x7f0f0010;
        abc_menu_enter_shortcut_label = 0x7f0f0011;
        abc_menu_function_shortcut_label = 0x7f0f0012;
        abc_menu_meta_shortcut_label = 0x7f0f0013;
        abc_menu_shift_shortcut_label = 0x7f0f0014;
        abc_menu_space_shortcut_label = 0x7f0f0015;
        abc_menu_sym_shortcut_label = 0x7f0f0016;
        abc_prepend_shortcut_label = 0x7f0f0017;
        // Fills 0x7f0f001b, the one gap between abc_searchview_description_query and
        // abc_searchview_description_submit.
        abc_searchview_description_search = 0x7f0f001b;
    }
}
