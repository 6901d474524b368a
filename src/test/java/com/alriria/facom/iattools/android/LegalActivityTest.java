/*
 * Checks the legal-consent screen that the app's launcher intent opens under Robolectric. Agree is
 * enabled only once both the terms-of-use and the privacy-policy boxes are ticked. Agreeing starts
 * BaseMainActivity and finishes the screen, and a later launch goes straight on to
 * BaseMainActivity. Each link opens the address held in its string resource.
 */
package com.alriria.facom.iattools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import app.resources2.ResourceIds;
import com.alriria.common.iattools.lib.activities.BaseMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LegalActivityTest {

    /**
     * Launches the way the home screen does, so the first assertion checks that the manifest
     * routes the launcher intent to LegalActivity. The looper is then idled so that work posted
     * during setup has run before any view is touched.
     */
    private ActivityController<LegalActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LegalActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LegalActivity> controller = Robolectric.buildActivity(LegalActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void acceptingBothTermsReachesTheMainScreenAndIsRemembered() {
        // Ticking only the terms box must leave Agree disabled; ticking the privacy box as well
        // enables it.
        LegalActivity legal = launch().get();
        Button agree = legal.findViewById(ResourceIds.btn_agree);
        ((CheckBox) legal.findViewById(ResourceIds.iv_check_terms_of_use)).performClick();
        assertFalse(agree.isEnabled());
        ((CheckBox) legal.findViewById(ResourceIds.iv_check_privacy_policy)).performClick();
        assertTrue(agree.isEnabled());
        agree.performClick();
        assertEquals(BaseMainActivity.class.getName(), shadowOf(legal).getNextStartedActivity().getComponent().getClassName());
        assertTrue(legal.isFinishing());

        // A second launch within the same test must forward at once, which shows that the
        // acceptance outlived the first activity.
        LegalActivity second = launch().get();
        assertEquals(BaseMainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLinksOpenTheTermsAndPrivacyAddresses() {
        LegalActivity legal = launch().get();
        // Each click is expected to start an activity whose data is exactly the parsed URL string,
        // so both the resource and the parsing must match.
        legal.findViewById(ResourceIds.tv_terms_of_use).performClick();
        assertEquals(Uri.parse(legal.getString(com.alriria.facom.iattools.R.string.terms_url)), shadowOf(legal).getNextStartedActivity().getData());
        legal.findViewById(ResourceIds.tv_privacy_policy).performClick();
        assertEquals(Uri.parse(legal.getString(com.alriria.facom.iattools.R.string.privacy_url)), shadowOf(legal).getNextStartedActivity().getData());
    }
}
