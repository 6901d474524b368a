/*
 * Shows the saved favourite schedules for one tool in three tabbed pages, acting both as the view
 * driven by FavoritesPresenter and as the action listener for the page fragments. The tool id
 * comes from the intent. onResume asks the presenter to load favourites, which come back through
 * showFavorites to rebuild the pager and tabs. A date-range dialog sets static filter bounds that
 * are passed to the presenter, and the delete-dates icon clears them and redraws the full list. A
 * single static progress dialog reference keeps repeated showProgress calls from stacking dialogs.
 */
package com.alriria.common.iattools.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.resources2.ResourceColors;
import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.google.android.material.tabs.TabLayout;
import com.alriria.common.iattools.lib.FavoritesPresenter;
import com.alriria.common.iattools.lib.FavoritesView;
import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.fragments.DateRangeDialogFragment;
import com.alriria.common.iattools.lib.fragments.FavActionListener;
import com.alriria.common.iattools.lib.listeners.ScheduleListener;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.Schedule;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.utils.DateFormats;
import com.alriria.common.iattools.lib.utils.adapters.SavedFavsPagerAdapter;
import com.alriria.common.iattools.lib.utils.customviews.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.Date;

public class FavsActivity
		extends AppCompatActivity
		implements FavoritesView, FavActionListener {

	/**
	 * Static, so the range outlives a single instance; it is cleared in onDestroy and by the
	 * delete-dates button. The end bound is stored as the last millisecond of its day.
	 */
	private static Date filterStartDate;
	private static Date filterEndDate;
	/**
	 * Shared across instances; non-null means a progress dialog is currently referenced.
	 */
	protected static ProgressDialogFragment progressDialog = null;

	private TabLayout tabLayout;
	private ViewPager viewPager;
	private TextView datesText;
	private ImageView deleteDatesButton;
	/**
	 * Updated by the page listener so showFavorites can reopen the same tab after the adapter is
	 * replaced.
	 */
	private int currentTabIndex;

	private SavedFavsPagerAdapter favsPagerAdapter;
	private FavoritesPresenter favsController;
	private DateRangeDialogFragment datePickerFragment;
	/**
	 * Stays at its default 0 when there is no intent, and is -1 when the intent lacks the extra.
	 */
	private long toolId;


	/**
	 * Must run after setupWithViewPager, which recreates the tabs from the adapter. The adapter
	 * must supply at least three pages, because getTabAt returns null past the last tab.
	 */
	private void addCustomTabs() {
		//Each tab gets a custom view with its own icon selector
		//Tab 1
		View view = getLayoutInflater()
				.inflate(ResourceLayouts.customtab, null);
		view.findViewById(ResourceIds.icon).setBackgroundResource(ResourceDrawables.selector_tab_favs_all);
		TabLayout.Tab tab = tabLayout.getTabAt(0);
		tab.setTag("tab_all");
		tab.setCustomView(view);

		//Tab 2
		View view1 = getLayoutInflater()
				.inflate(ResourceLayouts.customtab, null);
		view1.findViewById(ResourceIds.icon).setBackgroundResource(ResourceDrawables.selector_tab_favs_quick);
		tab = tabLayout.getTabAt(1);
		tab.setTag("tab_quick");
		tab.setCustomView(view1);

		//Tab 3
		View view2 = getLayoutInflater()
				.inflate(ResourceLayouts.customtab, null);
		view2.findViewById(ResourceIds.icon).setBackgroundResource(ResourceDrawables.selector_tab_favs_sequence);
		tab = tabLayout.getTabAt(2);
		tab.setTag("tab_sequence");
		tab.setCustomView(view2);
	}

	private void setupToolbar() {
		Toolbar toolbar = findViewById(ResourceIds.toolbar);

		toolbar.findViewById(ResourceIds.click_area).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeScreen();
			}
		});

		((TextView) toolbar.findViewById(ResourceIds.tv_title)).setText(StringIds.favorites);
	}

	/**
	 * Opens the form in edit mode with the schedule converted to a Job and the tool record loaded
	 * by toolId, using request code 1020.
	 */
	@Override
	public void onEdit(Schedule schedule) {
		Job j = favsController.toJobItem(schedule);
		final TighteningRecord tighteningTool = favsController.loadItem(toolId);

		Intent intent = new Intent(this, BaseFormActivity.class);
		intent.putExtra("job_type", j.getType());
		intent.putExtra("job", j);
		intent.putExtra("job_id", j.getSerial());
		intent.putExtra("from_favorites", true);
		intent.putExtra("tool", tighteningTool);
		intent.putExtra("action_sequence", "edit");
		intent.putExtra("task_group_index", 0);
		startActivityForResult(intent, 1020);
	}

	/**
	 * Resets only the bounds. Callers pair it with resetDateFilterLabel and a reload.
	 */
	public void clearDateFilter() {
		filterStartDate = null;
		filterEndDate = null;
	}

	/**
	 * Requires both bounds to be set, as onScheduleChanged does before calling it.
	 */
	public void showDateFilter() {

		deleteDatesButton.setVisibility(View.VISIBLE);

		datesText.setSelected(true);
        datesText.setTextColor(getResources().getColor(ResourceColors.color_white));

		long diff = filterEndDate.getTime() - filterStartDate.getTime();

		//since the end of range is the end of the day, the difference will be one millisecond less than a full day
		if (diff == 86399999) { // MILISECONDS
			datesText.setText(DateFormats.formatDate(filterStartDate));
		} else {
			// For example, picking the 3rd to the 5th gives two days plus 86,399,999 ms, so both
			// dates are shown.
			datesText.setText(getResources().getString(StringIds.placeholder_activity_favs_dates, DateFormats.formatDate(filterStartDate), DateFormats
					.formatDate(filterEndDate)));
		}
	}

	/**
	 * Restores the unfiltered look: icon hidden, dialog-button colour and the filter prompt text.
	 */
	public void resetDateFilterLabel() {

		deleteDatesButton.setVisibility(View.GONE);
		datesText.setTextColor(getResources().getColor(ResourceColors.dialog_button_color));
		datesText.setText(StringIds.filter_by_date);
		datesText.setSelected(false);
	}

	@Override
	public void onStartJob(Schedule schedule) {
		// Passes getDuration() to the presenter; when the presenter reports back through
		// onJobUpdated, the screen closes.
		favsController.updateJob(toolId, schedule.getDuration());
	}

	public void closeScreen() {
		finish();
	}

	/**
	 * Does nothing while a dialog is already referenced. Failures to show it are only printed.
	 */
	@Override
	public void showProgress(boolean b) {
		if( progressDialog!= null ) return;
		try {
			progressDialog = ProgressDialogFragment.newInstance(ResourceDrawables.loading_indicator, b);
			progressDialog.show(getSupportFragmentManager(), "progressDialog");
		} catch (Exception e ) { e.printStackTrace(); }
	}

	@Override
	public void onJobUpdated() {
		finish();
	}

	@Override
	public void hideProgress() {

		try {
			if (progressDialog != null) {
				progressDialog.dismissAllowingStateLoss();
				progressDialog = null;
			}
		} catch (Exception e ) { progressDialog = null; }
	}

	/**
	 * Builds a fresh adapter on every call, so each load or filter replaces all three pages. An
	 * offscreen limit of 3 keeps them all alive, currentTabIndex restores the tab, and the custom
	 * tab views are reapplied because setupWithViewPager rebuilds the tabs.
	 */
	@Override
	public void showFavorites(ArrayList<Schedule> items) {

		favsPagerAdapter = new SavedFavsPagerAdapter(getApplicationContext(),
																								 getSupportFragmentManager());
		favsPagerAdapter.setItems(items);
		favsPagerAdapter.setListFragment(this);
		viewPager.setAdapter(favsPagerAdapter);
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCurrentItem(currentTabIndex);
		tabLayout.setupWithViewPager(viewPager);

		addCustomTabs();
	}

	/**
	 * The presenter is created before the views are bound. Favourites are not loaded here but in
	 * onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceLayouts.activity_favs);
		SmartConnectDB db = SmartConnectDB.getInstance(this);
		favsController = new FavoritesPresenter(db, this);

		Intent intent = getIntent();

		if (intent != null) {
			toolId = intent.getLongExtra("tool_id", -1);
		}

		viewPager = findViewById(ResourceIds.view_pager);
		datesText = findViewById(ResourceIds.tv_dates);
		deleteDatesButton = findViewById(ResourceIds.iv_delete_dates);
		currentTabIndex = 0;

		datesText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				favsController.refreshFavorites();
			}
		});

		deleteDatesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bounds are cleared and the label reset before the list is redrawn from the
				// presenter's getFavorites.
				FavsActivity.this.clearDateFilter();
				FavsActivity.this.resetDateFilterLabel();
				FavsActivity.this.showFavorites(favsController.getFavorites());
			}
		});

		tabLayout = findViewById(ResourceIds.tab_layout);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setSelectedTabIndicatorHeight(0);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				FavsActivity.this.currentTabIndex = position;
			}
		});

		resetDateFilterLabel();
		setupToolbar();
	}

	/**
	 * Dismisses any progress dialog first, then clears the static filter so the next instance
	 * starts unfiltered.
	 */
	@Override
	protected void onDestroy() {
		hideProgress();
		super.onDestroy();
		clearDateFilter();
		closeScreen();
	}

	/**
	 * Reloads on every resume, so returning from the edit form shows current data.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		favsController.loadFavorites();
	}

	@Override
	public void onUnfavorite(Schedule schedule) {
		favsController.deleteFavorite(schedule.getDuration());
	}

	/**
	 * Each call creates a new picker. The callback turns the pick into an inclusive range ending
	 * at 23:59:59.999 of the end date, then updates the label and asks the presenter to filter.
	 */
	@Override
	public void onRefreshRequested() {
		datePickerFragment = new DateRangeDialogFragment();
		datePickerFragment.setCallback(new ScheduleListener() {

			@Override
			public void onScheduleDeleted(DateRangeDialogFragment f) {
				datePickerFragment.dismiss();
			}

			@Override
			public void onScheduleChanged(Date start, Date end, DateRangeDialogFragment f) {
				filterStartDate = start;
				// With no end date, the range covers only the start day, which showDateFilter
				// renders as a single date.
				Date fixedEnd = (end != null) ? end : start;

				filterEndDate = new Date();
				filterEndDate.setTime(fixedEnd.getTime() + 86399999); //milliseconds of 23.59.59.999

				f.dismiss();
				showDateFilter();
				favsController.filterFavorites(filterStartDate, filterEndDate);
			}
		});

		datePickerFragment.show(getSupportFragmentManager(), "date_picker_fragment");
	}

	/**
	 * Reloads the whole list after a delete.
	 */
	@Override
	public void onFavoriteDeleted() {
		favsController.loadFavorites();
	}
}
