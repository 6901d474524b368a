/*
 * Shows one step of a sequence description: an image, a title, a description and an action button.
 * newInstance packs four resource IDs and a job type into the arguments. onViewCreated finds the
 * views, sets the button's click handler, then fills the views from those arguments. onAttach
 * takes the host activity as the listener, and a button tap passes the stored job type to it.
 */
package com.alriria.common.iattools.lib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

/**
 * It shows description of the sequence process to the user.
 */
public class SequenceDescriptionFragment extends Fragment {
    /**
     * Only three keys have constants. "title_string" and "job_type" are written as literals in
     * both newInstance and onViewCreated, and each pair must stay identical.
     */
    private static String IMAGE_ARG_KEY = "arg_image";
    private static String BUTTON_TEXT_KEY = "button_string";
    private static String DESCRIPTION_TEXT_KEY = "description_string";

    public interface OnDescriptionButtonListener {
        void onDescriptionButtonClick(int jobType);
    }

    private ImageView imageView;
    private TextView descriptionView;
    private TextView titleView;
    private Button actionButton;

    /**
     * Stays 0 until onViewCreated reads "job_type" from the arguments, which happens in the same
     * call that sets the click handler, before any tap can occur.
     */
    private int jobType;

    private OnDescriptionButtonListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceLayouts.fragment_sequence_description, container, false);
    }

    /**
     * Every int here except jobType is a resource ID. The button, description and title values go
     * to setText(int), so they must name string resources.
     */
    public static SequenceDescriptionFragment newInstance(int imageRes, int buttonStringRes, int descriptionStringRes, int titleStringRes, int jobType) {
        Bundle bundle = new Bundle();
        bundle.putInt(IMAGE_ARG_KEY, imageRes);
        bundle.putInt(BUTTON_TEXT_KEY, buttonStringRes);
        bundle.putInt(DESCRIPTION_TEXT_KEY, descriptionStringRes);
        bundle.putInt("title_string", titleStringRes);
        bundle.putInt("job_type", jobType);

        SequenceDescriptionFragment fragment = new SequenceDescriptionFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (view != null) {
            imageView = (ImageView) view.findViewById(ResourceIds.iv_description);
            descriptionView = (TextView) view.findViewById(ResourceIds.tv_description);
            actionButton = (Button) view.findViewById(ResourceIds.btn_description);
            titleView = (TextView) view.findViewById(ResourceIds.tv_step_title);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDescriptionButtonClick(jobType);
                    }
                }
            });
        }

        // The texts and image are set from the resource IDs on each view creation, so a recreated
        // view is filled again from the same arguments.
        Bundle bundle = getArguments();
        if (bundle != null) {
            jobType = bundle.getInt("job_type");
            imageView.setImageResource(bundle.getInt(IMAGE_ARG_KEY));
            descriptionView.setText(bundle.getInt(DESCRIPTION_TEXT_KEY));
            actionButton.setText(bundle.getInt(BUTTON_TEXT_KEY));
            titleView.setText(bundle.getInt("title_string"));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the activity implements the interface; otherwise it stays null.
        if (getActivity() instanceof OnDescriptionButtonListener) {
            listener = (OnDescriptionButtonListener) getActivity();
        }
    }
}
