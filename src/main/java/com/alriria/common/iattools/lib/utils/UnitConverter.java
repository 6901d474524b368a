/*
 * Converts torque values between Nm and lbf.ft, lbf.in and kg.cm, and parses and formats decimal
 * strings. convertFromNm and convertToNm choose a conversion by unit name and return the value
 * unchanged for any other unit. Each conversion logs its result. All parsing and formatting share
 * one static US-locale DecimalFormat, and each method sets its pattern again before using it.
 */
package com.alriria.common.iattools.lib.utils;

import android.util.Log;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class UnitConverter {
    /**
     * With the US locale, the point is the decimal separator for both parsing and formatting.
     * applyPattern changes this single shared instance.
     */
    private static final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);

    /**
     * Both spellings of a unit use the same factor. For example, 10 Nm with "Ft-Lbs" gives 10 *
     * 0.737562 = 7.37562, while with "Nm" it stays 10.
     */
    public static double convertFromNm(double value, String unit) {
        double retVal = value;
        if ("lbf.ft".equals(unit) || "Ft-Lbs".equals(unit)) {
            retVal = nmToLbfFt(value);
        } else if ("lbf.in".equals(unit) || "In-Lbs".equals(unit)) {
            retVal = nmToLbfIn(value);
        } else if ("kg.cm".equals(unit)) {
            retVal = nmToKgCm(value);
        }
        return retVal;
    }

    /**
     * The inverse of convertFromNm, dividing by the same factors, so 7.37562 with "lbf.ft" gives
     * back 10.
     */
    public static double convertToNm(double value, String unit) {
        double retVal = value;
        if ("lbf.ft".equals(unit) || "Ft-Lbs".equals(unit)) {
            retVal = lbfFtToNm(value);
        } else if ("lbf.in".equals(unit) || "In-Lbs".equals(unit)) {
            retVal = lbfInToNm(value);
        } else if ("kg.cm".equals(unit)) {
            retVal = kgCmToNm(value);
        }
        return retVal;
    }

    public static double nmToLbfFt(double nm) {
        double retVal = nm * 0.737562D;
        Log.d("UnitUtils", String.valueOf(retVal));
        return retVal;
    }

    public static double lbfFtToNm(double lbfFt){
        double retVal = lbfFt / 0.737562D;
        Log.d("UnitUtils", String.valueOf(retVal));
        return retVal;
    }
    public static double lbfInToNm(double lbfIn){
        double retVal = lbfIn / 8.850745D;
        Log.d("UnitUtils", String.valueOf(retVal));
        return retVal;
    }

    public static double kgCmToNm(double kgCm){
        double retVal = kgCm / 10.197162D;
        Log.d("UnitUtils", String.valueOf(retVal));
        return retVal;
    }

    public static double nmToLbfIn(double nm) {
        double retVal = nm * 8.850745D;
        Log.d("UnitUtils", String.valueOf(retVal));
        return retVal;
    }

    public static double nmToKgCm(double nm) {
        double retVal = nm * 10.197162D;
        Log.d("UnitUtils", String.valueOf(retVal));
        return retVal;
    }

    public static double parseDecimal(String chars) throws ParseException {
        // A decimal comma, which the input filters allow, reads as the point: "12,5" is 12.5.
        chars = chars.replace(',', '.');
        // When there is exactly one point, the string is cut to keep one digit after it. For
        // "12.345", the length 6 minus 3 digits plus 1 gives end index 4, so "12.3" is parsed.
        // With no point, or with more than one, the whole string is parsed.
        String[] split = chars.split("\\.");
        decimalFormat.applyPattern("#.##");
        if (split.length == 2) {
            String substring = chars.substring(0, chars.length() - split[1].length() + 1);
            return decimalFormat.parse(substring).doubleValue();
        }
        return decimalFormat.parse(chars).doubleValue();
    }

    public static String normalizeDecimal(double decimal) {
        try {
            // Passes the number through parseDecimal, so 1.25 becomes "1.2". A parse failure
            // returns an empty string.
            return String.valueOf(parseDecimal(String.valueOf(decimal)));
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Builds a pattern with precision zeros after the point; 2 gives "#.00", so 3.14159 formats as
     * "3.14". Zero always returns "0.0", whatever the precision.
     */
    public static String formatWithPrecision(double val, int precision) {
        if (val == 0.0D) {
            return "0.0";
        } else {
            StringBuilder stb = new StringBuilder();
            stb.append("#.");
            for(int i = 0;i < precision; i++){
                stb.append("0");
            }
            decimalFormat.applyPattern(stb.toString());
            return decimalFormat.format(val);
        }
    }

    /**
     * The range max sets the number of digits: three below 2.1, two below 20.1, otherwise one. The
     * int cast truncates rather than rounds, so val 3.149 with max 15 gives (int) 314.9 = 314,
     * then 3.14, shown as "3.14". Because the pattern starts with #, 0.5 shows as ".50".
     */
    public static String formatAdaptive(double val, double maxRangeVal) {
        if (val == 0.0D) {
            return "0.0";
        } else {
            String format;
            int mult;

            if (maxRangeVal < 2.1) {
                mult = 1000;
                format = "#.000";
            } else if (maxRangeVal < 20.1) {
                mult = 100;
                format = "#.00";
            } else {
                mult = 10;
                format = "#.0";
            }

            decimalFormat.applyPattern(format);
            return decimalFormat.format((int) (val * mult) / (double) mult);
        }
    }

    /**
     * Rounds half up to one decimal, using a BigDecimal built from the double's exact binary
     * value, so 2.25 gives 2.3.
     */
    public static double roundToOneDecimal(double value) {
        return new BigDecimal(value).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
