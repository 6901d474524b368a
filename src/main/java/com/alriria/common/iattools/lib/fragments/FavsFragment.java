/*
 * Lists one category of favourite schedules as ItemFav rows and routes their menu actions to a
 * FavActionListener. newInstance puts the filter key and the list into the arguments and sets the
 * listener directly on the instance. onCreate reads the arguments, and onViewCreated splits the
 * list by repeat count and adds one row per schedule of the chosen category. A row's menu opens a
 * popup: start and edit go straight to the listener, while unfavorite first asks for confirmation
 * in a dialog.
 */
package com.alriria.common.iattools.lib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.resources2.ResourceColors;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.listeners.FragmentActionListener;
import com.alriria.common.iattools.lib.model.Schedule;
import com.alriria.common.iattools.lib.utils.adapters.ContextualMenuAdapter;
import com.alriria.common.iattools.lib.utils.customviews.ContextMenuPopup;
import com.alriria.common.iattools.lib.utils.items.ItemFav;

import java.util.ArrayList;

public class FavsFragment extends Fragment implements ItemFav.ItemFavListener {

    private String filterType;

    private ArrayList<Schedule> allFavs;
    private ArrayList<Schedule> quickFavs;
    private ArrayList<Schedule> sequenceFavs;
    private ArrayList<Schedule> photoMarkupFavs;

    private LinearLayout favsContainer;
    private FavActionListener listener;

    /**
     * Buckets by getRepeatCount: 1 is quick, 2 or 3 is sequence, and any other value (0, negative,
     * 4 and up) is photo markup. Each schedule lands in exactly one bucket, and all three lists
     * are rebuilt from scratch on every call.
     */
    private void splitFavsByType() {
        quickFavs = new ArrayList<>();
        sequenceFavs = new ArrayList<>();
        photoMarkupFavs = new ArrayList<>();
        for (Schedule fav : allFavs) {
            if (fav.getRepeatCount() == 1) {
                quickFavs.add(fav);
            } else if (fav.getRepeatCount() == 2 || fav.getRepeatCount() == 3) {
                sequenceFavs.add(fav);
            } else {
                photoMarkupFavs.add(fav);
            }
        }
    }

    public static FavsFragment newInstance(String filterType, String fragmentTag, ArrayList<Schedule> currentFavs, FavActionListener listener) {
        FavsFragment favsFragment = new FavsFragment();
        Bundle args = new Bundle();
        args.putString("favs_filter_type", filterType);
        args.putString("fragment_tag", fragmentTag);
        args.putParcelableArrayList("favs_list", currentFavs);
        // The listener is held in a field and not in the arguments, so a fragment recreated by the
        // system from its arguments alone has no listener, and the null checks below then skip the
        // callbacks.
        favsFragment.setListener(listener);
        favsFragment.setArguments(args);
        return favsFragment;
    }

    /**
     * Order matters: populateList reads the lists that splitFavsByType builds.
     */
    private void refreshFavs() {
        splitFavsByType();
        populateList();
    }

    private void confirmUnfavorite(final Schedule schedule) {

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getContext());
        builder.setTitle(StringIds.alert_title);
        builder.setPositiveText(getString(StringIds.unfavorite).toUpperCase());
        builder.setNegativeText(StringIds.cancel);
        builder.setMessage(StringIds.favorites_unfavorite_job);

        builder.setListener(new FragmentActionListener() {
            @Override
            public void onFragmentClosed(AlertDialogFragment fragment) {
                fragment.dismiss();
            }

            @Override
            public void onFragmentOpened(AlertDialogFragment fragment) {
                // The positive button performs the unfavorite. This fragment does not remove the
                // row itself and leaves that to the listener.
                if (listener != null) {
                    listener.onUnfavorite(schedule);
                }
                fragment.dismiss();
            }
        });

        // Not cancelable by a touch outside, so one of the two buttons has to be chosen.
        builder.setCancelOnTouchOutside(false);
        if (getParentFragmentManager() != null) {
            builder.create().show(getParentFragmentManager(), "delete_fav_confirmation");
        }
    }

    /**
     * An unknown or null filterType leaves the empty list, so no rows are added. Rows are inserted
     * at index 0, 1, 2…, so they keep list order and sit ahead of any views already in the
     * container.
     */
    private void populateList() {
        ArrayList<Schedule> currentFavs = new ArrayList<>();
        if ("all_favs".equals(filterType)) {
            currentFavs = allFavs;
        } else if ("quick_favs".equals(filterType)) {
            currentFavs = quickFavs;
        } else if ("sequence_favs".equals(filterType)) {
            currentFavs = sequenceFavs;
        } else if ("photo_markup_favs".equals(filterType)) {
            currentFavs = photoMarkupFavs;
        }

        for (int i = 0; i < currentFavs.size(); i++) {
            ItemFav item = new ItemFav(getContext());
            favsContainer.addView(item, i);
            // The row is set up after it is added, and its listener is set last so menu clicks
            // come back to this fragment.
            item.setup(currentFavs.get(i));
            item.setItemFavListener(this);
        }
    }

    public void setListener(FavActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            filterType = bundle.getString("favs_filter_type");
            bundle.getString("fragment_tag");
            allFavs = bundle.getParcelableArrayList("favs_list");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceLayouts.fragment_favs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View v = getView();
        if (v != null) {
            // favsContainer must be found before refreshFavs, because populateList adds the rows
            // to it.
            favsContainer = v.findViewById(ResourceIds.ll_container_favs);
            refreshFavs();
        }
    }

    @Override
    public void onMenuClick(final Schedule schedule, View anchorView) {
        ArrayList<ContextualMenuAdapter.ContextualMenuItem> items = new ArrayList<>();

        // Without a context no menu is built or shown.
        if (getContext() != null) {
            items.add(new ContextualMenuAdapter.ContextualMenuItem("start_job", getContext().getString(StringIds.start_job)));
            items.add(new ContextualMenuAdapter.ContextualMenuItem("edit", getContext().getString(StringIds.edit)));
            // The ids "start_job", "edit" and "delete" are the values the click listener below
            // compares against.
            items.add(new ContextualMenuAdapter.ContextualMenuItem("delete", getContext().getString(StringIds.unfavorite), ResourceColors.color_red));
            final ContextMenuPopup popup = new ContextMenuPopup(getContext());
            popup.setItems(items);
            popup.refreshItems();
            popup.setItemClickListener(item -> {
                popup.dismiss();
                if ("delete".equals(item)) {
                    confirmUnfavorite(schedule);
                } else if ("edit".equals(item)) {
                    if (listener != null) {
                        listener.onEdit(schedule);
                    }
                } else if ("start_job".equals(item)) {
                    if (listener != null) {
                        listener.onStartJob(schedule);
                    }
                }
            });

            // A negative y offset of the anchor's height moves the popup up from below the anchor
            // to level with its top, so it opens over the row's menu button.
            popup.showAsDropDown(anchorView, 0, anchorView.getHeight() * -1);
        }

    }

    @Override
    public void onExpandChanged(boolean expanded) {

    }


}
