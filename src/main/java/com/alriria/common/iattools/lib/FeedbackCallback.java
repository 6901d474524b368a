/*
 * Single no-argument callback signalling that an operation has completed.
 */
package com.alriria.common.iattools.lib;

public interface FeedbackCallback {
    void onComplete();
}
