package com.alriria.common.iattools.lib.utils.sorting;

import java.util.Comparator;

/**
 * An implementation of {@link Comparator} interface that sorts byte arrays by their byte at index 8.
 */
public class ByteArrayComparator implements Comparator<byte[]> {

    @Override
    public int compare(byte[] first, byte[] second) {
        // Both arrays need at least 9 bytes, and bytes compare as signed values.
        return first[8] - second[8];
    }
}
