/*
 * Shows two swipeable pagers of torque-sequence pages, one for single-pass and one for multi-pass,
 * each with dot tabs that can't be tapped. Every page change is logged through Analytics, and the
 * first page of each pager is logged once at startup. When a description fragment reports a button
 * press, onDescriptionButtonClick turns its index into a job type and starts BaseFormActivity in
 * "create" mode with the tool read from the launching intent.
 */
package com.alriria.common.iattools.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.google.android.material.tabs.TabLayout;
import com.alriria.common.iattools.lib.fragments.SequenceDescriptionFragment;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.utils.adapters.MultiPassPagerAdapter;
import com.alriria.common.iattools.lib.utils.adapters.SinglePassPagerAdapter;
import com.alriria.common.iattools.lib.utils.customviews.WrapContentHeightViewPager;

public class JobSequenceSelectionActivity extends AppCompatActivity implements SequenceDescriptionFragment.OnDescriptionButtonListener {
    private WrapContentHeightViewPager singlePassPager;
    private WrapContentHeightViewPager multiplePassPager;
    private SinglePassPagerAdapter singlePassAdapter;
    /**
     * Read from the "tool" extra in onCreate and forwarded as-is to the form. It stays null when
     * there is no intent.
     */
    private TighteningRecord tool;

    private MultiPassPagerAdapter multiplePassAdapter;

    private void setupToolbar() {
        Toolbar toolbar = this.findViewById(ResourceIds.toolbar);

        View closeButton = toolbar.findViewById(ResourceIds.iv_close);
        closeButton.setOnClickListener(v -> finish());

        TextView titleText = (TextView) toolbar.findViewById(ResourceIds.tv_title);
        titleText.setText(StringIds.torque_sequence);
    }

    /**
     * Only index 2 selects job type 2 and single-pass analytics; every other index, for example 0
     * or 5, selects job type 3 and multi-pass analytics.
     */
    @Override
    public void onDescriptionButtonClick(int index) {
        Analytics tracker = Analytics.getInstance();

        Intent intent = new Intent(this, BaseFormActivity.class);

        switch (index) {
            case 2:
                intent.putExtra("job_type", 2);
                tracker.logEvent(tracker.getTags().tags.torqueSequenceSinglePass);

                break;

            default:
                intent.putExtra("job_type", 3);
                tracker.logEvent(tracker.getTags().tags.torqueSequenceMultiPass);
                break;
        }

        intent.putExtra("tool", tool);
        intent.putExtra("action_sequence", "create");

        // With CLEAR_TOP, if BaseFormActivity is already in the task, the activities above it are
        // closed rather than another copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        this.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceLayouts.activity_job_sequence_selection);

        singlePassPager = (WrapContentHeightViewPager) findViewById(ResourceIds.view_pager_single_pass);

        if (getIntent() != null) {
            tool = getIntent().getParcelableExtra("tool");
        }

        singlePassAdapter = new SinglePassPagerAdapter(getSupportFragmentManager());
        singlePassPager.setAdapter(singlePassAdapter);
        TabLayout singlePassTabs = (TabLayout) findViewById(ResourceIds.single_pass_tabs);
        // autoRefresh true makes the tab strip rebuild its dots when the adapter's data changes.
        singlePassTabs.setupWithViewPager(singlePassPager, true);

        // Disabling every touchable tab view means tapping a dot does not change the page; only
        // the pager itself moves between pages.
        for (View view: singlePassTabs.getTouchables()) {
            view.setEnabled(false);
        }

        multiplePassPager = (WrapContentHeightViewPager) findViewById(ResourceIds.view_pager_multiple_pass);
        multiplePassAdapter = new MultiPassPagerAdapter(getSupportFragmentManager());
        multiplePassPager.setAdapter(multiplePassAdapter);
        TabLayout multiplePassTabs = (TabLayout) findViewById(ResourceIds.multiplass_pass_tabs);
        multiplePassTabs.setupWithViewPager(multiplePassPager, true);

        // Toolbar setup only needs the layout inflated, so its place after the pagers has no
        // ordering effect.
        setupToolbar();

        // Only onTabSelected logs anything. Single-pass positions 0 to 2 each log their own event, and other
        // positions log nothing.
        singlePassTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Analytics tracker = Analytics.getInstance();
                int position = tab.getPosition();
                if (position == 0) {
                    tracker.logEvent(tracker.getTags().tags.torqueSequenceSpSlide1);
                } else if (position == 1) {
                    tracker.logEvent(tracker.getTags().tags.torqueSequenceSpSlide2);
                } else if (position == 2) {
                    tracker.logEvent(tracker.getTags().tags.torqueSequenceSpSlide3);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        multiplePassTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Same pattern for multi-pass, where positions 0 to 3 each log their own event and
            // higher positions log nothing.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Analytics tracker = Analytics.getInstance();
                int position = tab.getPosition();
                if (position == 0) {
                    tracker.logEvent(tracker.getTags().tags.torqueSequenceMpSlide1);
                } else if (position == 1) {
                    tracker.logEvent(tracker.getTags().tags.torqueSequenceMpSlide2);
                } else if (position == 2) {
                    tracker.logEvent(tracker.getTags().tags.torqueSequenceMpSlide3);
                } else if (position == 3) {
                    tracker.logEvent(tracker.getTags().tags.torqueSequenceMpSlide4);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Runs after the listeners are added, leaving both tab strips with all touchable views
        // disabled.
        for (View view: singlePassTabs.getTouchables()) {
            view.setEnabled(false);
        }

        for (View view: multiplePassTabs.getTouchables()) {
            view.setEnabled(false);
        }

        // The listeners were added after setupWithViewPager had already selected tab 0, so that
        // first page never reaches onTabSelected and is logged here by hand for both pagers.
        Analytics tracker = Analytics.getInstance();
        tracker.logEvent(tracker.getTags().tags.torqueSequenceSpSlide1);
        tracker.logEvent(tracker.getTags().tags.torqueSequenceMpSlide1);
    }
}
