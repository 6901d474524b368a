/*
 * Highlights a group of days on a MaterialCalendarView. The calendar asks shouldDecorate about
 * each day it shows, and any day found in the stored list gets the day selector drawable and black
 * text from decorate. The drawable and colour are loaded once in the constructor, and
 * setSelectedDates only replaces the list that later checks search.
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

import java.util.List;

public class MultipleDatesDecorator implements DayViewDecorator {

    private final Drawable selectorDrawable;
    private final int highlightColor;
    private List<CalendarDay> selectedDates;

    public MultipleDatesDecorator(Context context) {
        selectorDrawable = context.getResources()
                        .getDrawable(ResourceDrawables.day_selector);
        highlightColor = context.getResources().getColor(ResourceColors.color_black);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // A null list decorates nothing, and an empty list matches no day either.
        if(selectedDates==null){
            return false;
        }else{
            // The lookup goes through CalendarDay.equals. The list is kept by reference, so
            // changes the caller makes to it show up at the next check.
            return selectedDates.contains(day);
        }
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(selectorDrawable);
        view.addSpan(new ForegroundColorSpan(highlightColor));
    }

    /**
     * Changes the dates that are highlighted.
     *
     * @param selectedDates dates to highlight
     */
    public void setSelectedDates(List<CalendarDay> selectedDates) {
        this.selectedDates = selectedDates;
    }

}
