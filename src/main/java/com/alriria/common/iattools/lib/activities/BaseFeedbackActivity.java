/*
 * Screen where the user types free-text feedback and sends it through FeedbackSender. The send
 * button is enabled only while the text has at least six characters. Both sending and leaving by
 * back log an analytics event carrying the OPEN_FROM intent extra, so events record which screen
 * opened the feedback page. After sending, a toast is shown and the activity finishes.
 */
package com.alriria.common.iattools.lib.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.FeedbackSender;
import com.alriria.common.iattools.lib.listeners.Analytics;

public class BaseFeedbackActivity extends AppCompatActivity {

    private FeedbackSender feedbackSender;
    /**
     * Taken from the OPEN_FROM extra; it is null when the launching intent omits it and is passed
     * as-is to both analytics events.
     */
    private String openFrom;
    private EditText feedbackInput;
    private Button sendButton;

    /**
     * The system back action and the toolbar arrow both end here, so each logs the same back event
     * after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Analytics analytics = Analytics.getInstance();
        analytics.logEventWithParam(analytics.getTags().tags.feedbackBack, openFrom);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(ResourceIds.toolbar);
        ImageView backButton = toolbar.findViewById(ResourceIds.iv_navigation);
        backButton.setImageResource(ResourceDrawables.ic_toolbar_back);
        // Routes the toolbar arrow through onBackPressed so it behaves and is logged like the
        // system back action.
        toolbar.findViewById(ResourceIds.iv_navigation).setOnClickListener((View v) -> {
            onBackPressed();
        });
        TextView title = toolbar.findViewById(ResourceIds.tv_title);
        title.setText(StringIds.feedback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLayouts.activity_base_feedback);
        this.feedbackSender = new FeedbackSender();
        setupToolbar();
        this.openFrom = getIntent().getStringExtra("OPEN_FROM");
        feedbackInput = findViewById(ResourceIds.et_feedback);
        // The button's state before any typing comes from the layout; the watcher below only
        // changes it after the first edit.
        sendButton = findViewById(ResourceIds.btn_send_feedback);
        feedbackInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                // Sending is only allowed once the feedback has at least 6 characters
                if (text.toString().length() >= 6) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Takes a View so it can act as a click handler; the toast is shown as soon as the write is
     * started, not after Firestore confirms it, and the screen then closes.
     */
    public void sendFeedback(View v) {
        String feedbackText = feedbackInput.getText().toString();
        feedbackSender.submitFeedback(feedbackText, this);
        Toast.makeText(this, StringIds.feedback_sent, Toast.LENGTH_LONG).show();
        Analytics analytics = Analytics.getInstance();
        analytics.logEventWithParam(analytics.getTags().tags.feedbackSubmit, openFrom);
        finish();
    }
}
