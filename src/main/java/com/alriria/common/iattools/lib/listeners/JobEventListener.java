/*
 * Callbacks for selecting a job, a job's long progress value, and an entered file name, password
 * and title.
 */
package com.alriria.common.iattools.lib.listeners;

import com.alriria.common.iattools.lib.model.Job;

public interface JobEventListener {
    void onJobSelected(Job job);
    void onJobProgress(Job job, long p);
    void onTextEntered(String fileName, String password, String title);
}
