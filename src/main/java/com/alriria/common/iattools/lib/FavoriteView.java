/*
 * A progress view that can also show a count or an empty state.
 */
package com.alriria.common.iattools.lib;

public interface FavoriteView extends ProgressView {
    void showCount(int count);

    void showEmpty();
}
