/*
 * Shows a full-screen menu with four actions over a captured image of the current screen.
 * newInstance keeps the callback in a field and puts the wrench icon position and the tool record
 * in the arguments, which onCreate reads back. onCreateDialog finds the menu views, routes every
 * click to onClick and sets the screen capture as background. It then waits for layout, moves the
 * main button to the icon position and slides the items in from it. onClick runs the action for
 * the tapped item and then always dismisses the menu.
 */
package com.alriria.common.iattools.lib.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import app.resources2.ResourceDimens;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StyleIds;

import com.alriria.common.iattools.lib.FeedbackCallback;
import com.alriria.common.iattools.lib.activities.BaseFormActivity;
import com.alriria.common.iattools.lib.activities.HistoryActivity;
import com.alriria.common.iattools.lib.activities.JobSequenceSelectionActivity;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.utils.ScreenCapture;

/**
 * A full screen dialog showing a floating action menu
 * over a capture of the current screen.
 */

public class WrenchMenuFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = WrenchMenuFragment.class.getSimpleName();
    private ImageButton mainFab;
    private View locateFab;
    private View txtLocate;
    private View locateBackground;
    private View historyFab;
    private View txtHistory;
    private View historyBackground;
    private View sequenceFab;
    private View txtSequence;
    private View sequenceBackground;
    private View quickTorqueFab;
    private View txtQuickTorque;
    private View quickTorqueBackground;

    /**
     * Held in a field and not in the arguments, so it is null in a fragment recreated by the
     * system; onClick checks for that.
     */
    private FeedbackCallback menuListener;
    /**
     * Filled in onCreate from "fab_top", defaulting to 0; used only to place the main button.
     */
    private int fabTop;
    private TighteningRecord tool;

    /**
     * wrenchIconPosition becomes "fab_top" and tool is stored as a Parcelable, so both survive
     * recreation, unlike locate_callback.
     */
    public static WrenchMenuFragment newInstance(int wrenchIconPosition, TighteningRecord tool,
                                                 FeedbackCallback locate_callback) {
        Bundle args = new Bundle();
        WrenchMenuFragment fragment = new WrenchMenuFragment();
        fragment.setMenuListener(locate_callback);
        args.putInt("fab_top", wrenchIconPosition);
        args.putParcelable("tool", tool);
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Starts a translation animation for the menu items
     * from the position of the main button.
     */
    private void startMenuAnimations() {

        // Each item group starts displaced by mainFab.getTop() minus the item's top and slides to
        // its own place in 150 ms. For example, main button top 900 and locate top 600 give a
        // start 300 px lower, so the item rises out of the main button. getTop() is meaningful
        // only after layout, which is why this runs from the global layout listener.
        TranslateAnimation locateAnimation;
        locateAnimation = new TranslateAnimation(0.0f, 0.0f, mainFab.getTop() - locateFab.getTop(), 0.0f);
        locateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        locateAnimation.setDuration(150);

        TranslateAnimation historyAnimation = new TranslateAnimation(0.0f, 0.0f, mainFab.getTop() - historyFab.getTop(), 0.0f);
        historyAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        historyAnimation.setDuration(150);

        TranslateAnimation sequenceAnimation = new TranslateAnimation(0.0f, 0.0f, mainFab.getTop() - sequenceFab.getTop(), 0.0f);
        sequenceAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        sequenceAnimation.setDuration(150);

        TranslateAnimation quickTorqueAnimation = new TranslateAnimation(0.0f, 0.0f, mainFab.getTop() - quickTorqueFab.getTop(), 0.0f);
        quickTorqueAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        quickTorqueAnimation.setDuration(150);

        TranslateAnimation wrenchAnimation = new TranslateAnimation(0.0f, 0.0f, mainFab.getTop() - historyFab.getTop(), 0.0f);
        wrenchAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        wrenchAnimation.setDuration(150);

        // The background, button and label of one item share a single animation, so the three move
        // as one unit.
        locateBackground.startAnimation(locateAnimation);
        locateFab.startAnimation(locateAnimation);
        txtLocate.startAnimation(locateAnimation);

        historyBackground.startAnimation(historyAnimation);
        historyFab.startAnimation(historyAnimation);
        txtHistory.startAnimation(historyAnimation);

        sequenceBackground.startAnimation(sequenceAnimation);
        sequenceFab.startAnimation(sequenceAnimation);
        txtSequence.startAnimation(sequenceAnimation);

        quickTorqueBackground.startAnimation(quickTorqueAnimation);
        quickTorqueFab.startAnimation(quickTorqueAnimation);
        txtQuickTorque.startAnimation(quickTorqueAnimation);
    }

    private void setMenuListener(FeedbackCallback listener) {
        menuListener = listener;
    }

    /**
     * Once the main button is laid out, moves it to the wrench icon
     * position and starts the menu animation.
     */
    private void registerLayoutListener() {
        // The listener removes itself first, so positioning and animation run once, not on every
        // later layout pass.
        mainFab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mainFab.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mainFab.getLayoutParams();
                // topMargin = fabTop + margin_wrenchheader_top - floating_menu. With fabTop 200, a
                // header margin of 40 and a menu size of 120, the main button gets a top margin of
                // 120.
                int wrenchTop = (int) getResources().getDimension(ResourceDimens.margin_wrenchheader_top);
                params.topMargin = fabTop + wrenchTop;
                params.topMargin = params.topMargin - (int) getResources().getDimension(ResourceDimens.floating_menu);
                mainFab.setLayoutParams(params);

                startMenuAnimations();

            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog menuDialog = null;
        View contentView = null;
        // When getActivity() is null, both stay null, nothing below runs and null is returned.
        if (getActivity() != null) {
            // Uses a full-screen transparent dialog theme, so the whole screen belongs to the
            // menu.
            menuDialog = new Dialog(getActivity(), StyleIds.AppTheme_FullscreenTransparentDialog_NoFloating);
            contentView = getActivity().getLayoutInflater().inflate(ResourceLayouts.fragment_wrench_floating_menu, null);
            menuDialog.setContentView(contentView);
        }

        if (contentView != null) {

            //ConstraintLayout referencing
            ConstraintLayout floatingMenuLayout = (ConstraintLayout) contentView.findViewById(ResourceIds.rl_menu_background);
            // Taps on the area around the items reach onClick with rl_menu_background, which logs
            // its own event and ends in the same dismiss() call.
            floatingMenuLayout.setOnClickListener(this);

            //Background image resources
            locateBackground = contentView.findViewById(ResourceIds.img_locate_background);
            //Fab button references
            locateFab = contentView.findViewById(ResourceIds.locate_fab);
            txtLocate = contentView.findViewById(ResourceIds.txt_locate);

            historyBackground = contentView.findViewById(ResourceIds.img_history_background);
            historyFab = contentView.findViewById(ResourceIds.history_fab);
            txtHistory = contentView.findViewById(ResourceIds.txt_history);

            sequenceBackground = contentView.findViewById(ResourceIds.img_sequence_background);
            sequenceFab = contentView.findViewById(ResourceIds.sequence_fab);
            txtSequence = contentView.findViewById(ResourceIds.txt_sequence);

            quickTorqueBackground = contentView.findViewById(ResourceIds.img_quick_torque_background);
            quickTorqueFab = contentView.findViewById(ResourceIds.quick_torque_fab);
            txtQuickTorque = contentView.findViewById(ResourceIds.txt_quick_torque);

            locateBackground.setOnClickListener(this);
            locateFab.setOnClickListener(this);
            txtLocate.setOnClickListener(this);

            historyBackground.setOnClickListener(this);
            historyFab.setOnClickListener(this);
            txtHistory.setOnClickListener(this);

            sequenceBackground.setOnClickListener(this);
            sequenceFab.setOnClickListener(this);
            txtSequence.setOnClickListener(this);

            quickTorqueBackground.setOnClickListener(this);
            quickTorqueFab.setOnClickListener(this);
            txtQuickTorque.setOnClickListener(this);

            // Hides the status bar while the menu is shown.
            menuDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // The current attributes are copied so only width and height change, both to
            // MATCH_PARENT. They are applied after show().
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(menuDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            menuDialog.show();
            menuDialog.getWindow().setAttributes(lp);

            //Background screen capture
            Bitmap bitmap = ScreenCapture.captureBlurred(getActivity());
            // The ScreenCapture bitmap of the activity becomes the window background, so the menu
            // is drawn over a picture of the screen beneath it.
            Drawable background = new BitmapDrawable(getResources(), bitmap);
            menuDialog.getWindow().setBackgroundDrawable(background);

            //Fab referencing
            mainFab = (ImageButton) contentView.findViewById(ResourceIds.main_fab);
            // A tap on the main button matches no branch in onClick and only dismisses the menu.
            mainFab.setOnClickListener(this);

            registerLayoutListener();
        }
        return menuDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateDialog, so fabTop and tool are already set when the dialog and its
        // layout listener use them.
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            fabTop = getArguments().getInt("fab_top", 0);
            tool = getArguments().getParcelable("tool");
        }
    }

    @Override
    public void onClick(View v) {

        // Each action has three views (background, button and label), and a tap on any of the
        // three selects the same branch.
        int clickId = v.getId();
        Analytics analytics = Analytics.getInstance();
        if (clickId == ResourceIds.locate_fab || clickId == ResourceIds.img_locate_background || clickId == ResourceIds.txt_locate)
        {

            // Without a callback, a locate tap still logs its event and closes the menu.
            if (menuListener != null)
            {
                menuListener.onComplete();
            }
            analytics.logEvent(analytics.getTags().tags.hexagonMenuLocateWrench);
        }
        else if (clickId == ResourceIds.history_fab || clickId == ResourceIds.img_history_background || clickId == ResourceIds.txt_history)
        {

            Intent intent = new Intent(getActivity(), HistoryActivity.class);
            // HistoryActivity gets the tool's timestamp under "tool_id", not the whole record.
            intent.putExtra("tool_id", tool.getTimestamp());
            getActivity().startActivity(intent);
            analytics.logEvent(analytics.getTags().tags.hexagonMenuTorqueHistory);

        }
        else if (clickId == ResourceIds.sequence_fab || clickId == ResourceIds.img_sequence_background || clickId == ResourceIds.txt_sequence)
        {
            Intent intent = new Intent(getActivity(), JobSequenceSelectionActivity.class);
            // The sequence screen gets the whole tool record as a Parcelable.
            intent.putExtra("tool", tool);
            getActivity().startActivity(intent);
            analytics.logEvent(analytics.getTags().tags.hexagonMenuTorqueSequence);

        }
        else if (clickId == ResourceIds.quick_torque_fab || clickId == ResourceIds.img_quick_torque_background || clickId == ResourceIds.txt_quick_torque)
        {
            Intent intent = new Intent(getActivity(), BaseFormActivity.class);
            // Quick torque opens the form with job type 1 and the tool record.
            intent.putExtra("job_type", 1);
            intent.putExtra("tool", tool);
            // Started on getActivity(), not on this fragment, so the result for request code 1020
            // goes to getActivity()'s onActivityResult.
            getActivity().startActivityForResult(intent, 1020);
            analytics.logEvent(analytics.getTags().tags.hexagonMenuQuickTorque);
        }
        // A separate if, not else-if. Every click, including main_fab or an unmatched ID, falls
        // through to dismiss().
        if (clickId == ResourceIds.rl_menu_background)
        {
            analytics.logEvent(analytics.getTags().tags.hexagonMenuExit);
        }
        // Runs after any started activity or callback, so the menu closes as the next screen
        // opens.
        dismiss();

    }
}
