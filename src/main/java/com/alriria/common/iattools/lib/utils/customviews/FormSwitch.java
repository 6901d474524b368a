/*
 * A horizontal layout that inflates a switch with an optional icon and label on each side, all
 * read from XML styled attributes. Construction inflates the layout, reads and applies the
 * attributes, and then installs an internal checked-change wrapper. From then on, every toggle
 * reaches updateSelection, whether it comes from the user or from setChecked. updateSelection
 * marks the label on the active side as selected and swaps that side's icon to its selected
 * drawable. A caller's listener from setOnCheckedChangeListener is wrapped so that the selection
 * update still runs after it.
 */
package com.alriria.common.iattools.lib.utils.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alriria.common.iattools.lib.R;

public class FormSwitch extends LinearLayout {

    private AttributeSet attrs = null;
    /**
     * Passed as defStyleAttr to obtainStyledAttributes; it stays 0, so only the XML attributes and
     * the theme supply values.
     */
    private int defStyle = 0;

    private ImageView iconLeftView;
    private ImageView iconRightView;
    private SwitchCompat rotationSwitch;
    private TextView textLeftView;
    private TextView textRightView;
    private Drawable iconLeftDrawable = null;
    private Drawable iconLeftSelectedDrawable = null;
    private Drawable iconRightDrawable = null;
    private Drawable iconRightSelectedDrawable = null;
    private String textLeft = "";
    private String textRight = "";
    private boolean checked = false;
    private Context context;


    /**
     * reverse is the checked state, and true makes the right side active. Both icons are first
     * reset to their plain drawables, so the side that just lost selection stops showing its
     * selected image. Then the active side's icon is replaced, but only if that view is not GONE
     * and a selected drawable was given.
     */
    private void updateSelection(boolean reverse){

        textRightView.setSelected(reverse);
        textLeftView.setSelected(!reverse);

        applyIconRight();
        applyIconLeft();



        if(reverse){
            if (iconRightView.getVisibility() != GONE) {
                if(iconRightSelectedDrawable!=null){
                    iconRightView.setImageDrawable(iconRightSelectedDrawable);
                }
            }
        }else {
            if (iconLeftView.getVisibility() != GONE) {
                if(iconLeftSelectedDrawable!=null){
                    iconLeftView.setImageDrawable(iconLeftSelectedDrawable);
                }

            }
        }

    }


    /**
     * attrs must be stored before initViews, because readAttributes passes it to
     * obtainStyledAttributes.
     */
    public FormSwitch(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
        this.attrs = attrs;


        initViews();
    }

    private void initViews() {
        View rootView = inflate(context, R.layout.form_switch, this);
        if (rootView != null) {
            rotationSwitch = rootView.findViewById(R.id.switch_rotation);
            iconLeftView = rootView.findViewById(R.id.iv_icon_left);
            iconRightView = rootView.findViewById(R.id.iv_icon_right);
            textLeftView = rootView.findViewById(R.id.tv_text_left);
            textRightView = rootView.findViewById(R.id.tv_text_right);

            readAttributes();
            // No attribute sets checked, so the inner switch always starts unchecked here.
            rotationSwitch.setChecked(checked);
            // Passing null still installs the wrapper, so toggles update the label and icon
            // selection before any caller registers a listener.
            setOnCheckedChangeListener(null);
        }
    }

    private void readAttributes() {

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FormAttrs, defStyle, 0);

        try {
            iconLeftDrawable  = a.getDrawable(R.styleable.FormAttrs_icon_left);
            iconLeftSelectedDrawable  = a.getDrawable(R.styleable.FormAttrs_icon_left_selected);
            iconRightDrawable  = a.getDrawable(R.styleable.FormAttrs_icon_right);
            iconRightSelectedDrawable  = a.getDrawable(R.styleable.FormAttrs_icon_right_selected);
            textLeft  = a.getString(R.styleable.FormAttrs_text_left);
            textRight = a.getString(R.styleable.FormAttrs_text_right);


        } finally {
            // The TypedArray is recycled first, then the stored values are applied. If reading
            // throws, the defaults (null drawables, empty texts) are applied before the exception
            // propagates.
            a.recycle();
            applyIconLeft();
            applyIconRight();
            applyTextLeft();
            applyTextRight();
        }
    }


    /**
     * A null drawable hides the icon. A non-null one is set without touching visibility, so the
     * view keeps whatever visibility it already has.
     */
    private void applyIconLeft() {
        if (iconLeftDrawable == null )
            iconLeftView.setVisibility(GONE);
        iconLeftView.setImageDrawable(iconLeftDrawable);
    }



    private void applyIconRight() {
        if (iconRightDrawable == null )
            iconRightView.setVisibility(GONE);
        iconRightView.setImageDrawable(iconRightDrawable);
    }


    private void applyTextLeft() {
        // Both null and empty text hide the label; setText still runs with that value.
        if (textLeft == null || textLeft.isEmpty() )
            textLeftView.setVisibility(GONE);
        textLeftView.setText(textLeft);
    }

    private void applyTextRight() {
        if (textRight == null || textRight.isEmpty() )
            textRightView.setVisibility(GONE);
        textRightView.setText(textRight);
    }


    public void setChecked(boolean checked) {
        // If the state actually changes, the wrapper listener also calls updateSelection, so the
        // selection is applied twice with the same result.
        rotationSwitch.setChecked(checked);

        updateSelection(checked);

    }

    public void setClickListenerIconRight(OnClickListener listener) {

        iconRightView.setOnClickListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // View.setEnabled does not reach child views, so the inner switch is disabled explicitly.
        super.setEnabled(enabled);

        rotationSwitch.setEnabled(enabled);
    }

    /**
     * Replaces any earlier listener on the inner switch. The caller's listener runs before
     * updateSelection, so during its callback the labels and icons still show the previous side.
     */
    public void setOnCheckedChangeListener (final CompoundButton.OnCheckedChangeListener listener) {
        rotationSwitch.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onCheckedChanged(buttonView, isChecked);
                }
                updateSelection(isChecked);
            }
        });
    }



}
