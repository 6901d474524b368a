/*
 * Callbacks that JobHistoryController uses to hand loaded jobs and event records to its screen,
 * plus the Context it needs for preferences.
 */
package com.alriria.common.iattools.lib;

import android.content.Context;

import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.model.Job;

import java.util.ArrayList;
import java.util.List;

public interface JobHistoryView {

    void onJobUpdated();

    void showJobs(ArrayList<Job> jobs);

    void showEvents(List<JobRecord> records);

    void showError();

    Context getContext();

    void hideProgress();
}
