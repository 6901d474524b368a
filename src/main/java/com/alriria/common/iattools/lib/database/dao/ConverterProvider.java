/*
 * Declares no methods; EmptyConverterProvider implements it, adding only a static method.
 */
package com.alriria.common.iattools.lib.database.dao;

public interface ConverterProvider {
}
