package com.alriria.common.iattools.lib.utils.filters;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of {@link InputFilter} interface that allows only integer inputs in the format {@code "\\d{0,3}?"}
 */
public class IntegerInputFilter implements InputFilter {

    private Pattern pattern;

    public IntegerInputFilter() {
        // Allows zero to three digits with nothing else, so an empty field is valid and "1234" is
        // not.
        pattern = Pattern.compile("^\\d{0,3}?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        Matcher matcher;
        String destString = dest.toString();

        // Builds the text as it would look after the edit and tests that. Returning "" rejects the
        // edit; null accepts it.
        if (!destString.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(destString.substring(0, dstart));

            if (!source.toString().isEmpty()) {
                stringBuilder.append(source);
                stringBuilder.append(dest.toString().substring(dend, destString.length()));
            } else {
                // An empty source is treated as deleting the characters from dstart to dend.
                stringBuilder.append(dest.toString().substring(dend, destString.length()));
            }

            matcher = pattern.matcher(stringBuilder.toString());

        } else {
            matcher = pattern.matcher(source);
        }
        if (!matcher.matches()) {
            return "";
        } else {
            return null;
        }
    }
}
