/*
 * Chains one step of the job read: once the command write completes, it asks the fragment to read
 * again, passing the serial, job, flag and index range held by the CommandReadCallback; failures
 * are only logged.
 */
package com.alriria.common.iattools.lib.fragments;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;

class AckCallback implements FutureCallback<Void> {

    final CommandReadCallback readCallback;

    AckCallback(CommandReadCallback readCallback) {
        this.readCallback = readCallback;
    }

    @Override
    public void onFailure(Throwable t) {
        Log.e(ToolJobFragment.logTag, "Result onFailure: ", t);
    }

    @Override
    public void onSuccess(Void result) {
        readCallback.fragment.readJobValues(readCallback.serial, readCallback.job, readCallback.startNewFromHistory, readCallback.startIndex, readCallback.endIndex);
    }
}
