/*
 * Single callback that receives a clicked Job and the view that was clicked.
 */
package com.alriria.common.iattools.lib.listeners;

import android.view.View;

import com.alriria.common.iattools.lib.model.Job;

public interface JobClickListener {
    void onJobClick(Job job, View view);
}
