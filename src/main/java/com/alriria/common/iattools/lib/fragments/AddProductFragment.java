package com.alriria.common.iattools.lib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import com.alriria.common.iattools.lib.activities.BaseMainActivity;
import com.alriria.common.iattools.lib.listeners.Analytics;

/**
 * Shows a button that lets the user add a product.
 */
public class AddProductFragment extends Fragment {

    private View addProductView;
    private LinearLayout addProductLayout;
    private TextView addProductLabel;

    /**
     * The bundle is empty; this fragment reads no arguments.
     */
    public static AddProductFragment newInstance() {
        AddProductFragment addProductFragment = new AddProductFragment();

        Bundle args = new Bundle();
        addProductFragment.setArguments(args);

        return addProductFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceLayouts.fragment_main_add_product, container, false);
    }

    private void setupClickListener() {
        addProductLayout.setOnClickListener(view -> {
            // Unless getActivity() is a BaseMainActivity the click does nothing, not even analytics. The
            // click handler is fetched from the activity anew on each click.
            if (getActivity() instanceof BaseMainActivity) {
                ((BaseMainActivity) getActivity()).createAddProductListener().onClick(view);
                Analytics analytics = Analytics.getInstance();
                analytics.logEvent(analytics.getTags().tags.addProductHomeScreen);
            }
        });
        // Puts the icon in the left slot; the zeros leave top, right and bottom without a
        // drawable.
        addProductLabel.setCompoundDrawablesWithIntrinsicBounds(ResourceDrawables.ic_btn_add_product, 0, 0, 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are found through getView(), not the view parameter. When getView() returns null, nothing is
        // bound and no click listener is set.
        addProductView = getView();

        if (addProductView != null) {
            addProductLayout = (LinearLayout) addProductView.findViewById(ResourceIds.ll_btn_add_product);
            addProductLabel = (TextView) addProductView.findViewById(ResourceIds.tv_btn_add_product_label);
            setupClickListener();
        }
    }
}
