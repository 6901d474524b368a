/*
 * Builds a header card for one tool and shows its name, battery level, connection state, mode,
 * tolerance and job or angle progress. The constructor stores the context, tool and listener, then
 * runs initViews. initViews finds the child views, reads default styles, fills values from the
 * tool, applies the styles and redraws every display. Each setter stores its value in a field and
 * calls the matching update method, so what is shown follows the fields. The battery and
 * connection displays share the connected flag, and job progress text is held back while
 * currentAngle is non-zero. Taps on the reconnect area and the info icons go to the
 * HeaderListener, and checkUpdates swaps the info icon for the updates icon after an asynchronous
 * firmware and calibration check.
 */
package com.alriria.common.iattools.lib.utils.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import app.resources2.ResourceColors;
import app.resources2.ResourceDimens;
import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;
import app.resources2.Styleables;

import com.google.common.util.concurrent.MoreExecutors;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.fragments.UpdateInstallDialogActivity;
import com.alriria.common.iattools.lib.model.Measurement;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.utils.UnitConverter;
import com.alriria.common.iattools.lib.utils.calibration.CalibrationManager;

public class WrenchHeaderView extends LinearLayout implements View.OnClickListener
{
    /**
     * Resource ids used as defaults when readAttributes finds no matching styled attribute.
     */
    private static final int CORNER_RADIUS = ResourceDimens.radius_wrenchheader_corner;
    private static final int NAME_COLOR = ResourceColors.text_wrenchheader_name;
    private static final int NAME_SIZE = ResourceDimens.textsize_wrenchheader_name;
    private static final int MODE_COLOR = ResourceColors.text_wrenchheader_mode;
    private static final int MODE_SIZE = ResourceDimens.textsize_wrenchheader_mode;
    private static final int TORQUE_COLOR = ResourceColors.text_wrenchheader_torque;
    private static final int TORQUE_SIZE = ResourceDimens.textsize_wrenchheader_torque;

    private View rootView;
    private CardView cardView;
    private LinearLayout backgroundLayout;
    private TextView nameView;
    private ImageView batteryIcon;
    private ImageView infoButton;
    private ImageView infoUpdatesButton;
    private ImageView bluetoothIcon;
    private TextView toleranceView;
    private TextView modeView;
    private TextView jobProgressView;
    private ViewGroup reconnectContainer;
    private ImageView reconnectBackground;
    private ImageView reconnectIcon;
    private TextView toolStatusText;
    private TextView tapToReconnectText;
    private float cornerRadius;

    private int nameColor;
    private int modeColor;
    private int torqueColor;

    /**
     * Sizes are stored in sp, because TextView.setTextSize(float) reads its argument as sp;
     * readAttributes converts the pixel dimension by dividing by scaledDensity.
     */
    private float nameSize;
    private float modeSize;
    private float torqueSize;
    /**
     * Both defaults match the fallbacks that setMode and setName use for null or empty input.
     */
    private String modeText = "";
    private String nameText = "Default Name";
    private Measurement battery;
    private boolean connected;
    /**
     * While this is non-zero, updateJobProgress leaves the progress text alone, so angle text
     * written by setAngleProgress is not overwritten; setting 0 through setCurrentAngle or
     * resetAngle lifts that.
     */
    private double currentAngle = 0;
    private double currentJobValue;
    private double targetJobValue;
    /**
     * Stays null until bindTool or setTorqueUnit sets it; updateJobProgress fills in "N.m" when it
     * is null or empty.
     */
    private String unitLabel;

    private Context context;


    /**
     * onHeaderClicked fires for taps on the reconnect area, onInfoClicked for a tap on either info
     * icon.
     */
    public interface HeaderListener
    {
        void onHeaderClicked();

        void onInfoClicked();
    }

    private HeaderListener listener;
    private TighteningRecord tool;

    /**
     * The tool may be null, which skips binding and the update check; with a null listener, taps
     * do nothing.
     */
    public WrenchHeaderView(Context context, TighteningRecord tool, HeaderListener listener)
    {
        super(context);
        this.context = context;
        this.tool = tool;
        this.listener = listener;
        initViews(null);
    }

    /**
     * Each value uses the styled attribute if it is set, otherwise the resource default. For
     * example, a 24px default on a screen with scaledDensity 1.5 gives 16, which setTextSize then
     * treats as 16sp. The TypedArray must be recycled once all values are read.
     */
    private void readAttributes(AttributeSet attrs)
    {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Styleables.ValueWrenchHeader, 0, 0);
        cornerRadius = a.getDimension(Styleables.ValueWrenchHeader_cornerRadius, getResources().getDimension(CORNER_RADIUS));

        nameColor = a.getColor(Styleables.ValueWrenchHeader_nameTextColor, ResourcesCompat.getColor(getResources(), NAME_COLOR, null));
        nameSize = a.getDimension(Styleables.ValueWrenchHeader_nameTextSize, getResources().getDimension(NAME_SIZE)) / getResources().getDisplayMetrics().scaledDensity;

        modeColor = a.getColor(Styleables.ValueWrenchHeader_modeTextColor, ResourcesCompat.getColor(getResources(), MODE_COLOR, null));
        modeSize = a.getDimension(Styleables.ValueWrenchHeader_modeTextSize, getResources().getDimension(MODE_SIZE)) / getResources().getDisplayMetrics().scaledDensity;

        torqueColor = a.getColor(Styleables.ValueWrenchHeader_jobTextColor, ResourcesCompat.getColor(getResources(), TORQUE_COLOR, null));
        torqueSize = a.getDimension(Styleables.ValueWrenchHeader_jobTextSize, getResources().getDimension(TORQUE_SIZE)) / getResources().getDisplayMetrics().scaledDensity;

        a.recycle();
    }

    /**
     * Order matters: the views must be found before any setter touches them, attributes must be
     * read before applyStyles uses the fields, and bindTool stores tool values that refreshAll
     * then draws again.
     */
    private void initViews(AttributeSet attrs)
    {
        // With this view as root, the inflated children are attached to the header and the
        // returned view is the header itself.
        rootView = LinearLayout.inflate(context, ResourceLayouts.header_wrench, this);
        backgroundLayout = rootView.findViewById(ResourceIds.ll_background_1);
        cardView = rootView.findViewById(ResourceIds.card_view);
        nameView = rootView.findViewById(ResourceIds.tv_name);
        batteryIcon = rootView.findViewById(ResourceIds.iv_battery);
        bluetoothIcon = rootView.findViewById(ResourceIds.iv_bluettoh);
        infoButton = rootView.findViewById(ResourceIds.iv_info);
        infoUpdatesButton = rootView.findViewById(ResourceIds.iv_info_updates);
        reconnectContainer = rootView.findViewById(ResourceIds.fl_reconnect);
        reconnectBackground = rootView.findViewById(ResourceIds.iv_bg_reconnect);
        reconnectIcon = rootView.findViewById(ResourceIds.iv_ic_reconnect);
        toolStatusText = rootView.findViewById(ResourceIds.tv_tool_status);
        tapToReconnectText = rootView.findViewById(ResourceIds.tv_tap_to_reconnect);
        ImageView toolImageView = rootView.findViewById(ResourceIds.iv_tool);
        modeView = rootView.findViewById(ResourceIds.tv_mode);
        toleranceView = rootView.findViewById(ResourceIds.tv_tolerance);
        jobProgressView = rootView.findViewById(ResourceIds.tv_job_progress);

        reconnectContainer.setOnClickListener(this);
        readAttributes(attrs);
        bindTool();
        applyStyles();
        refreshAll();
        // The listener removes itself on the first tap, so onInfoClicked fires at most once
        // through this icon.
        infoButton.setOnClickListener(v ->
        {
            infoButton.setOnClickListener(null);
            if (null != listener) listener.onInfoClicked();
        });
        // The updates icon forwards to the info icon's listener, so it shares that single-shot
        // behaviour; once the listener is cleared, callOnClick finds nothing to run.
        infoUpdatesButton.setOnClickListener(v ->infoButton.callOnClick());
        checkUpdates();

    }

    /**
     * Copies the tool's title and battery measurement into the view, then takes the torque unit
     * from the first torque spec of the first bolt of the first task group. A missing link in that
     * chain, such as a null job or an empty list, throws and is caught, which leaves unitLabel
     * unchanged.
     */
    private void bindTool()
    {
        if (tool ==null)
            return;

        setName(tool.getTitle());
        setBattery(tool.getMeasurement());
        try
        {
            TorqueSpec torqueSpec = tool.getJob().getTasks().get(0).getBolts().get(0).getTasks().get(0);
            this.unitLabel = torqueSpec.getLabel();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Zero current values make updateJobProgress draw the starting progress text.
        setCurrentJobValue(0);
        setCurrentAngle(0);
        setCurrentAngle(0);
    }

    private void refreshBattery()
    {
        updateBatteryIcon();
    }

    private void refreshConnection()
    {
        updateConnectionIcon();
    }

    private void applyModeStyle()
    {
        setModeColor(modeColor);
        setModeSize(modeSize);
    }

    /**
     * Auto-size lets the name text shrink from 14dp down to 1dp in 1dp steps to fit its box. The
     * platform method is used on API 26 and later, and the compat helper on older versions; while
     * auto-size is on, TextView picks the size itself.
     */
    private void applyNameStyle()
    {
        setNameColor(nameColor);
        setNameSize(nameSize);
        int maxSizedp = 14;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nameView.setAutoSizeTextTypeUniformWithConfiguration(1, maxSizedp, 1, TypedValue.COMPLEX_UNIT_DIP);
        else
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(nameView, 1, maxSizedp, 1, TypedValue.COMPLEX_UNIT_DIP);
    }

    private void applyTorqueStyle()
    {
        setTorqueColor(torqueColor);
        setTorqueSize(torqueSize);
    }

    private void applyStyles()
    {
        setCornerRadius(cornerRadius);
        applyNameStyle();
        refreshBattery();
        refreshConnection();
        applyModeStyle();
        applyTorqueStyle();
    }

    /**
     * Runs only when a tool is bound. Any Exception from the firmware future becomes a null result
     * on the calling thread. The transform then runs on the main thread, where it is safe to
     * change view visibility.
     */
    public void checkUpdates()
    {
        if (tool == null)
            return;
        UpdateInstallDialogActivity.fetchFirmware(Application.getDeviceManager(), tool.getTimestamp(),true)
                .catching(Exception.class,e->null, MoreExecutors.directExecutor())
                .transform(result -> {
                    CalibrationManager manager = new CalibrationManager();
                    boolean calibration_pending = manager.isDue(tool.getTimestamp(),context);
                    // The plain info icon shows only when there is no firmware result and no
                    // calibration is due; in every other case the updates icon replaces it.
                    if(result==null && !calibration_pending)
                    {
                        infoButton.setVisibility(VISIBLE);
                        infoUpdatesButton.setVisibility(GONE);
                    }
                    else
                    {
                        infoButton.setVisibility(GONE);
                        infoUpdatesButton.setVisibility(VISIBLE);
                    }
                    // The returned future's value is not used.
                    return null;
                }, ContextCompat.getMainExecutor(getContext()));
    }

    /**
     * Only clears the field without redrawing; the next job-value or unit setter redraws the
     * progress text.
     */
    public void resetAngle(){
        currentAngle = 0;
    }
    /**
     * Does nothing until a battery measurement is set. When disconnected, the icon is hidden but
     * keeps its space. Thresholds: below 10 shows the red empty icon, 10 to 25 the quarter icon,
     * above 25 up to 50 the half icon, above 50 up to 75 the three-quarter icon, and anything
     * higher the full icon. For example, 25 shows the quarter icon and 25.5 the half icon.
     */
    public void updateBatteryIcon()
    {
        if (battery == null)
            return;
        float v = battery.getValue();

        if (!connected)
            batteryIcon.setVisibility(INVISIBLE);
        else
        {
            batteryIcon.setVisibility(VISIBLE);
            if (v < 10)
                batteryIcon.setImageResource(ResourceDrawables.ic_main_header_battery_empty_red);
            else if (v <= 25)
                batteryIcon.setImageResource(ResourceDrawables.ic_main_header_battery_25);
            else if (v <= 50)
                batteryIcon.setImageResource(ResourceDrawables.ic_main_header_battery_50);
            else if (v <= 75)
                batteryIcon.setImageResource(ResourceDrawables.ic_main_header_battery_75);
            else
                batteryIcon.setImageResource(ResourceDrawables.ic_main_header_battery_100);
        }
    }

    /**
     * Connected hides the whole reconnect overlay and shows job progress. Disconnected shows the
     * overlay and hides progress with INVISIBLE, so the layout keeps its size.
     */
    public void updateConnectionIcon()
    {
        if (connected)
        {
            bluetoothIcon.setImageResource(ResourceDrawables.ic_main_header_bluetooth_connected);
            reconnectContainer.setVisibility(GONE);
            reconnectBackground.setVisibility(GONE);
            reconnectIcon.setVisibility(GONE);
            toolStatusText.setVisibility(GONE);
            tapToReconnectText.setVisibility(GONE);
            jobProgressView.setVisibility(VISIBLE);
        }
        else
        {
            bluetoothIcon.setImageResource(ResourceDrawables.ic_main_header_bluetooth_disconnected);
            reconnectContainer.setVisibility(VISIBLE);
            reconnectBackground.setVisibility(VISIBLE);
            reconnectIcon.setVisibility(VISIBLE);
            toolStatusText.setVisibility(VISIBLE);
            tapToReconnectText.setVisibility(VISIBLE);
            jobProgressView.setVisibility(INVISIBLE);
        }
    }

    /**
     * The unit default is applied even when drawing is skipped because an angle is shown. The text
     * gets three arguments: the current value formatted against the target, the target rounded to
     * one decimal, and the unit. Double.parseDouble throws NumberFormatException if
     * normalizeDecimal returns text that is not a plain number.
     */
    public void updateJobProgress()
    {
        if (unitLabel == null || unitLabel.isEmpty())
            unitLabel = "N.m";
        if (currentAngle != 0) return;

        jobProgressView.setText(getResources().getString(StringIds.string_main_header_job_progress_placeholder_a,  UnitConverter.formatAdaptive(currentJobValue, Double.parseDouble(UnitConverter.normalizeDecimal(targetJobValue))), String.valueOf(UnitConverter.roundToOneDecimal(targetJobValue)), unitLabel));
    }

    public void updateMode()
    {
        modeView.setText(modeText);
    }

    public void updateName()
    {
        nameView.setText(nameText);
    }

    /**
     * Only the reconnect container registers this view as its click listener, so this reports a
     * reconnect tap.
     */
    @Override
    public void onClick(View v)
    {
        if (null != listener)
            listener.onHeaderClicked();
    }

    /**
     * Colors the inner background layout; setBackgroundColor2 colors the card itself, and the two
     * can be set separately.
     */
    public void setBackgroundColor1(int color)
    {
        backgroundLayout.setBackgroundColor(color);
    }

    public void setBackgroundColor2(int color)
    {
        cardView.setCardBackgroundColor(color);
    }

    public void setBattery(Measurement battery)
    {
        this.battery = battery;
        updateBatteryIcon();
    }

    /**
     * Redraws only the connection views; the battery icon's visibility also depends on this flag
     * but is only redrawn by updateBatteryIcon or refreshAll.
     */
    public void setConnection(boolean connected)
    {
        this.connected = connected;
        updateConnectionIcon();
    }

    public void setCornerRadius(float radius)
    {
        cardView.setRadius(radius);
    }

    /**
     * Any non-zero angle blocks later job progress redraws; passing 0 lifts the block and redraws
     * at once.
     */
    public void setCurrentAngle(double current)
    {
        this.currentAngle = current;
        updateJobProgress();
    }

    public void setCurrentJobValue(double current)
    {
        this.currentJobValue = current;
        updateJobProgress();
    }

    /**
     * Null or empty input becomes an empty string, which leaves the mode view blank.
     */
    public void setMode(String title)
    {
        modeText = (title == null || title.isEmpty()) ? "" : title;
        updateMode();
    }

    public void setModeColor(int color)
    {
        modeView.setTextColor(color);
    }

    public void setModeSize(float size)
    {
        modeView.setTextSize(size);
    }

    public void setModeTypeface(Typeface typeface)
    {
        modeView.setTypeface(typeface);
    }

    public void setName(String name)
    {
        nameText = (name == null || name.isEmpty()) ? "Default Name" : name;
        updateName();
    }

    public void setNameColor(int color)
    {
        nameView.setTextColor(color);
    }

    public void setNameSize(float size)
    {
        nameView.setTextSize(size);
    }

    public void setNameTypeface(Typeface typeface)
    {
        nameView.setTypeface(typeface);
    }

    public void setTargetAngle(double target)
    {
        updateJobProgress();
    }

    public void setTargetJobValue(double target)
    {
        this.targetJobValue = target;
        updateJobProgress();
    }

    /**
     * The integer is formatted into the tolerance string resource and is not stored, so refreshAll
     * does not redraw it.
     */
    public void setTolerance(int tolerance)
    {
        String value = context.getString(StringIds.tolerance_value, tolerance);
        toleranceView.setText(value);
    }

    public void setTorqueColor(int color)
    {
        jobProgressView.setTextColor(color);
    }

    public void setTorqueSize(float size)
    {
        jobProgressView.setTextSize(size);
    }

    public void setTorqueTypeface(Typeface typeface)
    {
        jobProgressView.setTypeface(typeface);
    }

    public void setTorqueUnit(String unit)
    {
        this.unitLabel = (unit ==null || unit.isEmpty()) ?"N.m" : unit;
        updateJobProgress();
    }

    /**
     * Writes the angle text directly and stores current as currentAngle. A non-zero current then
     * keeps updateJobProgress from overwriting this text until the angle goes back to 0.
     */
    public void setAngleProgress(float current, int target)
    {
        this.currentAngle = current;

        jobProgressView.setText(getResources().getString(StringIds.string_main_header_job_angle_progress_placeholder,String.valueOf( UnitConverter.roundToOneDecimal(currentAngle)), target));
    }

    /**
     * Redraws every display from the stored fields, using the same update methods the setters
     * call.
     */
    public void refreshAll()
    {
        updateName();
        updateBatteryIcon();
        updateConnectionIcon();
        updateMode();
        updateJobProgress();
    }

}
