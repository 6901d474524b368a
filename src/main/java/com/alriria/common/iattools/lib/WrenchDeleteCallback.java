/*
 * The callback WrenchDeleter calls once a wrench has been removed.
 */
package com.alriria.common.iattools.lib;

public interface WrenchDeleteCallback {
    void onWrenchDeleted();
}
