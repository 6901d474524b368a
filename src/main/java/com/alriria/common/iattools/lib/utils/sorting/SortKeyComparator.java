/*
 * Orders task mappers ascending by task group position, then bolt position, then task position;
 * the first key that differs decides, and equal keys on all three give 0.
 */
package com.alriria.common.iattools.lib.utils.sorting;

import com.alriria.common.iattools.lib.model.TaskMapper;

import java.util.Comparator;

public class SortKeyComparator implements Comparator<TaskMapper> {
    @Override
    public int compare(TaskMapper o1, TaskMapper o2) {
        int a;
        int b;
        if (o1.getTaskGroupPosition() != o2.getTaskGroupPosition()) {
            a = o1.getTaskGroupPosition();
            b = o2.getTaskGroupPosition();
        } else if (o1.getBoltPosition() != o2.getBoltPosition()) {
            a = o1.getBoltPosition();
            b = o2.getBoltPosition();
        } else {
            a = o1.getTaskPosition();
            b = o2.getTaskPosition();
        }
        // For example, bolt positions 2 and 5 give -3, so the first mapper sorts earlier.
        return a - b;
    }
}
