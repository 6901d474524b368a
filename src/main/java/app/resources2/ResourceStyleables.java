/*
 * Holds the FormAttrs attribute id array together with the position of each attribute in it. A
 * caller passes FormAttrs to obtainStyledAttributes, reads each value from the returned TypedArray
 * at the matching index, then recycles the TypedArray.
 */
package app.resources2;

import com.alriria.facom.iattools.R;

/** The FormAttrs styleable the form views read, as aapt gives it in R. */
public final class ResourceStyleables {
    /**
     * This is the same array object as in R, not a copy, so writing into it would change what
     * every caller passes to obtainStyledAttributes.
     */
    public static final int[] FormAttrs = R.styleable.FormAttrs;
    /**
     * Each FormAttrs_ constant is an index into FormAttrs, not an attribute id; using it with a
     * TypedArray from another styleable reads the wrong attribute.
     */
    public static final int FormAttrs_below_hint_text = R.styleable.FormAttrs_below_hint_text;
    public static final int FormAttrs_borderline_color = R.styleable.FormAttrs_borderline_color;
    public static final int FormAttrs_borderline_width = R.styleable.FormAttrs_borderline_width;
    /**
     * An index only says where the value sits; its type and default come from the getter the
     * caller picks, for example getBoolean(FormAttrs_enable, false).
     */
    public static final int FormAttrs_enable = R.styleable.FormAttrs_enable;
    public static final int FormAttrs_error_color = R.styleable.FormAttrs_error_color;
    public static final int FormAttrs_error_size = R.styleable.FormAttrs_error_size;
    public static final int FormAttrs_error_text = R.styleable.FormAttrs_error_text;
    public static final int FormAttrs_hint_color = R.styleable.FormAttrs_hint_color;
    public static final int FormAttrs_hint_text = R.styleable.FormAttrs_hint_text;
    public static final int FormAttrs_info_body = R.styleable.FormAttrs_info_body;
    public static final int FormAttrs_info_option = R.styleable.FormAttrs_info_option;
    public static final int FormAttrs_info_title = R.styleable.FormAttrs_info_title;
    public static final int FormAttrs_input_allCaps = R.styleable.FormAttrs_input_allCaps;
    public static final int FormAttrs_input_color = R.styleable.FormAttrs_input_color;
    public static final int FormAttrs_input_fontFamily = R.styleable.FormAttrs_input_fontFamily;
    public static final int FormAttrs_input_letterSpacing = R.styleable.FormAttrs_input_letterSpacing;
    public static final int FormAttrs_input_lineSpacingExtra = R.styleable.FormAttrs_input_lineSpacingExtra;
    public static final int FormAttrs_input_paddingVertical = R.styleable.FormAttrs_input_paddingVertical;
    public static final int FormAttrs_input_size = R.styleable.FormAttrs_input_size;
    public static final int FormAttrs_input_string_fontFamily = R.styleable.FormAttrs_input_string_fontFamily;
    /**
     * Indexes come from R, so the positions stay right when attributes are added to the
     * declare-styleable and R is generated again.
     */
    public static final int FormAttrs_input_text = R.styleable.FormAttrs_input_text;
    public static final int FormAttrs_input_type = R.styleable.FormAttrs_input_type;
    public static final int FormAttrs_show_icon = R.styleable.FormAttrs_show_icon;
    public static final int FormAttrs_spinner_list = R.styleable.FormAttrs_spinner_list;
    public static final int FormAttrs_title_allCaps = R.styleable.FormAttrs_title_allCaps;
    public static final int FormAttrs_title_color = R.styleable.FormAttrs_title_color;
    public static final int FormAttrs_title_fontFamily = R.styleable.FormAttrs_title_fontFamily;
    public static final int FormAttrs_title_size = R.styleable.FormAttrs_title_size;
    public static final int FormAttrs_title_text = R.styleable.FormAttrs_title_text;
    public static final int FormAttrs_underline_color = R.styleable.FormAttrs_underline_color;
    public static final int FormAttrs_underline_height = R.styleable.FormAttrs_underline_height;
    public static final int FormAttrs_warning_color = R.styleable.FormAttrs_warning_color;
    public static final int FormAttrs_warning_underline_color = R.styleable.FormAttrs_warning_underline_color;
}
