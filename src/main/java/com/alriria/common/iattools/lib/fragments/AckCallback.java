package com.alriria.common.iattools.lib.fragments;

import android.util.Log;

import com.google.common.util.concurrent.j_2;

class AckCallback implements j_2<Void> {

    final CommandReadCallback readCallback;

    AckCallback(CommandReadCallback readCallback) {
        this.readCallback = readCallback;
    }

    @Override
    public void a(Throwable t) {
        Log.e(ToolJobFragment.logTag, "Result onFailure: ", t);
    }

    @Override
    public void b(Void result) {
        readCallback.fragment.readJobFromWrench(readCallback.serial, readCallback.job, readCallback.startNewFromHistory, readCallback.startIndex, readCallback.endIndex);
    }
}
