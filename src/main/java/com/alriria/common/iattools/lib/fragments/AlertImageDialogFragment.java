/*
 * Shows an alert dialog with a title, an optional message, a spinning image, an optional positive
 * button, a negative button and a counter line that starts hidden. A caller fills an ImageBuilder,
 * and its build passes the builder to newInstance, which keeps it in the fragment. onCreateDialog
 * inflates the layout and finds the views. populateViews then copies the builder's values into
 * them, and setClickListeners sends both button taps to the builder's listener. The builder lives
 * only in a field, not in the arguments, so a fragment that the system makes again has none.
 */
package com.alriria.common.iattools.lib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import app.resources2.ResourceAnimations;
import app.resources2.ResourceColors;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.listeners.FragmentStateListener;

public class AlertImageDialogFragment extends DialogFragment {

    private TextView titleView,
            messageView,
            positiveView,
            negativeView,
            counterView;

    private ImageView imageView;

    /**
     * Holds every display value and the listener. It is null when the system made the fragment
     * again, and onCreate checks for that.
     */
    private ImageBuilder config;

    /**
     * Must run after onCreateDialog has found the views. A null or empty message or positive text
     * hides that view instead of showing it blank. The title and negative text are set as given.
     */
    private void populateViews() {
        titleView.setText(config.title);
        // A resource id of 0, the builder's default, keeps the layout's own font.
        if (config.titleTypefaceRes > 0) {
            /* Set the custom font*/
            Typeface typeface = ResourcesCompat.getFont(config.context, config.titleTypefaceRes);
            titleView.setTypeface(typeface);
        }
        if (config.message != null && !config.message.isEmpty())
            messageView.setText(config.message);
        else
            messageView.setVisibility(View.GONE);
        // messageTypefaceRes is a public field on the builder, so callers set it directly rather
        // than through a chained setter.
        if (config.messageTypefaceRes > 0) {
            Typeface typeface = ResourcesCompat.getFont(config.context, config.messageTypefaceRes);
            messageView.setTypeface(typeface);
        }
        if (config.positiveText != null && !config.positiveText.isEmpty())
            positiveView.setText(config.positiveText);
        else
            positiveView.setVisibility(View.GONE);
        negativeView.setText(config.negativeText);
        // The image id is 0 unless setImageResource was called on the builder.
        imageView.setImageResource(config.imageRes);
        // The spin starts here, while the views are filled and before the dialog is shown.
        Animation anim = AnimationUtils.loadAnimation(config.context, ResourceAnimations.spin_animation); imageView.startAnimation(anim);
    }

    /**
     * The builder is kept by reference, so changes made to it after build but before the dialog is
     * created still show.
     */
    public static AlertImageDialogFragment newInstance(ImageBuilder config){
        AlertImageDialogFragment fragment = new AlertImageDialogFragment();
        fragment.setConfig(config);
        return fragment;
    }

    /**
     * Positive calls onFragmentAttached and negative calls onFragmentDetached, each with this
     * fragment. When a listener is set, neither button dismisses the dialog, so the listener has
     * to. Without a listener, negative dismisses and positive does nothing.
     */
    private void setClickListeners() {
        /* POSITIVE BUTTON LISTENER */
        positiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* CALL POSITIVE EVENT */
                if (config.listener != null)
                    config.listener.onFragmentAttached(AlertImageDialogFragment.this);
            }
        });
        /* NEGATIVE BUTTON LISTENER */
        negativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* CALL NEGATIVE EVENT */
                if (config.listener != null)
                    config.listener.onFragmentDetached(AlertImageDialogFragment.this);
                else
                    AlertImageDialogFragment.this.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made again by the system (a turned screen or a restored process), the fragment has no
        // config, whose listener belonged to the old screen, so it closes instead of showing.
        if (config == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        /* build the dialog */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // This only covers the back key. Outside touches are set separately, after the dialog is
        // created.
        builder.setCancelable(true);
        /* inflate the view */
        View view = getActivity().getLayoutInflater().inflate(ResourceLayouts.dialog_alert_image_layout, null);
        builder.setView(view);
        /* get the views */
        titleView = view.findViewById(ResourceIds.title_txt);
        messageView = view.findViewById(ResourceIds.message_txt);
        positiveView = view.findViewById(ResourceIds.positive_button);
        negativeView = view.findViewById(ResourceIds.negative_button);
        imageView = view.findViewById(ResourceIds.alert_image);
        counterView = view.findViewById(ResourceIds.counter_text);
        // Stays hidden until setCounter is called.
        counterView.setVisibility(View.GONE);
        /* set the values */
        populateViews();
        /* add click listeners */
        setClickListeners();
        /* create the dialog */
        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(ResourceColors.color_white);
        // The builder's flag is false by default, and no chained setter changes it.
        dialog.setCanceledOnTouchOutside(config.canceledOnTouchOutside);
        /* return the completed dialog */
        return dialog;
    }

    /**
     * Each setter returns the builder for chaining. The Res variants resolve the string through
     * the context at call time, so the context must be usable then. The context is also used later
     * to load fonts and the animation.
     */
    public static class ImageBuilder {
        private int imageRes;
        private String title, message, negativeText, positiveText;
        public int messageTypefaceRes;
        private int titleTypefaceRes;
        private final Context context;
        private FragmentStateListener listener;
        private boolean canceledOnTouchOutside;

        public ImageBuilder(Context context) {
            this.context = context;
        }

        public AlertImageDialogFragment build() {
            return newInstance(this);
        }


        public ImageBuilder setListener(FragmentStateListener listener) {
            this.listener = listener;
            return this;
        }

        public ImageBuilder setImageResource(int imageRes) {
            this.imageRes = imageRes;
            return this;
        }

        /**
         * This and setNegativeText write the same field, so the last call wins.
         */
        public ImageBuilder setNegativeTextRes(int res) {
            this.negativeText = context.getString(res);
            return this;
        }

        public ImageBuilder setNegativeText(String res) {
            this.negativeText = res;
            return this;
        }

        public ImageBuilder setPositiveText(String res) {
            this.positiveText = res;
            return this;
        }

        public ImageBuilder setMessageText(String res) {
            this.message = res;
            return this;
        }

        public ImageBuilder setTitleRes(int res) {
            this.title = context.getString(res);
            return this;
        }
    }

    /* Accessors/Mutators */
    public void setConfig(ImageBuilder config) {
        this.config = config;
    }

    /**
     * Must be called only after onCreateDialog has set counterView. The value is truncated toward
     * zero (12.9 shows as 12, -0.5 as 0) and passed as the format argument of the records_left
     * string.
     */
    public void setCounter(float id) {
        int total = (int) id;
        counterView.setVisibility(View.VISIBLE);
        counterView.setText(getString(StringIds.records_left, total));
    }
}
