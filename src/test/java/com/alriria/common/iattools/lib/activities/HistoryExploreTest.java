package com.alriria.common.iattools.lib.activities;

import static com.alriria.common.iattools.lib.activities.AppWithTool.settle;

import android.view.View;
import android.widget.TextView;

import app.resources2.ResourceIds;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.database.FreshDatabase;
import com.alriria.stubs.device.StandInTool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTool.Gatt.class)
public class HistoryExploreTest {
    @Rule
    public FreshDatabase fresh = new FreshDatabase();

    private static void print(View v, String p) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(p + ((TextView) v).getText());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) print(((android.view.ViewGroup) v).getChildAt(i), p);
    }

    @Test
    public void explore() throws Exception {
        AppWithTool app = new AppWithTool();
        app.main.findViewById(ResourceIds.ic_facom_menu).performClick();
        settle(() -> false, 100);
        print(app.main.findViewById(ResourceIds.nav_view), "NAV ");
        app.main.findViewById(ResourceIds.ic_facom_menu).performClick();
        settle(() -> false, 100);
        View fab = app.main.findViewById(ResourceIds.main_fab);
        System.out.println("fab " + fab + " shown " + (fab != null && fab.isShown()));
        fab.performClick();
        settle(() -> false, 300);
        for (androidx.fragment.app.Fragment f : app.main.getSupportFragmentManager().getFragments())
            for (androidx.fragment.app.Fragment c : f.getChildFragmentManager().getFragments()) {
                System.out.println("child " + c);
                for (androidx.fragment.app.Fragment d : c.getChildFragmentManager().getFragments()) {
                    System.out.println("  grandchild " + d);
                    if (d instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) d).getDialog() != null) {
                        View h = ((androidx.fragment.app.DialogFragment) d).getDialog().findViewById(ResourceIds.history_fab);
                        System.out.println("  history fab " + h);
                        if (h != null) { h.performClick(); settle(() -> false, 100);
                            System.out.println("  next " + org.robolectric.Shadows.shadowOf(app.main).getNextStartedActivity()); }
                    }
                }
            }
    }
}
