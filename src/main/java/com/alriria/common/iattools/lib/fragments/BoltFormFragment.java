/*
 * Edits one page of a multi-page bolt tightening sequence form. Each page holds one group of
 * bolts: two torque passes in a chosen unit, an optional angle, a bolt count and a rotation
 * choice, with the name and tolerance editable only on the first page. onCreateView reads the
 * page's arguments and stored group, and onViewCreated binds the views, fetches the shared sibling
 * list from BaseFormActivity and wires every listener. Text changes feed updateValidity, which
 * drives Next on this page and Done on every page, and the capacity checks, which warn when a
 * torque reaches 80% of the meta range maximum. On Close or Done, buildJob walks all siblings into
 * one Job and hands it to the JobView host.
 */
package com.alriria.common.iattools.lib.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.google.gson.Gson;
import com.alriria.common.iattools.lib.JobView;
import com.alriria.common.iattools.lib.activities.BaseFormActivity;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.listeners.FragmentActionListener;
import com.alriria.common.iattools.lib.ble.customattrs.Meta;
import com.alriria.common.iattools.lib.ble.customattrs.ValueRange;
import com.alriria.common.iattools.lib.database.history.SequenceConverter;
import com.alriria.common.iattools.lib.model.Bolt;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.utils.customviews.FormDropDown;
import com.alriria.common.iattools.lib.utils.customviews.FormInputBox;
import com.alriria.common.iattools.lib.utils.customviews.FormSwitch;
import com.alriria.common.iattools.lib.utils.filters.DecimalInputFilter;
import com.alriria.common.iattools.lib.utils.filters.IntegerInputFilter;
import com.alriria.common.iattools.lib.utils.items.NamedToggle;
import com.alriria.common.iattools.lib.utils.RangeHintUtils;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.UnitConverter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The fields are shared across pages: sibling pages read boltCount, unit, angleValue, rotation and
 * the input boxes of one another directly.
 */
public class BoltFormFragment extends Fragment implements View.OnClickListener {
    private ImageView closeIcon;
    private TextView nameLabel;
    private FormInputBox nameInput;
    private FormInputBox torquePassAInput;
    private FormInputBox torquePassBInput;
    private FormDropDown unitsPassADropDown;
    private FormDropDown unitsPassBDropDown;
    private FormInputBox angleInput;
    private FormInputBox boltsInput;
    private FormInputBox toleranceInput;
    private FormSwitch rotationSwitch;
    private TextView saveButtonTitle;
    private View buttonBackground;
    private TextView previousButton;
    private TextView nextButton;
    private Button doneButton;
    private TextView boltsCountText;

    /**
     * All form pages, taken from the activity's group adapter; assigned only when the host is a
     * BaseFormActivity, and nearly every update method iterates it.
     */
    private List<BoltFormFragment> siblings;
    private TextView boltsCurrentText;
    private JobView jobView;
    private Job job;
    private int position;
    private int rotation;
    private boolean favorite;
    private String name;
    /**
     * setUnit moves the old value into previousUnit, so convertUnits can still see the unit the
     * boxes were typed in.
     */
    private String unit = "N.m";
    private String previousUnit = "N.m";
    /**
     * Read by sibling pages to build totals and numbering, so it must follow the bolts box;
     * boltsChangedListener keeps it in step.
     */
    private int boltCount;
    private float angleValue;
    private boolean reshForm;
    private Meta meta;
    /**
     * Stays false during setup and during programmatic spinner changes, so the pass A dropdown
     * listener only saves a unit choice the user made.
     */
    private boolean unitChanging = false;
    /**
     * Tolerance as loaded during setup; hasChanges compares it with the current box text to detect
     * an edit.
     */
    private int tolerance = 0;
    /**
     * Set by the torque validator when a pass reaches the 80% capacity band; the angle warning
     * click reads these flags.
     */
    private boolean passAOverCapacity = false;
    private boolean passBOverCapacity = false;
    private Gson gson = new Gson();
    /**
     * Passes of the first bolt of this page's stored group, used as the template to prefill the
     * torque and angle boxes; null for a new job or an extra page.
     */
    private List<TorqueSpec> measurements;
    /**
     * Replaced in onViewCreated with the pass A and pass B boxes, which take the same validation,
     * parsing and unit conversion.
     */
    private List<FormInputBox> inputBoxes = new ArrayList<>();
    private TaskGroup boltGroup;

    /**
     * Empty text counts as 0 bolts. Because the 50-bolt limit and the bolt numbering depend on
     * every page's count, the totals and labels are recomputed, and each started sibling is
     * revalidated as well as this page.
     */
    private FormInputBox.TextChangedListener boltsChangedListener = newText -> {
        String boltCount;
        if (newText.equals("")) {
            boltCount = "0";
        } else {
            boltCount = newText;
        }
        setBoltCount(Integer.valueOf(boltCount));
        updateBoltTotalLabel();
        updateBoltsLabels();
        updateValidity();
        refreshSiblings();
        };

    /**
     * Pages after the first add up the counts of every sibling except the last in the list, then
     * add one for this page's first bolt number. With counts [3, 2, 1] on page 2 the label shows
     * 6. Page 0 shows 1. updateBoltsLabels later writes ranges over this text.
     */
    private void updateBoltsCurrentLabel() {
        int boltsNumber = 0;
        if (position > 0) {
            for (int i = 0; i < siblings.size() - 1; i++) {
                boltsNumber = boltsNumber + siblings.get(i).boltCount;
            }
        }

        boltsCurrentText.setText(String.format(getString(StringIds.placeholder_fragment_form_sequence_bolts_current), boltsNumber + 1));
    }

    /**
     * Four drawables cover the enabled/disabled pairs of Previous and Next, so both setters call
     * this after every change to keep the shared background in step.
     */
    private void updateNavButtons() {
        if (previousButton.isEnabled()) {
            if (nextButton.isEnabled()) {
                buttonBackground.setBackground(getResources().getDrawable(ResourceDrawables.bg_form_btn_prev_next_enable_enable));
            } else {
                buttonBackground.setBackground(getResources().getDrawable(ResourceDrawables.bg_form_btn_prev_next_enable_disable));
            }
        } else {
            if (nextButton.isEnabled()) {
                buttonBackground.setBackground(getResources().getDrawable(ResourceDrawables.bg_form_btn_prev_next_disable_enable));
            } else {
                buttonBackground.setBackground(getResources().getDrawable(ResourceDrawables.bg_form_btn_prev_next_disable_disable));
            }
        }
    }

    /**
     * A two-digit filter and a validator that accept 1 to 10, so "0", "15" and empty fail and show
     * the range text. Only page 0 may edit the value and push it to the activity; the other pages
     * show it disabled.
     */
    private void setupToleranceInput() {
        toleranceInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        toleranceInput.setInputFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        toleranceInput.setValidatorWithError(getString(StringIds.value_not_valid), new FormInputBox.InputValidator() {
            @Override
            public boolean check() {

                if (toleranceInput.getText().isEmpty()) {
                    toleranceInput.showInfo(StringIds.tolerance_range);
                    return false;
                }
                // Safe to parse here because the empty case returned above and the input is
                // numeric with at most two digits.
                int val = Integer.valueOf(toleranceInput.getText());
                if (val > 0 && val <= 10) {
                    return true;
                }
                toleranceInput.showInfo(StringIds.tolerance_range);
                return false;
            }
        });
        // Only page 0 reports the new text to the activity, under the same index 3 that
        // saveUnitSelection uses.
        toleranceInput.setTextChangedListener(newText -> {
            toleranceInput.validate();
            updateValidity();
            if (position == 0) {
                ((BaseFormActivity)getActivity()).updateTaskNames(3, newText);
            }

        });
        // newInstance always puts "tolerance", so the preference fallback applies only when there
        // are no arguments; both paths default to 10.
        Bundle args = getArguments();
        if (args != null) {
            tolerance = args.getInt("tolerance", 10);
        } else {
            tolerance = PrefsUtils.getPrefs(getContext()).getInt("TOLERANCE", 10);
        }
        toleranceInput.setText(String.valueOf(tolerance));
        toleranceInput.setHint(getString(StringIds.tolerance_range));
        toleranceInput.showNormal();
        if (position != 0) {
            toleranceInput.setEnabled(false);
        }
        ((EditText) toleranceInput.getEditText()).setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Keeps an unrounded copy of the typed value in the box for convertUnits. Empty text or a lone
     * "." or "," becomes 0 without parsing, and a parse failure also leaves 0. setupViews
     * registers this listener right after the one from setupForceBox on the same box.
     */
    private void setupNumericBox(final FormInputBox box) {

        box.setTextChangedListener(newText -> {
            double value = 0;
            if (!TextUtils.isEmpty(newText) && !newText.equals(".") && !newText.equals(",")) {
                try {
                    value = UnitConverter.parseDecimal(newText);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            box.setExactValue(value);
            updateValidity();
            checkCapacity();
        });
    }

    /**
     * IME Next moves focus from pass A to pass B to the angle; the angle, bolts and tolerance
     * steps of the chain are wired in their own setup methods. Returning true consumes every
     * editor action.
     */
    private void setupFieldFocusChain() {
        torquePassAInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                torquePassBInput.requestFocus();
                torquePassBInput.performClick();
            }
            return true;
        });
        torquePassBInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                angleInput.requestFocus();
                angleInput.performClick();
            }
            return true;
        });
    }

    private void setupCloseButton() {
        closeIcon.setOnClickListener(this);
    }

    private void setupDoneButton() {
        doneButton.setOnClickListener(this);
    }

    /**
     * The loop leaves favorite true if any page, this one included, is marked favorite, and false
     * otherwise. An edited job's own flag then overrides it.
     */
    private void setupSaveButton() {
        // The job counts as favorite as soon as one of the forms marked it
        for (BoltFormFragment f : siblings) {
            if (f.favorite) {
                favorite = true;
                break;
            }
            favorite = false;
        }

        if (job != null) {
            favorite = job.isFavorite();
            updateSaveButton(job.isFavorite());
        } else {
            updateSaveButton(favorite);
        }
        saveButtonTitle.setOnClickListener(this);
    }

    /**
     * When editing, both dropdowns start on the unit label of the first stored pass. Pass A drives
     * the unit and pass B mirrors it. When a selection comes from the user, it is saved and the
     * keyboard is reopened on pass A after 100 ms. The delayed task quits if the fragment has lost
     * its activity. The range hints and capacity checks then follow the new unit.
     */
    private void setupUnitDropDowns() {
        if (job != null && boltGroup != null && measurements.get(0).getLabel() != null) {
            unitsPassADropDown.selectOption(measurements.get(0).getLabel());
            unitsPassBDropDown.selectOption(measurements.get(0).getLabel());
            setUnit(measurements.get(0).getLabel());
        }
        unitsPassADropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                NamedToggle toggle = unitsPassADropDown.getAdapter().getItem(i);
                if (toggle != null) {
                    setUnit(toggle.getName());
                    unitsPassBDropDown.selectOption(unit);
                    if (unitChanging) {
                        saveUnitSelection();
                        torquePassAInput.getEditText().requestFocus();
                        torquePassAInput.getEditText().requestFocusFromTouch();
                    }

                    torquePassAInput.getEditText().postDelayed(() -> {
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            inputManager.showSoftInput(torquePassAInput.getEditText(), InputMethodManager.SHOW_IMPLICIT);
                        }

                    }, 100);
                    RangeHintUtils.showRangeHint(meta, unit, torquePassAInput, getResources());
                    RangeHintUtils.showRangeHint(meta, unit, torquePassBInput, getResources());
                    checkCapacity();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                torquePassBInput.requestFocus();
                torquePassBInput.performClick();
            }
        });
    }

    /**
     * Checks only boxes that pass validation, so a value outside the range never raises a capacity
     * alert. The alert is shown on the angle box, because the risk comes from torque combined with
     * a set angle. checkCapacity discards the result.
     */
    private boolean checkCapacityAlerts() {
        boolean shouldShow = false;
        for (final FormInputBox box : inputBoxes) {
                if (box.isValid()) {
                    if (isBoxOverCapacity(box)) {
                        shouldShow = true;
                    }
                }
        }

        if (shouldShow) {
            angleInput.showInfo(StringIds.capacity_alert);
        }
        return shouldShow;
    }

        /**
         * An empty box is valid here because pass B is optional; updateValidity separately
         * requires pass A. The flag for this box is cleared before the range test, so only the
         * latest value decides it. Values outside the meta range for the current unit fail. Values
         * from 80% of the maximum up to the maximum pass but raise warnings.
         */
        private void setupValueValidation(final FormInputBox box) {
            box.setValidatorWithError(getString(StringIds.value_not_valid), () -> {
                double value = getBoxValue(box);

                if (box.getText().isEmpty()) {
                    return true;
                }
                if (reshForm && box.getText().isEmpty() && angleInput.getText().isEmpty()) {
                    box.showNormal();
                    return true;
                }

                box.resetInfo();
                ValueRange range = RangeHintUtils.toValueRange(meta, unit);
                box.setWarningClickListener(null);


                if (box == torquePassAInput) {
                    passAOverCapacity = false;
                } else {
                    passBOverCapacity = false;
                }
                // With a maximum of 1000 in the current unit, 1001 fails. 850 passes, and warns on
                // both boxes only when an angle is set. 950 also reaches the 90% band, whose click
                // listener replaces the 80% one on the box.
                if (value < range.getMin() || value > range.getMax()) {
                    return false;
                } else if (isInCapacityRange(value, 80, range)) {
                    if (angleValue != 0) {
                        angleInput.showInfo(StringIds.capacity_alert);

                        box.showInfo(StringIds.capacity_alert);
                        // The click opens the dialog only while the box is still valid; otherwise
                        // it just returns focus to the box so the user can correct it.
                        box.setWarningClickListener(view -> {
                            if (box.isValid()) {
                                Analytics analytics = Analytics.getInstance();
                                analytics.logEvent(analytics.getTags().tags.torqueSequenceMpCapacityAngle);
                                showWarningDialog(StringIds.capacity_alert, StringIds.capacity_alert80);
                            } else {
                                box.requestFocus();
                            }
                        });
                    }
                    if (isInCapacityRange(value, 90, range)) {

                        box.showInfo(StringIds.capacity_alert);
                        box.setWarningClickListener(view -> {
                            if (box.isValid()) {
                                Analytics analytics = Analytics.getInstance();
                                analytics.logEvent(analytics.getTags().tags.torqueSequenceMpCapacityTorq);
                                showWarningDialog(StringIds.capacity_alert, StringIds.capacity_alert10);
                            } else {
                                box.requestFocus();
                            }

                        });
                    }
                    if (box == torquePassAInput) {
                        passAOverCapacity = true;
                    } else {
                        passBOverCapacity = true;
                    }
                }

                return true;

            });
        }




    /**
     * Over capacity only when a valid, positive angle is entered and the torque is nonzero and
     * within the 80% band of the maximum. Any missing part returns false before the box is
     * touched.
     */
    private boolean isBoxOverCapacity(final FormInputBox box) {
        if (TextUtils.isEmpty(angleInput.getInput()) || angleValue <= 0 || !angleInput.isValid() || getBoxValue(box) == 0 || !isCapacityExceeded(box)) {
            return false;
        }
        box.showInfo(0);
        return true;
    }



        /**
         * Whole degrees only, valid when empty or at most 360, so "400" fails. angleValue follows
         * the text and is 0 when empty, which buildBoltGroups reads as "no angle step". The
         * warning click opens the 80% dialog only if a torque pass is flagged over capacity.
         */
        private void setupAngleInput() {
            angleInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            angleInput.setInputFilters(new InputFilter[]{new IntegerInputFilter()});
            angleInput.setValidatorWithError(getString(StringIds.value_not_valid), new FormInputBox.InputValidator() {
                @Override
                public boolean check() {
                    return angleInput.getInput().isEmpty() || !(Float
                            .valueOf(angleInput.getInput()) > 360);
                }
            });
            angleInput.setPrefix('\u00ba');
            angleInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            angleInput.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    boltsInput.requestFocus();
                    boltsInput.performClick();
                }
                return true;
            });
            angleInput.setTextChangedListener(s -> {
                if (!angleInput.getInput().isEmpty()) {
                    angleValue = Float.valueOf(angleInput.getInput());
                } else {
                    angleValue = 0;
                }
                updateValidity();
                angleInput.validate();
                checkCapacity();
            });

            angleInput.setWarningClickListener(view -> {
                if (angleInput.isValid() && (passAOverCapacity || passBOverCapacity)) {
                    Analytics analytics = Analytics.getInstance();
                    analytics.logEvent(analytics.getTags().tags.torqueSequenceMpCapacityAngle);
                    showWarningDialog(StringIds.capacity_alert, StringIds.capacity_alert80);
                } else {
                    angleInput.requestFocus();
                }
            });
            angleInput.setHint(getString(StringIds.angle_hint));
            angleInput.showNormal();
            // The angle is stored as a group-1 pass with the degrees in minTorque. If several
            // exist the last one wins, and the int cast drops any fraction, so 90.0 shows as "90".
            if (measurements != null) {
                for (TorqueSpec t : measurements) {
                    if (t.getGroupIndex() == 1) {
                        angleInput.setText(String.valueOf((int)t.getMinTorque()));
                    }
                }
        }

    }
    /**
     * Uses the lower, 80% band of the range maximum in the current unit.
     */
    private boolean isCapacityExceeded(final FormInputBox box) {
        return isInCapacityRange(getBoxValue(box), 80, RangeHintUtils.toValueRange(meta, unit));
    }

    /**
     * The validator limits the total over all pages to 50, and the two-digit filter caps one page
     * at 99. The default "1" is set before the listener is attached, so it does not change
     * boltCount. A stored group's count is set after, so its listener run updates boltCount and
     * the labels.
     */
    private void setupBoltsInput() {
        boltsInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        boltsInput.setValidatorWithError(getContext().getString(StringIds.value_not_valid), () -> isBoltTotalValid(50));
        boltsInput.setText("1");
        boltsInput.setInputFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        boltsInput.setTextChangedListener(boltsChangedListener);
        if (job != null && boltGroup != null) {
            boltsInput.setText(String.valueOf(boltGroup.getRepeatFrequency()));

        }
        boltsInput.setHint(getString(StringIds.number_of_bolts_hint));
        boltsInput.showNormal();
        boltsInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                toleranceInput.requestFocus();
                toleranceInput.performClick();
            }
            return true;
        });
    }

    /**
     * Pages other than the last are always valid for Next. The last page needs a valid bolt count
     * that is not "0", a valid pass A that is present, a pass B that is empty or valid, a valid
     * angle, and a total of at most 49 bolts. A total of 49 enables Next; 50 does not. An
     * exception leaves isValid false. The Done buttons on all pages are refreshed as well.
     */
    private void updateValidity() {
        boolean isValid = false;
        try {
            boolean isLast = position == siblings.size() - 1;

            angleInput.resetInfo();

            // Only the last form has to be complete before another one can be added
            isValid = !isLast || boltsInput.validate() &&
                    !TextUtils.isEmpty(torquePassAInput.getInput()) &&
                    torquePassAInput.validate() &&
                    (TextUtils.isEmpty(torquePassBInput.getInput()) || torquePassBInput.validate()) &&
                    angleInput.validate() &&
                    !boltsInput.getInput().isEmpty() && !(boltsInput.getInput().trim().equals("0"));
            if (isLast) {
                // The non-short-circuit & always runs isBoltTotalValid, which also sets the error
                // text on the bolts box.
                isValid = isValid & isBoltTotalValid(49);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateNextButton();
        setNextEnabled(isValid);

    }

    /**
     * Only page 0 shows the name. A null text is stored as "" so resolveName and hasChanges can
     * compare strings. When editing, the stored name also becomes the hint, which buildJob falls
     * back to when the text is cleared.
     */
    private void setupNameInput() {
        if (position > 0) {
            nameInput.setVisibility(View.GONE);
        } else {
            nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
            nameInput.setTextChangedListener(text -> {
                if (text == null) {
                    name = "";
                } else {
                    name = text;
                }
            });
            if (job != null) {
                nameInput.setText(job.getName());
                if (!job.getName().isEmpty()) {
                    nameInput.setInputTextHint(job.getName());

                }
            }
            ((EditText)nameInput.getEditText()).setFilters(new InputFilter[]{new InputFilter.LengthFilter(35)});

        }
    }

    /**
     * Builds a fresh Job from every page. The serial, description and creation time carry over
     * from the edited job, and creation time falls back to now when missing. Update time is always
     * now, and the type is fixed at 3. An empty resolved name is replaced by this page's name
     * hint, which is the stored name or the activity's describeJob text.
     */
    private Job buildJob() {
        Job job = new Job();
        if (this.job != null) {
            job.setSerial(this.job.getSerial());
            job.setCreateTime(this.job.getCreateTime() != null ? this.job.getCreateTime() : new Date());
            job.setDescription(this.job.getDescription());
        } else {
            job.setCreateTime(new Date());
        }
        job.setUpdateTime(new Date());
        job.setType(3);
        job.setFavorite(favorite);
        name = resolveName();

        if (name != null && name.isEmpty()) {
            job.setName((String) ((EditText)nameInput.getEditText()).getHint());
        } else {
            job.setName(name);
        }
        job.setTasks(buildBoltGroups());
        return job;
    }

    /**
     * Decimal torque entry. Each change clears the angle info first, so the validator and the
     * capacity check can raise it again from the current values.
     */
    private void setupForceBox(final FormInputBox box) {
        box.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        box.setInputFilters(new InputFilter[]{new DecimalInputFilter()});
        setupValueValidation(box);
        box.setTextChangedListener(s -> {
            angleInput.resetInfo();
            box.validate();
            updateValidity();
            checkCapacity();
        });

    }

    /**
     * Locks the pass A spinner on one unit index and takes over its name. It runs from
     * initUnitSelection while unitChanging is still false, so the selection is not saved back to
     * the activity.
     */
    private void applyUnitSelection(int selection, String units) {
        unitsPassADropDown.getSpinner().setClickable(false);
        unitsPassADropDown.getSpinner().setEnabled(false);
        unitsPassADropDown.getSpinner().setAdapter(unitsPassADropDown.getAdapter());
        unitsPassADropDown.getSpinner().setSelection(selection);
        if (units != null) {
            setUnit(units);
        }

        unitsPassADropDown.setEnable(false);
    }

    private void updateNameLabel() {
        if (job != null) {
            nameLabel.setText(job.getName());
        }
    }

    /**
     * meta is assigned on the instance, while everything else goes into the arguments bundle. The
     * measurement unit is left out when null, so initUnitSelection reads its -1 default.
     */
    public static BoltFormFragment newInstance
            (int position, Job job, Meta meta, boolean reshForm, Integer measurementUnit, int tolerance) {

        BoltFormFragment f = new BoltFormFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putParcelable("job", job);
        f.meta = meta;
        args.putBoolean("resh_form", reshForm);
        if (measurementUnit != null) {
            args.putInt("measurement_unit", measurementUnit);
        }
        args.putInt("tolerance", tolerance);

        f.setArguments(args);
        return f;
    }

    /**
     * Three cases. A unit index in the arguments locks that unit. Otherwise, when editing and this
     * is not the first fragment in the adapter, the unit is locked to the label of the first pass
     * of the job's first group. Otherwise, for a new job, the saved UNITS_MEASUREMENT preference
     * (default index 0) is selected and left editable. unitChanging turns true only at the end, so
     * these setup selections are not saved.
     */
    private void initUnitSelection() {
        int selection = getArguments().getInt("measurement_unit", -1);
        String units;
        if (selection != -1) {
            units = unitsPassADropDown.getAdapter().getItem(selection).getName();
            applyUnitSelection(selection, units);
        } else if (job != null) {
            if (((BaseFormActivity)getActivity()).groupAdapter.getFragments().indexOf(this) != 0) {
                units = job.getTasks().get(0).getBolts().get(0).getTasks().get(0).getLabel();
                selection = unitsPassADropDown.getAdapter().findPosition(units);
                applyUnitSelection(selection, units);
            }
        }
        else {

            selection = PrefsUtils.getPrefs(getContext()).getInt("UNITS_MEASUREMENT", 0);
            unitsPassADropDown.getSpinner().setSelection(selection);

        }
        RangeHintUtils.showRangeHint(meta, unit, torquePassAInput, getResources());
        RangeHintUtils.showRangeHint(meta, unit, torquePassBInput, getResources());
        unitChanging = true;
    }


    /**
     * Previous is enabled only after the first page. Next starts disabled until updateValidity
     * judges the page.
     */
    private void setupPreviousNextButtons() {
        previousButton.setAllCaps(true);
        previousButton.setText(getResources().getString(StringIds.previous));
        previousButton.setOnClickListener(this);
        setPreviousEnabled(position > 0);
        nextButton.setAllCaps(true);
        nextButton.setText(getResources().getString(StringIds.next));
        nextButton.setOnClickListener(this);
        setNextEnabled(false);
    }

    /**
     * Checked maps to rotation 0 and unchecked to 1. buildBoltGroups stores this as the group's
     * start delay, and a stored delay of 0 turns the switch back on when editing. The default is
     * checked.
     */
    private void setupRotationSwitch() {
        rotationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            rotationSwitch.setChecked(isChecked);
            if (isChecked) {
                setRotation(0);
            } else {
                setRotation(1);

            }
        });
        rotationSwitch.setChecked(true);
        if (job != null && boltGroup != null)
            rotationSwitch.setChecked(boltGroup.getStartDelay() == 0);
    }

    private void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
        updateNavButtons();
    }

    /**
     * A message id of 0 shows nothing. An earlier dialog with the same tag is dismissed first,
     * ignoring any failure, so only one warning is open at a time. The lookup uses the parent
     * fragment manager, and the new dialog is shown in the activity's support fragment manager.
     */
    private void showWarningDialog(int title, int message) {
        if (message == 0) {
            return;
        }
        Fragment alertFragment = getParentFragmentManager().findFragmentByTag("warning_alert");
        if (alertFragment != null) {
            try {
                ((AlertDialogFragment) alertFragment).dismissAllowingStateLoss();
            } catch (Exception e) {
                // the previous dialog may already be gone
            }
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getContext());

        builder.setTitle(title);
        builder.setIconRes(ResourceDrawables.ic_warning);
        builder.setMessage(message);
        builder.setCancelOnTouchOutside(false);
        builder.setNegativeText("");
        builder.setPositiveText(StringIds.ok);
        builder.
                setListener(new FragmentActionListener() {
                    @Override
                    public void onFragmentOpened(final AlertDialogFragment alertDialog) {
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onFragmentClosed(AlertDialogFragment alertDialog) {

                    }
                });
        builder.create().show(getActivity().getSupportFragmentManager(), "warning_alert");
    }

    private void setPreviousEnabled(boolean enabled) {
        previousButton.setEnabled(enabled);
        updateNavButtons();
    }

    /**
     * Numbers bolts across pages with a running counter. Counts [3, 1, 2] give "1–3", "4" and
     * "5–6" in the placeholder format. A page whose view is not created yet still advances the
     * counter.
     */
    private void updateBoltsLabels() {
        if (getActivity() == null || !(getActivity() instanceof BaseFormActivity)) {
            return;
        }
        int currentBoltLabelNumber = 1;
        for (BoltFormFragment s : siblings) {
            TextView label = s.boltsCurrentText;
            if (label == null) {
                currentBoltLabelNumber = currentBoltLabelNumber + s.boltCount;
                continue;
            }
            if (s.boltCount > 1) {
                label.setText(String.format(getString(StringIds.placeholder_fragment_form_sequence_multiple_bolts_current), currentBoltLabelNumber, currentBoltLabelNumber + s.boltCount - 1));
            } else {
                label.setText(String.format(getString(StringIds.placeholder_fragment_form_sequence_bolts_current), currentBoltLabelNumber));
            }
            currentBoltLabelNumber = currentBoltLabelNumber + s.boltCount;
        }
    }

    /**
     * The name always comes from the first page, trimmed, and becomes "" when that page's name is
     * unset or its box is empty.
     */
    private String resolveName() {
        BoltFormFragment initialFragment = siblings.get(0);
        if (initialFragment != null && initialFragment.name != null && !initialFragment.nameInput.getInput().isEmpty()) {
            setName(initialFragment.nameInput.getInput().trim());
        } else {
            setName("");
        }

        return name;
    }

    /**
     * Reports the pass A spinner index to the activity under index 3; it is called only while
     * unitChanging is true.
     */
    private void saveUnitSelection() {
        ((BaseFormActivity)getActivity()).updateTaskIndex(3, unitsPassADropDown.getSpinner().getSelectedItemPosition());
    }

    private void updateSaveButton(boolean arePassesSaved) {
        String saveButtonText;
        Drawable saveButtonDrawable;
        if (arePassesSaved) {
          saveButtonText = getString(StringIds.favorite_saved);
          saveButtonDrawable = getResources().getDrawable(ResourceDrawables.ic_form_btn_save_saved, null);
        } else {
           saveButtonText = getString(StringIds.save_to_favorites);
           saveButtonDrawable = getResources().getDrawable(ResourceDrawables.ic_form_btn_save_unsaved, null);
        }
        saveButtonTitle.setCompoundDrawablesWithIntrinsicBounds(saveButtonDrawable, null, null, null);
        saveButtonTitle.setText(saveButtonText);
    }


    /**
     * One TaskGroup per page that has bolts and a pass A; pages without them are skipped. Every
     * bolt in a group gets the same pass list: pass A converted to N.m, then pass B if entered,
     * then a group-1 angle step if nonzero. The entered unit is kept as the label so setupViews
     * can convert back. A page with 2 bolts, pass A of 40 and angle 90 yields two bolts, each with
     * [pass A as N.m, 90°].
     */
    private List<TaskGroup> buildBoltGroups() {
        List<TaskGroup> taskGroups = new ArrayList<>();
        for (BoltFormFragment fragment : siblings) {

            if (fragment.boltCount == 0 || TextUtils.isEmpty(fragment.torquePassAInput.getInput())) {
                continue;
            }

            TaskGroup taskGroup = new TaskGroup();
            List<Bolt> bolts = new ArrayList<>();
            for (int i = 0; i < fragment.boltCount; i++) {
                List<TorqueSpec> bolt = new ArrayList<>();
                TorqueSpec pass = new TorqueSpec();
                pass.setMinTorque(UnitConverter.convertToNm(getBoxValue(fragment.torquePassAInput), fragment.unit));
                pass.setLabel(fragment.unit);
                pass.setGroupIndex(0);
                bolt.add(pass);
                if (!TextUtils.isEmpty(fragment.torquePassBInput.getInput())) {
                    TorqueSpec pass2 = new TorqueSpec();
                    pass2.setMinTorque(UnitConverter.convertToNm(getBoxValue(fragment.torquePassBInput), fragment.unit));
                    pass2.setLabel(fragment.unit);
                    pass2.setGroupIndex(0);
                    bolt.add(pass2);
                }
                if (fragment.angleValue != 0) {
                    TorqueSpec angle = new TorqueSpec();
                    angle.setMinTorque(fragment.angleValue);
                    angle.setGroupIndex(1);
                    bolt.add(angle);
                }
                Bolt justBolt = new Bolt(bolt);
                bolts.add(justBolt);
            }
            taskGroup.setStartDelay(fragment.rotation);
            taskGroup.setBolts(bolts);
            taskGroup.setRepeatFrequency(fragment.boltCount);
            taskGroups.add(taskGroup);
        }

        return taskGroups;
    }

    /**
     * Only siblings that are at least STARTED are revalidated, because others may have no views
     * yet.
     */
    private void refreshSiblings() {
        for (BoltFormFragment f : siblings) {
            if (f.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                f.updateValidity();
            }
        }
    }

    /**
     * Sums every page's count. Counts 30 and 21 give 51, which fails against 50. The error text
     * always quotes 50, also when updateValidity checks against 49.
     */
    private boolean isBoltTotalValid(int maxValue) {
        int totalBolts = 0;
        for (BoltFormFragment f : siblings) {
            totalBolts = totalBolts + f.boltCount;
        }
        if (totalBolts > maxValue) {
            boltsInput.setError(getContext().getString(StringIds.bolt_value_not_valid, 50));
            return false;
        } else {
            return true;
        }
    }

    /**
     * The torque boxes get their validators and listeners before the stored values are set, so the
     * prefill goes through parsing and validation. Stored N.m passes are converted back to their
     * labelled unit and rounded to one decimal. The second stored pass counts as pass B only when
     * it is in group 0, because an angle step has group 1.
     */
    private void setupViews() {
        updateNameLabel();
        setupCloseButton();
        setupNameInput();
        for(FormInputBox box : inputBoxes) {
            setupForceBox(box);
            setupNumericBox(box);
        }
        if (job != null && boltGroup != null && measurements != null && !measurements.isEmpty()) {

            torquePassAInput.setText(String.valueOf(UnitConverter.roundToOneDecimal(
                    UnitConverter.convertFromNm(measurements.get(0).getMinTorque(), measurements.get(0).getLabel()))));
            if (measurements.size() > 1) {
                if (measurements.get(1).getGroupIndex() == 0) {
                    torquePassBInput.setText(String.valueOf(UnitConverter.roundToOneDecimal(
                            UnitConverter.convertFromNm(measurements.get(1).getMinTorque(), measurements.get(1).getLabel()))));
                }
            }
        }
        setupFieldFocusChain();

        setupUnitDropDowns();
        setupAngleInput();
        setupBoltsInput();
        setupToleranceInput();
        setupSaveButton();
        setupPreviousNextButtons();
        setupRotationSwitch();
        setupDoneButton();
        RangeHintUtils.showRangeHint(meta, unit, torquePassAInput, getResources());
        RangeHintUtils.showRangeHint(meta, unit, torquePassBInput, getResources());
        updateValidity();

    }

    private void checkCapacity() {
        checkCapacityAlerts();
    }

    /**
     * Checks every page with bolts. The non-short-circuit & runs every validator so each field
     * shows its state. Pages without a pass A are checked but left out of the result. Pages whose
     * checks throw are skipped. False when no page qualifies; otherwise true only when all counted
     * pages pass.
     */
    private boolean allInputsValid() {
        List<Boolean> isFragmentValid = new ArrayList<>();
        for (BoltFormFragment f : siblings) {

            try {
                boolean hasPassA = !TextUtils.isEmpty(f.torquePassAInput.getInput());
                if (f.boltCount == 0) {
                    continue;
                }
                f.angleInput.resetInfo();

                boolean isBoltValid = (f.torquePassAInput.validate()) & (f.torquePassBInput.validate()) &
                        (f.angleInput.validate()) & f.boltsInput.validate();
                isBoltValid = !f.boltsInput.getInput().isEmpty() & isBoltValid;
                isBoltValid = f.toleranceInput.validate() & isBoltValid;

                // forms without a first pass are left out
                if (hasPassA) {
                    isFragmentValid.add(isBoltValid);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isFragmentValid.isEmpty()) {
            return false;
        }
        boolean isValid = true;
        for (Boolean valid : isFragmentValid) {
            isValid = isValid && valid;
            if (!isValid) {
                break;
            }
        }
        return isValid;
    }


    public void toggleFavorite() {
        favorite = !favorite;
        updateSaveButton(favorite);
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     * Writes the same total onto every page's counter. A failure on one page is logged and the
     * rest are still updated.
     */
    public void updateBoltTotalLabel() {
        if (getActivity() == null || !(getActivity() instanceof BaseFormActivity)) {
            return;
        }
        int totalBolts = 0;
        for (BoltFormFragment f : siblings) {
            totalBolts = totalBolts + f.boltCount;
        }
        for (BoltFormFragment f : siblings) {
            try {
                f.boltsCountText.setText(String.format(getString(StringIds.placeholder_fragment_form_sequence_bolts_count), totalBolts));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setBoltCount(int boltCount) {
        this.boltCount = boltCount;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setUnit(String unit) {
        previousUnit = this.unit;
        this.unit = unit;
    }

    /**
     * Reads views from getView() rather than the parameter. The order matters: siblings must exist
     * before buildJob supplies the describeJob hint and before the totals are computed. boltCount
     * starts at 1 to match the bolts box default, and initUnitSelection runs last so unitChanging
     * stays false through the whole setup.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View view2 = getView();
        if (view2 != null) {

            boltsCurrentText = view2.findViewById(ResourceIds.tv_bolts_current);

            boltsCountText = view2.findViewById(ResourceIds.tv_bolts_count);
            nameLabel = view2.findViewById(ResourceIds.tv_name);
            closeIcon = view2.findViewById(ResourceIds.iv_close);

            nameInput = view2.findViewById(ResourceIds.ib_name);
            torquePassAInput = view2.findViewById(ResourceIds.ib_torque_pass_a);
            torquePassBInput = view2.findViewById(ResourceIds.ib_torque_pass_b);
            inputBoxes = new ArrayList<>();
            inputBoxes.add(torquePassAInput);
            inputBoxes.add(torquePassBInput);
            unitsPassADropDown = view2.findViewById(ResourceIds.dd_units_pass_a);
            unitsPassBDropDown = view2.findViewById(ResourceIds.dd_units_pass_b);
            angleInput = view2.findViewById(ResourceIds.ib_angle);
            boltsInput = view2.findViewById(ResourceIds.ib_bolts);
            toleranceInput = view2.findViewById(ResourceIds.ib_tolerance);
            rotationSwitch = view2.findViewById(ResourceIds.sw_rotation);
            RelativeLayout saveButtonLayout = view2.findViewById(ResourceIds.rl_save_btn);
            saveButtonTitle = view2.findViewById(ResourceIds.btn_save_title);
            buttonBackground = view2.findViewById(ResourceIds.btn_background);
            previousButton = view2.findViewById(ResourceIds.tv_previous_btn);
            nextButton = view2.findViewById(ResourceIds.tv_next_btn);
            doneButton = view2.findViewById(ResourceIds.btn_done);
            if (getActivity() != null && getActivity() instanceof BaseFormActivity) {
                siblings = ((BaseFormActivity)getActivity()).groupAdapter.getFragments();
            }
            if (getActivity() instanceof BaseFormActivity) {
                String jobName = ((BaseFormActivity) getActivity()).describeJob(buildJob());
                nameInput.setInputTextHint(jobName);

            }
            setBoltCount(1);
            updateSaveButton(favorite);
            updateBoltTotalLabel();
            updateBoltsCurrentLabel();
            setupViews();
            initUnitSelection();
        }
    }

    /**
     * All pages share one Done state, computed over every page by allInputsValid, so editing any
     * page can enable or disable Done everywhere.
     */
    void updateNextButton() {
        if (getActivity() == null) {
            return;
        }
        boolean allValid = allInputsValid();
        for (BoltFormFragment f : siblings) {
            try {
                f.doneButton.setEnabled(allValid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void focusName() {
        nameInput.requestFocus();
    }


    /**
     * Converts both torque boxes to the unit at positionSelection. The source is the current unit,
     * or previousUnit when adapterField is 0, since the dropdown listener has already switched
     * unit by then. The spinner is synced with unitChanging cleared so the change is not saved.
     * Conversion goes through N.m and uses the exact value, so an exact 12.345 shown as "12.3" is
     * still converted as 12.345.
     */
    public void convertUnits(int positionSelection, int adapterField) {
        String convertTo = null;
        String convertFrom;
        NamedToggle type = unitsPassADropDown.getAdapter().getItem(positionSelection);
        if (type != null) {
            convertTo = type.getName();
        }
        convertFrom = unit;
        if (adapterField == 0) {
            convertFrom = previousUnit;
        }
        if (convertTo != null && !convertTo.equals(convertFrom)) {
            if (unitsPassADropDown.getSpinner().getSelectedItemPosition() != positionSelection) {
                unitChanging = false;
                unitsPassADropDown.getSpinner().setSelection(positionSelection);
                unitChanging = true;
            }
            for (final FormInputBox box : inputBoxes) {
                Double measurement = box.getExactValue();
                if (measurement != null) {
                    double inNm = UnitConverter.convertToNm(measurement, convertFrom);
                    double converted = UnitConverter.convertFromNm(inNm, convertTo);
                    // setText can fire the numeric listener, which stores the parse of the rounded
                    // text; setting the exact value afterwards keeps the unrounded figure for the
                    // next conversion.
                    box.setText(String.valueOf(UnitConverter.roundToOneDecimal(converted)));
                    box.setExactValue(converted);
                }
            }
        }
    }
    public int getUnitPosition() {
        return unitsPassADropDown.getSpinner().getSelectedItemPosition();
    }

    /**
     * May be called before the view exists, hence the null check.
     */
    public void setToleranceText(String tolerance) {
        if (toleranceInput != null) {
            toleranceInput.setText(tolerance);
        }
    }

    /**
     * Empty or unparsable text falls back to the saved TOLERANCE preference, default 10.
     */
    public int getTolerance() {
        int currentTolerance;
        try {
            currentTolerance = Integer.parseInt(toleranceInput.getText());

        } catch (Exception e) {

            currentTolerance = PrefsUtils.getPrefs(getContext()).getInt("TOLERANCE", 10);
        }
        return currentTolerance;
    }

    /**
     * Returns 0 for empty text, a lone "." or ",", or a parse failure, so the callers never see an
     * exception.
     */
    public double getBoxValue(final FormInputBox box) {
        String sValue = box.getInput();
        if (!sValue.equals(".") && !sValue.equals(",") && !TextUtils.isEmpty(sValue)) {
            try {
                return UnitConverter.parseDecimal(sValue);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * True only when value lies between target percent of the maximum and the maximum, inclusive.
     * With a maximum of 200 and target 80, values 160 to 200 pass, and 159 and 210 do not.
     */
    private boolean isInCapacityRange(double value, int target, ValueRange valueRange) {
        double maxValue = valueRange.getMax();
        if (maxValue < value) {
            return false;
        } else if (value >= maxValue * target / 100) {
            return true;
        }
        return false;
    }

    /**
     * Needs an edited job. It counts as changed when the name differs and is not empty, when the
     * favorite flag or tolerance changed, or when the Gson JSON of the converted tool steps
     * differs. Any change also puts the activity into read-only mode.
     */
    private boolean hasChanges(Job editedJob) {
        boolean hasChanges = !job.getName().equals(name) && !name.isEmpty() ||
                job.isFavorite() != favorite || tolerance != getTolerance() || !gson.toJson(SequenceConverter.toToolSteps(job)).equals(gson.toJson(SequenceConverter.toToolSteps(editedJob)));
        if (hasChanges && getActivity() != null && getActivity() instanceof BaseFormActivity) {
            ((BaseFormActivity)getActivity()).setReadOnly(true);
        }
        return hasChanges;
    }

    /**
     * The host activity must implement JobView; any other host fails at attach with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            jobView = (JobView) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(getActivity().toString() + " must implement JobView");

        }
    }


    /**
     * Dispatches on the clicked view id and does nothing without a host. Close on an edited job
     * passes a rebuilt job only when it has changes; on a new job only when every page is valid;
     * otherwise the host refreshes its list. Done on an edited favorite with changes asks the
     * activity to reorder; any other edited job is updated as a favorite and announced as not new,
     * and a new job is announced as new.
     */
    @Override
    public void onClick(View v) {
        Analytics analytics = Analytics.getInstance();

        if (jobView != null) {
            if (v.getId() == ResourceIds.iv_close) {

                if (job != null) {
                    if (hasChanges(buildJob())) {
                        jobView.setJobEnabled(buildJob(), doneButton.isEnabled());
                    } else {
                        jobView.refreshList();
                    }
                } else {
                    if (allInputsValid()) {
                        jobView.setJobEnabled(buildJob(), doneButton.isEnabled());

                    } else {

                        jobView.refreshList();
                    }
                }
            } else if (v.getId() == ResourceIds.btn_save_title) {
                jobView.showJobMenu(null);
                    } else if (v.getId() == ResourceIds.tv_previous_btn) {
                        jobView.reload();
                analytics.logEvent(analytics.getTags().tags.torqueSequenceMpPrevious);
                    } else if (v.getId() == ResourceIds.tv_next_btn) {
                            jobView.updateStatus(job, 3);
                analytics.logEvent(analytics.getTags().tags.torqueSequenceMpNext);
            } else if (v.getId() == ResourceIds.btn_done) {
                analytics.logEvent(analytics.getTags().tags.torqueSequenceMpStart);
                Job editedJob = buildJob();
                if (job != null && getActivity() != null && getActivity() instanceof BaseFormActivity) {
                    if (job.isFavorite() && hasChanges(editedJob)) {
                        ((BaseFormActivity)getActivity()).showReorderDialog(editedJob);

                    } else {
                        jobView.updateFavorite(editedJob, true);
                        ((BaseFormActivity)getActivity()).announceJobChange(editedJob, false);
                    }
                } else {
                    jobView.updateFavorite(buildJob(), false);
                    ((BaseFormActivity)getActivity()).announceJobChange(editedJob, true);

                }
            }
        }
    }

    /**
     * Reads position, the flag and the job from the arguments. A page maps to a stored group only
     * when its position is inside the job's task list, so extra pages start empty with no
     * measurements.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getArguments() != null) {
            position = getArguments().getInt("position");
            reshForm = getArguments().getBoolean("resh_form", false);
            job = getArguments().getParcelable("job");
            if (job != null && position < job.getTasks().size()) {
                boltGroup = job.getTasks().get(position);
                measurements = boltGroup.getBolts().get(0).getTasks();
            }
        }

        return inflater.inflate(ResourceLayouts.fragment_form_multiple_pass, container, false);
    }
}
