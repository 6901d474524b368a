package com.alriria.common.iattools.lib.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.resources2.ResourceIds;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a person does on the favourites, history and report screens, for their tests. */
final class ScreenActions {
    private ScreenActions() {
    }

    /** The start of that day of this month, as the date picker gives it. */
    static Date day(int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    static Date today() {
        return day(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    /** A day of this month that is not today. */
    static Date otherDay() {
        return day(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
    }

    /** Runs the main looper (database results, AsyncTask results) until done holds, up to 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** The texts of the visible TextViews under root with the given id, in order. */
    static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(root, TextView.class)) {
            if (view.getId() == id && view.isShown()) texts.add(view.getText().toString());
        }
        return texts;
    }

    /** Clicks the item labelled label in the context menu that is showing. */
    static void chooseFromMenu(String label) {
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        for (TextView item : find(popup.getContentView(), TextView.class)) {
            if (item.getId() == ResourceIds.item_text && item.getText().toString().equals(label)) {
                item.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    static View dialogView(FragmentManager fragments, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) fragments.findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** The view with that id in the dialog shown under tag, once it is there. */
    static View waitForView(androidx.fragment.app.FragmentActivity activity, String tag, int id) throws InterruptedException {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return dialogView(activity.getSupportFragmentManager(), tag).findViewById(id);
    }

    /** In the date picker that is open, taps each day of the shown month, then Apply. */
    static void pickDays(FragmentManager fragments, Date... days) throws ReflectiveOperationException {
        View picker = dialogView(fragments, "date_picker_fragment");
        for (Date day : days) {
            View tapped = null;
            for (CheckedTextView view : find(picker, CheckedTextView.class)) {
                // the calendar's DayView is not public
                Method date = view.getClass().getMethod("getDate");
                date.setAccessible(true);
                if (date.invoke(view).equals(CalendarDay.from(day)) && view.isShown()) tapped = view;
            }
            assertNotNull("no day " + day, tapped);
            tapped.performClick();
        }
        picker.findViewById(ResourceIds.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
