/*
 * Accepts or rejects each edit by building the text as it would read afterwards, the dest prefix
 * plus source plus dest suffix, or source alone when the field is empty, and matching it against
 * up to four digits with an optional dot or comma and at most one decimal digit. Returning null
 * keeps the edit and "" rejects it.
 */
package com.alriria.common.iattools.lib.utils.filters;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
    private Pattern pattern;

    public DecimalInputFilter() {
        // "1234,5" and "" match; "12345" and "1.25" do not.
        pattern = Pattern.compile("^\\d{0,4}([\\.\\,]\\d{0,1})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        Matcher matcher;
        String destString = dest.toString();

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
            // A rejected deletion of just a separator returns it to put it back, so removing ","
            // from "1234,5" restores the comma rather than leaving "12345".
            if (source.equals("")) {
                String deletedText = destString.substring(dstart, dend);
                if (deletedText.equals(".") || deletedText.equals(","))
                    return deletedText;
            }
            return "";
        } else {
            return null;
        }
    }
}
