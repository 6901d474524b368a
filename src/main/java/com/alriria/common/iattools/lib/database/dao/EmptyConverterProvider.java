package com.alriria.common.iattools.lib.database.dao;

import java.util.Collections;
import java.util.List;

/**
 * Converters provider used when no converters are required.
 */
public final class EmptyConverterProvider implements ConverterProvider
{
    /**
     * Returns an immutable empty list; adding to it throws UnsupportedOperationException.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
