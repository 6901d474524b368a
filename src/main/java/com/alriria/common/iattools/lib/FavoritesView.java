/*
 * The favorites screen that FavoritesPresenter drives: progress, the favorites list, refresh
 * requests, and the outcome of deletes and job updates.
 */
package com.alriria.common.iattools.lib;

import com.alriria.common.iattools.lib.model.Schedule;

import java.util.ArrayList;

public interface FavoritesView {
    void showProgress(boolean alert);

    void onJobUpdated();

    void hideProgress();

    void showFavorites(ArrayList<Schedule> favorites);

    void onRefreshRequested();

    void onFavoriteDeleted();
}
