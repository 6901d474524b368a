/*
 * Shows a dialog with a title, a message and a list of selectable options, drawn by
 * AlertOptionAdapter in a RecyclerView. OptionsBuilder collects the texts, the options and an
 * OptionSelectListener, and its build hands it to newInstance. onCreateDialog inflates the layout,
 * finds the views, adds spacing between items and creates the dialog. Only then does it call
 * populateViews, which builds the adapter with that dialog and the listener. The builder is held
 * only in a field, so a fragment made again by the system has none and closes in onCreate.
 */
package com.alriria.common.iattools.lib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceColors;
import app.resources2.ResourceDimens;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import com.alriria.common.iattools.lib.utils.NpaLinearLayoutManager;
import com.alriria.common.iattools.lib.utils.adapters.AlertOptionAdapter;
import com.alriria.common.iattools.lib.utils.taskcards.spacing.SpacingItemDecoration;

import java.util.List;

public class AlertOptionsDialogFragment extends DialogFragment {

    private TextView titleView,
            messageView;

    /**
     * Kept in a field because populateViews passes it to the adapter, so it must be set before
     * populateViews runs.
     */
    private Dialog dialog;

    private AlertOptionAdapter optionsAdapter;
    private RecyclerView optionsList;
    private OptionsBuilder config;

    /**
     * Fills the title and message, then attaches the adapter and its listener. It relies on the
     * dialog and view fields set earlier in onCreateDialog.
     */
    private void populateViews() {
        titleView.setText(config.title);
        if (config.titleTypefaceRes > 0) {
            /* Set the custom font*/
            Typeface typeface = ResourcesCompat.getFont(config.context, config.titleTypefaceRes);
            titleView.setTypeface(typeface);
        }
        // Unlike the image dialog, the message is always set and never hidden, even when empty or
        // null.
        messageView.setText(config.message);
        if (config.messageTypefaceRes > 0) {
            Typeface typeface = ResourcesCompat.getFont(config.context, config.messageTypefaceRes);
            messageView.setTypeface(typeface);
        }
        // The adapter receives the dialog and the builder's option list as given, and the listener
        // is attached after the adapter is created.
        optionsAdapter = new AlertOptionAdapter(dialog, getContext(), config.options);
        optionsList.setLayoutManager(new NpaLinearLayoutManager(getContext()));
        optionsList.setAdapter(optionsAdapter);
        optionsAdapter.setListener(config.listener);
    }

    /**
     * The builder is stored by reference, not in the arguments, so it does not survive the
     * fragment being made again.
     */
    public static AlertOptionsDialogFragment newInstance(OptionsBuilder config){
        AlertOptionsDialogFragment fragment = new AlertOptionsDialogFragment();
        fragment.setConfig(config);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made again by the system (a turned screen or a restored process), the fragment has no
        // config, whose listener belonged to the old screen, so it closes instead of showing.
        if (config == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        /* build the dialog */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        /* inflate the view */
        View view = getActivity().getLayoutInflater().inflate(ResourceLayouts.dialog_alert_options_layout, null);
        builder.setView(view);
        /* get the views */
        titleView = view.findViewById(ResourceIds.title_txt);
        messageView = view.findViewById(ResourceIds.message_txt);
        optionsList = view.findViewById(ResourceIds.alert_options_list);
        /* add decoration */
        optionsList.addItemDecoration(new SpacingItemDecoration((int) config.context.getResources().getDimension(ResourceDimens.alert_options_margin)));
        /* create the dialog */
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(ResourceColors.color_transparent);
        // Sets the builder's flag on the dialog after AlertDialog.Builder's own true. The flag is
        // false unless setCancelable(true) was called.
        dialog.setCancelable(config.cancelable);
        /* populate data */
        populateViews();
        /* return the completed dialog */
        return dialog;
    }

    /**
     * Chained setters gather the dialog's values. The Res setters resolve strings through the
     * context when they are called.
     */
    public static class OptionsBuilder {
        private String title,
                        message;
        public  int     messageTypefaceRes;
        private int     titleTypefaceRes;

        private final Context context;
        private OptionSelectListener listener;

        /**
         * Passed to the adapter as is, without a copy made here.
         */
        private List<AlertOptionAdapter.AlertOption> options;

        private boolean cancelable;

        public OptionsBuilder(Context context) {
            this.context = context;
        }

        public OptionsBuilder setOptions(List<AlertOptionAdapter.AlertOption> options) {
            this.options = options;
            return this;
        }

        public OptionsBuilder setListener(OptionSelectListener listener) {
            this.listener = listener;
            return this;
        }

        public AlertOptionsDialogFragment build() {
            return newInstance(this);
        }

        public OptionsBuilder setCancelable(boolean value) {
            cancelable = value;
            return this;
        }

        public OptionsBuilder setMessageRes(int res) {
            this.message = context.getString(res);
            return this;
        }

        public OptionsBuilder setTitleRes(int res) {
            this.title = context.getString(res);
            return this;
        }
    }

    /* Accessors/Mutators */
    public void setConfig(OptionsBuilder config) {
        this.config = config;
    }

    /**
     * Gets the dialog, so the handler can dismiss it, and a string key. Which key is sent is
     * decided inside AlertOptionAdapter.
     */
    public interface OptionSelectListener {
        void onOptionSelected(Dialog dialog, String key);
    }
}
