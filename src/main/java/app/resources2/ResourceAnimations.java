package app.resources2;

import com.alriria.facom.iattools.R;

/** Animation ids the code loads, as aapt gives them in R. */
public final class ResourceAnimations {
    public static final int drag_animation_translate_in = R.anim.drag_animation_translate_in;
    public static final int item_animation_collapse = R.anim.item_animation_collapse;
    public static final int item_animation_collapse_shadow = R.anim.item_animation_collapse_shadow;
    public static final int item_animation_fall_down = R.anim.item_animation_fall_down;
    public static final int spin_animation = R.anim.spin_animation;
}
