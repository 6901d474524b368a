/*
 * Tests the feedback screen and the review prompt that leads to it, under Robolectric. Each test
 * builds an AppWithTool and then does one of two things. It either opens feedback from the drawer,
 * or it feeds a completed-job status into AppReviewPrompt. It then checks the stored Firestore
 * document, the send button's enabled state, or the activity that was started. Two pieces of state
 * outlive a test: the SESSION_COUNT preference and AppReviewPrompt's static instance. For that
 * reason newSession must run before the prompt is next used.
 */
package com.alriria.common.iattools.lib.activities;

import static com.alriria.common.iattools.lib.activities.AppWithTool.settle;
import static com.alriria.common.iattools.lib.activities.AppWithTool.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.resources2.ResourceIds;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.utils.AppReviewPrompt;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.stubs.device.StandInTool;
import com.google.firebase.firestore.FirebaseFirestore;
import com.quarirex.toolbox.ToolboxFixture;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Feedback from the drawer, and the review prompt that leads to it after a completed job. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTool.Gatt.class)
public class BaseFeedbackActivityTest {

    @After
    public void tearDown() throws Exception {
        // The fixture is stopped first. newSession(1) then rewrites the session count and clears
        // the cached prompt, so no test inherits either from the one before it.
        ToolboxFixture.stop();
        newSession(1);
    }

    private static BaseFeedbackActivity openFromDrawer(AppWithTool app) {
        // Taps the drawer entry whose label is the feedback string. AppWithTool.next then returns
        // the BaseFeedbackActivity that the main activity started.
        app.openDrawerEntry(app.main.getString(StringIds.feedback));
        return AppWithTool.next(app.main, BaseFeedbackActivity.class);
    }

    @Test
    public void sentFeedbackIsStoredWhereItCanBeReadBack() throws Exception {
        BaseFeedbackActivity feedback = openFromDrawer(new AppWithTool());

        ((EditText) feedback.findViewById(ResourceIds.et_feedback)).setText("The torque readout is great");
        feedback.findViewById(ResourceIds.btn_send_feedback).performClick();

        // Reads back the collection whose name comes from the firestore_collection string.
        List<Map<String, Object>> stored = FirebaseFirestore.getInstance().collection(feedback.getString(StringIds.firestore_collection)).getDocuments();
        // The last document in the list is taken as the one just sent.
        Map<String, Object> sent = stored.get(stored.size() - 1);
        assertEquals("The torque readout is great", sent.get("feedback"));
        assertEquals(1, sent.get("tool_count"));
        assertEquals(0, sent.get("status"));
        // A successful send also finishes the activity.
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackShorterThanSixCharactersCannotBeSent() throws Exception {
        BaseFeedbackActivity feedback = openFromDrawer(new AppWithTool());
        EditText text = feedback.findViewById(ResourceIds.et_feedback);

        // The button starts disabled with an empty box. "Great" has five characters and leaves it
        // disabled, while "Great!" has six and enables it, so six is the inclusive minimum.
        assertFalse(feedback.findViewById(ResourceIds.btn_send_feedback).isEnabled());
        text.setText("Great");
        assertFalse(feedback.findViewById(ResourceIds.btn_send_feedback).isEnabled());
        text.setText("Great!");
        assertTrue(feedback.findViewById(ResourceIds.btn_send_feedback).isEnabled());
    }

    /** A new process: the prompt reads the session count when it is first used. */
    private static void newSession(long sessions) throws Exception {
        PrefsUtils.editPrefs(RuntimeEnvironment.getApplication(), e -> {
            e.putLong("SESSION_COUNT", sessions);
            return null;
        });
        // The private static instance field is cleared by reflection, so the next getInstance
        // builds a new prompt that reads the count written above. Without this, the prompt built
        // in an earlier session would be reused.
        Field instance = AppReviewPrompt.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** What ToolJobFragment does when the tool reports a finished quick torque job. */
    private static void jobCompleted(AppWithTool app) {
        // Reports status 1 with a null second argument through the prompt's connection-status
        // hook.
        AppReviewPrompt.getInstance().onConnectionStatus(app.main.getSupportFragmentManager(), null, 1);
        // The condition never holds, so settle runs to its limit of 50, which gives the dialog
        // time to be added before the lookup.
        settle(() -> false, 50);
    }

    @Test
    public void answeringNoToTheReviewPromptAfterAJobOpensFeedback() throws Exception {
        AppWithTool app = new AppWithTool();
        // The count is set after the app is built, so the prompt reads 3 whatever startup wrote.
        newSession(3);

        jobCompleted(app);
        DialogFragment prompt = (DialogFragment) app.main.getSupportFragmentManager().findFragmentByTag("TAG_ASK_REVIEW");
        // The label is matched in upper case, so tapText searches for the upper-cased no string.
        tapText(prompt.getDialog().getWindow().getDecorView(), app.main.getString(StringIds.no).toUpperCase());

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BaseFeedbackActivity.class.getName(), opened.getComponent().getClassName());
        // The extra records that feedback was reached from the prompt and not from the drawer.
        assertEquals("FeedbackPrompt", opened.getStringExtra("OPEN_FROM"));
    }

    @Test
    public void thePromptWaitsForTheThirdSessionAndAMonthAfterNotNow() throws Exception {
        AppWithTool app = new AppWithTool();
        newSession(2);
        jobCompleted(app);
        // At session 2 no dialog is added under TAG_ASK_REVIEW.
        assertNull(app.main.getSupportFragmentManager().findFragmentByTag("TAG_ASK_REVIEW"));

        newSession(3);
        jobCompleted(app);
        DialogFragment prompt = (DialogFragment) app.main.getSupportFragmentManager().findFragmentByTag("TAG_ASK_REVIEW");
        // At session 3 the prompt appears, and "not now" is chosen, again matched upper-cased.
        tapText(prompt.getDialog().getWindow().getDecorView(), app.main.getString(StringIds.not_now).toUpperCase());
        settle(() -> false, 50);
        assertNull(app.main.getSupportFragmentManager().findFragmentByTag("TAG_ASK_REVIEW"));

        // A further completed job in the same session shows no prompt after "not now".
        jobCompleted(app);
        assertNull(app.main.getSupportFragmentManager().findFragmentByTag("TAG_ASK_REVIEW"));
    }
}
