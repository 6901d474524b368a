package app.resources2;

import com.alriria.facom.iattools.R;

/** Plural ids the code reads, as aapt gives them in R. */
public final class PluralIds {
    public static final int plural_degree = R.plurals.plural_degree;
}
