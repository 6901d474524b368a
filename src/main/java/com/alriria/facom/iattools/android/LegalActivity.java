/*
 * Supplies the legal screen with its terms and privacy URLs, read from string resources after the
 * base activity's onCreate has run.
 */
package com.alriria.facom.iattools.android;

import android.os.Bundle;

import com.alriria.common.iattools.lib.activities.BaseLegalActivity;
import com.alriria.facom.iattools.R;

public class LegalActivity extends BaseLegalActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        termsUrl = this.getString(R.string.terms_url);
        privacyUrl = this.getString(R.string.privacy_url);
    }
}
