/*
 * Callbacks a job view sends to its host for confirmations, dismissal, favorite changes and
 * options chosen at a list position.
 */
package com.alriria.common.iattools.lib.utils.customviews;

import android.view.View;

import com.alriria.common.iattools.lib.model.Job;

public interface WrenchJobListener
{
    void confirmAction(Runnable action, Runnable dismissAction);
    void onDismiss();
    void onFavoriteChanged(Job job);
    void onOptionChosen(int groupPosition, int taskPosition, int bindPosition, View view, int viewHolderType, String data);

}
