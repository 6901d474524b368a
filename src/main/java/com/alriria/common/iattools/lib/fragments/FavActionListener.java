/*
 * Callbacks a favourites list sends its owner to edit, start or unfavorite a schedule.
 */
package com.alriria.common.iattools.lib.fragments;

import com.alriria.common.iattools.lib.model.Schedule;

public interface FavActionListener {

    void onEdit(Schedule schedule);

    void onStartJob(Schedule schedule);

    void onUnfavorite(Schedule schedule);
}
