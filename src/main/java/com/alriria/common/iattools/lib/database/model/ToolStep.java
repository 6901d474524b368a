/*
 * Holds one stored sequence as Gson reads it from a schedule's jobData JSON, matching keys to
 * these field names: a name, an index, a total and groups of StepSetting. SequenceConverter maps
 * index to a TaskGroup's repeat frequency and total to its start delay.
 */
package com.alriria.common.iattools.lib.database.model;

import java.util.List;

public class ToolStep {
    private String name;
    private int index;
    private List<List<StepSetting>> groups;
    private int total;

    public int getTotal() {
        return total;
    }

    public String getName() {
        return name;
    }

    public List<List<StepSetting>> getGroups() {
        return groups;
    }

    public int getIndex() {
        return index;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setName(String name) {
        this.name =name;
    }

    public void setGroups(List<List<StepSetting>> groups) {
        this.groups = groups;
    }

    public void setIndex(int index) {
        this.index =index;
    }
}
