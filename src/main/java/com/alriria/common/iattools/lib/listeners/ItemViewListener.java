/*
 * Single callback that receives a clicked JobRecord together with its view.
 */
package com.alriria.common.iattools.lib.listeners;

import android.view.View;

import com.alriria.common.iattools.lib.database.entity.JobRecord;

public interface ItemViewListener {
    void onItemClick(JobRecord record, View v);
}
