/*
 * Builds comma-separated rows on a FileWriter one field at a time, and reads a text asset from the
 * app's assets as UTF-8. Each append method writes its value and then a comma, and appendNewLine
 * ends the row.
 */
package com.alriria.common.iattools.lib.utils;

import android.content.Context;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class CsvWriter {

    /**
     * A null value writes only the comma and leaves an empty field. Every field, including the
     * last one in a row, is followed by a comma, so appending 1.5, then null, then a newline gives
     * "1.5,,\n".
     */
    public static void appendDouble(FileWriter writer, Double value) throws IOException {
        if (value!=null)
            writer.append(String.valueOf(value));
        writer.append(",");
    }
    public static void appendInteger(FileWriter writer, Integer value) throws IOException {
        if (value!=null)
            writer.append(String.valueOf(value));
        writer.append(",");
    }
    public static void appendLong(FileWriter writer, Long value) throws IOException {
        if (value!=null)
            writer.append(String.valueOf(value));
        writer.append(",");
    }
    public static void appendString(FileWriter writer, String value) throws IOException {
        if (value!=null)
            writer.append(value);
        writer.append(",");
    }
    public static void appendNewLine(FileWriter writer) throws IOException {
        writer.append("\n");
    }

    public static String readAssetText(Context context, String path) throws IOException {
        InputStream inputStream = context.getAssets().open(path);
        try {
            // The buffer is sized from available() and filled by a single read call before it is
            // decoded. The stream is closed in the finally block even if reading or decoding
            // throws.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            return new String(buffer, "UTF-8");
        } finally {
            inputStream.close();
        }
    }
}
