/*
 * Draws a task card's progress area. A torque bar spans the view's full height, a thin start
 * marker sits at the left, and an angle bar is confined to a stepped polygon along the bottom
 * edge, topped by a border stroke. updateTorque and updateAngle store progress as a percentage,
 * recolour their paint from a status code and invalidate. onDraw rebuilds both paths from the
 * current size on every pass and paints the layers in a fixed order. setAction and
 * setPaintsVisible only change paint alpha.
 */
package com.alriria.common.iattools.lib.utils.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import app.resources2.ResourceColors;

import com.alriria.common.iattools.lib.utils.DpUtils;

public class TaskProgressBars extends View {
    /**
     * These are static, so every instance shares them: torque between 100 and 102 inclusive, or an
     * angle value exactly equal to targetMin, gets the success colour.
     */
    public static int targetMin = 100;
    public static int targetMax = 102;
    public static int unitValue;
    private int viewWidth;
    private int viewHeight;
    /**
     * Pixel distances measured up from the bottom edge, set in initPaints from 52 dp and 10 dp;
     * onDraw uses them to place the two steps of the polygon.
     */
    private int largeInset;
    private int smallInset;
    /**
     * paint for borders
     */
    private Paint borderPaint;
    /**
     * Background paint for paths.
     */
    private Paint backgroundPaint;
    /**
     * Base fill paint drawn under the angle area.
     */
    private Paint basePaint;
    /**
     * Fill's paint for angle progress .
     */
    private Paint angleProgressPaint;

    /**
     * Only job type 2 lets setAction show the start marker.
     */
    private int jobType;

    /**
     * Fill paint for the start marker.
     */
    private Paint startPaint;
    /**
     * Fill's paint for torque progress.
     */
    private Paint torqueProgressPaint;
    /**
     * Current torque progress, in percent.
     */
    private double progressTorque = 0;
    /**
     * Current angle progress, in percent.
     */
    private double progressAngle = 0;
    private Path borderPath;
    private Path clipPath;
    private Context context;
    /**
     * Being static, this holds the pixel value written by the most recent initPaints of any
     * instance, derived from 110 dp.
     */
    private static int slantWidth = 0;

    /**
     * Constructor
     */
    public TaskProgressBars(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    /**
     * Draw border.
     */
    private void drawBorder(Canvas canvas) {
        canvas.drawPath(borderPath, borderPaint);
    }


    /**
     * Draw angle progress.
     */
    private void drawAngleProgress(Canvas canvas) {
        // The white base is painted over the polygon first, then the clip is applied so the
        // following layers stay inside it.
        canvas.drawPath(clipPath, basePaint);

        // The intersect clip stays active until canvas.restore in onDraw, so the background, the
        // angle rectangle and the border drawn later are all cut to the polygon.
        canvas.clipPath(clipPath, Region.Op.INTERSECT);
        canvas.drawPath(clipPath, backgroundPaint);

        // The bar's right edge is the width times the percentage; at a width of 400 px and 50
        // percent it ends at x = 200, and values above 100 reach past the view.
        canvas.drawRect(0, 0, (float) (canvas.getWidth() * (progressAngle / 100)), viewHeight, angleProgressPaint);
    }


    /**
     * Draw torque progress.
     */
    private void drawTorqueProgress(Canvas canvas) {
        // This is drawn before any clip, so the torque bar fills the full view height up to its
        // percentage of the width.
        canvas.drawRect(0, 0, (float) (canvas.getWidth() * (progressTorque / 100)), viewHeight, torqueProgressPaint);
    }


    /**
     * Draw start maker.
     */
    private void drawStartMarker(Canvas canvas) {
        // A strip 2 dp wide and the full view height; it stays invisible while setAction has set
        // its alpha to 0.
        canvas.drawRect(0, 0, DpUtils.dpToPx(context, 2), viewHeight, startPaint);
    }


    /**
     * Inits all paints for path, percentage and so on.
     *
     * @param context - activity context that is passed to ctor.
     */
    private void initPaints(Context context) {
        this.context = context;
        clipPath = new Path();
        borderPath = new Path();
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(getResources().getColor(ResourceColors.stroke_task_card_border_angle));
        // The stroke width is in raw pixels, not converted from dp.
        borderPaint.setStrokeWidth(6);

        backgroundPaint = new Paint();
        backgroundPaint.setDither(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(getResources().getColor(ResourceColors.fill_task_card_background_angle));
        backgroundPaint.setAntiAlias(true);

        startPaint = new Paint();
        startPaint.setStyle(Paint.Style.FILL);
        startPaint.setColor(getResources().getColor(ResourceColors.fill_task_card_start));
        startPaint.setAntiAlias(true);

        basePaint = new Paint();
        basePaint.setDither(true);
        basePaint.setStyle(Paint.Style.FILL);
        basePaint.setColor(Color.WHITE);
        basePaint.setAntiAlias(true);

        angleProgressPaint = new Paint();
        angleProgressPaint.setStyle(Paint.Style.FILL);
        angleProgressPaint.setColor(getResources().getColor(ResourceColors.fill_task_card_progress_angle_normal));

        torqueProgressPaint = new Paint();
        torqueProgressPaint.setStyle(Paint.Style.FILL);
        torqueProgressPaint.setColor(getResources().getColor(ResourceColors.fill_task_card_progress_torque_normal));
        // These calls set zero progress and the initial colours; they must come after the paints
        // are created, because both methods recolour them.
        updateTorque(0, 0);
        updateAngle(0, 0, 0);
        // onDraw needs the insets and the slant width, so they are set here once in pixels for
        // this display.
        largeInset = DpUtils.dpToPx(context, 52);
        smallInset = DpUtils.dpToPx(context, 10);
        slantWidth = DpUtils.dpToPx(context, 110);
    }


    void updateAngle(double value, double maxValue, int status) {
        // A maximum of 0 is replaced by 1 to avoid dividing by zero; for example, value 45 and
        // maximum 90 give 50.0, and value 0 with maximum 0 gives 0.
        progressAngle = (value * 100) / (maxValue == 0 ? 1 : maxValue);
        // Status 3 always wins; status 1, or a raw value exactly equal to targetMin, gives
        // success; everything else gets the normal colour. For example, status 0 with value 100 is
        // drawn in the success colour.
        if (status == 3) {
            angleProgressPaint.setColor(getResources().getColor(ResourceColors.fill_task_card_progress_angle_exceeded));
        } else if (status == 1 || value == targetMin) {
            angleProgressPaint.setColor(getResources().getColor(ResourceColors.fill_task_card_progress_angle_success));
        } else if (status == 2) {
            angleProgressPaint.setColor(getResources().getColor(ResourceColors.fill_task_card_progress_angle_normal));
        } else {
            angleProgressPaint.setColor(getResources().getColor(ResourceColors.fill_task_card_progress_angle_normal));
        }
        invalidate();
    }

    /**
     * Update torque progress and its bar color based on the given status.
     */
    void updateTorque(double value, int status) {
        // The value is stored as given, so the caller must pass a percentage; for example, 101
        // with status 0 falls within the target range and turns green-success, and the bar spans
        // 101 percent of the width.
        progressTorque = value;
        if (status == 3) {
            torqueProgressPaint.setColor(getResources().getColor(ResourceColors.fill_task_card_progress_torque_over_torqued));
        } else if (status == 1 || (value >= targetMin && value <= targetMax)) {
            torqueProgressPaint.setColor(getResources().getColor(ResourceColors.fill_task_card_progress_torque_success));
        } else if (status == 2) {
            torqueProgressPaint.setColor(getResources().getColor(ResourceColors.fill_task_card_progress_torque_normal));
        } else {
            torqueProgressPaint.setColor(getResources().getColor(ResourceColors.fill_task_card_progress_torque_normal));
        }
        invalidate();
    }

    public double getProgressAngle() {
        return progressAngle;
    }

    public double getProgressTorque() {
        return progressTorque;
    }

    /**
     * Show/hide paints.
     *
     * @param isVisible - indicate whether it's visible or not.
     */
    public void setPaintsVisible(boolean isVisible) {
        // The torque and start paints are left alone, so the torque bar stays visible. A later
        // updateAngle call sets a new colour, which also replaces the alpha set here for the angle
        // paint.
        if (isVisible) {
            angleProgressPaint.setAlpha(255);
            basePaint.setAlpha(255);
            borderPaint.setAlpha(255);
            backgroundPaint.setAlpha(255);
        } else {
            angleProgressPaint.setAlpha(0);
            basePaint.setAlpha(0);
            borderPaint.setAlpha(0);
            backgroundPaint.setAlpha(0);
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        // The size is read on every draw, so the paths always match the current layout.
        viewHeight = getHeight();
        viewWidth = getWidth();

        int topX = 0;

        // As an example, at 500 by 100 px and density 1: the polygon runs (0,100), (0,90),
        // (390,90), (390,48), (500,48), (500,100). The low strip across the left meets a vertical
        // step up to the taller right part, because both middle x values are width minus the slant
        // width.
        int smallRightBottomY = viewHeight - smallInset;
        int rightBottomY = viewHeight - largeInset;
        int smallLeftBottomX = viewWidth - (slantWidth + topX);
        int leftTopY = viewHeight;
        // rebuild the slanted shapes from the current size on every draw
        clipPath.reset();
        borderPath.reset();
        clipPath.moveTo(topX, leftTopY);
        clipPath.lineTo(topX, smallRightBottomY);
        clipPath.lineTo(smallLeftBottomX, viewHeight - smallInset);
        clipPath.lineTo(viewWidth - slantWidth, rightBottomY);
        clipPath.lineTo(viewWidth, viewHeight - largeInset);
        clipPath.lineTo(viewWidth, viewHeight);
        clipPath.lineTo(0, viewHeight);
        clipPath.close();

        // The border path is left open and traces only the upper outline, from the bottom-left
        // corner up and across to the right edge.
        borderPath.moveTo(topX, leftTopY);
        borderPath.lineTo(topX, smallRightBottomY);
        borderPath.lineTo(smallLeftBottomX, viewHeight - smallInset);
        borderPath.lineTo(viewWidth - slantWidth, rightBottomY);
        borderPath.lineTo(viewWidth, viewHeight - largeInset);

        // The order matters: the torque bar and marker go down first, the clipped angle layers
        // cover them inside the polygon, and the border goes last.
        drawTorqueProgress(canvas);
        drawStartMarker(canvas);
        drawAngleProgress(canvas);

        drawBorder(canvas);

        canvas.restore();
    }

    public void setAction(String action) {
        // The marker is opaque only for "action_start" together with job type 2. There is no
        // invalidate here, so the change appears on the next draw.
        if (action.equals("action_start") && jobType == 2) {
            startPaint.setAlpha(255);
        } else {
            startPaint.setAlpha(0);
        }
    }

    public void setJobType(int jobType) {
        this.jobType = jobType;
    }
}
