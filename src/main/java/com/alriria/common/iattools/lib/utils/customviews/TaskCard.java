/*
 * A card that shows a job's torque progress, and optionally a target's angle progress, as text,
 * icons and a TaskProgressBars child. Callers supply data through setJob or setJobAndTarget,
 * optionally with a label resource. These reset the status, store the specs and run
 * updateProgress. updateProgress computes each spec's max torque as a percent of its min torque,
 * may complete the job in place, feeds the bars, picks a status band, then restyles the card and
 * rewrites every view. Job type 1 hides the step counters while 2 and 3 show them, and spec modes
 * 0 to 3 pick icons and colours. Values from setRepeatFrequency, setStep and setStepsCount appear
 * only on the next refresh.
 */
package com.alriria.common.iattools.lib.utils.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.alriria.common.iattools.lib.R;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.utils.UnitConverter;

public class TaskCard extends CardView {

    View rootView;

    TextView statusView;
    private ImageView statusIcon;
    TextView torqueStatusView;
    TextView torqueTargetView;
    TextView passLabelView;

    private TextView angleStatusView;
    private TextView angleTargetView;

    TextView repeatFrequencyView;
    TextView stepView;

    TextView stepsCountView;
    ImageView stepsCountIcon;
    ImageView stepIcon;
    private ImageView menuButton;

    private int repeatFrequency;
    int step;
    int stepsCount;



    private TorqueSpec job;
    private TorqueSpec task;
    /**
     * String state compared against "action_none", "action_start", "action_angle" and
     * "action_torque". It decides which text the status methods rewrite.
     */
    String action = "action_none";
    /**
     * Label string resource; 0 means none. setJob does not clear it, so a label stays until
     * replaced.
     */
    private int passLabelRes = 0;


    private Context context;


    /**
     * 1 hides the step views; 2 and 3 show them. Only type 2 forwards action changes to the bars.
     */
    private int jobType;
    TaskProgressBars progressBars;
    /**
     * Returned by getStatus. startAction sets it to "action_start"; resetStatus and
     * finishAnimation set it back to "action_none".
     */
    private String status = "action_none";

    LinearLayout stepsContainer;
    float progressTorque;
    String torqueUnit;
    /**
     * The job's min torque in Nm, copied by loadTorqueTarget and used as the 100 percent reference
     * for torque text.
     */
    double torqueTarget;


    public TaskCard(Context context,  AttributeSet attrs) {
        super(context, attrs);
        initViews(context,attrs);
    }

    private void updateProgress(){

        // Percent equals max torque × 100 / min torque; for example, max 45 and min 50 give 90.
        double progress = getJobProgress();  // Default
        double progressTask = 0;
        // May rewrite the job and task specs, so this must precede every read of their values
        // below.
        progress = resolveProgress(progress);
        // With a target, the bars' angle track gets the task's raw max, min and mode. The status
        // band then follows the task's percent instead of the job's.
        if (task != null) {
            progressTask = getTargetProgress();
            progressBars.updateAngle(task.getMaxTorque(), task.getMinTorque(), task.getMode());
        }


        progressBars.updateTorque(progress, job.getMode());


        if (passLabelRes != 0){
            passLabelView.setVisibility(VISIBLE);
            passLabelView.setText(passLabelRes);
        }

        if (task == null) {
            setProgressStatus(progress);
        } else {
            setProgressStatus(progressTask);
        }

        // Styling and view refresh run last so they read the values resolveProgress may have
        // changed.
        applyCardStyle();
        refreshViews();
        refreshLabels();
        invalidate();

    }

    /**
     * loadTorqueTarget and loadUnit must run before refreshLabels, which formats torque text from
     * torqueTarget and torqueUnit.
     */
    private void refreshViews() {
        loadTorqueTarget();
        prepareLayout();
        loadUnit();
        updateTorqueStatus();
        showStepsForType();
        // Without a target, the angle paint on the bars and both angle texts are hidden.
        progressBars.setPaintsVisible(task != null);
        if (task == null) {
            angleStatusView.setVisibility(View.GONE);
            angleTargetView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Layout params are replaced with RelativeLayout wrap-content params on every refresh,
     * overwriting params set from outside.
     */
    private void applyCardStyle() {
        // Forçar fundo branco
        setCardBackgroundColor(Color.WHITE);

        setCardElevation(dpToPx(0));
        setUseCompatPadding(true);

        // Definir o raio do cardView a partir de recursos
        setRadius(dpToPx(context.getResources().getInteger(R.integer.integer_task_card_radius)));

        // Largura e altura ajustadas ao conteúdo
        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));


    }

    private void refreshLabels() {
        updateTorqueText();
        updateAngleText();
        updateStepsText();
        showSteps();
        showRepeatFrequency();
    }

    /**
     * For types other than 1, text status shows if the job mode is 0, or if a task exists with
     * mode 0. Otherwise the status icon shows instead. Type 1 keeps whatever visibility earlier
     * steps set.
     */
    private void updateStatusVisibility() {

        if (jobType != 1 ){

            if (job.getMode() == 0) {
                statusView.setVisibility(VISIBLE);
                statusIcon.setVisibility(GONE);
            } else {
                if (task != null) {
                    if (task.getMode() == 0) {
                        statusView.setVisibility(VISIBLE);
                        statusIcon.setVisibility(GONE);
                    } else {
                        statusView.setVisibility(GONE);
                        statusIcon.setVisibility(VISIBLE);

                    }
                } else {

                    statusView.setVisibility(GONE);
                    statusIcon.setVisibility(VISIBLE);
                }
            }
        }
    }

    private double getTargetProgress() {
        // Same percent formula as getJobProgress, applied to the task spec.
        return (task.getMaxTorque() * 100)/task.getMinTorque();
    }

    private double getJobProgress() {
        return (job.getMaxTorque() * 100)/job.getMinTorque();
    }


    /**
     * Acts only when a task exists with non-zero max torque. If the job's max has reached its min,
     * completeJob clamps it and the result is exactly 100. Otherwise the task's max and mode are
     * set to 0. Example: task max 30, job max 52 and min 50 give job max 50, mode 1, progress 100.
     * In every other case the passed progress is returned unchanged.
     */
    private double resolveProgress(double progress) {
        if (task != null){
            if (task.getMaxTorque() != 0 ){

                    if (job.getMaxTorque() >= job.getMinTorque()){
                        progress = completeJob();
                    }
                    if (task.getMaxTorque() != 0 ){
                        if (job.getMaxTorque() >= job.getMinTorque()){
                            progress = completeJob();
                        } else {
                            task.setMaxTorque(0);
                            task.setMode(0);
                        }
                    }

                }


        }
        return progress;
    }

    private void initViews(Context context,  AttributeSet attrs) {
        rootView = FrameLayout.inflate(context, R.layout.layout_task_card, this);

        this.context = context;
        torqueStatusView = rootView.findViewById(R.id.tv_torque_status);
        torqueTargetView = rootView.findViewById(R.id.tv_torque_target);

        angleStatusView = rootView.findViewById(R.id.tv_angle_status);
        angleTargetView = rootView.findViewById(R.id.tv_angle_target);
        repeatFrequencyView = rootView.findViewById(R.id.tv_task_repeat_freq);


        stepsContainer = rootView.findViewById(R.id.ll_steps_container);
        stepView = rootView.findViewById(R.id.tv_step);
        stepsCountView = rootView.findViewById(R.id.tv_steps_count);
        stepsCountIcon = rootView.findViewById(R.id.iv_step_count);
        stepIcon = rootView.findViewById(R.id.iv_step);
        statusView = rootView.findViewById(R.id.tv_status);
        statusIcon = rootView.findViewById(R.id.iv_status);

        progressBars = rootView.findViewById(R.id.bars);

        menuButton = rootView.findViewById(R.id.task_card_menu_btn);
        passLabelView = rootView.findViewById(R.id.tv_pass_label);

        // setAttributes has an empty body, so attrs add nothing beyond what super handled.
        setAttributes(attrs);

    }

    private void setAttributes(AttributeSet attrs) {
    }

    /**
     * Changes the caller's job object in place. After clamping max to min, getJobProgress yields
     * 100 for any non-zero min.
     */
    private double completeJob() {
        job.setMaxTorque(job.getMinTorque());
        job.setMode(1);
        return getJobProgress();
    }

    private void showRepeatFrequency() {
        // The frequency text is filled in but kept fully transparent; finishAnimation fades it in.
        repeatFrequencyView.setText(getResources().getString(R.string.repeat_freq_task_card_placeholder, repeatFrequency));
        repeatFrequencyView.setAlpha(0);
    }


    /**
     * Angle action clears the torque status text; torque action shows the target-torque text. Type
     * 1 swaps the step icon. Types 2 and 3 do so only when the job mode is not 2.
     */
    private void showInProgressStatus() {
        if (action.equals("action_angle")) {
            torqueStatusView.setText(R.string.null_string);
            torqueStatusView.setTextColor(ContextCompat.getColor(context, R.color.text_task_card_torque_status));
        } else if (action.equals("action_torque")) {
            if (!torqueStatusView.getText().equals(R.string.overtorqued)) {
                torqueStatusView.setText(R.string.target_torque);

            }
            torqueStatusView.setTextColor(ContextCompat.getColor(context, R.color.text_task_card_torque_status));
        }

        if (jobType == 1) {

            stepIcon.setImageResource(R.drawable.status_task_card_quick_in_progress);
            statusView.setVisibility(View.GONE);
        } else if (jobType == 2 || jobType == 3) {
            if (job.getMode() != 2){

                stepIcon.setImageResource(R.drawable.status_task_card_sequence_in_progress);
                stepView.setTextColor(context.getResources().getColor(R.color.task_card_of_label_in_progress));
            }

        }
    }

    /**
     * setJob and setJobAndTarget call this before assigning the new jobType, so the icon branch
     * follows the previous type. With the initial 0, neither branch runs.
     */
    private void resetStatus() {
        status = "action_none";
        if (action.equals("action_angle")) {
            torqueStatusView.setTextColor(ContextCompat.getColor(context, R.color.text_task_card_torque_status));
        } else if (action.equals("action_torque")) {
            if (!torqueStatusView.getText().equals(R.string.overtorqued)) {
                torqueStatusView.setText(R.string.target_torque);
            }
            torqueStatusView.setTextColor(ContextCompat.getColor(context, R.color.text_task_card_torque_status));
        }

        if (jobType == 1) {
            statusIcon.setImageResource(R.drawable.status_task_card_quick_in_progress);
            statusView.setVisibility(View.GONE);
            stepIcon.setVisibility(GONE);
            stepsCountIcon.setVisibility(GONE);

        } else if (jobType == 2 || jobType == 3) {
            stepIcon.setImageResource(R.drawable.status_task_card_sequence_normal);
            stepIcon.setVisibility(View.VISIBLE);
            stepsCountIcon.setVisibility(View.VISIBLE);
            stepView.setTextColor(context.getResources().getColor(R.color.task_card_of_label_normal));
        }
    }

    private void startAction() {
        status = "action_start";
        float progress;
        // Float division keeps fractions for the comparison below, while the bars still receive
        // the spec-typed value.
        progress = (float) job.getMaxTorque() *100/(float)job.getMinTorque();
        progressBars.updateTorque((job.getMaxTorque() * 100)/job.getMinTorque(), job.getMode());

        // With a target, the task's percent decides the branch instead of the job's.
        if (task != null) {
            progress = (float) task.getMaxTorque()*100/(float)task.getMinTorque();
        }

        // Only below targetMin does the card switch to start styling; otherwise only status and
        // the bars change.
        if (progress < TaskProgressBars.targetMin) {
            setAction("action_start");
            if (jobType == 1) {
                statusIcon.setImageResource(R.drawable.status_task_card_quick_in_progress);
                statusView.setVisibility(View.GONE);
                stepIcon.setVisibility(GONE);
                stepsCountIcon.setVisibility(GONE);
            } else if (jobType == 2 || jobType == 3) {
                // Setting icons for sequence mode
                stepIcon.setVisibility(View.VISIBLE);
                stepsCountIcon.setVisibility(View.VISIBLE);

                if (job.getMode() != 2){
                    stepIcon.setImageResource(R.drawable.status_task_card_sequence_in_progress);
                    stepView.setTextColor(context.getResources().getColor(R.color.task_card_of_label_in_progress));
                }
                progressBars.setAction("action_start");

            }
        }
    }

    /**
     * Four bands: at most 0 resets; below targetMin is in progress; targetMin to targetMax
     * inclusive is success; above targetMax is failure. A NaN percent fails every test and changes
     * nothing.
     */
    private void setProgressStatus(double progress) {
        if (progress <= 0) {
            resetStatus();
        } else if (progress < TaskProgressBars.targetMin) {
            showInProgressStatus();
        } else if (progress >= TaskProgressBars.targetMin && progress <= TaskProgressBars.targetMax) {
            showSuccessStatus();
        } else if (progress > TaskProgressBars.targetMax) {
            setStatusFailExceededTolerance((float) progress);
        }
    }

    private void setProgressTorque(float torque) {
        setAction("action_torque");

        // Converts a raw torque to percent of torqueTarget; for example, 40 against 50 gives 80.
        progressTorque = torque / (float) torqueTarget * 100;
        progressBars.updateTorque(progressTorque, job.getMode());
        if (task == null) {
            setProgressStatus(progressTorque);
        } else {
            // With a target, the status follows the task's stored percent, not the torque just
            // passed.
            setProgressStatus(getTargetProgress());
        }
    }

    /**
     * While the action is none or start, only the text status is hidden.
     */
    private void setStatusFailExceededTolerance(float progress) {
        statusView.setVisibility(View.GONE);
        if (action.equals("action_none") || action.equals("action_start")) {
            return;
        }

        if (action.equals("action_angle")) {
            angleStatusView.setVisibility(View.VISIBLE);
            angleStatusView.setTextColor(ContextCompat.getColor(context, R.color.text_task_card_progress_title_light));
            // Percent is turned back into an excess amount: progress 110 with min 50 gives (1.10 −
            // 1) × 50 = 5.
            setAngleTextExceeded((progress / 100 - 1) * (float) task.getMinTorque());
        } else if (action.equals("action_torque")) {
            torqueStatusView.setText(R.string.overtorqued);
            torqueStatusView.setTextColor(ContextCompat.getColor(context, R.color.text_task_card_progress_title_light));
            passLabelView.setTextColor(ContextCompat.getColor(context, R.color.text_task_card_progress_title_light));

            setTorqueTextExceeded((progress / 100 - 1) * (float) job.getMinTorque());
        }
    }

    private void showSuccessStatus() {
        statusView.setVisibility(View.GONE);
        if (action.equals("action_angle")) {
            torqueStatusView.setText(R.string.null_string);
            torqueStatusView.setTextColor(ContextCompat.getColor(context, R.color.text_task_card_torque_status));
        } else if (action.equals("action_torque")) {


            if (!torqueStatusView.getText().equals(R.string.overtorqued)) {
                torqueStatusView.setText(R.string.target_torque);
            }
            torqueStatusView.setTextColor(ContextCompat.getColor(context, R.color.text_task_card_torque_status));
        }
        statusIcon.setImageResource(R.drawable.status_task_card_success);
    }


    private void showSteps() {
        if (jobType == 1) {
            return;
        }
        stepIcon.setVisibility(View.VISIBLE);
        stepsCountIcon.setVisibility(View.VISIBLE);
    }


    // PUBLIC METHODS //

    public void setJob(TorqueSpec job, int jobType) {
        // Clearing the task makes refreshViews hide the angle views. resolveProgress then leaves
        // the job untouched.
        resetStatus();

        this.job = job;

        this.task = null;

        this.jobType = jobType;
        progressBars.setJobType(jobType);
        progressBars.setAction("action_none");
        updateProgress();

        // Runs after updateProgress so it reads the job and task modes as that left them.
        updateStatusVisibility();
        progressBars.invalidate();
    }

    public void setJobWithLabel(TorqueSpec job, int jobType, int labelRes) {


        // Must be stored before setJob, because updateProgress reads it.
        this.passLabelRes = labelRes;
        setJob(job,jobType);

    }

    /**
     * Both specs may be changed in place by resolveProgress during updateProgress.
     */
    public void setJobAndTarget(TorqueSpec job, TorqueSpec task, int jobType) {
        resetStatus();

        this.job = job;
        this.task = task;
        this.jobType = jobType;
        progressBars.setJobType(jobType);
        progressBars.setAction("action_none");
        updateProgress();

        updateStatusVisibility();
        progressBars.invalidate();
    }

    public void setJobAndTargetWithLabel(TorqueSpec job, TorqueSpec task, int jobType, int labelRes) {

        this.passLabelRes = labelRes;
        setJobAndTarget(job, task, jobType);
    }

    public void start3() {
        startAction();
    }

    public String getStatus() {
        return status;
    }

    public int getStep() {
        return step;
    }


    /*
     * View refresh
     */

    public void prepareLayout() {
    }

    /**
     * Converte um valor de dp para pixels.
     *
     * @param dp Valor em dp a ser convertido.
     * @return Valor em pixels.
     */
    public float dpToPx(float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int densityDpi = displayMetrics.densityDpi; // Obtém o DPI atual do dispositivo
        // Scales by densityDpi / 160; on a 480 dpi screen, 4 dp becomes 12 px.
        return dp * (densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }


    /**
     * Does nothing without a task. If the task's max has reached its min, the final value and
     * target are shown. Then mode 3 marks failure with the angle status visible, mode 1 marks
     * success, and other modes show the target alone. Below the min, mode 2 on either spec marks
     * failure and shows the final value; otherwise only the target is shown.
     */
    public void updateAngleText() {
        String target;
        if (task != null) {
            if (task.getMaxTorque() >= task.getMinTorque()) {
                target = String.valueOf(UnitConverter.roundToOneDecimal(task.getMaxTorque()));
                angleTargetView.setText(getResources().getString(R.string.angle_task_card_placeholder_final, target, task.getMinTorque()));
                if (task.getMode() == 3) {
                    angleStatusView.setVisibility(View.VISIBLE);
                    statusIcon.setImageResource(R.drawable.status_task_card_fail);
                } else {


                    angleStatusView.setVisibility(View.GONE);

                    if (task.getMode() == 1) {
                        statusIcon.setImageResource(R.drawable.status_task_card_success);
                    } else {
                        angleTargetView.setText(getResources().getString(R.string.angle_task_card_placeholder_target, task.getMinTorque()));

                    }
                }
            } else if (job.getMode() == 2 || task.getMode() == 2) {
                statusView.setVisibility(View.GONE);
                target = String.valueOf(UnitConverter.roundToOneDecimal(task.getMaxTorque()));
                statusIcon.setImageResource(R.drawable.status_task_card_fail);
                stepIcon.setImageResource(R.drawable.status_task_card_sequence_normal);
                stepView.setTextColor(context.getResources().getColor(R.color.task_card_of_label_normal));
                angleTargetView.setText(getResources().getString(R.string.angle_task_card_placeholder_final, target, task.getMinTorque()));
            } else {

                angleTargetView.setText(getResources().getString(R.string.angle_task_card_placeholder_target, task.getMinTorque()));
            }
        }
    }


    public void finishAnimation() {
        // Fades the frequency text in and the step counters out over 500 ms. updateStepsText
        // restores the counters on the next refresh.
        repeatFrequencyView.animate().alphaBy(0).alpha(1).setDuration(500).start();
        stepsContainer.animate().alpha(0).setDuration(500).start();
        progressBars.setAction("action_none");
        status = "action_none";
        // Removing compat padding changes the card's insets at the end of the animation.
        setUseCompatPadding(false);
    }


    public void showStepsForType() {
        // Type 1 keeps the step views' space (INVISIBLE) but hides the text status.
        if (jobType == 1) {
            stepView.setVisibility(View.INVISIBLE);
            stepsCountView.setVisibility(View.INVISIBLE);
            statusView.setVisibility(GONE);
            stepIcon.setImageResource(R.drawable.status_task_card_quick_in_progress);
            return;
        }
        if (jobType == 2 || jobType == 3) {
            stepView.setVisibility(View.VISIBLE);
            stepsCountView.setVisibility(View.VISIBLE);
            stepIcon.setImageResource(R.drawable.status_task_card_sequence_normal);
            statusView.setVisibility(View.VISIBLE);
            stepView.setTextColor(context.getResources().getColor(R.color.task_card_of_label_normal));
        }
    }

    // <editor-fold desc = "Public setters">
    public void setAction(String action) {
        // Only type 2 forwards a changed action to the bars. A request for "action_none" always
        // resets the status, even if the action was already none.
        if (!this.action.equals(action)) {
            this.action = action;

            if (jobType == 2) {
                progressBars.setAction(action);
            }
        }

        if (action.equals("action_none")){
            resetStatus();
        }
    }

    public void setAngleTextExceeded(float exceeded) {
        angleTargetView.setText(getResources().getString(R.string.angle_task_card_placeholder, String.valueOf(exceeded)));
        statusIcon.setImageResource(R.drawable.status_task_card_fail);
    }

    public void setMenuButtonOnClickListener(OnClickListener listener) {
        menuButton.setOnClickListener(listener);
    }

    public void setRepeatFrequency(int repeatFrequency) {
        this.repeatFrequency = repeatFrequency;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setStepsCount(int stepsCount) {
        this.stepsCount = stepsCount;
    }

    public void setTorqueTextExceeded(float exceeded) {
        // Formats with the current torqueUnit, so loadUnit must have run first.
        torqueTargetView.setText(getResources().getString(R.string.torque_task_card_placeholder, UnitConverter.normalizeDecimal(exceeded),torqueUnit));
        statusIcon.setImageResource(R.drawable.status_task_card_fail);
    }

    public void updateStepsText() {
        // Always restores visibility and full opacity, undoing finishAnimation's fade, even for
        // type 1, which then skips the numbers.
        stepsContainer.setVisibility(View.VISIBLE);
        stepsContainer.setAlpha(1);
        if (jobType == 1) {
            return;
        }
        stepView.setText(String.valueOf(step));
        stepsCountView.setText(String.valueOf(stepsCount));
    }

    public void loadTorqueTarget(){
        torqueTarget = job.getMinTorque();
    }



    public void updateTorqueText() {

        torqueStatusView.setTextColor(context.getResources().getColor(R.color.text_task_card_torque_status));
        // Group index 0 shows torque converted from Nm into torqueUnit. Any other group shows
        // torqueTarget unconverted in the angle placeholder.
        if (job.getGroupIndex()== 0) {
            passLabelView.setTextColor(context.getResources().getColor(R.color.red));
            // Target reached: the final reading and the target are shown. Mode 3 marks overtorque
            // with white text, mode 1 marks success, and other modes fall back to the target
            // alone.
            if (job.getMaxTorque() >= torqueTarget) {

                String target = String.valueOf(UnitConverter.roundToOneDecimal(UnitConverter.convertFromNm(torqueTarget, torqueUnit)));
                // The rounded target string is parsed back to a double and passed as
                // formatAdaptive's second argument.
                double diffPercent = Double.parseDouble(target);
                String torqueDisplay = String.valueOf(
                        UnitConverter.formatAdaptive(
                                UnitConverter.convertFromNm(job.getMaxTorque(), torqueUnit),
                                diffPercent
                        )
                );
                torqueTargetView.setText(getResources().getString(R.string.torque_task_card_placeholder_final, torqueDisplay, target, torqueUnit));
                if (job.getMode() == 3) {
                    torqueStatusView.setText(R.string.overtorqued);
                    statusIcon.setImageResource(R.drawable.status_task_card_fail);
                    passLabelView.setTextColor(context.getResources().getColor(R.color.color_white));
                    torqueStatusView.setTextColor(context.getResources().getColor(R.color.color_white));
                } else if (job.getMode() == 1) {
                    torqueStatusView.setText(R.string.target_torque);
                    statusIcon.setImageResource(R.drawable.status_task_card_success);
                } else {
                    torqueStatusView.setText(R.string.target_torque);
                    statusIcon.setImageResource(R.drawable.status_task_card_sequence_in_progress);
                    torqueTargetView.setText(getResources().getString(R.string.torque_task_card_placeholder, String.valueOf(UnitConverter.roundToOneDecimal(UnitConverter.convertFromNm(torqueTarget,torqueUnit))), torqueUnit));
                }
            } else if (job.getMode() == 2) {
                statusView.setVisibility(View.GONE);
                torqueStatusView.setText(R.string.undertorqued);
                statusIcon.setImageResource(R.drawable.status_task_card_fail);
                stepIcon.setImageResource(R.drawable.status_task_card_sequence_normal);
                stepView.setTextColor(context.getResources().getColor(R.color.task_card_of_label_normal));

                String torqueDisplay = UnitConverter.normalizeDecimal(UnitConverter.convertFromNm(job.getMaxTorque(),torqueUnit));
                String target = String.valueOf(UnitConverter.roundToOneDecimal(UnitConverter.convertFromNm(torqueTarget,torqueUnit)));
                torqueTargetView.setText(getResources().getString(R.string.torque_task_card_placeholder_final, torqueDisplay, target, torqueUnit));

            } else {
                torqueTargetView.setText(getResources().getString(R.string.torque_task_card_placeholder, String.valueOf(UnitConverter.roundToOneDecimal(UnitConverter.convertFromNm(torqueTarget,torqueUnit))), torqueUnit));
            }
        } else {
            torqueTargetView.setText(getResources().getString(R.string.angle_task_card_placeholder, String.valueOf(torqueTarget)));
            statusIcon.setImageResource(R.drawable.status_task_card_sequence_in_progress);
        }

    }

    public void loadUnit(){
        torqueUnit = job.getLabel();
    }




    public void updateTorqueStatus(){

        if (job.getGroupIndex() == 0) {
            // Compares against the resolved string, so an overtorqued text survives a refresh.
            // Group 1 clears the status text instead.
            if (!torqueStatusView.getText().toString().equals(context.getString(R.string.overtorqued))) {
                torqueStatusView.setText(R.string.target_torque);
            }
        } else if (job.getGroupIndex() == 1) {
            torqueStatusView.setText(R.string.null_string);
        }
    }


    // </editor-fold>
}
