/*
 * Presents a settings form for calibration period, click count, units and tolerance, stores the
 * choices in shared preferences and applies them to every device in the toolbox. onCreate reads
 * the first-time flag and then sets up views, toolbar, spinner adapters, stored values and
 * listeners in that order, because each later step uses what the earlier ones built. The saved*
 * fields cache what is stored so the save button can be enabled only for a real change. Saving
 * writes preferences, recomputes device due dates and clears calibration notifications on a
 * background executor, then shows a confirmation dialog on first run or hands off to the review
 * prompt.
 */
package com.alriria.common.iattools.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import app.resources2.ResourceArrays;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;
import app.ble.DeviceRecord;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.fragments.AlertDialogFragment;
import com.alriria.common.iattools.lib.listeners.FragmentActionListener;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.common.iattools.lib.utils.AppReviewPrompt;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.adapters.FilteredSpinnerAdapter;
import com.alriria.common.iattools.lib.utils.customviews.CustomSpinner;
import com.alriria.common.iattools.lib.utils.customviews.FormDropDown;
import com.alriria.common.iattools.lib.utils.customviews.FormInputBox;
import com.alriria.common.iattools.lib.utils.items.NamedToggle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public class BaseSettingsActivity extends AppCompatActivity {

	private FormDropDown calibrationPeriodDropDown;
	private FormDropDown clickCountDropDown;
	private FormDropDown unitsDropDown;
	private FormInputBox toleranceInput;
	private AppCompatButton saveButton;
	private AppCompatButton keepDefaultsButton;

	/**
	 * Set from the intent in onCreate. True selects the first-run flow: back navigation is
	 * blocked, saving shows the confirmation dialog, and the defaults button keeps its original
	 * label.
	 */
	private boolean firstTime = true;
	/**
	 * Values last read by loadSettings. Period, click count and units are spinner positions, not
	 * labels; tolerance is the number itself. The initial numbers match the defaults used in
	 * loadSettings, onKeepDefaultsClicked and updateSaveButtonState.
	 */
	int savedCalibrationPeriod = 3;
	int savedClickCount = 7;
	int savedUnitsMeasurement = 0;
	int savedTolerance = 10;

	/**
	 * Must run before every other setup step, since they all dereference these fields.
	 */
	private void initViews() {
		calibrationPeriodDropDown = findViewById(ResourceIds.dd_calibration_period);
		clickCountDropDown = findViewById(ResourceIds.dd_click_count);
		unitsDropDown = findViewById(ResourceIds.dd_units_measurement);
		toleranceInput = findViewById(ResourceIds.ib_tolerance);
		saveButton = findViewById(ResourceIds.btn_save_preferences);
		keepDefaultsButton = findViewById(ResourceIds.btn_keep_defaults);

		// Digits only and at most two characters keep entries within 0–99 before the validator
		// narrows them further.
		toleranceInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		toleranceInput.setInputFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
		// Accepts only 1 to 10. An empty field fails without showing the error; "0" or "11" fail
		// and show the range error; "7" passes.
		toleranceInput.setValidatorWithError(getString(StringIds.tolerance_range), new FormInputBox.InputValidator() {
			@Override
			public boolean check() {
				if (toleranceInput.getText().isEmpty()){
					return false;
				}
				Integer tolerance = Integer.valueOf(toleranceInput.getText());
				if (tolerance <= 0 || tolerance > 10) {
					toleranceInput.showError();
					return false;
				}
				return true;
			}
		});

	}

	/**
	 * Stores spinner positions rather than labels; updateCalibrationDates maps them back to
	 * labels. The button is enabled only when the tolerance text is non-empty and valid, so
	 * parseInt gets digits here.
	 */
	private void onSaveClicked(View view) {
		saveSettings(calibrationPeriodDropDown.getSpinner().getSelectedItemPosition(), clickCountDropDown.getSpinner().getSelectedItemPosition(),
									 unitsDropDown.getSpinner().getSelectedItemPosition(), Integer.parseInt(toleranceInput.getInput()));
	}

	/**
	 * Deletes every calibration notification row. Only called from the background task in
	 * saveSettings, after the due dates have been recomputed.
	 */
	private void refreshDatabase()
	{
		SmartConnectDB db = SmartConnectDB.getInstance(this);
		db.getCalibrationNotificationDao().deleteAll();
	}

	/**
	 * Saves the defaults without reading the form, so it works even when the tolerance field is
	 * empty or invalid. The values are positions 3, 7 and 0 plus tolerance 10.
	 */
	private void onKeepDefaultsClicked(View view) {
		final int DEFAULT_CALIBRATION_PERIOD = 3;
		final int DEFAULT_CLICK_COUNT = 7;
		final int DEFAULT_UNITS_MEASUREMENT = 0;
		final int DEFAULT_TOLERANCE = 10;

		saveSettings(DEFAULT_CALIBRATION_PERIOD, DEFAULT_CLICK_COUNT,
								 DEFAULT_UNITS_MEASUREMENT, DEFAULT_TOLERANCE);
	}

	/**
	 * Preferences are written on the calling thread. Device updates and the notification purge
	 * then run on the shared AsyncTask pool, so the dialog or review prompt can appear before they
	 * finish.
	 */
	private void saveSettings(int calibrationPeriod, int clickCount, int unitsMeasurement, int tolerance) {
		PrefsUtils.editPrefs(this, editor -> {
			editor.putInt("CALIBRATION_PERIOD", calibrationPeriod);
			editor.putInt("CLICK_COUNT", clickCount);
			editor.putInt("UNITS_MEASUREMENT", unitsMeasurement);
			editor.putInt("TOLERANCE", tolerance);
			return null;
		});

		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			updateCalibrationDates(calibrationPeriod, clickCount);
			refreshDatabase();
		});

		// On first run the dialog's handler finishes the activity; on later runs the activity
		// finishes when the review prompt is dismissed.
		if (firstTime) {
			showSettingsSavedDialog();
		} else {
			Runnable onReviewDismissListener = BaseSettingsActivity.this::finish;
			AppReviewPrompt.getInstance().onSettingsAdjusted(getSupportFragmentManager(), onReviewDismissListener);
		}
	}

	private void setupClickListeners() {
		saveButton.setOnClickListener(this::onSaveClicked);
		keepDefaultsButton.setOnClickListener(this::onKeepDefaultsClicked);
	}

	/**
	 * Wraps each resource string in a NamedToggle for FilteredSpinnerAdapter. The first
	 * click-count entry is marked invisible. The units drop-down gets no adapter here.
	 */
	private void setupSpinners() {
		String[] calibrationOptions = getResources().getStringArray(ResourceArrays.calibration_periods);
		ArrayList<NamedToggle> calibrationTypes = new ArrayList<>();
		for (String calibrationOption : calibrationOptions) {
			calibrationTypes.add(new NamedToggle(calibrationOption));
		}
		FilteredSpinnerAdapter calibrationOptionsAdapter = new FilteredSpinnerAdapter(BaseSettingsActivity.this,
																																									ResourceLayouts.item_form_drop_down, calibrationTypes);
		calibrationPeriodDropDown.getSpinner().setAdapter(calibrationOptionsAdapter);

		String[] clickCountOptions = getResources().getStringArray(ResourceArrays.click_count);
		ArrayList<NamedToggle> clickCount = new ArrayList<>();
		for (String clickCountOption : clickCountOptions) {
			clickCount.add(new NamedToggle(clickCountOption));
		}

		clickCount.get(0).setVisible(false);
		FilteredSpinnerAdapter clickCountOptionsAdapter = new FilteredSpinnerAdapter(BaseSettingsActivity.this,
																																								 ResourceLayouts.item_form_drop_down, clickCount);
		clickCountDropDown.getSpinner().setAdapter(clickCountOptionsAdapter);
	}

	/**
	 * Reads the four preferences with the same defaults as onKeepDefaultsClicked and caches them
	 * for updateSaveButtonState, then pushes them into the form. It needs the adapters from
	 * setupSpinners. Period and click count go through CustomSpinner.selectDisplayPosition, while
	 * units use a plain setSelection.
	 */
	private void loadSettings() {
		if (!firstTime) {
			keepDefaultsButton.setText(StringIds.reset_defaults);
		}

		savedCalibrationPeriod = PrefsUtils.getPrefs(this).getInt("CALIBRATION_PERIOD", 3);
		savedClickCount = PrefsUtils.getPrefs(this).getInt("CLICK_COUNT", 7);
		savedUnitsMeasurement = PrefsUtils.getPrefs(this).getInt("UNITS_MEASUREMENT", 0);
		savedTolerance = PrefsUtils.getPrefs(this).getInt("TOLERANCE", 10);

		CustomSpinner calibrationPeriodSpinner = (CustomSpinner) calibrationPeriodDropDown.getSpinner();
		CustomSpinner clickCountSpinner = (CustomSpinner) clickCountDropDown.getSpinner();
		calibrationPeriodSpinner.selectDisplayPosition(savedCalibrationPeriod);
		clickCountSpinner.selectDisplayPosition(savedClickCount);
		unitsDropDown.getSpinner().setSelection(savedUnitsMeasurement);
		toleranceInput.setText(String.valueOf(savedTolerance));

	}

	/**
	 * On first run the navigation icon is hidden and no back handler is attached, which matches
	 * onBackPressed ignoring back then. Otherwise the toolbar's click area acts as back.
	 */
	private void setupToolbar() {
		Toolbar toolbar = findViewById(ResourceIds.toolbar);
		if (!firstTime) {
			toolbar.findViewById(ResourceIds.click_area).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseSettingsActivity.this.onBackPressed();
				}
			});
		} else {
			toolbar.findViewById(ResourceIds.iv_navigation).setVisibility(View.GONE);
		}

		TextView toolbarTitle = toolbar.findViewById(ResourceIds.tv_title);
		toolbarTitle.setText(StringIds.wrench_settings);
		toolbarTitle.setAllCaps(true);
	}

	/**
	 * The dialog cannot be dismissed by touching outside it; the only text action passed is OK.
	 */
	private void showSettingsSavedDialog() {
		AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
		builder.setTitle(StringIds.settings_saved);
		builder.setMessage(StringIds.settings_saved_message);
		builder.setCancelOnTouchOutside(false);
		builder.setNegativeText("");
		builder.setPositiveText(StringIds.ok);

		builder.setListener(new FragmentActionListener() {
			@Override
			public void onFragmentOpened(final AlertDialogFragment f) {
				f.dismiss();
				setResult(Activity.RESULT_OK);
				if (!firstTime) {
					Runnable onReviewDismissListener = () -> finish();
					AppReviewPrompt.getInstance().onSettingsAdjusted(getSupportFragmentManager(), onReviewDismissListener);
				} else {
					finish();
				}
			}

			@Override
			public void onFragmentClosed(final AlertDialogFragment f) {}
		});

		AlertDialogFragment dialog = builder.create();
		dialog.show(getSupportFragmentManager(), "TAG_SETTINGS_CHANGED");
	}

	/**
	 * Runs on the background executor. For each device, the click-count label at the saved
	 * position is parsed as an integer. The first space-separated word of the period label is
	 * added as months to the calibration start. For example, a label starting "6 " with a start of
	 * 10 March gives a due date of 10 September. Calendar clamps the day, so 31 January plus one
	 * month gives the end of February.
	 */
	private void updateCalibrationDates(int newCalibrationPeriod, int newClickCount) {
		Map<String, DeviceRecord<ToolSettings>> deviceRecordHashMap = Application.getDeviceManager().getToolbox().getDevices();
		Set<String> keys = deviceRecordHashMap.keySet();
		for (String key : keys) {

			DeviceRecord<ToolSettings> deviceRecord = deviceRecordHashMap.get(key);
			// Positions index the lists built in setupSpinners, so the labels come from the same
			// order that was saved.
			String clickCount = ((NamedToggle) clickCountDropDown.getSpinner().getItemAtPosition(newClickCount)).getName();
			deviceRecord.getPayload().setClickCount(Integer.parseInt(clickCount));
			String calibrationPeriod = ((NamedToggle) calibrationPeriodDropDown.getSpinner().getItemAtPosition(newCalibrationPeriod)).getName();
			String[] calibrationPeriodDuration = calibrationPeriod.split(" ");
			int calibrationMonths = Integer.parseInt(calibrationPeriodDuration[0]);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(deviceRecord.getPayload().getCalibrationStart());
			calendar.add(Calendar.MONTH, calibrationMonths);
			deviceRecord.getPayload().setCalibrationDue(calendar.getTimeInMillis());
		}
	}

	/**
	 * configInvalidOrDefaults means the form is empty, invalid or at the defaults 3, 7, 0 and 10;
	 * configUnchanged means the form matches the saved* fields. Every parseInt follows an isEmpty
	 * test in an || chain, so an empty field never reaches it. Example: with stored defaults,
	 * typing 5 enables the button and typing 10 again disables it.
	 */
	private void updateSaveButtonState() {
		final boolean configInvalidOrDefaults =
				toleranceInput.getText().isEmpty() || !toleranceInput.isValid() || (calibrationPeriodDropDown.getSpinner().getSelectedItemPosition() == 3 &&
						clickCountDropDown.getSpinner().getSelectedItemPosition() == 7 && unitsDropDown.getSpinner().getSelectedItemPosition() == 0 &&
						Integer.parseInt(toleranceInput.getText()) == 10);
		final boolean configUnchanged = toleranceInput.getText().isEmpty() ||
				(calibrationPeriodDropDown.getSpinner().getSelectedItemPosition() == savedCalibrationPeriod &&
						clickCountDropDown.getSpinner().getSelectedItemPosition() == savedClickCount &&
						unitsDropDown.getSpinner().getSelectedItemPosition() == savedUnitsMeasurement &&
						Integer.parseInt(toleranceInput.getText()) == savedTolerance);
		final boolean savedConfigIsDefaults =
				savedCalibrationPeriod == 3 && savedClickCount == 7 && savedUnitsMeasurement == 0 && savedTolerance == 10;

		// Saving is only offered when the input differs from what is already stored
		if (toleranceInput.getText().isEmpty() || !toleranceInput.isValid() || (configInvalidOrDefaults && savedConfigIsDefaults) || configUnchanged) {
			saveButton.setEnabled(false);
		} else {
			saveButton.setEnabled(true);
		}

	}

	/**
	 * Every drop-down selection and every tolerance edit re-evaluates the save button.
	 */
	private void setupListeners() {
		AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				updateSaveButtonState();
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {

			}
		};

		calibrationPeriodDropDown.setOnItemSelectedListener(spinnerListener);
		clickCountDropDown.setOnItemSelectedListener(spinnerListener);
		unitsDropDown.setOnItemSelectedListener(spinnerListener);

		toleranceInput.setChangeInputColorOnError(false);
		toleranceInput.setTextChangedListener(charSequence -> updateSaveButtonState());
		toleranceInput.setTextChangedListener(charSequence -> {
			// validate is called before updateSaveButtonState reads isValid.
			toleranceInput.validate();
			updateSaveButtonState();
		});
	}

	/**
	 * On first run back is swallowed, so the screen can only be left by saving or keeping the
	 * defaults.
	 */
	@Override
	public void onBackPressed() {
		if (!firstTime) {
			super.onBackPressed();
		}
	}

	/**
	 * EXTRA_FIRST_TIME defaults to true when absent. The final updateSaveButtonState sets the
	 * initial button state from the values just loaded.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceLayouts.activity_base_settings);

		Intent args = getIntent();
		firstTime = args.getBooleanExtra("EXTRA_FIRST_TIME", true);

		initViews();
		setupToolbar();
		setupSpinners();
		loadSettings();
		setupClickListeners();
		setupListeners();
		updateSaveButtonState();
	}
}
