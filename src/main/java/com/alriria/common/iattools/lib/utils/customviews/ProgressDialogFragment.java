/*
 * Shows a dialog with a continuously spinning icon and an optional determinate progress bar,
 * hosted in a DialogFragment. newInstance records the icon and the cancel flag both in fields and
 * in the argument bundle. onCreate reads them back from the bundle and retains the instance, and
 * onCreateDialog then builds the inner ProgressDialog from them. Callers first call setProgress,
 * which sets the maximum and reveals the bar, and then setProgressValue. Both calls are dropped
 * until onCreateDialog has created the dialog.
 */
package com.alriria.common.iattools.lib.utils.customviews;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;
import app.resources2.StyleIds;

/**
 * A Progress {@link DialogFragment} with a spinning icon that can optionally be cancelled.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * Set through newInstance and restored from the fragment arguments.
     */
    private int iconRes;
    private boolean cancelable;


    /**
     * Stays null until onCreateDialog runs; the two progress setters check for that and ignore
     * updates until then.
     */
    ProgressDialog progressDialog;

    public static ProgressDialogFragment newInstance(int icon, boolean isCancelable) {
        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        dialogFragment.iconRes = icon;
        dialogFragment.cancelable = isCancelable;
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putInt("iconRes", icon);
        args.putBoolean("cancelable", isCancelable);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The inner dialog also reads the fragment's cancelable field in its constructor, so that
        // field must already be set here.
        progressDialog = new ProgressDialog(getActivity(), iconRes);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(cancelable);
        return progressDialog;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Committing with state loss allowed keeps a show after onSaveInstanceState from
            // throwing; any other IllegalStateException is only logged, and the dialog is not
            // shown.
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("TransparentDialog", "Exception", e);
        }
    }

    public void setProgress(int maxValue) {
        if (progressDialog != null)
            progressDialog.startProgress(maxValue);
    }


    public void setProgressValue(Integer value) {
        if (progressDialog != null)
            progressDialog.updateProgress(value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The current field values serve as defaults when a key is missing from the bundle.
            iconRes = args.getInt("iconRes", iconRes);
            cancelable = args.getBoolean("cancelable", cancelable);
        }
        // The same fragment object is kept across configuration changes, so its fields survive.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message keeps the retained fragment's dialog from reporting a
            // dismissal when its view is torn down during a configuration change.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * This is a non-static inner class so its constructor can read the enclosing fragment's
     * cancelable flag.
     */
    public class ProgressDialog extends Dialog {

        private ImageView loadingIcon;
        private ProgressBar progressBar;
        private TextView progressText;
        private int progressMax;

        public ProgressDialog(Context context, int resId) {
            super(context, StyleIds.TransparentProgressDialog);
            setTitle(null);
            setCancelable(cancelable);
            setCanceledOnTouchOutside(cancelable);
            setContentView(ResourceLayouts.dialog_progress_bar);

            loadingIcon = (ImageView) findViewById(ResourceIds.iv_loading);
            loadingIcon.setImageResource(resId);
            progressBar = (ProgressBar) findViewById(ResourceIds.progress_bar);
            progressText = (TextView) findViewById(ResourceIds.tv_progress_values);
        }

        /**
         * Stores the maximum for the label, sets it on the bar, shows both views and resets to
         * zero; for example, startProgress(10) shows the label formatted with 0 and 10.
         */
        public void startProgress(int max) {
            progressMax = max;
            progressBar.setMax(max);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            updateProgress(0);
        }

        public void updateProgress(int value) {
            // The string resource is formatted with the value and the maximum from startProgress;
            // before that call the maximum is 0.
            String progressValue = getContext().getString(StringIds.progress_values, value, progressMax);
            progressText.setText(progressValue);
            progressBar.setProgress(value);
        }

        @Override
        public void show() {
            super.show();
            // Pivots of 0.5 relative to the view turn the icon about its own centre, one full
            // linear turn every 3000 ms, repeating without end.
            RotateAnimation loadingAnimation =
                    new RotateAnimation(0.0f, 360.0f,
                            Animation.RELATIVE_TO_SELF, .5f,
                            Animation.RELATIVE_TO_SELF, .5f);

            loadingAnimation.setInterpolator(new LinearInterpolator());
            loadingAnimation.setRepeatCount(RotateAnimation.INFINITE);
            loadingAnimation.setDuration(3000);

            loadingIcon.setAnimation(loadingAnimation);
            loadingIcon.startAnimation(loadingAnimation);

        }
    }
}
