/*
 * The screen NavigationPresenter drives: progress, the tool list and its refresh, the drawer,
 * short messages, and the screens the menu opens.
 */
package com.alriria.common.iattools.lib;

import com.alriria.common.iattools.lib.model.TighteningRecord;

import java.util.ArrayList;

public interface NavigationView2 extends ProgressView {

    void openPrivacyPolicy();

    void showItems(ArrayList<TighteningRecord> items);

    void openContactUs();

    void openAppSettings();

    void openTermsOfUse();

    void notifyDataChanged();

    void closeDrawer();

    void clearItems();

    void showMessage(String message);

    void openAddProduct();

    void openFeedback();

    void openFavorites();
}
