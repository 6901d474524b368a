/*
 * Passes history progress on to a dialog's counter, posting each value to the UI thread of the
 * fragment's activity. Updates are dropped when the fragment has no activity or the dialog is
 * null, and exceptions are only printed.
 */
package com.alriria.common.iattools.lib.fragments;

import android.app.Activity;

import com.alriria.common.iattools.lib.database.history.HistoryUtils;

class ProgressForwarder implements HistoryUtils.ProgressListener {
    final ToolJobFragment fragment;
    final AlertImageDialogFragment progressTarget;

    ProgressForwarder(ToolJobFragment toolJobFragment, AlertImageDialogFragment progressTarget) {
        fragment = toolJobFragment;
        this.progressTarget = progressTarget;
    }

    @Override
    public void onProgress(float progress) {
        try {
            Activity activity = fragment.getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (progressTarget != null) {
                        progressTarget.setCounter(progress);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
