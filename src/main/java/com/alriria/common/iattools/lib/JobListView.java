/*
 * Screen callbacks that JobSaveController drives around its database work: progress through
 * ProgressView, then the empty state and a list refresh.
 */
package com.alriria.common.iattools.lib;

import com.alriria.common.iattools.lib.model.Job;

public interface JobListView extends ProgressView {

    void showEmpty();

    void refreshList();

    void updateFavorite(Job job, boolean isFavorite);

    void reload();

    void setJobEnabled(Job job, boolean enable);

    void updateStatus(Job job, int complite);

    void showJobMenu(Job job);
}
