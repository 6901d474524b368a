/*
 * Lets the user pick a single day or a range within the current calendar year on a
 * MaterialCalendarView, and reports the choice to a ScheduleListener. Two calendar listeners keep
 * startDate, endDate, the four header texts and four decorators in step. A single tap makes one
 * start day and clears any range, and a range sets both ends. The caller sets the callback, and
 * optionally a start date, before the dialog is shown. The buttons only report to the callback and
 * never dismiss the dialog, so the callback gets the fragment to close it.
 */
package com.alriria.common.iattools.lib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.resources2.ResourceColors;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StyleIds;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;
import com.alriria.common.iattools.lib.fragments.calendardecorators.FirstDateDecorator;
import com.alriria.common.iattools.lib.fragments.calendardecorators.LastDateDecorator;
import com.alriria.common.iattools.lib.fragments.calendardecorators.MultipleDatesDecorator;
import com.alriria.common.iattools.lib.fragments.calendardecorators.SingleDateDecorator;
import com.alriria.common.iattools.lib.listeners.ScheduleListener;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateRangeDialogFragment extends DialogFragment
    implements View.OnClickListener  {

    /**
     * Uses the default locale, so in English a date reads like "Tue, Mar 05".
     */
    private DateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd");
    private DateFormat yearFormat = new SimpleDateFormat("yyyy");

    /**
     * startDate null means nothing is chosen. endDate null with a startDate means a single day.
     */
    private Date startDate, endDate;

    private TextView startDateView;
    private TextView endDateView;

    private TextView startYearView;
    private TextView endYearView;

    private TextView positiveView
            , negativeView;

    private ScheduleListener callback;

    /**
     * Created in onCreateDialog, and both listeners use them, so they belong to the dialog that is
     * currently showing.
     */
    private FirstDateDecorator firstDecorator;
    private LastDateDecorator lastDecorator;
    private MultipleDatesDecorator multipleDecorator;
    private SingleDateDecorator singleDecorator;

    MaterialCalendarView calendarView;

    /**
     * Makes the date the only selection: it marks it with the single decorator, clears the end and
     * the range highlight, shows the start and blanks the end headers. It leaves the first and
     * last markers to the caller.
     */
    private void selectDate(CalendarDay date) {
        singleDecorator.setSelectedDate(date);
        startDate = date.getDate();
        endDate = null;
        multipleDecorator.setSelectedDates(null);
        startDateView.setText(dateFormat.format(startDate));
        startYearView.setText(yearFormat.format(startDate));
        endDateView.setText("");
        endYearView.setText("");
    }

    private OnDateSelectedListener dateListener = new OnDateSelectedListener() {
        @Override
        public void onDateSelected(MaterialCalendarView view, CalendarDay date, boolean selected) {
            // False means the day was deselected, which clears both dates and all four headers.
            if (selected)
                selectDate(date);
            else {
                singleDecorator.setSelectedDate(null);
                startDate = null;
                endDate = null;
                startDateView.setText("");
                startYearView.setText("");
                endDateView.setText("");
                endYearView.setText("");
            }
            // Cleared in both branches because any single-day change ends a range.
            firstDecorator.setSelectedDate(null);
            lastDecorator.setSelectedDate(null);
            // Decorators redraw only after this call.
            view.invalidateDecorators();
        }
    };

    private OnRangeSelectedListener rangeListener = new OnRangeSelectedListener() {
        @Override
        public void onRangeSelected(MaterialCalendarView view, List<CalendarDay> dates) {
            // The first entry becomes the start and the last the end, so a list of the 3rd to the
            // 7th gives start 3rd and end 7th.
            startDate = dates.get(0).getDate(); endDate = dates.get(dates.size() - 1).getDate();
            firstDecorator.setSelectedDate(dates.get(0));
            lastDecorator.setSelectedDate(dates.get(dates.size() - 1));
            multipleDecorator.setSelectedDates(dates);
            singleDecorator.setSelectedDate(null);
            view.invalidateDecorators();
            startDateView.setText(dateFormat.format(startDate));
            startYearView.setText(yearFormat.format(startDate));
            endDateView.setText(dateFormat.format(endDate));
            endYearView.setText(yearFormat.format(endDate));
        }
    };

    /**
     * getShortWeekdays returns eight entries with index 0 empty and Sunday at 1. The loop
     * therefore fills labels 0 to 6, Sunday first, each as its uppercased first letter, so "Sun"
     * becomes "S" and "Mon" becomes "M".
     */
    private void setWeekdayLabels() {
        String[] dayNames = new DateFormatSymbols().getShortWeekdays();
        CharSequence[] dayLabels = new CharSequence[7];
        for (int i = 1; i < dayNames.length; i++) {
            String day = dayNames[i];
            dayLabels[i - 1] = String.valueOf(day.charAt(0)).toUpperCase();
        }
        calendarView.setWeekDayLabels(dayLabels);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        /* build the dialog */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), StyleIds.AppTheme_FullscreenTransparentDialog);
        builder.setCancelable(true);
        /* inflate the view */
        View view = getActivity().getLayoutInflater().inflate(ResourceLayouts.date_alert_layout, null);
        builder.setView(view);
        /* get the calendar */
        calendarView = view.findViewById(ResourceIds.calendarView);
        calendarView.setOnDateChangedListener(dateListener);
        calendarView.setShowOtherDates(0);
        calendarView.setOnRangeSelectedListener(rangeListener);
        /* get the weekday labels */
        setWeekdayLabels();
        /* set the default date set to now */
        Calendar cal = Calendar.getInstance();
        // Today is preselected, and a start date given through setStartDate replaces it below.
        calendarView.setSelectedDate(cal.getTime());
        /* configure properties */
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);
        /* configure min and max dates */
        Calendar min = Calendar.getInstance(); min.set(min.get(Calendar.YEAR), 0, 1);
        Calendar max = Calendar.getInstance(); max.set(max.get(Calendar.YEAR), 11, 31);
        MaterialCalendarView.StateBuilder mdb = calendarView.state().edit();
        mdb.setMinimumDate(min.getTime());
        mdb.setMaximumDate(max.getTime());
        // The limits take effect only on commit.
        mdb.commit();
        /* add the decorators */
        firstDecorator = new FirstDateDecorator(getContext());
        lastDecorator = new LastDateDecorator(getContext());
        multipleDecorator = new MultipleDatesDecorator(getContext());
        singleDecorator = new SingleDateDecorator(getContext());

        calendarView.addDecorators(multipleDecorator, singleDecorator,
                firstDecorator, lastDecorator);
        /* display the views */
        startDateView = view.findViewById(ResourceIds.start_date);
        endDateView = view.findViewById(ResourceIds.end_date);

        startYearView = view.findViewById(ResourceIds.start_date_year);
        endYearView = view.findViewById(ResourceIds.end_date_year);

        positiveView = view.findViewById(ResourceIds.positive_button);
        negativeView = view.findViewById(ResourceIds.negative_button);

        positiveView.setOnClickListener(this);
        negativeView.setOnClickListener(this);
        /* create the dialog */
        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(ResourceColors.color_transparent);
        dialog.setCancelable(false);
        /* check for a start date and select it if valid */
        if (startDate != null){
            calendarView.setSelectedDate(startDate);
            selectDate(CalendarDay.from(startDate));
        }
        /* return the completed dialog */
        return dialog;
    }

    /* Accessors/Mutators */
    public void setCallback(ScheduleListener callback) {
        this.callback = callback;
    }

    /**
     * Read only in onCreateDialog. After that, user selections overwrite it.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /* Lifecycle/Listeners */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made again by the system (a turned screen or a restored process), the fragment has no
        // callback, and its buttons could not close it, so it closes instead of showing.
        if (callback == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    /**
     * Positive reports only when a start date exists, so picking March 3 alone sends (March 3,
     * null). Negative reports deletion whenever a callback is set.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.positive_button){
            if (callback != null && startDate != null) {
                callback.onScheduleChanged(this.startDate, this.endDate, this);
            }
        } else if (v.getId() == ResourceIds.negative_button) {
            if (callback != null) {
                callback.onScheduleDeleted(this);
            }
        }
    }
}
