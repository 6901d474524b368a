/*
 * Consent screen the user must accept before reaching BaseMainActivity. The agree button is
 * enabled only while both the terms and privacy checkboxes are ticked; pressing it logs an event,
 * saves TERMS_AND_PRIVACY_AGREE as true and moves on. On every resume the saved flag is checked,
 * so a user who already agreed is forwarded to the main screen at once. Subclasses can supply the
 * two document URLs and a different layout through the protected fields.
 */
package com.alriria.common.iattools.lib.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.resources2.ResourceColors;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.utils.PrefsUtils;

public class BaseLegalActivity extends AppCompatActivity {
    private TextView termsView;
    private TextView privacyView;
    private AppCompatCheckBox termsCheckBox;
    private AppCompatCheckBox privacyCheckBox;
    private Button agreeButton;
    private ConstraintLayout backgroundLayout;
    /**
     * While null, tapping the terms text does nothing; the same holds for privacyUrl.
     */
    protected String termsUrl = null;
    protected String privacyUrl = null;
    /**
     * Read by setContentView in onCreate, so a subclass must change it before then, for example in
     * its own constructor; any replacement layout must contain views with all the ids looked up
     * below.
     */
    protected int layoutResId;

    public BaseLegalActivity() {
        layoutResId = ResourceLayouts.activity_base_legal;
    }

    /**
     * The flag is saved before navigating so that onResume of any later launch skips this screen.
     */
    private void acceptTerms() {
        Analytics analytics = Analytics.getInstance();
        analytics.logEvent(analytics.getTags().tags.agreeToUPp);
        PrefsUtils.editPrefs(this, prefs -> {
            prefs.putBoolean("TERMS_AND_PRIVACY_AGREE", true);
            return null;
        });
        openMainActivity();
    }

    private void openUrl(String url) {
        if (url != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * Both boxes must be ticked: ticking only one, or unticking either, leaves the button
     * disabled.
     */
    private void updateAgreeButton() {
        if (privacyCheckBox.isChecked() && termsCheckBox.isChecked()) {
            agreeButton.setEnabled(true);
        } else {
            agreeButton.setEnabled(false);
        }
    }

    /**
     * Finishing removes this screen from the back stack, so back from the main screen does not
     * return here.
     */
    private void openMainActivity() {
        startActivity(new Intent(this, BaseMainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutResId);

        termsView = findViewById(ResourceIds.tv_terms_of_use);
        privacyView = findViewById(ResourceIds.tv_privacy_policy);
        termsCheckBox = findViewById(ResourceIds.iv_check_terms_of_use);
        privacyCheckBox = findViewById(ResourceIds.iv_check_privacy_policy);
        backgroundLayout = findViewById(ResourceIds.brand_background);
        agreeButton = findViewById(ResourceIds.btn_agree);
        agreeButton.setEnabled(false);

        agreeButton.setOnClickListener((View view) -> {
            // The listener is removed on the first tap so a quick second tap cannot run
            // acceptTerms and open the main screen twice.
            agreeButton.setOnClickListener(null);
            acceptTerms();
        });

        privacyCheckBox.setOnCheckedChangeListener((CompoundButton compoundButton, boolean b) -> {
            updateAgreeButton();
        });

        termsCheckBox.setOnCheckedChangeListener((CompoundButton compoundButton, boolean b) -> {
            updateAgreeButton();
        });

        termsView.setOnClickListener((View view) -> {
            openUrl(termsUrl);
        });

        privacyView.setOnClickListener((View view) -> {
            openUrl(privacyUrl);
        });

        backgroundLayout.setBackgroundColor(getResources().getColor(ResourceColors.bg_main_toolbar));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PrefsUtils.getPrefs(this);
        boolean isTermsAgree = prefs.getBoolean("TERMS_AND_PRIVACY_AGREE", false);

        if (isTermsAgree) {
            openMainActivity();
        }
    }
}
