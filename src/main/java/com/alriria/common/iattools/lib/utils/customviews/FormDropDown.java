/*
 * Builds a titled drop-down form field from a layout, reads its title, colors, enabled flag and
 * option list from FormAttrs XML attributes, and shows the options through a
 * FilteredSpinnerAdapter on a CustomSpinner. The constructor runs the chain initViews,
 * loadAttributes, applyConfig: loadAttributes fills the title fields and optionList, and
 * applyConfig then uses them, creating the adapter last so that it is built from the list already
 * loaded. After construction, setOptions swaps the list inside that adapter, while selectOption
 * looks up names in the options array read from XML. Selection events go to the spinner's listener
 * that fires on every setSelection call.
 */
package com.alriria.common.iattools.lib.utils.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.resources2.ResourceColors;
import app.resources2.ResourceDimens;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.ResourceStyleables;

import com.alriria.common.iattools.lib.utils.adapters.FilteredSpinnerAdapter;
import com.alriria.common.iattools.lib.utils.items.NamedToggle;

import java.util.ArrayList;

/**
 * Form field with a title and a drop down list of NamedToggle options.
 */
public class FormDropDown extends LinearLayout {

    private TextView titleView;
    private CustomSpinner spinner;
    private ArrayList<NamedToggle> optionList;
    private ImageView arrowIcon;
    private FilteredSpinnerAdapter adapter;
    /**
     * Kept because loadAttributes runs after the super constructor and still needs the context and
     * attribute set.
     */
    private Context context;
    private AttributeSet attrs = null;
    /**
     * Zero passes no default style attribute, so values come only from the XML attributes and the
     * theme.
     */
    private int styleAttr = 0;

    private String title;
    private boolean allCaps;
    private boolean enabled;
    private CharSequence[] options;

    private final int titleColorRes = ResourceColors.color_form_input_box_title;
    private final int titleSizeRes = ResourceDimens.size_form_input_box_title;


    public FormDropDown(Context context,
                        android.util.AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        initViews();
    }

    private void initViews() {

        View rootView = LinearLayout.inflate(context, ResourceLayouts.form_drop_down, this);

        // The lookups below assume the form_drop_down layout contains these three ids; the cast to
        // CustomSpinner fails if the spinner id is a plain Spinner.
        if (rootView != null) {
            titleView = (TextView) rootView.findViewById(ResourceIds.tv_title);
            spinner = (CustomSpinner) rootView.findViewById(ResourceIds.spinner);
            arrowIcon = (ImageView) rootView.findViewById(ResourceIds.iv_dropdown);
            // Created before loadAttributes so the list is empty rather than null if attribute
            // loading stops early.
            optionList = new ArrayList<>();
            loadAttributes();
            applyConfig();
        }
    }

    private void loadAttributes() {

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceStyleables.FormAttrs, styleAttr, 0);

        try {
            // Get title attributes
            this.title = a.getString(ResourceStyleables.FormAttrs_title_text);

            int titleColor = a.getColor(ResourceStyleables.FormAttrs_title_color, ContextCompat.getColor(context, titleColorRes));

            float titleSize = a.getDimension(ResourceStyleables.FormAttrs_title_size, getResources().getDimension(titleSizeRes));
            // getDimension returns pixels and setTitleSize passes the value to
            // TextView.setTextSize, which reads sp, so it is divided by scaledDensity; for
            // example, 42 px at scaledDensity 3.0 becomes 14 sp.
            titleSize /= getResources().getDisplayMetrics().scaledDensity;
            setTitleColor(titleColor);
            setTitleSize(titleSize);

            allCaps = a.getBoolean(ResourceStyleables.FormAttrs_title_allCaps, false);

            if (title == null || title.isEmpty()) {
                titleView.setVisibility(GONE);
            }

            options = a.getTextArray(ResourceStyleables.FormAttrs_spinner_list);
            this.enabled = a.getBoolean(ResourceStyleables.FormAttrs_enable, true);

            if (options == null || options.length == 0) {
                // The catch below only prints this exception, so construction goes on with the
                // empty optionList and an adapter that has no rows.
                throw new IllegalArgumentException("The list of items must not be empty. You must set this attribute in xml view definition (use \\'form_drop_down:spinner_list\\' attribute) or set the list programmatically using setOption() method.");
            }

            // The adapter is still null at this point, so this only stores the converted list;
            // setupAdapter in applyConfig hands it to the new adapter.
            setOptions(options);

        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            a.recycle();
        }
    }

    // must run after the option list is loaded, so the adapter receives it
    private void setupAdapter() {
        adapter = new FilteredSpinnerAdapter(context, ResourceLayouts.item_form_drop_down, optionList);
        spinner.setAdapter(adapter);
    }

    private void setupArrowClick() {
        arrowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through CustomSpinner.performClick, which runs its own click listener if
                // one is set, opens the list otherwise, and does nothing while the spinner is
                // disabled.
                spinner.performClick();
            }
        });
    }

    private void applyConfig() {
        // setTitle also stores the title and sets the title view's visibility from it, so an empty
        // or null title stays hidden.
        setTitleText(title);
        setTitle(title);
        titleView.setAllCaps(allCaps);
        updateArrowVisibility();
        spinner.setEnabled(enabled);
        setupAdapter();
    }

    private void updateArrowVisibility() {
        if (!enabled) {
            arrowIcon.setVisibility(GONE);
        } else {
            arrowIcon.setVisibility(VISIBLE);
            // Runs on every enable, replacing the arrow's listener rather than adding a second
            // one.
            setupArrowClick();
        }
    }

    private void setTitleText(String title) {
        this.title = title;
    }

    public NamedToggle getOption(int index) {
        // Works only once construction has created the adapter. The meaning of the index is
        // defined by FilteredSpinnerAdapter.getVisibleItem.
        return adapter.getVisibleItem(index);
    }

    public void selectOption(String option) {
        // Matches only the names in the options array read from XML, not the current optionList.
        // The matching index goes straight to CustomSpinner.setSelection, which also notifies the
        // listener given to setOnItemSelectedListener, even if that row was already selected.
        for (int i = 0; i < options.length; i++) {
            if (option.equals(options[i].toString())) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    public FilteredSpinnerAdapter getAdapter() {
        return adapter;
    }

    /**
     * The object is the CustomSpinner, so its getSelectedItemPosition returns the selectable
     * index, with header rows left out.
     */
    public Spinner getSpinner() {
        return spinner;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Keeps the field in step with the spinner so that updateArrowVisibility hides or shows the
     * arrow to match.
     */
    public void setEnable(boolean flag) {
        this.enabled = flag;
        spinner.setEnabled(flag);
        updateArrowVisibility();
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        // Uses CustomSpinner's listener, which gets the raw position passed to setSelection on
        // every call, rather than Spinner's usual changed-only listener.
        spinner.setOnItemSelectedEvenIfUnchangedListener(listener);
    }

    public void setOptions(ArrayList<NamedToggle> options) {
        // Before the adapter exists, the list is only stored; afterwards the adapter receives it
        // through setItems.
        this.optionList = options;
        if (adapter != null) {
            adapter.setItems(optionList);
        }
    }

    public void setTitle(String title) {
        setTitleText(title);
        titleView.setText(this.title);
        titleView.setVisibility(this.title == null || this.title.isEmpty() ? GONE : VISIBLE);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void setTitleSize(float size) {
        titleView.setTextSize(size);
    }

    public void setTitleTypeface(Typeface typeface) {
        titleView.setTypeface(typeface);
    }

    /**
     * Wraps each text in a NamedToggle, so that a null array or a null element throws
     * NullPointerException.
     */
    public void setOptions(CharSequence[] options) {
        ArrayList<NamedToggle> orgList = new ArrayList<>();
        for (CharSequence charS : options) {
            orgList.add(new NamedToggle(charS.toString()));
        }
        this.setOptions(orgList);
    }

}
