package app.resources2;

import com.alriria.facom.iattools.R;

/** Array ids the code reads, as aapt gives them in R. */
public final class ResourceArrays {
    public static final int calibration_periods = R.array.calibration_periods;
    public static final int click_count = R.array.click_count;
    public static final int favs_fragment_tags = R.array.favs_fragment_tags;
    public static final int torque_units = R.array.torque_units;
}
