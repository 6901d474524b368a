/*
 * Exports either event history or created-job records to files under a storage directory. load
 * picks the query, and a worker task reads the matching summaries into events or jobs. onMessage,
 * on the tag each task was queued with, hands that list to the matching exporter along with the
 * callback, resources and directory. The lists are fields because they pass from the worker task
 * to onMessage, and each load replaces the one it fills.
 */
package com.alriria.common.iattools.lib;

import android.content.res.Resources;
import android.os.Message;

import com.alriria.common.iattools.lib.database.DatabaseExecutor;
import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.database.model.JobEntry;
import com.alriria.common.iattools.lib.database.model.LogRecord;
import com.alriria.common.iattools.lib.files.EventHistoryExporter;
import com.alriria.common.iattools.lib.files.JobsCreatedExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobLoader implements DatabaseExecutor.ResultListener {
    private SmartConnectDB database;
    private List<LogRecord> events;
    private List<JobEntry> jobs;
    private JobLoadCallback callback;
    private Resources resources;
    private File storageDir;
    private final DatabaseExecutor taskRunner;

    public JobLoader(SmartConnectDB database, JobLoadCallback callback, Resources resources, File dir) {
        this.database = database;
        this.taskRunner = new DatabaseExecutor(database, this);
        this.callback = callback;
        this.resources = resources;
        this.storageDir = dir;
    }

    private void loadEvents(final int type, final Date from, final Date to) {
        taskRunner.runAsyncWithMessage(new Runnable() {
            @Override
            public void run() {
                List<Integer> ids = buildTypeIds(type);
                // A null from or to means no date range, so all summaries for the ids are read.
                if(from == null || to == null){
                    events = database.getNotificationDao().getSummaries(ids);
                }else{
                    events = database.getNotificationDao().getSummariesBetween(ids, from, to);
                }

            }
        }, "get_events");
    }

    private void loadJobs(final int type, final Date from, final Date to) {
        taskRunner.runAsyncWithMessage(new Runnable() {
            @Override
            public void run() {
                List<Integer> ids = buildTypeIds(type);
                if(from == null || to == null){
                    jobs = database.getJobHistoryDao().getSummaries(ids);
                } else {
                    jobs = database.getJobHistoryDao().getSummariesBetween(ids, from, to);
                }
            }
        }, "get_jobs");
    }

    /**
     * Type 0 means all types and expands to ids 1, 2 and 3. Any other value is used alone, so 2
     * gives a list holding only 2.
     */
    private List<Integer> buildTypeIds(int type){
        List<Integer> ids = new ArrayList<>();
        if (type == 0) {
            ids.add(1);
            ids.add(2);
            ids.add(3);
        } else {
            ids.add(type);
        }

        return ids;
    }

    /**
     * Only tagged tasks are queued here, so the export is driven from onMessage instead.
     */
    @Override
    public void onComplete() {
        // NOP
    }

    @Override
    public void onMessage(Message message) {
        String cmd = (String) message.obj;
        switch (cmd) {
            case "get_events":
                if(this.callback != null) {
                    // Reports the number of events read through onProgress before exporting. This
                    // call is skipped when there is no callback, but the exporter still receives
                    // the null callback.
                    this.callback.onProgress(events.size());
                }
                new EventHistoryExporter(events, this.callback, resources, storageDir).execute();
                break;
            case "get_jobs":
                new JobsCreatedExporter(jobs, this.callback, resources, storageDir).execute();
                break;
            default:
        }
    }

    /**
     * queryType 0 exports events, 1 exports jobs, and other values do nothing. rangeType is the
     * type filter passed to buildTypeIds, not a date range.
     */
    public void load(final int queryType, final int rangeType, final Date from, final Date to){
        switch (queryType){
            case 0:
                loadEvents(rangeType, from, to);
                break;
            case 1:
                loadJobs(rangeType, from, to);
                break;
        }
    }
}
