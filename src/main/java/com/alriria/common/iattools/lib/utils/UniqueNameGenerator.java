/*
 * Picks an unused job name. It looks up saved jobs whose titles match the base name and numbers
 * past the highest "(n)" suffix it finds.
 */
package com.alriria.common.iattools.lib.utils;

import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.database.entity.JobSchedule;

import java.util.List;

public class UniqueNameGenerator {

    public String generateUniqueName(String name, SmartConnectDB db) {
        int maxCount = 0;
        // Text from the last "(" onward is dropped, so "Torque Test (2)" becomes the base "Torque
        // Test ". A "(" at index 0 is kept, because the check needs an index above 0.
        int slashIndex = name.lastIndexOf("(");
        if (slashIndex > 0) {
            name = name.substring(0, slashIndex);
        }
        String namePattern = "%" + name + "%";
        List<JobSchedule> historyItems = db.getJobHistoryDao().findByTitle(namePattern);
        for (JobSchedule jobSchedule: historyItems) {
            String name1 = jobSchedule.getJobName();
            int opIndex = name1.lastIndexOf("(");
            int clIndex = name1.lastIndexOf(")");
            // Only names with a ")" after their last "(" are read, and any non-integer text
            // between them, such as "(a)", is ignored. With saved names "Torque Test (1)" and
            // "Torque Test (3)", maxCount ends at 3 and the result is "Torque Test (4)". With no
            // numbered match, the result ends in "(1)".
            if (opIndex < clIndex) {
                String number = name1.substring(opIndex + 1, clIndex);
                try {
                    int count = Integer.parseInt(number);
                    if (count > maxCount) {
                        maxCount = count;
                    }
                } catch (Exception ignored){}
            }
        }
        return name.trim() + " " + "(" + (maxCount + 1) + ")";
    }

}
