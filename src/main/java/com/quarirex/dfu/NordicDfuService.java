/*
 * Subclasses the Nordic DFU library's base service. Its progress notification opens
 * TrampolineActivity and debug mode is always reported on. onTaskRemoved is overridden empty, so
 * the base class handling is skipped.
 */
package com.quarirex.dfu;

import android.app.Activity;
import android.content.Intent;

import no.nordicsemi.android.dfu.DfuBaseService;

public class NordicDfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return TrampolineActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return true;
    }

    // Intentionally does nothing when the task is removed.
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }
}
