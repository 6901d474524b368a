/*
 * Drives one step of a multi-step torque sequence form: each step holds a torque in a chosen unit,
 * an optional angle, a bolt count, a rotation mode and a tolerance. All steps share one fragment
 * list owned by the host activity's sequenceAdapter. They read each other's fields directly to
 * total bolts, number them, validate the whole form and build one Job whose task groups come from
 * every step. Setup runs in order: newInstance stores arguments and meta, onCreateView reads the
 * edited job's group for this position, then onViewCreated binds views, runs initViews and finally
 * initUnits. Clicks are passed to the host through the JobListView interface captured in onAttach.
 */
package com.alriria.common.iattools.lib.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.google.gson.Gson;
import com.alriria.common.iattools.lib.JobListView;
import com.alriria.common.iattools.lib.activities.BaseFormActivity;
import com.alriria.common.iattools.lib.ble.customattrs.Meta;
import com.alriria.common.iattools.lib.ble.customattrs.ValueRange;
import com.alriria.common.iattools.lib.database.history.SequenceConverter;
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

/**
 * A single onClick serves the close, save, previous, next and done views, telling them apart by
 * view id.
 */
public class FormSequenceFragment extends Fragment implements View.OnClickListener {
	/**
	 * Used only by hasChanges, which compares the old and new step lists by their JSON text.
	 */
	private Gson gson = new Gson();
	private JobListView jobView;
	private TextView boltsCurrentView;
	private TextView boltsCountView;
	private TextView nameView;
	private ImageView closeView;
	private FormInputBox nameInput;
	private FormInputBox torqueInput;
	private FormDropDown unitsDropDown;
	private FormInputBox angleInput;
	private FormInputBox boltsInput;
	private FormInputBox toleranceInput;
	private FormSwitch rotationSwitch;
	private RelativeLayout saveLayout;
	private TextView prevButton, nextButton;
	private TextView saveLabel;
	private LinearLayout navLayout;
	private Button doneButton;
	/**
	 * Bolts in this step. Sibling steps read it directly to compute totals and running numbers; it
	 * is 0 while the bolts input is empty.
	 */
	private int boltCount;
	/**
	 * 0 when the rotation switch is on, 1 when off; buildBoltGroups stores it as the group's start
	 * delay.
	 */
	private int rotationMode;
	/**
	 * Group at this position in the edited job; bolts holds the specs of its first bolt, where
	 * group index 0 carries the torque in N.m with its unit label and index 1 carries the angle.
	 */
	private TaskGroup boltGroup;
	private float angle;
	private List<TorqueSpec> bolts;
	/**
	 * Torque as typed in the current unit; it is converted to N.m only when the job is built.
	 */
	private double torque;
	private boolean reshForm;
	/**
	 * Set straight onto the instance by newInstance rather than through the argument Bundle; it
	 * gives the allowed torque range per unit.
	 */
	private Meta meta;
	/**
	 * String id of the capacity message the torque warning opens, or 0 for none; recomputed on
	 * every torque validation.
	 */
	private int alertCode = 0;
	private String capacityAlertText;

	/**
	 * setUnit moves the old unit into previousUnit, so convertUnit can convert from the unit that
	 * was active before the latest selection.
	 */
	private String unit = "N.m", previousUnit = "N.m";
	/**
	 * Stays false until initUnits finishes, and convertUnit clears it briefly, so selections made
	 * in code neither notify the activity nor open the keyboard.
	 */
	private boolean syncingUnits = false;
	/**
	 * position is this step's index in fragments; tolerance keeps the loaded value so hasChanges
	 * can spot an edit.
	 */
	private int position, tolerance = 0;
	/**
	 * Shared list, owned by the activity, that includes this fragment.
	 */
	private List<FormSequenceFragment> fragments;
	private Job job;
	private String name;
	/**
	 * Favourite flag written into the built job and shown by the save button.
	 */
	private boolean saved;

	private void setupCloseListener() {closeView.setOnClickListener(this);}

	private void setupDoneListener() { doneButton.setOnClickListener(this);}

	/**
	 * Ends true if any sibling step is saved; an edited job's own favourite flag then overrides
	 * the result.
	 */
	private void setupSaveButton() {
		for(FormSequenceFragment formSequenceFragment : fragments) {
			if(formSequenceFragment.saved) {
				saved = true;
				break;
			} else {
				saved = false;
			}
		}
		if(job != null) {
			saved = job.isFavorite();
			updateSaveButton(job.isFavorite());
		} else {
			updateSaveButton(saved);
		}
		saveLayout.setOnClickListener(this);
	}

	private void setupUnitsDropDown() {
		unitsDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// The index is mapped through the adapter's visible items, so a hidden unit never
				// shifts the selection.
				NamedToggle namedToggle = unitsDropDown.getAdapter().getVisibleItem(position);
				if(namedToggle != null) {
					setUnit(namedToggle.getName());
					// Only user-driven selections, after initUnits, tell the activity and move
					// focus to torque.
					if(syncingUnits) {
						notifyUnitSelected();
						torqueInput.requestFocus();
						// The keyboard is requested 100 ms later, after the focus change. The
						// activity check skips it if the fragment was detached in the meantime.
						torqueInput.getEditText().postDelayed(() -> {
							Activity activity = getActivity();
							if(activity == null) return;
							InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
							if(imm != null) {
								imm.showSoftInput(torqueInput.getEditText(), InputMethodManager.SHOW_IMPLICIT);
							}
						}, 100);
					}
					// The range hint and validity depend on the unit, so both are refreshed on
					// every selection.
					RangeHintUtils.showRangeHint(meta, unit, torqueInput, getResources());
					updateValidity();
				}
			}

			@Override public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		// When editing, preselect the unit stored on the group's first spec; bolts is set whenever
		// boltGroup is.
		if(job != null && boltGroup != null) unitsDropDown.selectOption(bolts.get(0).getLabel());
	}

	private void setupTorqueValidator() {
		// Warns once the torque reaches 80% or 90% of the allowed maximum.
		torqueInput.setValidatorWithError(getString(StringIds.value_not_valid), () -> {
			// Each run starts with no alert; an empty torque counts as valid so the field can be
			// cleared.
			alertCode = 0;
			if(torqueInput.getText().isEmpty()) return true;
			if(reshForm && torqueInput.getText().isEmpty() && angleInput.getText().isEmpty()) {
				return true;
			}
			torqueInput.resetInfo();
			angleInput.resetInfo();
			// Out of range is an error. Example with max 100: torque 85 sets capacity_alert80 only
			// if an angle is set, else no alert; torque 95 sets capacity_alert10 whether or not an
			// angle is set.
			ValueRange range = RangeHintUtils.toValueRange(meta, unit);
			if(torque < range.getMin() || torque > range.getMax()) {
				return false;
			}
			Analytics analytics = Analytics.getInstance();
			alertCode = StringIds.capacity_alert80;
			capacityAlertText = analytics.getTags().tags.torqueSequenceSpCapacityAngle;
			if(!isAboveThreshold(torque, 80, range)) {
				alertCode = 0;
				return true;
			}
			// The 80% alert concerns angle tightening, so without an angle it is dropped and only
			// the 90% check can raise one.
			if(angle != 0) {
				angleInput.showInfo(StringIds.capacity_alert);
				torqueInput.showInfo(StringIds.capacity_alert);
			} else {
				alertCode = 0;
			}
			if(isAboveThreshold(torque, 90, range)) {
				alertCode = StringIds.capacity_alert10;
				capacityAlertText = analytics.getTags().tags.torqueSequenceSpCapacityTorq;
				torqueInput.showInfo(StringIds.capacity_alert);
			} else if(angle != 0) {
				torqueInput.showInfo(0);
			}
			return true;
		});
	}

	/**
	 * Whole degrees only; an empty angle is valid and means no angle step, and anything above 360
	 * fails.
	 */
	private void setupAngleInput() {
		angleInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		angleInput.setInputFilters(new InputFilter[]{new IntegerInputFilter()});
		angleInput.setValidatorWithError(getString(StringIds.value_not_valid), new FormInputBox.InputValidator() {
			@Override public boolean check() {
				return angleInput.getInput().isEmpty()
						|| !(Float.valueOf(angleInput.getInput()) > 360);
			}
		});
		angleInput.setPrefix('\u00ba');
		angleInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// Next on the keyboard moves focus to the bolts input.
		angleInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
			if(actionId == EditorInfo.IME_ACTION_NEXT) {
				boltsInput.requestFocus();
				boltsInput.performClick();
			}
			return true;
		});
		// An empty field resets angle to 0, which buildBoltGroups reads as no angle spec.
		angleInput.setTextChangedListener(text -> {
			if(angleInput.getInput().isEmpty()) angle = 0;
			else angle = Float.valueOf(angleInput.getInput());
			updateValidity();
			angleInput.validate();
			refreshAngleWarning();
		});
		// Taps open the 80% alert only while the angle is valid and an alert is active; otherwise
		// they just focus the field.
		angleInput.setWarningClickListener(v -> {
			if(!angleInput.isValid() || alertCode == 0) {
				angleInput.requestFocus();
			} else {
				Analytics analytics = Analytics.getInstance();
				analytics.logEvent(analytics.getTags().tags.torqueSequenceSpCapacityAngle);
				showWarning(StringIds.capacity_alert, StringIds.capacity_alert80);
			}
		});
		angleInput.setHint(getString(StringIds.angle_hint));
		angleInput.showNormal();
		// Prefills from the spec with group index 1, truncating the stored value to an integer.
		if(bolts != null) {
			for(TorqueSpec bolt : bolts) {
				if(bolt.getGroupIndex() == 1) angleInput.setText(String.valueOf((int) bolt.getMinTorque()));
			}
		}
	}

	private void setupBoltsInput() {
		boltsInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Validity depends on all steps together: the sum of every step's bolt count must not
		// exceed 50.
		boltsInput.setValidatorWithError(getContext().getString(StringIds.value_not_valid), () -> checkBoltTotal(50));
		// The default text is set before the listener is attached, so it does not fire;
		// onViewCreated sets boltCount to 1 to match.
		boltsInput.setText("1");
		boltsInput.setInputFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
		boltsInput.setTextChangedListener(boltsChangedListener);
		// When editing, this call fires boltsChangedListener and so recomputes totals, labels and
		// validity for all steps.
		if(job != null && boltGroup != null) boltsInput.setText(String.valueOf(boltGroup.getRepeatFrequency()));
		((EditText) boltsInput.getEditText()).setImeOptions(EditorInfo.IME_ACTION_DONE);
		boltsInput.setHint(getString(StringIds.number_of_bolts_hint));
		boltsInput.showNormal();
	}

	private void setupNameInput() {
		// Only the first step carries the job name; resolveName reads it from there for every
		// step.
		if(position > 0) {
			nameInput.setVisibility(View.GONE);
			return;
		}
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		nameInput.setTextChangedListener(text -> {
			if(text == null) {
				name = "";
			} else {
				name = text;
			}
		});
		// The existing name is also set as hint, which buildJob falls back to when the field is
		// cleared.
		if(job != null) {
			nameInput.setText(job.getName());
			if(!job.getName().isEmpty()) nameInput.setInputTextHint(job.getName());
		}
		((EditText) nameInput.getEditText()).setFilters(new InputFilter[]{new InputFilter.LengthFilter(35)});
	}

	private void setupTorqueInput() {
		// A lone "." or "," counts as 0, and a parse failure keeps the previous torque value.
		torqueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		torqueInput.setInputFilters(new InputFilter[]{new DecimalInputFilter()});
		setupTorqueValidator();
		torqueInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_NEXT) {
					angleInput.requestFocus();
					angleInput.performClick();
				}
				return true;
			}
		});
		torqueInput.setTextChangedListener(text -> {
			if(TextUtils.isEmpty(text)) torqueInput.showNormal();
			if(TextUtils.isEmpty(text) || text.equals(".") || text.equals(",")) {
				torque = 0;
			} else {
				try {
					torque = UnitConverter.parseDecimal(text);
				} catch(ParseException e) {
					e.printStackTrace();
				}
			}
			// The unrounded value is stored so convertUnit works from full precision rather than
			// the displayed text.
			torqueInput.setExactValue(torque);
			torqueInput.validate();
			updateValidity();
		});
		// Taps open the active capacity alert and log its tag; with no alert they just focus the
		// field.
		torqueInput.setWarningClickListener(v -> {
			if(alertCode != 0) {
				Analytics.getInstance().logEvent(capacityAlertText);
				showWarning(StringIds.capacity_alert, alertCode);
			} else {
				torqueInput.requestFocus();
			}
		});
		// The prefill converts the stored N.m value back into the spec's unit, rounded to one
		// decimal.
		if(job != null && boltGroup != null && bolts != null) {
			for(TorqueSpec bolt : bolts) {
				if(bolt.getGroupIndex() == 0) {
					torqueInput.setText(
							String.valueOf(
									UnitConverter.roundToOneDecimal(
											UnitConverter.convertFromNm(
													bolt.getMinTorque(),
													bolt.getLabel()))));
				}
			}
		}
	}

	private void updateNameView() {
		if(job != null) nameView.setText(job.getName());
	}

	private void setupPrevNextButtons() {
		prevButton.setAllCaps(true);
		prevButton.setText(StringIds.previous);
		prevButton.setOnClickListener(this);
		// Previous is usable from the second step on; next stays disabled until updateValidity
		// enables it.
		setPrevEnabled(position > 0);
		nextButton.setAllCaps(true);
		nextButton.setText(StringIds.next);
		nextButton.setOnClickListener(this);
		setNextEnabled(false);
	}

	private void setupRotationSwitch() {
		// Switch on maps to mode 0 and off to mode 1. The default is on; an edited group is on
		// when its start delay is 0.
		rotationSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			rotationSwitch.setChecked(b);
			if(b) setRotationMode(0);
			else setRotationMode(1);
		});
		rotationSwitch.setChecked(true);
		if(job != null && boltGroup != null) {
			rotationSwitch.setChecked(boltGroup.getStartDelay() == 0);
		}
	}

	private void showWarning(int titleStrId, int infoStrId) {
		// An id of 0 means no alert, so nothing is shown.
		if(infoStrId == 0) return;
		Fragment existing = getParentFragmentManager().findFragmentByTag("warning_alert");
		// Any dialog still open under the same tag is dismissed first, so at most one warning
		// shows.
		if(existing != null) try { ((AlertDialogFragment) existing).dismissAllowingStateLoss(); } catch(Exception ignored) {}
		AlertDialogFragment.Builder alertDialogBuilder = new AlertDialogFragment.Builder(getContext());
		alertDialogBuilder.setTitle(titleStrId);
		alertDialogBuilder.setIconRes(ResourceDrawables.ic_warning);
		alertDialogBuilder.setMessage(infoStrId);
		alertDialogBuilder.setCancelOnTouchOutside(false);
		alertDialogBuilder.setNegativeText("");
		alertDialogBuilder.setPositiveText(StringIds.ok);
		alertDialogBuilder.setListener(new FragmentActionListener() {
			@Override public void onFragmentOpened(AlertDialogFragment fragment) {
				fragment.dismiss();
			}

			@Override public void onFragmentClosed(AlertDialogFragment fragment) {

			}
		});
		AlertDialogFragment gradientAlertDialogFragment = alertDialogBuilder.create();
		gradientAlertDialogFragment.show(getActivity().getSupportFragmentManager(), "warning_alert");
	}

	private void refreshAngleWarning() {
		// isTorqueInRange is true when torque reaches 80% of the maximum, so the angle info
		// appears only with an angle set and torque that high.
		if(angleInput.isValid() && angle != 0 && isTorqueInRange()) {
			angleInput.showInfo(StringIds.capacity_alert);
		}
	}

	/**
	 * Numbers bolts across steps. Example: counts 3, 1, 2 give labels for bolts 1 to 3, bolt 4,
	 * and bolts 5 to 6. Steps without a bound view are skipped, but their counts still advance the
	 * numbering.
	 */
	private void updateBoltsLabels() {
		if(getActivity() != null && getActivity() instanceof BaseFormActivity) {
			int firstBolt = 1;
			for(FormSequenceFragment fragment : fragments) {
				if(fragment.boltsCurrentView != null) {
					if(fragment.boltCount > 1)
						fragment.boltsCurrentView.setText(
								String.format(getString(StringIds.placeholder_fragment_form_sequence_multiple_bolts_current),
										firstBolt,
										fragment.boltCount + firstBolt - 1));
					else
						fragment.boltsCurrentView.setText(
								String.format(getString(StringIds.placeholder_fragment_form_sequence_bolts_current),
										firstBolt));
				}
				firstBolt += fragment.boltCount;
			}
		}
	}

	/**
	 * Empty text counts as 0 bolts. Since totals affect every step, all labels are refreshed and
	 * each started sibling is validated again.
	 */
	private final FormInputBox.TextChangedListener boltsChangedListener = text -> {
		boltCount = Integer.valueOf(text.equals("") ? "0" : text);
		updateBoltsCount();
		updateBoltsLabels();
		updateValidity();
		refreshAll();
	};

	private boolean isTorqueInRange() {
		return isAboveThreshold(torque, 80, RangeHintUtils.toValueRange(meta, unit));
	}

	/**
	 * Steps before the last are always valid for moving on. The last step needs every field filled
	 * and valid, a bolt count other than 0, and a bolt total across steps of at most 49. An
	 * exception leaves it invalid. The done button is updated from allValid as well.
	 */
	private void updateValidity() {
		boolean valid = false;
		try {
			boolean isLast = position == (fragments.size() - 1);
			valid = !isLast
			|| (
					boltsInput.validate()
					&& !TextUtils.isEmpty(torqueInput.getInput()) && torqueInput.validate()
					&& angleInput.validate()
					&& !boltsInput.getInput().isEmpty() && !boltsInput.getInput().trim().equals("0")
					&& !TextUtils.isEmpty(toleranceInput.getInput()) && toleranceInput.validate()
			);
			if(isLast) {
				valid &= checkBoltTotal(49);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		updateDoneButton();
		setNextEnabled(valid);
	}

	private void notifyUnitSelected() {
		((BaseFormActivity) getActivity()).updateTaskIndex(2, unitsDropDown.getSpinner().getSelectedItemPosition());
	}

	/**
	 * Builds a fresh Job from every step rather than changing the edited one, keeping only its
	 * serial, creation time (now if missing) and description. Type 2 is fixed.
	 */
	private Job buildJob() {
		Job job = new Job();
		if(this.job != null) {
			job.setSerial(this.job.getSerial());
			job.setCreateTime((this.job.getCreateTime() != null) ? this.job.getCreateTime() : new Date());
			job.setDescription(this.job.getDescription());
		} else {
			job.setCreateTime(new Date());
		}
		job.setUpdateTime(new Date());
		job.setType(2);
		job.setFavorite(saved);
		name = resolveName();
		// A blank name falls back to the input's hint: the edited job's name, or the text from
		// describeJob set in onViewCreated.
		if(this.name != null && this.name.isEmpty()) {
			job.setName((String) ((EditText) nameInput.getEditText()).getHint());
		} else {
			job.setName(this.name);
		}
		job.setTasks(buildBoltGroups());
		return job;
	}

	private void updateSaveButton(boolean info) {
		String str;
		Drawable drawable;
		if(info) {
			str = getString(StringIds.favorite_saved);
			drawable = getResources().getDrawable(ResourceDrawables.ic_form_btn_save_saved, null);
		} else {
			str = getString(StringIds.save_to_favorites);
			drawable = getResources().getDrawable(ResourceDrawables.ic_form_btn_save_unsaved, null);
		}
		saveLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		saveLabel.setText(str);
	}

	/**
	 * Locks the spinner on one unit. setUnit is called directly, so unit is right even before a
	 * selection callback arrives.
	 */
	private void applyFixedUnit(int index, String name) {
		unitsDropDown.getSpinner().setClickable(false);
		unitsDropDown.getSpinner().setEnabled(false);
		unitsDropDown.getSpinner().setAdapter(unitsDropDown.getAdapter());
		unitsDropDown.getSpinner().setSelection(index);
		if(name != null) {
			setUnit(name);
		}
		unitsDropDown.setEnable(false);
	}

	private void initUnits() {
		// Three cases: an explicit measurement_unit argument fixes that index; a later step of an
		// edited job is fixed to the job's first unit; a new job starts from the saved preference.
		// The first step of an edited job keeps the preselection from setupUnitsDropDown.
		int measurementUnit = getArguments().getInt("measurement_unit", -1);
		if(measurementUnit != -1) {
			applyFixedUnit(measurementUnit, unitsDropDown.getAdapter().getVisibleItem(measurementUnit).getName());
		} else if (job != null) {
			int index = ((BaseFormActivity) getActivity()).sequenceAdapter.getFragments().indexOf(this);
			if(index != 0) {
				// Later steps reuse the unit of the job's first step.
				String name = ((TorqueSpec) ((Bolt) ((TaskGroup) job.getTasks()
						.get(0)).getBolts().get(0)).getTasks().get(0)).getLabel();
				applyFixedUnit(unitsDropDown.getAdapter().findPosition(name), name);
			}
		} else {
			int savedUnit = PrefsUtils.getPrefs(getContext()).getInt("UNITS_MEASUREMENT", 0);
			unitsDropDown.getSpinner().setSelection(savedUnit);
		}
		RangeHintUtils.showRangeHint(meta, unit, torqueInput, getResources());
		// Set last, so the selections above are not treated as user choices.
		syncingUnits = true;
	}

	private void refreshAll() {
		for(FormSequenceFragment fragment : fragments) {
			// Siblings not yet started are skipped, since their views may not be bound yet.
			if(fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
				fragment.updateValidity();
			}
		}
	}

	/**
	 * Sums the bolt counts of all steps and, when over the limit, marks this step's bolts input
	 * with the error.
	 */
	private boolean checkBoltTotal(int maxTotal) {
		int total = 0;
		for(FormSequenceFragment fragment : fragments) {
			total += fragment.boltCount;
		}
		if(total <= maxTotal) return true;
		boltsInput.setError(getContext().getString(StringIds.bolt_value_not_valid, 50));
		return false;
	}

	private void setNextEnabled(boolean enable) {
		nextButton.setEnabled(enable);
		updateNavBackground();
	}

	private void setPrevEnabled(boolean enable) {
		prevButton.setEnabled(enable);
		updateNavBackground();
	}

	/**
	 * The name always comes from the first step, trimmed. It is empty when that step's text
	 * listener never ran or its input is empty. The result is stored in name and returned.
	 */
	private String resolveName() {
		FormSequenceFragment first = fragments.get(0);
		if(first != null && first.name != null && !first.nameInput.getInput().isEmpty()) {
			setName(first.nameInput.getInput().trim());
		} else {
			setName("");
		}
		return name;
	}

	public void focusName() { nameInput.requestFocus(); }

	private List<TaskGroup> buildBoltGroups() {
		List<TaskGroup> groups = new ArrayList<>();
		for(FormSequenceFragment fragment : fragments) {
			// Steps with 0 bolts or an empty torque are left out. Example: 2 bolts, torque 50 and
			// angle 30 give a group of 2 bolts, each with a torque spec in N.m labelled with the
			// unit and an angle spec of 30, repeat frequency 2, and start delay equal to the
			// rotation mode.
			if(fragment.boltCount != 0 && !TextUtils.isEmpty(fragment.torqueInput.getText())) {
				TaskGroup group = new TaskGroup();
				List<Bolt> bolts = new ArrayList<>();
				for(int i = 0; i < fragment.boltCount; i++) {
					List<TorqueSpec> steps = new ArrayList<>();
					TorqueSpec torque = new TorqueSpec();
					torque.setMinTorque(UnitConverter.convertToNm(fragment.torque, fragment.unit));
					torque.setLabel(fragment.unit);
					torque.setGroupIndex(0);
					steps.add(torque);
					if(fragment.angle != 0) {
						TorqueSpec angle = new TorqueSpec();
						angle.setMinTorque(fragment.angle);
						angle.setGroupIndex(1);
						steps.add(angle);
					}
					bolts.add(new Bolt(steps));
				}
				group.setStartDelay(fragment.rotationMode);
				group.setBolts(bolts);
				group.setRepeatFrequency(fragment.boltCount);
				groups.add(group);
			}
		}
		return groups;
	}

	/**
	 * Bolts are set up after the other inputs: editing fires boltsChangedListener, which validates
	 * torque, angle and tolerance, so their validators must already be in place.
	 */
	private void initViews() {
		updateNameView();
		setupCloseListener();
		setupNameInput();
		setupTorqueInput();
		setupUnitsDropDown();
		setupAngleInput();
		setupToleranceInput();
		setupBoltsInput();
		setupSaveButton();
		setupPrevNextButtons();
		setupRotationSwitch();
		setupDoneListener();
		RangeHintUtils.showRangeHint(meta, unit, torqueInput, getResources());
		updateValidity();
	}

	/**
	 * Only steps with bolts and a torque are checked, and each must pass every validator. With no
	 * such step, or if any check throws, that step is left out, and the result is false when none
	 * remain.
	 */
	private boolean allValid() {
		List<Boolean> criteria = new ArrayList<>();
		for(FormSequenceFragment fragment : fragments) {
			try {
				if(fragment.boltCount != 0 && !TextUtils.isEmpty(fragment.torqueInput.getInput())) {
					boolean valid = false;
					if(!TextUtils.isEmpty(fragment.torqueInput.getInput()) && fragment.torqueInput.validate()
							&& fragment.angleInput.validate() && fragment.boltsInput.validate()
							&& !fragment.boltsInput.getInput().isEmpty()
							&& !TextUtils.isEmpty(fragment.toleranceInput.getInput()) && fragment.toleranceInput.validate()) {
						valid = true;
					}
					criteria.add(valid);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(criteria.isEmpty()) return false;
		for(Boolean criterion : criteria) {
			if(!criterion) return false;
		}
		return true;
	}

	private boolean isAboveThreshold(double current, int percentage, ValueRange range) {
		// Example: a max of 200 at 80 gives 160, and a torque of exactly 160 already counts as
		// above.
		return current >= (((range.getMax() * percentage) / 100.0));
	}

	/**
	 * Needs a non-null job. A rename counts only when the new name is not empty. Steps are
	 * compared through the JSON of their tool-step form. A detected change also puts the host form
	 * into read-only mode.
	 */
	private boolean hasChanges(Job newJob) {
		final boolean hasChanges = !job.getName().equals(name) && !name.isEmpty()
				|| job.isFavorite() != saved
				|| tolerance != getTolerance()
				|| !gson.toJson(SequenceConverter.toToolSteps(job))
				.equals(gson.toJson(SequenceConverter.toToolSteps(newJob)));
		if(hasChanges && getActivity() != null && getActivity() instanceof BaseFormActivity) {
			((BaseFormActivity) getActivity()).setReadOnly(true);
		}
		return hasChanges;
	}

	public static FormSequenceFragment newInstance(final int position, final Job job, final Meta meta,
	                                               final boolean reshForm, final Integer unit,
	                                               final int tolerance) {
		// A null unit adds no measurement_unit argument, so initUnits reads -1 and picks the unit
		// itself.
		FormSequenceFragment fragment = new FormSequenceFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putParcelable("job", job);
		fragment.meta = meta;
		args.putBoolean("resh_form", reshForm);
		if(unit != null) args.putInt("measurement_unit", unit);
		args.putInt("tolerance", tolerance);
		fragment.setArguments(args);
		return fragment;
	}

	private void updateBoltsCurrent() {
		int total = 0;
		// The first bolt of this step is one past the sum of earlier steps' counts; for example,
		// earlier counts of 3 and 2 give bolt 6.
		if(position > 0) {
			for(int i = 0; i < position; i++) {
				total += fragments.get(i).boltCount;
			}
		}
		boltsCurrentView.setText(String.format(getString(StringIds.placeholder_fragment_form_sequence_bolts_current), total + 1));
	}

	/**
	 * Picks one of four backgrounds from the enabled states of previous and next, so both buttons
	 * must be updated through setPrevEnabled and setNextEnabled.
	 */
	private void updateNavBackground() {
		if(prevButton.isEnabled()) {
			if(nextButton.isEnabled()) {
				navLayout.setBackground(getResources().getDrawable(ResourceDrawables.bg_form_btn_prev_next_enable_enable));
			} else {
				navLayout.setBackground(getResources().getDrawable(ResourceDrawables.bg_form_btn_prev_next_enable_disable));
			}
		} else {
			if(nextButton.isEnabled()) {
				navLayout.setBackground(getResources().getDrawable(ResourceDrawables.bg_form_btn_prev_next_disable_enable));
			} else {
				navLayout.setBackground(getResources().getDrawable(ResourceDrawables.bg_form_btn_prev_next_disable_disable));
			}
		}
	}

	private void setupToleranceInput() {
		toleranceInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		toleranceInput.setInputFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
		// Accepts 1 to 10; empty passes here, but updateValidity and allValid also require text.
		toleranceInput.setValidatorWithError(getString(StringIds.value_not_valid), new FormInputBox.InputValidator() {
			@Override public boolean check() {
				if(toleranceInput.getText().isEmpty())
					return true;
				Integer tolerance = Integer.valueOf(toleranceInput.getText());
				return tolerance > 0 && tolerance <= 10;
			}
		});
		toleranceInput.setTextChangedListener(text -> {
			toleranceInput.validate();
			updateValidity();
			// Only the first step forwards its tolerance to the activity, and later steps are
			// disabled, so one tolerance applies to the whole sequence.
			if(position == 0) {
				((BaseFormActivity) getActivity()).updateTaskNames(2, text);
			}
		});
		Bundle args = getArguments();
		if(args != null) {
			// The argument default is 10; without arguments the saved TOLERANCE preference is
			// used.
			tolerance = args.getInt("tolerance", 10);
		} else {
			tolerance = PrefsUtils.getPrefs(getContext()).getInt("TOLERANCE", 10);
		}
		toleranceInput.setText(String.valueOf(tolerance));
		toleranceInput.setHint(getString(StringIds.tolerance_range));
		toleranceInput.showNormal();
		if(position != 0) {
			toleranceInput.setEnabled(false);
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(getArguments() != null) {
			position = getArguments().getInt("position");
			reshForm = getArguments().getBoolean("resh_form", false);
			job = getArguments().getParcelable("job");
			// A position beyond the edited job's tasks leaves boltGroup and bolts null, so the
			// step starts empty.
			if(job != null && position < job.getTasks().size()) {
				boltGroup = (TaskGroup) job.getTasks().get(position);
				bolts = ((Bolt) boltGroup.getBolts().get(0)).getTasks();
			}
		}
		return inflater.inflate(ResourceLayouts.fragment_form_sequence, container, false);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		View root = getView();
		if(root != null) {
			boltsCurrentView = root.findViewById(ResourceIds.tv_bolts_current);
			boltsCountView = root.findViewById(ResourceIds.tv_bolts_count);
			nameView = root.findViewById(ResourceIds.tv_name);
			closeView = root.findViewById(ResourceIds.iv_close);
			nameInput = root.findViewById(ResourceIds.ib_name);
			torqueInput = root.findViewById(ResourceIds.ib_torque);
			unitsDropDown = root.findViewById(ResourceIds.dd_units);
			angleInput = root.findViewById(ResourceIds.ib_angle);
			boltsInput = root.findViewById(ResourceIds.ib_bolts);
			toleranceInput = root.findViewById(ResourceIds.ib_tolerance);
			rotationSwitch = root.findViewById(ResourceIds.sw_rotation);
			saveLayout = root.findViewById(ResourceIds.rl_save_btn);
			saveLabel = root.findViewById(ResourceIds.btn_save_title);
			navLayout = root.findViewById(ResourceIds.ll_bgr_previous_next);
			prevButton = root.findViewById(ResourceIds.tv_previous_btn);
			nextButton = root.findViewById(ResourceIds.tv_next_btn);
			doneButton = root.findViewById(ResourceIds.btn_done);
			// The shared list must be fetched before buildJob, the count updates and initViews,
			// which all iterate it.
			if (getActivity() != null && getActivity() instanceof BaseFormActivity) {
				fragments = ((BaseFormActivity) getActivity()).sequenceAdapter.getFragments();
			}
			if(getActivity() instanceof BaseFormActivity) {
				// Builds a provisional job only to derive a suggested name for the hint.
				String name = ((BaseFormActivity) getActivity()).describeJob(buildJob());
				nameInput.setInputTextHint(name);
			}
			// Must come before the count updates, so this step contributes one bolt to the totals
			// from the start.
			setBoltCount(1);
			updateSaveButton(saved);
			updateBoltsCount();
			updateBoltsCurrent();
			initViews();
			// Runs after initViews so the range hint uses the unit it settles on.
			initUnits();
		}
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host context must implement JobListView; otherwise attaching fails with a
			// ClassCastException.
			jobView = (JobListView) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement JobView");
		}
	}

	@Override public void onClick(View view) {
		Analytics analytics = Analytics.getInstance();
		if (jobView != null) {
			if (view.getId() == ResourceIds.iv_close) {
				// Closing passes a built job to the host only if an edited job changed or a new
				// job is fully valid; otherwise the list is refreshed.
				if(job != null) {
					if(hasChanges(buildJob())) jobView.setJobEnabled(buildJob(), doneButton.isEnabled());
					else jobView.refreshList();
				} else {
					if(allValid()) jobView.setJobEnabled(buildJob(), doneButton.isEnabled());
					else jobView.refreshList();
				}
			} else if (view.getId() == ResourceIds.rl_save_btn) {
				jobView.showJobMenu(null);
			} else if (view.getId() == ResourceIds.tv_previous_btn) {
				analytics.logEvent(analytics.getTags().tags.torqueSequenceSpPrevious);
				jobView.reload();
			} else if (view.getId() == ResourceIds.tv_next_btn) {
				analytics.logEvent(analytics.getTags().tags.torqueSequenceSpNext);
				jobView.updateStatus(job, 2);
			} else if (view.getId() == ResourceIds.btn_done) {
				analytics.logEvent(analytics.getTags().tags.torqueSequenceSpStart);
				Job newJob = buildJob();
				if(job != null && getActivity() != null && getActivity() instanceof BaseFormActivity) {
					// A changed favourite job goes through the reorder dialog; any other edited
					// job is announced as existing, and a new job as new.
					if(job.isFavorite() && hasChanges(newJob)) {
						((BaseFormActivity) getActivity()).showReorderDialog(newJob);
					} else {
						((BaseFormActivity) getActivity()).announceJobChange(newJob, false);
						jobView.updateFavorite(newJob, true);
					}
				} else {
					((BaseFormActivity) getActivity()).announceJobChange(newJob, true);
					jobView.updateFavorite(newJob, false);
				}
			}
		}
	}

	public void setBoltCount(int boltCount) { this.boltCount = boltCount; }

	public void setRotationMode(int rotationMode) { this.rotationMode = rotationMode; }

	/**
	 * Keeps the replaced unit for convertUnit when called with savedMode 0.
	 */
	public void setUnit(String unit) {
		this.previousUnit = this.unit;
		this.unit = unit;
	}

	public void setToleranceText(String tolerance) {
		if(toleranceInput != null) toleranceInput.setText(tolerance);
	}

	public void toggleSaved() {
		saved = !saved;
		updateSaveButton(saved);
	}

	void setName(String name) {
		this.name = name;
	}

	/**
	 * Writes the grand total of bolts to every step's view; a sibling whose view is not bound
	 * throws and is skipped.
	 */
	public void updateBoltsCount() {
		if (getActivity() != null && getActivity() instanceof BaseFormActivity) {
			int total = 0;
			for (FormSequenceFragment fragment : fragments) {
				total += fragment.boltCount;
			}
			for (FormSequenceFragment fragment : fragments) {
				try {
					fragment.boltsCountView.setText(String.format(getString(StringIds.placeholder_fragment_form_sequence_bolts_count), total));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Converts from the current unit, or from previousUnit when savedMode is 0, to the unit at
	 * position. It does nothing if they match. Conversion goes through N.m from the exact stored
	 * value, so repeated switches do not pile up one-decimal rounding.
	 */
	public void convertUnit(int position, int savedMode) {
		NamedToggle namedToggle = unitsDropDown.getAdapter().getVisibleItem(position);
		String str = null;
		if(namedToggle != null) str = namedToggle.getName();
		String unit = this.unit;
		if(savedMode == 0) unit = previousUnit;
		if(str != null && !str.equals(unit)) {
			if(unitsDropDown.getSpinner().getSelectedItemPosition() != position) {
				// syncingUnits is cleared around the selection so the listener does not notify the
				// activity of a change that came from it.
				syncingUnits = false;
				unitsDropDown.getSpinner().setSelection(position);
				syncingUnits = true;
			}
			Double currentTorque = torqueInput.getExactValue();
			if(currentTorque != null) {
				double oldValue = UnitConverter.convertToNm(currentTorque, unit);
				double convertedValue = UnitConverter.convertFromNm(oldValue, str);
				torqueInput.setText(String.valueOf((UnitConverter.roundToOneDecimal(convertedValue))));
				torqueInput.setExactValue(convertedValue);
			}
		}
	}

	public int getSelectedUnitPosition() {
		return unitsDropDown.getSpinner().getSelectedItemPosition();
	}

	public int getTolerance() {
		try {
			// Non-numeric text, such as an empty field, falls back to the saved TOLERANCE
			// preference, default 10.
			return Integer.parseInt(toleranceInput.getText());
		} catch(Exception e) {
			return PrefsUtils.getPrefs(getContext()).getInt("TOLERANCE", 10);
		}
	}

	/**
	 * The done state covers the whole form, so one allValid result is applied to every step's
	 * button.
	 */
	void updateDoneButton() {
		if(getActivity() == null) return;
		boolean enable = allValid();
		for(FormSequenceFragment fragment : fragments) {
			try {
				fragment.doneButton.setEnabled(enable);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
