/*
 * JobSaveController's name generation is checked on a fresh database, with a ViewCalls proxy
 * standing in as the JobListView. Default names take the job type's label and count on from the
 * highest number already saved for that label. Copies made from a favourite get the base name plus
 * the next free number in brackets. Each copy is made in a new second, because a job's id comes
 * from the clock.
 */
package com.alriria.common.iattools.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alriria.common.iattools.lib.database.FreshDatabase;
import com.alriria.common.iattools.lib.model.Job;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The names JobSaveController gives unnamed jobs and favourites used just this time. */
@RunWith(RobolectricTestRunner.class)
public class JobNamesTest {
    @Rule
    public FreshDatabase fresh = new FreshDatabase();
    private final ViewCalls screen = new ViewCalls();
    private final Context context = RuntimeEnvironment.getApplication();

    /** Job ids are whole seconds, so two new jobs need two seconds. */
    public static void nextSecond() throws InterruptedException {
        // Reads the current second, then sleeps in 20 ms steps until the clock reaches the next
        // one, a wait of at most about one second.
        long now = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == now) Thread.sleep(20);
    }

    @Test
    public void defaultNamesCountOnFromTheLastOfTheirKind() throws Exception {
        JobSaveController controller = new JobSaveController(fresh.db, screen.as(JobListView.class));
        Job quick = TestJobs.quickTorque(null, 10);
        Job sequence = TestJobs.quickTorque(null, 10);
        // Type 2 has the label "Torque sequence", which keeps its own count apart from type 1.
        sequence.setType(2);
        // Nothing is saved yet, so numbering starts at 1.
        assertEquals("Quick torque 1", controller.generateDefaultName(quick, context));
        TestJobs.save(fresh.db, TestJobs.quickTorque("Quick torque 7", 10), 42);
        // Only one job exists, yet the result is 8: the number follows the last saved "Quick
        // torque 7", not the count of jobs.
        assertEquals("Quick torque 8", controller.generateDefaultName(quick, context));
        assertEquals("Torque sequence 1", controller.generateDefaultName(sequence, context));
    }

    @Test
    public void aFavouriteUsedJustThisTimeTakesTheNextFreeNumber() throws Exception {
        Job wheel = TestJobs.save(fresh.db, TestJobs.quickTorque("Wheel", 10), 42);
        JobSaveController controller = new JobSaveController(fresh.db, screen.as(JobListView.class));
        // Each pass makes a copy for device 42, waits for refreshList as the sign it is stored,
        // and reads the device's current job: "Wheel (1)", then "Wheel (2)".
        for (int copy = 1; copy <= 2; copy++) {
            nextSecond();
            controller.createJobFromFavorite(wheel, 42);
            screen.await("refreshList");
            assertEquals("Wheel (" + copy + ")", fresh.db.getCurrentDeviceJobDao().findJobByDeviceId("42").getJobName());
        }
        // A source already named "Wheel (1)" does not get a second suffix; it takes the next free
        // number of "Wheel", 3.
        wheel.setName("Wheel (1)");
        nextSecond();
        controller.createJobFromFavorite(wheel, 42);
        screen.await("refreshList");
        assertEquals("Wheel (3)", fresh.db.getCurrentDeviceJobDao().findJobByDeviceId("42").getJobName());
    }
}
