/*
 * Receives a count, a progress percentage and a final result with a path and a message.
 */
package com.alriria.common.iattools.lib;

public interface JobLoadCallback {
    void onCountLoaded(Integer count);

    void onResult(Boolean ok, String path, String message);

    void onProgress(int percent);
}
