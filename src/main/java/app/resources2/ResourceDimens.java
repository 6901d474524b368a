/*
 * Exposes the dimension resource ids under their R names. Values are ids;
 * getResources().getDimensionPixelSize(ResourceDimens.floating_menu) turns one into pixels for the
 * current screen density.
 */
package app.resources2;

import com.alriria.facom.iattools.R;

/** Dimension ids the code reads, as aapt gives them in R. */
public final class ResourceDimens {
    /**
     * A missing dimen resource breaks compilation here, as each field reads R directly.
     */
    public static final int alert_options_margin = R.dimen.alert_options_margin;
    public static final int floating_menu = R.dimen.floating_menu;
    public static final int margin_wrenchheader_top = R.dimen.margin_wrenchheader_top;
    public static final int radius_wrenchheader_corner = R.dimen.radius_wrenchheader_corner;
    public static final int size_form_input_box_error = R.dimen.size_form_input_box_error;
    public static final int size_form_input_box_title = R.dimen.size_form_input_box_title;
    public static final int textsize_wrenchheader_mode = R.dimen.textsize_wrenchheader_mode;
    public static final int textsize_wrenchheader_name = R.dimen.textsize_wrenchheader_name;
    public static final int textsize_wrenchheader_torque = R.dimen.textsize_wrenchheader_torque;
}
