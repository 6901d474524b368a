/*
 * Shows task groups with a "last modified" line built from a date supplied by the caller. setFavs
 * stores the list and the date and updates the label. It then picks the multi-pass or the plain
 * adapter, creating it on first use, attaches it, replaces its data and forces a full refresh. The
 * two adapters are kept separately, so toggling the flag reuses whichever one was built earlier.
 */
package com.alriria.common.iattools.lib.utils.items;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.utils.DateFormats;
import com.alriria.common.iattools.lib.utils.NpaLinearLayoutManager;
import com.alriria.common.iattools.lib.utils.adapters.FavoriteTaskAdapter;
import com.alriria.common.iattools.lib.utils.adapters.MultiplePassJobAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Expandable widget containing a RecyclerView of {@link TaskGroup} entries.
 */
class ExpandableFavView extends LinearLayout {

    private boolean showUpdatedTime = true;
    private Context   context;
    private RecyclerView         recyclerView;
    private FavoriteTaskAdapter  favAdapter;
    private MultiplePassJobAdapter favEventAdapter;
    private TextView             updatedTimeView;
    private Date updatedDate;

    private List<TaskGroup> favs = new ArrayList<>();

    public ExpandableFavView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private String getUpdatedTime() {
        // Uses the date passed to setFavs, so setFavs must run before this is called.
        return DateFormats.formatDateTime(updatedDate);
    }

    private void initViews() {

        View layout        = inflate(context, ResourceLayouts.expandable_fav, this);
        recyclerView = layout.findViewById(ResourceIds.rv_tasks);

        updatedTimeView = layout.findViewById(ResourceIds.tv_updated_time);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // favAdapter is null at this point; an adapter is attached only when setFavs runs.
        recyclerView.setAdapter(favAdapter);
    }

    public void setFavs(List<TaskGroup> favs, boolean isMultiPass, Date updatedDate) {

        this.favs = favs;
        this.updatedDate = updatedDate;
        if (showUpdatedTime) {
            updatedTimeView.setVisibility(View.VISIBLE);
            updatedTimeView.setText(context.getString(StringIds.last_modified_on, getUpdatedTime()));
        }
        else updatedTimeView.setVisibility(View.GONE);

        if (isMultiPass) {
            if (favEventAdapter == null) favEventAdapter = new MultiplePassJobAdapter(context, favs);
            recyclerView.setAdapter(favEventAdapter);
            favEventAdapter.setBolts(this.favs);
            // Full refresh after the data is replaced, since a reused adapter may already be
            // attached with an earlier list.
            favEventAdapter.notifyDataSetChanged();
        }
        else {
            if (favAdapter == null) favAdapter = new FavoriteTaskAdapter(context, favs);
            // Attaching happens before the data swap here, the reverse of the order used in
            // ExpandableJobView. The notifyDataSetChanged that follows redraws the rows either
            // way.
            recyclerView.setAdapter(favAdapter);
            favAdapter.setData(this.favs);
            favAdapter.notifyDataSetChanged();
        }
    }
}
