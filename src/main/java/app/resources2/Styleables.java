/*
 * Pairs the ValueWrenchHeader attribute id array with each attribute's index in it, for use with
 * obtainStyledAttributes and the TypedArray getters.
 */
package app.resources2;

import com.alriria.facom.iattools.R;

/** The ValueWrenchHeader styleable the header view reads, as aapt gives it in R. */
public final class Styleables {
    public static final int[] ValueWrenchHeader = R.styleable.ValueWrenchHeader;
    /**
     * These indexes fit only a TypedArray obtained with ValueWrenchHeader, not one obtained with
     * FormAttrs.
     */
    public static final int ValueWrenchHeader_cornerRadius = R.styleable.ValueWrenchHeader_cornerRadius;
    public static final int ValueWrenchHeader_jobTextColor = R.styleable.ValueWrenchHeader_jobTextColor;
    public static final int ValueWrenchHeader_jobTextSize = R.styleable.ValueWrenchHeader_jobTextSize;
    public static final int ValueWrenchHeader_modeTextColor = R.styleable.ValueWrenchHeader_modeTextColor;
    public static final int ValueWrenchHeader_modeTextSize = R.styleable.ValueWrenchHeader_modeTextSize;
    public static final int ValueWrenchHeader_nameTextColor = R.styleable.ValueWrenchHeader_nameTextColor;
    public static final int ValueWrenchHeader_nameTextSize = R.styleable.ValueWrenchHeader_nameTextSize;
}
