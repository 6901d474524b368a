/*
 * Edits a single quick tightening job: a name, a target torque in a selectable unit, an optional
 * angle, a tolerance, a rotation direction and a favorite flag. onViewCreated binds the views,
 * loads a saved record if one was set, then wires each input; every input listener writes into
 * shared fields and re-checks the Done button. Torque validation compares the value against the
 * range derived from meta and the current unit, and sets capacityAlertId for the warning dialogs.
 * createRecord turns the fields into a Job with one task group, one bolt, a torque spec (index 0)
 * and an optional angle spec (index 1). Close and Done hand that Job to the host activity's
 * JobListView callback.
 */
package com.alriria.common.iattools.lib.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.JobListView;
import com.alriria.common.iattools.lib.activities.BaseFormActivity;
import com.alriria.common.iattools.lib.ble.customattrs.Meta;
import com.alriria.common.iattools.lib.ble.customattrs.ValueRange;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.listeners.FragmentActionListener;
import com.alriria.common.iattools.lib.model.Bolt;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.RangeHintUtils;
import com.alriria.common.iattools.lib.utils.UnitConverter;
import com.alriria.common.iattools.lib.utils.customviews.FormDropDown;
import com.alriria.common.iattools.lib.utils.customviews.FormInputBox;
import com.alriria.common.iattools.lib.utils.customviews.FormSwitch;
import com.alriria.common.iattools.lib.utils.filters.DecimalInputFilter;
import com.alriria.common.iattools.lib.utils.filters.IntegerInputFilter;
import com.alriria.common.iattools.lib.utils.items.NamedToggle;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ToolFormFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ToolFormFragment.class.getSimpleName();

    /**
     * torque is in the currently selected unit, not N.m; angle is in degrees, and 0 means no angle
     * step.
     */
    private double torque, angle;
    /**
     * unit is the label of the current torque unit; loadFromRecord and the unit dropdown overwrite
     * the "N.m" default.
     */
    private String name, unit = "N.m";

    /**
     * 0 when the rotation switch is checked, 1 when unchecked; stored in the task group's start
     * delay.
     */
    private int rotationDirection = 0;
    private boolean favorite = false;
    /**
     * Baseline tolerance read from preferences in setupToleranceInput; hasChanges compares the
     * current input against it.
     */
    private int tolerance = 0;
    private int warningMessageId = 0;
    /**
     * String id of the pending capacity warning, or 0 when no warning should open on click.
     */
    private int capacityAlertId;
    /**
     * Analytics event name logged when the torque warning is clicked.
     */
    private String capacityAlertDetail;
    /**
     * Null for a new job; otherwise the job being edited, whose serial, creation time and
     * description are carried into createRecord.
     */
    private Job savedRecord;
    /**
     * First task group, first torque spec and optional second (angle) spec of savedRecord, read in
     * onViewCreated and used as the baseline in hasChanges.
     */
    private TaskGroup savedGroup;
    private TorqueSpec savedTorque, savedAngle;
    /**
     * The host activity, cast in onAttach; onClick does nothing while it is null.
     */
    private JobListView callback;
    /**
     * Source of the allowed torque range, converted per unit through RangeHintUtils.toValueRange.
     */
    private Meta meta;

    private Button doneButton;
    private RelativeLayout saveButtonLayout;
    private ImageView closeButton;
    private TextView saveButtonTitle;
    private FormInputBox nameInput, torqueInput, angleInput, toleranceInput;
    private FormDropDown unitDropDown;
    private FormSwitch rotationSwitch;

    /**
     * Shows a one-button warning dialog; a message id of 0 shows nothing. Any earlier dialog under
     * the same tag is dismissed first so only one stays open.
     */
    private void showWarning(int title, int message, int... params) {
        if (message == 0) return;

        Fragment dialog = getParentFragmentManager().findFragmentByTag("warning_alert");
        if (dialog != null) {
            // Failures while dismissing the old dialog are ignored so a new one is still shown.
            try {
                ((AlertDialogFragment) dialog).dismissAllowingStateLoss();
            } catch (Exception e) {
            }
        }

        AlertDialogFragment.Builder alertDialogBuilder =
                new AlertDialogFragment.Builder(getContext());

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setIconRes(ResourceDrawables.ic_warning);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelOnTouchOutside(false);
        // An empty negative text leaves OK as the only choice.
        alertDialogBuilder.setNegativeText("");
        alertDialogBuilder.setPositiveText(StringIds.ok);

        alertDialogBuilder.setListener(new FragmentActionListener() {
            @Override
            public void onFragmentOpened(AlertDialogFragment dialogFragment) {
                dialogFragment.dismiss();
            }

            @Override
            public void onFragmentClosed(AlertDialogFragment dialogFragment) {
            }
        });

        AlertDialogFragment alertDialogFragment = alertDialogBuilder.create();
        alertDialogFragment.show(getActivity().getSupportFragmentManager(), "warning_alert");
    }

    /**
     * Converts the displayed torque from previousUnit to unit by going through N.m, starting from
     * the exact value rather than the rounded text. The text shows the rounded result, while
     * setExactValue keeps the unrounded one, so switching units back and forth does not pile up
     * rounding from the displayed digits. Nothing happens when the unit did not change or the
     * field has no exact value.
     */
    private void changeUnit(String previousUnit) {

        if (previousUnit.equals(unit)) return;

        Double torque = torqueInput.getExactValue();
        if (torque != null) {
            Double torqueNM = UnitConverter.convertToNm(torque, previousUnit);
            Double recalculated = UnitConverter.convertFromNm(torqueNM, unit);
            torqueInput.setText(String.valueOf(UnitConverter.roundToOneDecimal(recalculated)));
            torqueInput.setExactValue(recalculated);
        }
    }

    private void updateSaveButton() {
        int icon_id;
        String text;
        if (favorite) {
            icon_id = ResourceDrawables.ic_form_btn_save_saved;
            text = getString(StringIds.favorite_saved);
        } else {
            icon_id = ResourceDrawables.ic_form_btn_save_unsaved;
            text = getString(StringIds.save_to_favorites);
        }

        Drawable icon = getResources().getDrawable(icon_id, null);
        saveButtonTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        saveButtonTitle.setText(text);
    }

    /**
     * Marks the angle box only when a nonzero, valid angle is entered and the torque is at or
     * above 80% of the range maximum.
     */
    private void checkCapacityAlert() {
        if (!angleInput.isValid() || angle == 0) return;
        boolean isCloseToLimit = isTorqueCloseToLimit();
        if (isCloseToLimit) {
            angleInput.showInfo(StringIds.capacity_alert);
        }
    }

    private boolean isTorqueCloseToLimit() {
        return isValueCloseToLimit(torque, 80, RangeHintUtils.toValueRange(meta, unit));
    }

    /**
     * Called after every input change; isInputValid runs the validators registered below.
     */
    private void refreshDoneButton() {
        if (isInputValid()) {
            enableDoneButton();
        } else {
            disableDoneButton();
        }
    }


    /**
     * Builds the Job from the current fields. An edited record keeps its serial, creation time and
     * description, so it replaces the saved job; a new record gets the current time as creation
     * time.
     */
    private Job createRecord() {
        Job job = new Job();

        if (savedRecord != null) {
            job.setSerial(savedRecord.getSerial());
            job.setCreateTime(savedRecord.getCreateTime());
            job.setDescription(savedRecord.getDescription());
        } else {
            job.setCreateTime(new Date());
        }
        job.setUpdateTime(new Date());
        job.setType(1);
        job.setFavorite(favorite);

        // An empty name falls back to the hint text, which is the generated description or the
        // saved name. A null name falls back to the hint text as well.
        if (name == null || name.isEmpty()) {
            EditText editText = (EditText) nameInput.getEditText();
            job.setName((String) editText.getHint());
        } else {
            job.setName(name);
        }
        job.setTasks(buildTorqueList());

        return job;
    }

    /**
     * Torque is stored in N.m in the spec's minTorque, and the unit label is kept so
     * loadFromRecord can convert it back. The angle spec is added only for a nonzero angle, so
     * angle 0 gives a one-spec bolt.
     */
    private List<TaskGroup> buildTorqueList() {
        List<TaskGroup> taskGroups = new ArrayList<>();
        List<TorqueSpec> torqueSpecs = new ArrayList<>();

        TorqueSpec torqueSpec = new TorqueSpec();
        torqueSpec.setMinTorque(UnitConverter.convertToNm(torque, unit));
        torqueSpec.setLabel(unit);
        torqueSpec.setGroupIndex(0);

        torqueSpecs.add(torqueSpec);

        if (angle != 0) {
            TorqueSpec angleSpec = new TorqueSpec();
            angleSpec.setMinTorque(angle);
            angleSpec.setGroupIndex(1);

            torqueSpecs.add(angleSpec);
        }

        Bolt bolt = new Bolt(torqueSpecs);

        List<Bolt> bolts = new ArrayList<>();
        bolts.add(bolt);

        TaskGroup taskGroup = new TaskGroup();
        taskGroup.setBolts(bolts);
        // The start delay carries the rotation direction, read back in loadFromRecord.
        taskGroup.setStartDelay(rotationDirection);

        taskGroups.add(taskGroup);

        return taskGroups;
    }

    /**
     * Only valid while editing: it dereferences savedRecord, savedTorque and savedGroup. Because
     * && binds tighter than ||, a name counts as changed only when it differs and is non-empty, so
     * clearing the name is not a change. Torque is compared after conversion to N.m, and a missing
     * saved angle counts as 0. When a change is found, a BaseFormActivity host is set read-only.
     */
    private boolean hasChanges() {
        boolean changed =
                !savedRecord.getName().equals(name) && !name.isEmpty()
                        || savedRecord.isFavorite() != favorite
                        || tolerance != getTolerance()
                        || savedTorque.getMinTorque() != UnitConverter.convertToNm(torque, unit)
                        || !savedTorque.getLabel().equals(unit)
                        || savedGroup.getStartDelay() != rotationDirection
                        || (savedAngle != null ? savedAngle.getMinTorque() : 0) != angle;

        if (changed && getActivity() != null && getActivity() instanceof BaseFormActivity) {
            ((BaseFormActivity) getActivity()).setReadOnly(changed);
        }

        return changed;
    }

    void disableDoneButton() {
        doneButton.setEnabled(false);
    }

    void enableDoneButton() {
        doneButton.setEnabled(true);
    }

    public void focusName() {
        nameInput.requestFocus();
    }

    /**
     * Torque and tolerance must be non-empty and valid; the angle may be empty because its
     * validator accepts an empty field.
     */
    private boolean isInputValid() {
        return !TextUtils.isEmpty(torqueInput.getInput())
                && torqueInput.validate()
                && angleInput.validate()
                && !TextUtils.isEmpty(toleranceInput.getInput())
                && toleranceInput.validate();
    }

    /**
     * limitValue is a percentage of the range maximum; the division by 100.0 keeps the fraction.
     * With max 200 and 80%, the limit is 160, and a torque of 160 already counts as close because
     * the test is >=.
     */
    private boolean isValueCloseToLimit(double torqueValue, int limitPercent, ValueRange range) {
        double limitValue = range.getMax() * limitPercent / 100.0;
        Log.d(TAG, "isTorqueValueCloseToLimit: " + torqueValue + " , " + limitValue);
        Log.d(TAG, "isTorqueValueCloseToLimit: rounde" + torqueValue + " , " + limitValue);

        return torqueValue >= limitValue;
    }

    /**
     * Mirrors buildTorqueList: index 0 gives torque and unit, index 1 gives the angle. The unit
     * field is set before the dropdown selection, so a later selection of the same unit makes
     * changeUnit return early.
     */
    private void loadFromRecord() {

        name = savedRecord.getName();
        nameInput.setText(name);

        // With an empty saved name the hint stays as the generated description set in
        // onViewCreated.
        if (!name.isEmpty()) {
            nameInput.setInputTextHint(name);
        }

        rotationDirection = savedGroup.getStartDelay();

        List<TorqueSpec> torqueSpecs = savedGroup.getBolts().get(0).getTasks();
        for (TorqueSpec torqueSpec : torqueSpecs) {
            if (torqueSpec.getGroupIndex() == 0) {
                // minTorque is in N.m; it is converted to the saved label's unit before being
                // rounded and shown.
                torque = UnitConverter.convertFromNm(torqueSpec.getMinTorque(), torqueSpec.getLabel());
                unit = torqueSpec.getLabel();
                torque = UnitConverter.roundToOneDecimal(torque);
                torqueInput.setText(String.valueOf(torque));
                if (torqueSpec.getLabel() != null) {
                    unitDropDown.selectOption(torqueSpec.getLabel());
                }
                torqueInput.setExactValue(torque);

            } else if (torqueSpec.getGroupIndex() == 1) {
                angle = torqueSpec.getMinTorque();
                // An angle of 0 leaves the field empty, meaning no angle; otherwise it is shown as
                // a whole number, e.g. 45.0 as "45".
                if (torqueSpec.getMinTorque() != 0) {
                    angleInput.setText(String.valueOf((int) torqueSpec.getMinTorque()));
                }
            }
        }

        favorite = savedRecord.isFavorite();
        updateSaveButton();
    }

    /**
     * Meta and record are held in fields of the new instance, not in the arguments bundle.
     */
    public static ToolFormFragment newInstance(Job record, Meta meta) {

        ToolFormFragment f = new ToolFormFragment();
        f.meta = meta;
        f.setSavedRecord(record);
        return f;
    }

    /**
     * Selects the stored unit index (default 0); the dropdown's selection listener then updates
     * unit and converts the torque.
     */
    private void restoreUnitPreference() {
        SharedPreferences prefs = PrefsUtils.getPrefs(getContext());
        int selectedIndex = prefs.getInt("UNITS_MEASUREMENT", 0);
        unitDropDown.getSpinner().setSelection(selectedIndex);
        RangeHintUtils.showRangeHint(meta, unit, torqueInput, getResources());
    }

    /**
     * Falls back to the stored preference (default 10) when the field is empty or not a number.
     */
    public int getTolerance() {
        try {
            return Integer.parseInt(toleranceInput.getText());
        } catch (Exception e) {
            return PrefsUtils.getPrefs(getContext()).getInt("TOLERANCE", 10);
        }
    }

    private void setupToleranceInput() {
        toleranceInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // At most two digits, so the value can never exceed 99 before validation.
        toleranceInput.setInputFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        // Empty counts as valid here; isInputValid rejects empty separately. Otherwise only 1 to
        // 10 pass, e.g. "0" and "11" fail and "10" passes.
        toleranceInput.setValidatorWithError(getString(StringIds.value_not_valid), new FormInputBox.InputValidator() {
            @Override
            public boolean check() {
                if (toleranceInput.getText().isEmpty()) {
                    return true;
                }
                Integer value = Integer.valueOf(toleranceInput.getText());
                return value > 0 && value <= 10;
            }
        });
        toleranceInput.setTextChangedListener(s -> {
            toleranceInput.validate();
            refreshDoneButton();
        });

        // Runs after loadFromRecord, so the field is filled from preferences even when a saved
        // record is edited.
        SharedPreferences prefs = PrefsUtils.getPrefs(getContext());
        tolerance = prefs.getInt("TOLERANCE", 10);
        toleranceInput.setText(String.valueOf(tolerance));
        toleranceInput.setHint(getString(StringIds.tolerance_range));
    }

    private void setupCloseButton() {
        closeButton.setOnClickListener(this);
    }

    private void setupDoneButton() {
        doneButton.setOnClickListener(this);
    }

    /**
     * The validator reads the torque field, not the text. Inside the range, below 80% of max is
     * valid with no warning. From 80% it keeps capacity_alert80 and marks both boxes only when an
     * angle is set; without an angle the id is cleared. From 90% it switches to capacity_alert10
     * and marks the torque box either way. Out-of-range values fail. With max 100: 85 with angle
     * 30 gives capacity_alert80, 85 without angle gives 0, 95 gives capacity_alert10.
     */
    private void setupTorqueValidation() {

        torqueInput.setValidatorWithError(getString(StringIds.value_not_valid), new FormInputBox.InputValidator() {

            public boolean check() {

                // Resetting first makes each run start from no warning, so a value that drops
                // below 80% clears earlier markers.
                capacityAlertId = 0;
                torqueInput.resetInfo();
                angleInput.resetInfo();

                ValueRange range = RangeHintUtils.toValueRange(meta, unit);

                if (torque >= range.getMin() && torque <= range.getMax()) {

                    Analytics analytics = Analytics.getInstance();

                    //check capacityAlert80
                    capacityAlertId = StringIds.capacity_alert80;
                    capacityAlertDetail = analytics.getTags().tags.torqueSequenceQtCapacityAngle;
                    if (!isValueCloseToLimit(torque, 80, range)) {
                        capacityAlertId = 0;
                        return true;
                    }

                    if (angle != 0) {
                        angleInput.showInfo(StringIds.capacity_alert);
                        torqueInput.showInfo(StringIds.capacity_alert);
                    } else {
                        capacityAlertId = 0;
                    }

                    //show capacityAlert90
                    if (isValueCloseToLimit(torque, 90, range)) {
                        capacityAlertId = StringIds.capacity_alert10;
                        capacityAlertDetail = analytics.getTags().tags.torqueSequenceQtCapacityTorq;
                        torqueInput.showInfo(StringIds.capacity_alert);
                    } else if (angle != 0) {
                        // Between 80% and 90% with an angle, the torque box gets showInfo(0) after
                        // the capacity info set just above.
                        torqueInput.showInfo(0);
                    }

                    return true;
                }

                return false;
            }
        });

    }

    /**
     * Accepts whole degrees up to 360; an empty field means angle 0.
     */
    private void setupAngleInput() {

        angleInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        angleInput.setInputFilters(new InputFilter[]{new IntegerInputFilter()});
        angleInput.setValidatorWithError(getString(StringIds.value_not_valid), new FormInputBox.InputValidator() {
            @Override
            public boolean check() {
                if (angleInput.getInput().isEmpty()) {
                    return true;
                }
                // Float parsing so "360" passes and "361" fails the > 360 test.
                Float value = Float.valueOf(angleInput.getInput());
                return !(value > 360);
            }
        });
        angleInput.setPrefix('º');
        angleInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Updates angle before the checks so refreshDoneButton and checkCapacityAlert see the new
        // value.
        angleInput.setTextChangedListener(s -> {
            if (angleInput.getInput().isEmpty()) {
                angle = 0;
            } else {
                angle = Float.valueOf(angleInput.getInput());
            }
            refreshDoneButton();
            angleInput.validate();
            checkCapacityAlert();
        });

        // The angle warning opens only when a capacity alert is pending and the angle is valid; it
        // always shows the 80% message and logs the angle event.
        angleInput.setWarningClickListener(v -> {
            if (capacityAlertId != 0 && angleInput.isValid()) {
                Analytics analytics = Analytics.getInstance();
                analytics.logEvent(analytics.getTags().tags.torqueSequenceQtCapacityAngle);
                showWarning(StringIds.capacity_alert, StringIds.capacity_alert80);
            } else {
                angleInput.requestFocus();
            }
        });

        angleInput.setHint(getString(StringIds.angle_hint));
        angleInput.showNormal();
    }

    /**
     * Name is stored trimmed, and null text becomes an empty name, which createRecord replaces
     * with the hint.
     */
    private void setupNameInput() {
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // setFilters below replaces the box's filter array with a single 35-character limit.
        nameInput.setTextChangedListener(s -> {
            if (s == null) {
                name = "";
            } else {
                name = s.trim();
            }
        });
        if (savedRecord != null) {
            nameInput.setText(savedRecord.getName());
        }

        ((EditText) nameInput.getEditText()).setFilters(new InputFilter[]{new InputFilter.LengthFilter(35)});
    }

    private void setupTorqueInput() {
        setupTorqueValidation();

        torqueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        torqueInput.setInputFilters(new InputFilter[]{new DecimalInputFilter()});
        // Every editor action is consumed because it returns true, but only Next moves focus to
        // the angle box.
        torqueInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    angleInput.requestFocus();
                    angleInput.performClick();
                }
                return true;
            }
        });

        // A successfully parsed value also replaces the exact value, so later unit changes start
        // from what was typed.
        torqueInput.setTextChangedListener(s -> {
            if (TextUtils.isEmpty(s)) {
                torqueInput.showNormal();
            }

            // An empty field or a lone separator is not parsed, so torque keeps its previous
            // value. A ParseException also leaves it unchanged. Done is still refreshed, so an
            // emptied field disables it.
            if (TextUtils.isEmpty(s) || s.equals(".") || s.equals(",")) {
                refreshDoneButton();
                return;
            }

            try {
                torque = UnitConverter.parseDecimal(s);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // After a ParseException this stores the previous torque again.
            torqueInput.setExactValue(torque);

            refreshDoneButton();
        });

        // Opens the warning chosen by the torque validator and logs its analytics detail; with no
        // pending alert it just focuses the box.
        torqueInput.setWarningClickListener(v -> {
            if (capacityAlertId != 0) {
                Analytics analytics = Analytics.getInstance();
                analytics.logEvent(capacityAlertDetail);
                showWarning(StringIds.capacity_alert, capacityAlertId, warningMessageId);
            } else {
                torqueInput.requestFocus();
            }
        });
    }

    /**
     * The checked state maps to direction 0 and unchecked to 1; the initial state is set after the
     * listener is attached.
     */
    private void setupRotationSwitch() {
        rotationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rotationSwitch.setChecked(isChecked);
                if (isChecked) {
                    rotationDirection = 0;
                } else {
                    rotationDirection = 1;
                }
            }
        });
        rotationSwitch.setChecked(rotationDirection == 0);
    }

    private void setupSaveButton() {
        saveButtonLayout.setOnClickListener(this);
    }

    /**
     * Each selection converts the entered torque to the new unit, focuses the torque box, opens
     * the keyboard, refreshes the range hint and revalidates. restoreUnitPref is false when
     * editing, so the saved unit is not replaced by the preference.
     */
    private void setupUnitDropDown(boolean restoreUnitPref) {
        unitDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Captured before unit changes so changeUnit knows what to convert from.
                String previousUnit = unit;

                NamedToggle toggle = unitDropDown.getAdapter().getVisibleItem(position);
                if (toggle != null) {
                    unit = toggle.getName();
                    changeUnit(previousUnit);

                    torqueInput.requestFocus();
                    // The keyboard is requested 100 ms later; the activity is checked again
                    // because the fragment may have been detached by then.
                    torqueInput.getEditText().postDelayed(() -> {
                        Activity activity = getActivity();
                        if (activity != null) {
                            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (manager != null) {
                                manager.showSoftInput(torqueInput.getEditText(), InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }, 100);

                    // The range hint and validation both use the new unit's range.
                    RangeHintUtils.showRangeHint(meta, unit, torqueInput, getResources());
                    refreshDoneButton();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (restoreUnitPref) {
            restoreUnitPreference();
        }
    }

    /**
     * Binds the views, loads a saved record, then wires the inputs in order; the torque input is
     * wired before the unit dropdown because the dropdown handler converts and focuses it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        View root = getView();

        if (root != null) {
            TextView title = root.findViewById(ResourceIds.tv_name);
            closeButton = root.findViewById(ResourceIds.iv_close);
            nameInput = root.findViewById(ResourceIds.ib_name);
            torqueInput = root.findViewById(ResourceIds.ib_torque);
            unitDropDown = root.findViewById(ResourceIds.dd_units);
            angleInput = root.findViewById(ResourceIds.ib_angle);
            toleranceInput = root.findViewById(ResourceIds.ib_tolerance);
            rotationSwitch = root.findViewById(ResourceIds.sw_rotation);
            saveButtonLayout = root.findViewById(ResourceIds.rl_save_btn);
            saveButtonTitle = root.findViewById(ResourceIds.btn_save_title);
            doneButton = root.findViewById(ResourceIds.btn_done);

            // The hint describes a job built from the field defaults, since the saved record has
            // not been loaded yet.
            if (getActivity() instanceof BaseFormActivity) {
                Job newJob = createRecord();
                String description = ((BaseFormActivity) getActivity()).describeJob(newJob);
                nameInput.setInputTextHint(description);
            }

            boolean restoreUnitPref = true;
            if (savedRecord != null) {
                // The saved job is read as first group, first bolt, with the torque spec first and
                // an optional angle spec second, as buildTorqueList writes it.
                savedGroup = savedRecord.getTasks().get(0);
                savedTorque = savedGroup.getBolts().get(0).getTasks().get(0);
                if (savedGroup.getBolts().get(0).getTasks().size() > 1) {
                    savedAngle = savedGroup.getBolts().get(0).getTasks().get(1);
                }
                loadFromRecord();
                restoreUnitPref = false;
            }

            setupCloseButton();
            setupNameInput();
            setupTorqueInput();
            setupUnitDropDown(restoreUnitPref);
            setupAngleInput();
            setupToleranceInput();
            setupSaveButton();
            setupDoneButton();
            setupRotationSwitch();

            // Shown once more after setup so the hint matches the final unit.
            RangeHintUtils.showRangeHint(meta, unit, torqueInput, getResources());

            refreshDoneButton();
        }
    }

    /**
     * The host activity must implement JobListView; otherwise the cast fails and attaching throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (JobListView) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement JobView");
        }
    }

    /**
     * A Job is built from the current inputs on every click.
     */
    @Override
    public void onClick(View view) {
        Analytics analytics = Analytics.getInstance();

        // callback required
        if (callback == null) {
            return;
        }
        Job job = createRecord();

        // Close hands the job back when an edited record changed or new input is valid, passing
        // whether Done is enabled; otherwise the list is just refreshed.
        if (view.getId() == ResourceIds.iv_close) {

            if (savedRecord != null) {
                if (hasChanges()) {
                    callback.setJobEnabled(job, doneButton.isEnabled());
                } else {
                    callback.refreshList();
                }
            } else {
                if (isInputValid()) {
                    callback.setJobEnabled(job, doneButton.isEnabled());
                } else {
                    callback.refreshList();
                }
            }

        } else if (view.getId() == ResourceIds.rl_save_btn) {
            // The favorite flag only changes in memory here; it is written through createRecord
            // when the form is closed or finished.
            favorite = !favorite;
            updateSaveButton();
        } else if (view.getId() == ResourceIds.btn_done) {
            analytics.logEvent(analytics.getTags().tags.torqueSequenceQtStart);

            // An edited record whose host is not a BaseFormActivity takes the new-job path below.
            if (savedRecord != null &&
                    getActivity() != null && getActivity() instanceof BaseFormActivity) {

                // hasChanges runs only for favorites because of short-circuiting, so non-favorites
                // never set the host read-only here.
                if (favorite && hasChanges()) {
                    ((BaseFormActivity) getActivity()).showReorderDialog(job);
                } else {
                    callback.updateFavorite(job, true);
                    ((BaseFormActivity) getActivity()).announceJobChange(job, false);
                }
            } else {
                // New jobs are reported with false and announced as new.
                callback.updateFavorite(job, false);
                if (getActivity() instanceof BaseFormActivity) {
                    ((BaseFormActivity) getActivity()).announceJobChange(job, true);
                }
            }
        }
    }

    /**
     * Inflates the form without attaching it; onViewCreated binds the views afterwards.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(ResourceLayouts.fragment_form_quick, container, false);
        return root;
    }

    /**
     * Null starts a new job; a record must be set before onViewCreated for the form to load it.
     */
    public void setSavedRecord(Job savedRecord) {
        this.savedRecord = savedRecord;
    }
}
