/*
 * Jobs are taken through their whole life on a fresh database using three presenters.
 * JobSaveController saves, JobHistoryController lists through showJobs, and FavoritesPresenter
 * lists, deletes and relinks favourites. Every helper starts an asynchronous call and blocks on
 * the matching view method through ViewCalls. The tests cover a save, load, update and delete
 * round trip, linking a device to its current job, and when the stored jobDataVersion rises.
 */
package com.alriria.common.iattools.lib;

import static com.alriria.common.iattools.lib.TestJobs.quickTorque;
import static com.alriria.common.iattools.lib.TestJobs.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alriria.common.iattools.lib.database.FreshDatabase;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.Schedule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JobSaveControllerTest {
    @Rule
    public FreshDatabase fresh = new FreshDatabase();
    private final ViewCalls screen = new ViewCalls();

    @SuppressWarnings("unchecked")
    private List<Job> loadJobs() throws InterruptedException {
        new JobHistoryController(fresh.db, screen.as(JobHistoryView.class)).loadJobs();
        return (List<Job>) screen.await("showJobs")[0];
    }

    @SuppressWarnings("unchecked")
    private List<Schedule> loadFavourites(FavoritesPresenter favourites) throws InterruptedException {
        favourites.loadFavorites();
        return (List<Schedule>) screen.await("showFavorites")[0];
    }

    private static double torque(Job job) {
        // Follows the single group, bolt and task that TestJobs.quickTorque builds down to the
        // minimum torque.
        return job.getTasks().get(0).getBolts().get(0).getTasks().get(0).getMinTorque();
    }

    @Test
    public void savesLoadsUpdatesAndDeletesAJobAndItsFavourite() throws Exception {
        // save returns the same job object, which by then carries the serial the controller gave
        // it.
        long serial = save(fresh.db, quickTorque("Wheel nuts", 120), 42).getSerial();
        Job loaded = loadJobs().get(0);
        assertEquals(serial, loaded.getSerial());
        assertEquals("Wheel nuts", loaded.getName());
        assertEquals(120, torque(loaded), 0);
        // quickTorque marks the job a favourite, and the loaded copy keeps the mark.
        assertTrue(loaded.isFavorite());

        loaded.setName("Wheel nuts M14");
        loaded.getTasks().get(0).getBolts().get(0).getTasks().get(0).setMinTorque(140);
        // The job is saved again under the same serial, so it is updated rather than added: the
        // list still holds one job.
        save(fresh.db, loaded, 42);
        List<Job> jobs = loadJobs();
        assertEquals(1, jobs.size());
        assertEquals("Wheel nuts M14", jobs.get(0).getName());
        assertEquals(140, torque(jobs.get(0)), 0);

        FavoritesPresenter favourites = new FavoritesPresenter(fresh.db, screen.as(FavoritesView.class));
        // The favourite's Schedule reports the job's serial through getDuration.
        assertEquals(serial, loadFavourites(favourites).get(0).getDuration());
        favourites.deleteFavorite(serial);
        screen.await("onFavoriteDeleted");
        assertTrue(loadFavourites(favourites).isEmpty());
        // Deleting the favourite leaves the job itself in the history list.
        assertEquals(1, loadJobs().size());

        // Deleting the history record through the DAO also removes device 42's link to its current
        // job.
        fresh.db.getJobHistoryDao().delete(fresh.db.getJobHistoryDao().findById(serial));
        assertTrue(loadJobs().isEmpty());
        assertNull(fresh.db.getCurrentDeviceJobDao().findByDeviceId("42"));
    }

    @Test
    public void linksAToolToItsCurrentJob() throws Exception {
        Job hub = save(fresh.db, quickTorque("Hub", 80), 42);
        Job caliper = quickTorque("Caliper", 60);
        // Serial hub + 1 keeps the second job distinct without waiting for the clock to move on.
        caliper.setSerial(hub.getSerial() + 1);
        // This one is saved for device 7, so device 42 still points at Hub.
        save(fresh.db, caliper, 7);
        assertEquals("Hub", fresh.db.getCurrentDeviceJobDao().findJobByDeviceId("42").getJobName());

        // updateJob relinks device 42 to the job with the given serial and reports through
        // onJobUpdated.
        new FavoritesPresenter(fresh.db, screen.as(FavoritesView.class)).updateJob(42, caliper.getSerial());
        screen.await("onJobUpdated");
        assertEquals("Caliper", fresh.db.getCurrentDeviceJobDao().findJobByDeviceId("42").getJobName());
    }

    /** The version counts step changes only; unfavouring on save drops the favourite, not the job. */
    @Test
    public void savingAgainBumpsTheVersionOnlyForNewStepsAndCanDropTheFavourite() throws Exception {
        long serial = save(fresh.db, quickTorque("Hub", 80), 42).getSerial();
        Job job = loadJobs().get(0);
        job.setName("Hub front");
        save(fresh.db, job, 42);
        // Only the name changed, so the version stays at "1".
        assertEquals("1", fresh.db.getJobHistoryDao().findById(serial).getJobDataVersion());

        job.getTasks().get(0).getBolts().get(0).getTasks().get(0).setMinTorque(90);
        job.setFavorite(false);
        save(fresh.db, job, 42);
        // The torque step changed, so the version becomes "2". Saving as not a favourite removes
        // the job DAO record but keeps the history record.
        assertEquals("2", fresh.db.getJobHistoryDao().findById(serial).getJobDataVersion());
        assertNull(fresh.db.getJobDao().findById(serial));
        assertNotNull(fresh.db.getJobHistoryDao().findById(serial));
    }

    @Test
    public void savingAgainWithTheSameStepsKeepsALaterVersion() throws Exception {
        long serial = save(fresh.db, quickTorque("Hub", 80), 42).getSerial();
        Job job = loadJobs().get(0);
        job.getTasks().get(0).getBolts().get(0).getTasks().get(0).setMinTorque(90);
        save(fresh.db, job, 42);
        job = loadJobs().get(0);
        job.setName("Hub front");
        save(fresh.db, job, 42);
        // After the torque change made version 2, a rename alone leaves it at 2: the version moves
        // only when the steps differ from the stored ones.
        assertEquals("2", fresh.db.getJobHistoryDao().findById(serial).getJobDataVersion());
    }
}
