/*
 * Exposes the app's colour resource ids under fields of the same names, so code in this package
 * can reach them without importing R. Each value is an id, not a colour: it has to be resolved,
 * for example with ContextCompat.getColor(context, ResourceColors.color_red), before it is drawn.
 */
package app.resources2;

import com.alriria.facom.iattools.R;

/** Colour ids the code reads, as aapt gives them in R. */
public final class ResourceColors {
    /**
     * Each field copies the R.color field of the same name, so renaming or deleting a colour
     * resource stops this class from compiling rather than failing at run time.
     */
    public static final int bg_main_toolbar = R.color.bg_main_toolbar;
    /**
     * Passing one of these ids where a colour int is expected draws a wrong colour without any
     * error, since both are plain ints.
     */
    public static final int calibration_ok = R.color.calibration_ok;
    public static final int calibration_required = R.color.calibration_required;
    public static final int calibration_soon = R.color.calibration_soon;
    public static final int color_black = R.color.color_black;
    /**
     * Eight ids share the color_form_input_box_ prefix; nothing in this class ties them to the
     * FormAttrs attributes of similar names, so each must be changed on its own.
     */
    public static final int color_form_input_box_borderline = R.color.color_form_input_box_borderline;
    public static final int color_form_input_box_error = R.color.color_form_input_box_error;
    public static final int color_form_input_box_hint = R.color.color_form_input_box_hint;
    public static final int color_form_input_box_input = R.color.color_form_input_box_input;
    public static final int color_form_input_box_line_warning = R.color.color_form_input_box_line_warning;
    public static final int color_form_input_box_title = R.color.color_form_input_box_title;
    public static final int color_form_input_box_underline = R.color.color_form_input_box_underline;
    public static final int color_form_input_box_warning = R.color.color_form_input_box_warning;
    public static final int color_opaque_white = R.color.color_opaque_white;
    public static final int color_red = R.color.color_red;
    public static final int color_transparent = R.color.color_transparent;
    public static final int color_white = R.color.color_white;
    public static final int dialog_button_color = R.color.dialog_button_color;
    /**
     * The fill_task_card ids come in angle and torque variants; a colour added to R for a new
     * state needs its own line here before callers can use it through this class.
     */
    public static final int fill_task_card_background_angle = R.color.fill_task_card_background_angle;
    public static final int fill_task_card_progress_angle_exceeded = R.color.fill_task_card_progress_angle_exceeded;
    public static final int fill_task_card_progress_angle_normal = R.color.fill_task_card_progress_angle_normal;
    public static final int fill_task_card_progress_angle_success = R.color.fill_task_card_progress_angle_success;
    public static final int fill_task_card_progress_torque_normal = R.color.fill_task_card_progress_torque_normal;
    public static final int fill_task_card_progress_torque_over_torqued = R.color.fill_task_card_progress_torque_over_torqued;
    public static final int fill_task_card_progress_torque_success = R.color.fill_task_card_progress_torque_success;
    public static final int fill_task_card_start = R.color.fill_task_card_start;
    public static final int stroke_task_card_border_angle = R.color.stroke_task_card_border_angle;
    public static final int text_color_history_value = R.color.text_color_history_value;
    public static final int text_wrench_body_job_name = R.color.text_wrench_body_job_name;
    public static final int text_wrenchheader_mode = R.color.text_wrenchheader_mode;
    public static final int text_wrenchheader_name = R.color.text_wrenchheader_name;
    public static final int text_wrenchheader_torque = R.color.text_wrenchheader_torque;
}
