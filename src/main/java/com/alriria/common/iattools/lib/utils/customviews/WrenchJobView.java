/*
 * Shows one job's name, its favorite toggle and its torque tasks in a RecyclerView inside a
 * ScrollView, with an add-bolt button and a reorder menu. The constructor runs initViews, which
 * inflates the layout and builds the scroll, list and button views in code. It then loads the
 * job's name, type and task list, styles and wires the views in bindViews, nests them in
 * attachViews, and finally hooks the adapter to the listener and the item actions. The adapter is
 * chosen by job type and holds the list state, and most public methods forward to it. Entering
 * reorder mode detaches the adapter callbacks, and accepting or cancelling attaches them again.
 * The context must be a BaseMainActivity, because item actions and the add-bolt button cast it.
 */
package com.alriria.common.iattools.lib.utils.customviews;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceColors;
import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StyleIds;

import com.alriria.common.iattools.lib.activities.BaseFormActivity;
import com.alriria.common.iattools.lib.activities.BaseMainActivity;
import com.alriria.common.iattools.lib.fragments.AlertOptionsDialogFragment;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.model.Bolt;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.model.TaskMapper;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.model.TighteningResult;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.utils.DpUtils;
import com.alriria.common.iattools.lib.utils.DragStartListener;
import com.alriria.common.iattools.lib.utils.ItemTouchCallback;
import com.alriria.common.iattools.lib.utils.NpaLinearLayoutManager;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.adapters.SelectableAdapter;
import com.alriria.common.iattools.lib.utils.adapters.TaskReorderAdapter;
import com.alriria.common.iattools.lib.utils.adapters.TaskSequenceAdapter;

import java.util.ArrayList;
import java.util.List;

public class WrenchJobView extends FrameLayout implements View.OnClickListener, DragStartListener, AlertOptionsDialogFragment.OptionSelectListener
{
    /**
     * Created in bindViews with drag disabled on its callback; onStartDrag still starts a drag
     * through it when the adapter asks.
     */
    private ItemTouchHelper itemTouchHelper;
    private SelectableAdapter adapter;
    private ImageView cancelReorderButton;
    private ImageView addBoltButton;
    private ImageView acceptReorderButton;
    private FrameLayout reorderMenu;
    private TextView jobNameView;
    private FrameLayout bodyLayout;
    private View gradientView;
    private LinearLayout container;
    private RelativeLayout actionLayout;
    private ScrollView scrollView;
    private RecyclerView taskRecycler;
    private Context context;
    /**
     * Copied from the job by loadJobType. Type 2 makes isReorderMode true and adds the extra
     * offset in scrollToItem.
     */
    private int jobType;
    private String jobName;
    /**
     * Flat list of every torque spec of every bolt in every group, rebuilt by loadTaskList; the
     * adapter is given the job, not this list.
     */
    private List<TorqueSpec> taskList;
    private WrenchJobListener listener;
    private Job job;
    private TighteningRecord tool;
    private ToggleButton favoriteToggle;

    /**
     * The job must not be null, because initViews reads it straight away.
     */
    public WrenchJobView(Context context, Job job, WrenchJobListener listener, TighteningRecord tool)
    {
        super(context);
        this.context = context;
        this.job = job;
        this.listener = listener;
        this.tool = tool;
        initViews();
    }

    /**
     * Checking an item applies the tool change for that job, unchecking removes the job from the
     * tool list, and a click goes to deleteToolFromDetail. It is attached and detached together
     * with the other adapter callbacks.
     */
    SelectableAdapter.ItemActionListener itemActionListener = new SelectableAdapter.ItemActionListener()
    {
        @Override
        public void onItemChecked(Job job, boolean isSelected)
        {
            if (isSelected)
                ((BaseMainActivity) context).applyToolChange(job, tool);
            else
                ((BaseMainActivity) context).deleteToolFromList(job);
        }

        @Override
        public void onItemClicked(Job job)
        {
            ((BaseMainActivity)context).deleteToolFromDetail(job);
        }
    };

    /**
     * Must run after the views are created and jobName and jobType are loaded, and before
     * attachViews, since it sets the ids and layout params the RelativeLayout relies on.
     */
    private void bindViews()
    {
        // The getXxx indices below follow the order of this attribute array (0 textSize through
        // 6 letterSpacing), which is sorted by attribute id. Reordering the array shifts every index.
        TypedArray typedArray = context.obtainStyledAttributes(StyleIds.BodyWrenchJobName, new int[]{android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor, android.R.attr.lineSpacingExtra, android.R.attr.lineSpacingMultiplier, android.R.attr.fontFamily, android.R.attr.letterSpacing});
        // The style must set fontFamily as a string resource, because the resulting id is passed
        // straight to getString.
        int resId = typedArray.getResourceId(5, -1);
        int style = typedArray.getInt(1, Typeface.NORMAL);
        String fontFamily = context.getString(resId);
        jobNameView.setTypeface(Typeface.create(fontFamily, style));
        jobNameView.setLetterSpacing(typedArray.getFloat(6, 0f));
        // Falls back to 24sp converted to pixels, and the size is set in pixels so the pixel value
        // from getDimension is not scaled a second time.
        jobNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24f, getResources().getDisplayMetrics())));
        jobNameView.setTextColor(typedArray.getColor(2, getResources().getColor(ResourceColors.text_wrench_body_job_name)));
        jobNameView.setLineSpacing(typedArray.getFloat(3, -4f), typedArray.getFloat(4, 1f));
        typedArray.recycle();
        jobNameView.setText(jobName);
        favoriteToggle.setChecked(job.isFavorite());
        // The checked state is set before this listener is attached, so the initial value does not
        // fire it; each later change saves the flag on the job and notifies the listener.
        favoriteToggle.setOnCheckedChangeListener((btn, checked) -> 
        {
            job.setFavorite(checked);
            listener.onFavoriteChanged(job);
        });

        //GRADIENT

        gradientView.setBackgroundResource(ResourceDrawables.selector_wrench_body_list_gradient);
        // An 8dp strip across the full width; it is added to bodyLayout after the scroll view, so
        // it draws on top of it.
        LayoutParams params3 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpUtils.dpToPx(getContext(), 8f));
        gradientView.setLayoutParams(params3);

        //TASK LIST

        if (job.getType() == 3)
            this.adapter = new TaskSequenceAdapter(getContext(), job, this, this);
        else {
            this.adapter = new TaskReorderAdapter(getContext(), job, this, this);
            taskRecycler.setItemAnimator(null);
        }

        taskRecycler.setLayoutManager(new NpaLinearLayoutManager(context, NpaLinearLayoutManager.VERTICAL, false));
        taskRecycler.setAdapter(adapter);
        // fixed id so the add button can be placed below the list
        taskRecycler.setId(327);
        taskRecycler.setPadding(0, DpUtils.dpToPx(getContext(), 8f), 0, 0);
        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(taskRecycler);
        callback.setDragEnabled(false);

        //BUTTON

        addBoltButton.setImageResource(ResourceDrawables.ic_wrench_body_add_task);

        // A 64dp square button under the list, centred, with 8dp margins above and below.
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(DpUtils.dpToPx(getContext(),
                        64f),
                        DpUtils.dpToPx(getContext(),
                                64f));
        params.addRule(RelativeLayout.BELOW, taskRecycler.getId());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.topMargin = DpUtils.dpToPx(getContext(), 8f);
        params.bottomMargin = DpUtils.dpToPx(getContext(), 8f);
        addBoltButton.setLayoutParams(params);
        addBoltButton.setBackground(null);
        addBoltButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Outside reorder mode the button is invisible but keeps its space; hideReorderMenu shows
        // it again.
        if (!isReorderMode())
            addBoltButton.setVisibility(INVISIBLE);
        addBoltButton.setOnClickListener( createAddBoltClickListener());
        acceptReorderButton.setOnClickListener(this);
        cancelReorderButton.setOnClickListener(this);
    }

    private void showReorderMenu()
    {
        reorderMenu.setVisibility(VISIBLE);
        addBoltButton.setVisibility(GONE);
    }

    private void clearAdapterCallbacks()
    {
        adapter.setDivider(null);
        adapter.setListener(null);
    }

    /**
     * The click removes its own listener, so later taps on the same button do nothing. The intent
     * carries the job, its type and serial, the tool and an add_bolt action, and the result
     * returns to the activity under request code 1020.
     */
    private View.OnClickListener createAddBoltClickListener()
    {
        return (v) ->
        {
            Analytics analytics = Analytics.getInstance();
            analytics.logEvent(analytics.getTags().tags.editButton);
            v.setOnClickListener(null);
            Intent intent = new Intent(context, BaseFormActivity.class);
            intent.putExtra("job_type", job.getType());
            intent.putExtra("job", job);
            intent.putExtra("job_id", job.getSerial());
            intent.putExtra("action_sequence", "add_bolt");
            intent.putExtra("tool", tool);
            ((BaseMainActivity)context).startActivityForResult(intent, 1020);
        };
    }

    /**
     * Nesting order: the button and list go in the RelativeLayout, that goes in the ScrollView,
     * then the scroll view and the gradient go in bodyLayout, which goes in the inflated
     * container.
     */
    private void attachViews()
    {
        actionLayout.addView(addBoltButton);
        actionLayout.addView(taskRecycler);
        scrollView.addView(actionLayout);
        bodyLayout.addView(scrollView);
        bodyLayout.addView(gradientView);
        container.addView(bodyLayout);
    }

    /**
     * The load methods must run before bindViews, which reads jobName, jobType and the job.
     * attachAdapterCallbacks comes last because the adapter only exists after bindViews.
     */
    private void initViews()
    {
        View layout = inflate(context, ResourceLayouts.body_wrench, this);
        container = layout.findViewById(ResourceIds.container);
        reorderMenu = layout.findViewById(ResourceIds.fl_reorder_menu);
        cancelReorderButton = layout.findViewById(ResourceIds.iv_cancel_reorder);
        acceptReorderButton = layout.findViewById(ResourceIds.iv_accept_reorder);
        jobNameView = layout.findViewById(ResourceIds.tv_job_name);
        favoriteToggle = layout.findViewById(ResourceIds.tg_fav);
        actionLayout = new RelativeLayout(context);
        bodyLayout = new FrameLayout(context);
        scrollView = new ScrollView(context);
        gradientView = new View(context);
        taskRecycler = new RecyclerView(context);
        addBoltButton = new ImageButton(context);
        taskList = new ArrayList<>();
        loadJobName();
        refreshFavorite();
        loadJobType();
        loadTaskList();
        bindViews();
        attachViews();
        attachAdapterCallbacks();
    }

    private void attachAdapterCallbacks()
    {
        adapter.setDivider(listener);
        adapter.setListener(itemActionListener);
    }

    /**
     * Rebuilds the list from scratch each call. A null task list gives an empty list, but every
     * group and bolt must return non-null lists.
     */
    public void loadTaskList()
    {
        taskList = new ArrayList<>();
        if (job.getTasks() != null)
            for (TaskGroup group : job.getTasks())
                for (Bolt bolt : group.getBolts())
                    taskList.addAll(bolt.getTasks());
    }

    public void selectItem(int adapterPosition)
    {
        adapter.selectItem(adapterPosition);
    }

    public void updateRange(int sequencePosition, int boltPosition, int mappedPosition)
    {
        adapter.updateRange(sequencePosition, boltPosition, mappedPosition);
    }

    /**
     * Looks up the holder at the mapper's group position, rebinds it, then scrolls the outer
     * ScrollView so the item sits one item height above its top. For example, a top of 300 and a
     * height of 80 with no extra offset scrolls to 220. For type 2 jobs, the top of the view's
     * great-grandparent is added.
     */
    public void scrollToItem(TaskMapper mapper)
    {
        taskRecycler.setItemAnimator(null);
        RecyclerView.ViewHolder holder = taskRecycler.findViewHolderForAdapterPosition(mapper.getTaskGroupPosition());
        // No holder until the list is laid out again after a change; that rebind shows the range.
        if (holder == null)
            return;
        adapter.bindItemView(mapper, holder);
        View view = adapter.createItemView(mapper, holder);
        if (view != null)
        {
            int buttonOffset = jobType == 2 ? ((View) view.getParent().getParent().getParent()).getTop() : 0;
            int offset = buttonOffset + view.getTop() - view.getHeight();
            scrollView.smoothScrollTo(0, offset);
        }
    }

    /**
     * Returns the count reported by the adapter after it redraws the whole list.
     */
    public int applyOptions(TighteningResult[] options)
    {
        int count = adapter.setOptions(options);
        adapter.notifyDataSetChanged();
        return count;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder)
    {
        itemTouchHelper.startDrag(holder);
    }


    /**
     * Attaches again the callbacks that enterReorderMode removed, commits the change through
     * onDataChanged, then hides the menu.
     */
    public void acceptReorder()
    {
        attachAdapterCallbacks();
        adapter.onDataChanged();
        hideReorderMenu();
    }

    /**
     * Also sets the JOB_EDITED_OFFLINE preference to false before resetting the adapter to its
     * earlier order.
     */
    public void cancelReorder()
    {
        attachAdapterCallbacks();
        PrefsUtils.editPrefs(context, editor ->
        {
            editor.putBoolean("JOB_EDITED_OFFLINE", false);
            return null;
        });
        adapter.onReset();
        hideReorderMenu();
    }

    public Job getJob()
    {
        return job;
    }

    public int getJobType()
    {
        return jobType;
    }

    public List<TorqueSpec> getTaskList()
    {
        return taskList;
    }

    /**
     * Dismisses the dialog first, then acts on the option id. Both reorder choices select all
     * items, notify the activity and leave reorder mode. Both delete choices go through
     * listener.confirmAction, and only the favorite one posts its work to the container so it runs
     * on a later pass of the message loop. Unknown ids do nothing.
     */
    @Override
    public void onOptionSelected(Dialog alertDialog, String optionId)
    {
        if (alertDialog != null)
            alertDialog.dismiss();
        switch (optionId)
        {
            case "just_this_time_reorder":
            {
                adapter.selectAll();
                ((BaseMainActivity) context).applyToolChange(job, tool);
                adapter.notifyDataSetChanged();
                hideReorderMenu();
            }
            break;
            case "update_favorite_reorder":
            {
                adapter.selectAll();
                ((BaseMainActivity) context).deleteToolFromDetail(job);
                adapter.notifyDataSetChanged();
                hideReorderMenu();
            }
            break;
            case "cancel_reorder":
                adapter.onReset();
                break;
            case "just_this_time_delete":
                listener.confirmAction(() -> adapter.setAllSelected(true), null);
                break;
            case "update_favorite_delete":
                listener.confirmAction(() -> container.post(() -> adapter.setAllSelected(false)), null);
                break;
            case "cancel_delete":
            default:
                break;
        }
    }

    public void removeItem(int adapterPosition)
    {
        adapter.removeItem(adapterPosition);
    }

    public void moveItem(int adapterPosition, int targetAdapterPosition)
    {
        adapter.moveItem(adapterPosition, targetAdapterPosition);
    }

    public int countItemsInRange(int startAdapterPosition, int stopAdapterPosition, int stopBoltGroupPosition)
    {
        return adapter.countItemsInRange(startAdapterPosition, stopAdapterPosition, stopBoltGroupPosition);
    }

    public void hideReorderMenu()
    {
        reorderMenu.setVisibility(GONE);
        addBoltButton.setVisibility(VISIBLE);
    }

    public boolean isReorderMode()
    {
        return this.jobType == 2;
    }

    public String getJobName()
    {

        return null;
    }

    /**
     * Registered only on the accept and cancel reorder buttons.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (ResourceIds.iv_cancel_reorder == id)
            cancelReorder();
        else if (ResourceIds.iv_accept_reorder == id)
            acceptReorder();
    }

    /**
     * Detaches the divider and item listener so that item actions do not reach the activity while
     * reordering; accepting or cancelling attaches them again.
     */
    public void enterReorderMode()
    {
        clearAdapterCallbacks();
        adapter.setSelectionMode(true);
        adapter.clearSelection();
        showReorderMenu();
    }

    /**
     * Removes the first adapter item, redraws the whole list and scrolls the outer ScrollView back
     * to the top.
     */
    public void scrollToTop()
    {
        adapter.removeItem(0);
        adapter.notifyDataSetChanged();
        scrollView.smoothScrollTo(0, 0);
    }

    public void refreshFavorite()
    {
        job.isFavorite();
    }

    public void loadJobName()
    {
        jobName = job.getName();
    }

    public void loadJobType()
    {
        jobType = job.getType();
    }
}
