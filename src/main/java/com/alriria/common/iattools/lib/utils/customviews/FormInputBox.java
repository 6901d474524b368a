/*
 * Builds a form text field from a layout: a title, an EditText, a hint line below it that also
 * shows errors, a status icon and an optional info icon that opens a dialog. The constructor
 * registers this object as the EditText's text and focus listener, then reads the FormAttrs
 * attributes and applies them. Each edit is copied into the input field, cut off at an optional
 * prefix character, and afterTextChanged keeps that character as the last one in the text.
 * validate, which also runs when Enter is released, checks input against a regex pattern or an
 * InputValidator and switches between the normal look (showNormal) and the error look (showError).
 * showInfo sets a warning look that survives one showNormal call. Colors are applied to the
 * borderline and underline layers of the EditText's LayerDrawable background.
 */
package com.alriria.common.iattools.lib.utils.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.resources2.ResourceColors;
import app.resources2.ResourceDimens;
import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.ResourceStyleables;

import com.alriria.common.iattools.lib.fragments.AlertDialogFragment;
import com.alriria.common.iattools.lib.listeners.FragmentActionListener;

import java.util.regex.Pattern;

public class FormInputBox extends LinearLayout implements TextWatcher, View.OnFocusChangeListener {

	/**
	 * validate calls this only when no regex pattern is set; its result decides the valid or error
	 * look.
	 */
	public interface InputValidator {
		public boolean check();
	}

	/**
	 * Called from onTextChanged with the raw EditText text, which may still contain the prefix
	 * character.
	 */
	public interface TextChangedListener {
		void onInputChanged(String input);
	}

	/**
	 * Called when the status icon is tapped, whatever icon it shows at the time.
	 */
	public interface WarningClickListener {
		public void onClick(View v);
	}

	private Context context;
	private TextView titleView, hintView;
	private EditText inputEdit;
	private ImageView statusIcon;
	private ImageView infoIcon;

	private AttributeSet attrs = null;
	private int styleAttr = 0;

	/**
	 * Stays -1 only until loadAttributes reads input_type, which falls back to TYPE_CLASS_TEXT.
	 */
	private int inputType = -1;
	private Typeface inputTypeface;
	private Typeface titleTypeface;
	private float lineSpacing;
	private float letterSpacing;
	private float verticalPadding;
	private boolean allCapsInput, allCapsTitle;
	private String title;
	private String hint;
	/**
	 * Only stored and returned; nothing here reads it.
	 */
	private Double exactValue;
	private String errorText;
	private int titleColor, inputColor, borderlineColor, underlineColor, errorColor, warningUnderlineColor;
	private int borderlineWidth, underlineHeight;
	private float inputSize, titleSize;
	/**
	 * Holds the EditText text up to the first prefix character. It is updated on every edit
	 * through setInputText, and validate checks this value, not the raw text.
	 */
	private String input;
	/**
	 * Null turns off all prefix handling. When set, afterTextChanged keeps this character as the
	 * last one in the text.
	 */
	private Character prefix = null;

	private final int titleColorRes = ResourceColors.color_form_input_box_title;
	private final int titleSizeRes = ResourceDimens.size_form_input_box_title;
	private final int hintColorRes = ResourceColors.color_form_input_box_hint;
	private final int inputColorRes = ResourceColors.color_form_input_box_input;
	private final int borderlineColorRes = ResourceColors.color_form_input_box_borderline;
	private final int underlineColorRes = ResourceColors.color_form_input_box_underline;
	private final int errorColorRes = ResourceColors.color_form_input_box_error;
	private final int warningColorRes = ResourceColors.color_form_input_box_warning;
	private final int warningLineColorRes = ResourceColors.color_form_input_box_line_warning;
	private final int errorSizeRes = ResourceDimens.size_form_input_box_error;

	private InputValidator validator;
	/**
	 * When non-null, validate uses it instead of the validator and treats null or empty input as
	 * valid.
	 */
	private Pattern pattern = null;
	private TextChangedListener textChangedListener;
	/**
	 * Result of the last validate call; true before any validation.
	 */
	private boolean valid = true;
	/**
	 * Set by showInfo. While it is true, the next showNormal keeps the input color, underline and
	 * icon set by showInfo and then clears the flag, so only the call after that restores the
	 * normal look.
	 */
	private boolean showingInfo = false;

	private WarningClickListener warningClickListener;
	/**
	 * Set by showError so that setHint only stores a new hint and leaves the error text visible;
	 * showNormal and showInfo clear it.
	 */
	private boolean hintSuppressed = false;

	public FormInputBox(final Context context, android.util.AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.attrs = attrs;
		initViews();
	}

	private void initViews() {

		View rootView = LinearLayout.inflate(context, ResourceLayouts.form_input_box, this);

		if (rootView != null) {
			titleView = (TextView) rootView.findViewById(ResourceIds.tv_title);
			inputEdit = (EditText) rootView.findViewById(ResourceIds.et_input);
			hintView = (TextView) rootView.findViewById(ResourceIds.tv_hint);
			statusIcon = (ImageView) rootView.findViewById(ResourceIds.iv_status);
			infoIcon = (ImageView) rootView.findViewById(ResourceIds.iv_info_icon);

			statusIcon.setOnClickListener(v -> {
				if (FormInputBox.this.warningClickListener != null) {
					warningClickListener.onClick(v);
				}
			});

			// Listeners are registered before the attributes are applied, so the input_text
			// attribute placed in the EditText also passes through onTextChanged and
			// afterTextChanged.
			setupListeners();
			loadAttributes();
		}
	}

	private void loadAttributes() {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceStyleables.FormAttrs, styleAttr, 0);

		try {
			// Get title attributes
			this.title = a.getString(ResourceStyleables.FormAttrs_title_text);
			this.titleColor = a.getColor(ResourceStyleables.FormAttrs_title_color, ContextCompat.getColor(context, titleColorRes));
			this.titleSize = a.getDimension(ResourceStyleables.FormAttrs_title_size, getResources().getDimension(titleSizeRes));
			// Pixels divided by scaledDensity give sp; for example, 42 px at scaledDensity 3.0
			// becomes 14 sp.
			this.titleSize /= getResources().getDisplayMetrics().scaledDensity;

            if (title == null || title.isEmpty()) {
                titleView.setVisibility(GONE);
            }

			boolean showInfoIcon = a.getBoolean(ResourceStyleables.FormAttrs_show_icon, false);

			// The info icon is made visible and given its dialog handler only when show_icon is
			// true.
			if (showInfoIcon) {
				infoIcon.setVisibility(VISIBLE);

				String infoTitle = a.getString(ResourceStyleables.FormAttrs_info_title);
				String infoText = a.getString(ResourceStyleables.FormAttrs_info_body);
				String infoOption = a.getString(ResourceStyleables.FormAttrs_info_option);

				setupInfoDialog(infoTitle, infoText, infoOption);
			}

			// Get input attributes
			this.inputType = a.getInteger(ResourceStyleables.FormAttrs_input_type, InputType.TYPE_CLASS_TEXT);
			this.hint = a.getString(ResourceStyleables.FormAttrs_hint_text);
			int hintColorTemp = a.getColor(ResourceStyleables.FormAttrs_hint_color, ContextCompat.getColor(context, hintColorRes));
			String belowTemp = a.getString(ResourceStyleables.FormAttrs_below_hint_text);
			this.input = a.getString(ResourceStyleables.FormAttrs_input_text);
			this.inputColor = a.getColor(ResourceStyleables.FormAttrs_input_color, ContextCompat.getColor(context, inputColorRes));
			// getDimensionPixelSize returns pixels; the default 0 makes setInputSize leave the
			// layout's text size in place.
			this.inputSize = a.getDimensionPixelSize(ResourceStyleables.FormAttrs_input_size, 0);
			this.allCapsInput = a.getBoolean(ResourceStyleables.FormAttrs_input_allCaps, true);
			this.allCapsTitle = a.getBoolean(ResourceStyleables.FormAttrs_title_allCaps, false);

			// Get typeface
			int fontId = a.getResourceId(ResourceStyleables.FormAttrs_input_fontFamily, -1);
			if (fontId > -1) {
				this.inputTypeface = ResourcesCompat.getFont(context, fontId);
			}

			// Read after the font resource, so when both attributes are set this string family
			// name replaces the typeface loaded above.
			int fontId2 = a.getResourceId(ResourceStyleables.FormAttrs_input_string_fontFamily, -1);
			if (fontId2 > -1 && context != null) {
				this.inputTypeface = Typeface.create(context.getString(fontId2),Typeface.NORMAL);
			}

			int titlefontId = a.getResourceId(ResourceStyleables.FormAttrs_title_fontFamily, -1);
			if (titlefontId > -1) {
				this.titleTypeface = ResourcesCompat.getFont(context, titlefontId);
			}

			int titlefontId2 = a.getResourceId(ResourceStyleables.FormAttrs_title_fontFamily, -1);
			// Only runs when no title typeface was loaded; the same attribute's resource id is
			// then read as a string and used as a family name.
			if (titlefontId2 > -1 && context != null && this.titleTypeface == null) {
				this.titleTypeface = Typeface.create(context.getString(titlefontId2),Typeface.NORMAL);
			}

			// Zero or negative values leave the EditText's layout settings unchanged, because
			// applyAttributes applies each only when it is above zero.
			this.lineSpacing = a.getFloat(ResourceStyleables.FormAttrs_input_lineSpacingExtra, 0f);
			this.letterSpacing = a.getFloat(ResourceStyleables.FormAttrs_input_letterSpacing, 0f);
			this.verticalPadding = a.getDimension(ResourceStyleables.FormAttrs_input_paddingVertical, 0f);
			// Both defaults are raw pixels, 4 px for the border stroke and 11 px for the underline
			// height, not density-scaled.
			this.borderlineWidth = a.getDimensionPixelSize(ResourceStyleables.FormAttrs_borderline_width, 4);
			this.borderlineColor = a.getColor(ResourceStyleables.FormAttrs_borderline_color, ContextCompat.getColor(context, borderlineColorRes));
			this.underlineHeight = a.getDimensionPixelSize(ResourceStyleables.FormAttrs_underline_height, 11);
			this.underlineColor = a.getColor(ResourceStyleables.FormAttrs_underline_color, ContextCompat.getColor(context, underlineColorRes));
			this.errorText = a.getString(ResourceStyleables.FormAttrs_error_text);
			this.errorColor = a.getColor(ResourceStyleables.FormAttrs_error_color, ContextCompat.getColor(context, errorColorRes));
			int warningColor = a.getColor(ResourceStyleables.FormAttrs_warning_color, ContextCompat.getColor(context, warningColorRes));
			float errorSize = a.getDimension(ResourceStyleables.FormAttrs_error_size, getResources().getDimension(errorSizeRes));
			errorSize /= getResources().getDisplayMetrics().scaledDensity;
			warningUnderlineColor = a.getColor(ResourceStyleables.FormAttrs_warning_underline_color, ContextCompat.getColor(context, warningLineColorRes));

			// Inside the try, so an exception while reading any attribute above skips every visual
			// setting; the catch only prints it.
			applyAttributes();

		} catch (
				Exception exception)

		{
			exception.printStackTrace();
		} finally

		{
			a.recycle();
		}
	}

	private void setupInfoDialog(final String infoTitle, final String infoBody, final String infoOption) {
		infoIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new dialog is built on every tap, with no negative button text and the
				// info_option text on the positive button.
				AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(context);
				builder.setTitle(infoTitle);
				builder.setMessage(infoBody);
				builder.setCancelOnTouchOutside(false);

				builder.setNegativeText("");
				builder.setPositiveText(infoOption);
				builder.setListener(new FragmentActionListener() {
					@Override
					public void onFragmentOpened(AlertDialogFragment fragment) {
						fragment.dismiss();
					}

					@Override
					public void onFragmentClosed(AlertDialogFragment fragment) {}
				});

				DialogFragment frag = builder.create();

				FragmentManager fm = null;
				// AppCompatActivity is a FragmentActivity, so the second branch covers other
				// FragmentActivity subclasses. A context that is neither, such as a ContextWrapper
				// around an activity, gets no fragment manager, and the tap shows nothing.
				if (context instanceof AppCompatActivity) {
					fm = ((AppCompatActivity) context).getSupportFragmentManager();
				} else if (context instanceof FragmentActivity) {
					fm = ((FragmentActivity) context).getSupportFragmentManager();
				}

				if (fm != null) {
					frag.show(fm, "TAG_INFO");
				}
			}
		});
	}

	public void showError() {

		// Keeps later setHint calls from overwriting the error text until showNormal or showInfo
		// runs.
		hintSuppressed = true;
		showingInfo = false;
		showErrorState();
	}

	public void showInfo(int result) {

		showingInfo = true;
		hintSuppressed = false;

		// With a result of 0, only the flags change and the current look stays; any other value
		// shows the warning underline and the info icon.
		if (result != 0) {
			setInputColor(inputColor);
			setUnderline(underlineHeight, warningUnderlineColor);
			statusIcon.setVisibility(VISIBLE);
			statusIcon.setImageResource(ResourceDrawables.ic_info);
		}
	}

	private void showErrorState() {

		// Shows the stored errorText on the hint line, and colors that line and the input text in
		// the error color.
		setError(errorText);
		setErrorColor(errorColor);
		setUnderline(underlineHeight, errorColor);

		statusIcon.setVisibility(VISIBLE);
		statusIcon.setImageResource(ResourceDrawables.ic_error);
	}

	private void setupListeners() {
		inputEdit.addTextChangedListener(this);
		inputEdit.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// We only react when the key is released
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// If the enter button is pressed, validate the input
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						// validate already calls updateValidState, which shows the same normal or
						// error look.
						if (validate()) {
							showNormal();
						} else {
							showError();
						}
					}
				}
				// Returning false lets the EditText still handle the key itself.
				return false;
			}
		});
		inputEdit.setOnFocusChangeListener(this);
	}

	private void applyAttributes() {
		setTitleText(title);
		setTitle(title);
		setTitleColor(titleColor);
		setTitleSize(titleSize);

		if (titleTypeface != null) {
			titleView.setTypeface(this.titleTypeface);
		}
		titleView.setAllCaps(allCapsTitle);

		// The custom typeface is applied further down, after setInputType, so a password input
		// type cannot replace it.
		setInputType(inputType);
		// The prefix is still null during construction, so this stores input unchanged; the
		// setText below then stores it again through onTextChanged.
		setInputText(input);
		if (input != null) {
			inputEdit.setText(input);
		}
		setInputColor(inputColor);
		setInputSize(inputSize);
		inputEdit.setAllCaps(allCapsInput);
		if (inputTypeface != null) {
			inputEdit.setTypeface(this.inputTypeface);
		}

		if (verticalPadding > 0) {
			// The padding is truncated to whole pixels, so 10.7 becomes 10, and it is applied to
			// top and bottom only.
			inputEdit.setPadding(inputEdit.getPaddingLeft(), (int) verticalPadding, inputEdit.getPaddingRight(), (int) verticalPadding);
		}

		if (lineSpacing > 0) {
			// Adds the value as extra spacing with multiplier 1, so the base line height stays the
			// same.
			inputEdit.setLineSpacing(lineSpacing, 1);
		}

		if (letterSpacing > 0) {
			inputEdit.setLetterSpacing(letterSpacing);
		}

		setBorderlineStyle(borderlineWidth, borderlineColor);
		setUnderline(underlineHeight, underlineColor);
	}

	private void updateValidState(boolean valid) {
		// Called by validate before the valid field is updated.
		if (valid) {
			showNormal();
		} else {
			showError();
		}
	}

	private void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	private void setHintText(String hintText) {
		inputEdit.setHint(hintText);
	}

	private void setInputBoxValidator(InputValidator validator) {
		this.validator = validator;
	}

	private void setTitleText(String title) {
		this.title = title;
	}

	// Keeps the prefix character at the end of the text
	@Override
	public void afterTextChanged(Editable arg0) {

		// For example, with prefix '%', "12" becomes "12%". "1%2" has '%' at index 1, before the
		// last index 2, so every '%' is removed and one is added at the end, giving "12%" with the
		// cursor at index 2, just before it. The append and replace calls re-run this method,
		// which stops once the prefix is last.
		if (getPrefix() != null) {
			if (!arg0.toString().contains(this.prefix.toString())) {
				arg0.append(this.prefix);
			} else {
				int index = arg0.toString().indexOf(this.prefix.toString());
				if (index < arg0.length() - 1) {
					String current = arg0.toString();
					current = current.replace(this.prefix.toString(), "") + this.prefix;
					arg0.replace(0, arg0.length(), current);
					inputEdit.setSelection(arg0.length() - 1);
				}
			}

		}

	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

	/**
	 * After this, the next showNormal restores the normal look instead of keeping the info look.
	 */
	public void resetInfo() {
		showingInfo = false;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Expects the EditText background to be a LayerDrawable with a GradientDrawable layer whose id
	 * is borderline; any other background throws ClassCastException, and a missing layer throws
	 * NullPointerException.
	 */
	public void setBorderlineStyle(int strokeWidth, int strokeColor) {
		LayerDrawable lbg = (LayerDrawable) inputEdit.getBackground();
		// Get the borderline layer of the background drawable
		GradientDrawable backGroundDrawable = (GradientDrawable) lbg.findDrawableByLayerId(ResourceIds.borderline);
		backGroundDrawable.setStroke(strokeWidth, strokeColor);
	}

	public void setChangeInputColorOnError(boolean flag) {}

	/**
	 * Returns the inner EditText, typed as View.
	 */
	public View getEditText() {
		return inputEdit;
	}

	public String getError() {
		return errorText;
	}

	public Double getExactValue() {
		return exactValue;
	}

	public String getHint() {
		return hint;
	}

	/**
	 * Returns the text without the prefix; with prefix '%' and "12%" on screen this gives "12",
	 * while getText gives "12%".
	 */
	public String getInput() {
		return input;
	}

	public InputValidator getInputBoxValidator() {
		return validator;
	}

	public Character getPrefix() {
		return prefix;
	}

	public String getText() {
		return inputEdit.getText().toString();
	}

	public String getTitle() {
		return title;
	}

	/**
	 * setError also places the error text on the hint line at once, replacing the hint shown
	 * there.
	 */
	public void setValidatorWithError(String errorText, InputValidator validator) {
		setInputBoxValidator(validator);
		setError(errorText);
	}

	public void setUnderline(int height, int color) {
		LayerDrawable lbg = (LayerDrawable) inputEdit.getBackground();
		GradientDrawable backGroundDrawable = (GradientDrawable) lbg.findDrawableByLayerId(ResourceIds.underline);
		backGroundDrawable.setColor(color);
		// MATCH_PARENT is -1, so the drawable has no intrinsic width and only its intrinsic height
		// in pixels is set.
		backGroundDrawable.setSize(LayoutParams.MATCH_PARENT, height);

	}

	public void showNormal() {

		// Runs even while the info look is kept, so the hint line always goes back to the input
		// color.
		hintView.setTextColor(inputColor);

		if (!showingInfo) {

			setInputColor(inputColor);
			setUnderline(underlineHeight, underlineColor);

			// The complete icon shows only for non-empty text; empty text makes the icon
			// INVISIBLE, so it still takes up its space.
			if (inputEdit.getText().length() != 0) {
				statusIcon.setImageResource(ResourceDrawables.ic_complete);
				statusIcon.setVisibility(VISIBLE);
			} else {
				statusIcon.setVisibility(INVISIBLE);
			}
		}

		// Restores the stored hint over any error text left by showError.
		hintView.setText(hint);

		hintSuppressed = false;
		showingInfo = false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {}

	@Override
	public void onTextChanged(CharSequence input, int arg1, int arg2, int arg3) {
		// setInputText stores the text cut at the prefix, while the listener gets the full text.
		// This runs before afterTextChanged, so during an edit the prefix may not yet have been
		// moved to the end.
		setInputText(input.toString());
		if (textChangedListener != null) {
			textChangedListener.onInputChanged(input.toString());
		}

	}

	@Override
	public boolean performClick() {
		super.performClick();
		// Also clicks the EditText and returns its result instead of this layout's.
		return inputEdit.performClick();
	}

	public void setError(String text) {
		// Shown at once even when hintSuppressed is false; the next showNormal puts the hint back.
		this.errorText = text;
		hintView.setText(text);
	}

	public void setErrorColor(int color) {
		hintView.setTextColor(color);
		// Also colors the input text; showNormal restores the input color unless the info look is
		// being kept.
		inputEdit.setTextColor(color);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The EditText itself stays enabled; turning off click and focus is what stops editing,
		// and only the title and input are dimmed to half opacity.
		inputEdit.setClickable(enabled);
		inputEdit.setFocusable(enabled);
		inputEdit.setFocusableInTouchMode(enabled);

		if (enabled) {
			titleView.setAlpha(1f);
			inputEdit.setAlpha(1f);
		} else {
			titleView.setAlpha(0.5f);
			inputEdit.setAlpha(0.5f);
		}
	}

	public void setExactValue(Double exactValue) {
		this.exactValue = exactValue;
	}

	public void setHint(String hint) {
		this.hint = hint;
		// While an error is showing, the new hint is only stored and appears on the next
		// showNormal.
		if (!this.hintSuppressed) {
			hintView.setText(hint);
			hintView.setTextColor(inputColor);
		}
	}

	public void setHintColor(int hintColor) {
		inputEdit.setHintTextColor(hintColor);
	}

	public void setImeOptions(int... options) {
		for (int op : options) {
			// Each call replaces the previous options, so only the last value takes effect;
			// combine flags with | into one argument, since setImeOptions(a, b) leaves only b.
			inputEdit.setImeOptions(op);
		}
	}

	public void setInputColor(int color) {
		inputEdit.setTextColor(color);
	}

	public void setInputFilters(InputFilter[] filters){

		if(inputEdit!=null){
			inputEdit.setFilters(filters);
		}
	}

	public void setInputSize(float inputSizeSp) {
		if (inputSizeSp > 0) {
			// The value is applied as pixels; zero or a negative value leaves the current size in
			// place.
			inputEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputSizeSp);
		}
	}

	public void setInputText(String input) {

		if (prefix != null) {
			if (input != null) {
				if (input.contains(prefix.toString())) {
					// Keeps only the text before the first prefix; with prefix '%', "12%3" is
					// stored as "12".
					input = input.substring(0, input.indexOf(this.prefix));
				}
			}
		}

		this.input = input;
	}

	public void setInputTextHint(String inputHint) {
		inputEdit.setHint(inputHint);
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
		inputEdit.setInputType(inputType);
	}

	public void setInputTypeface(Typeface typeface) {}

	public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
		inputEdit.setOnEditorActionListener(onEditorActionListener);
	}

	public void setPrefix(Character prefix) {
		// Takes effect on the next text change; text already in the field is not changed now.
		this.prefix = prefix;
	}

	public void setText(String text) {
		this.setInputText(text);
		// The EditText gets the text cut at the prefix, and afterTextChanged then adds the prefix
		// back; with '%', "5%" is stored as "5" and shown as "5%".
		inputEdit.setText(this.input);
	}

	public void setTextChangedListener(TextChangedListener listener) {
		textChangedListener = listener;
	}

	public void setTitle(String text) {
		this.setTitleText(text);
		// Changes only the text; a title hidden during construction because it was empty stays
		// hidden.
		titleView.setText(this.title);

	}

	public void setTitleColor(int titleColor) {}

	public void setTitleSize(float titleSizeSp) {}

	public void setTitleTypeface(Typeface typeface) {}

	public void setWarningClickListener(WarningClickListener listener) {
		this.warningClickListener = listener;
	}

	public boolean validate() {

		boolean result = true;

		if (this.pattern != null) {
			// Null or empty input with a pattern returns at once, without updating the look or the
			// valid field.
			if (this.input == null || this.input.isEmpty() || this.input.equals(""))
				return true;

			result = pattern.matcher(this.input).matches();
		} else if (validator != null) {
			// With neither a pattern nor a validator, the result stays true and the normal look is
			// shown.
			result = validator.check();
		}

		updateValidState(result);

		this.valid = result;
		return result;
	}
}
