/*
 * Runnable that, when run, asks the add-product activity to show its connect-again dialog.
 */
package com.alriria.common.iattools.lib.activities;

class ReloadProductRunnable implements Runnable {
    final BaseAddProductActivity activity;

    ReloadProductRunnable(BaseAddProductActivity a) {
        activity = a;
    }

    @Override
    public void run() {
        activity.showConnectAgainDialog();
    }
}
