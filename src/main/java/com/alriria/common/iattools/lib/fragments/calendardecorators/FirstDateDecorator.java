/*
 * Marks one chosen day on a MaterialCalendarView. The calendar asks shouldDecorate about each day
 * it shows, and the one day equal to the stored date gets the first-date selector drawable and
 * white text from decorate. The drawable and colour are loaded once in the constructor, and
 * setSelectedDate only swaps the date, so nothing is loaded again for each day.
 */
package com.alriria.common.iattools.lib.fragments.calendardecorators;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;

import app.resources2.ResourceColors;
import app.resources2.ResourceDrawables;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

public class FirstDateDecorator implements DayViewDecorator {

    private final Drawable selectorDrawable;
    private final int highlightColor;
    private CalendarDay selectedDate;

    public FirstDateDecorator(Context context) {
        selectorDrawable = context.getResources()
                        .getDrawable(ResourceDrawables.first_date_selector);
        highlightColor = context.getResources().getColor(ResourceColors.color_white);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // With no date set, or after the date is set to null, no day is decorated at all.
        if(selectedDate==null){
            return false;
        }else{
            return day.equals(selectedDate);
        }
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(selectorDrawable);
        view.addSpan(new ForegroundColorSpan(highlightColor));
    }

    /**
     * Changes the date that is highlighted.
     *
     * @param selectedDate date to highlight
     */
    public void setSelectedDate(CalendarDay selectedDate) {
        this.selectedDate = selectedDate;
    }

}
