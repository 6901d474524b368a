/*
 * Shows and hides a progress indicator, with an alert flag when showing.
 */
package com.alriria.common.iattools.lib;

public interface ProgressView {
    void showProgress(boolean alert);

    void hideProgress();
}
