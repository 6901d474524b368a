/*
 * Builds a custom alert dialog from settings collected in a chained Builder. Builder.create()
 * passes the Builder object itself to newInstance, which stores it in a field rather than in the
 * arguments. onCreate closes the fragment when that field is empty. Otherwise onCreateDialog
 * inflates the layout and finds its views, then bindDialogContent and bindButtonListeners read the
 * same Builder to fill those views and wire the buttons. Button clicks are reported to the
 * Builder's FragmentActionListener.
 */
package com.alriria.common.iattools.lib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import androidx.core.content.res.ResourcesCompat;

import app.resources2.ResourceColors;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import com.alriria.common.iattools.lib.listeners.FragmentActionListener;

/**
 * Shows an alert dialog whose title, icon, message and buttons
 * are configured through its {@link Builder}.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Each setter returns the same Builder so calls can be chained. The int overloads resolve the
     * string through context.getString at call time and write the same field as the String
     * overload, so the last call for a field wins. Fields start as null, 0 or false, and
     * bindDialogContent treats 0 as unset for the icon, fonts and colors.
     */
    public static class Builder {
        /**
         * Used to resolve string resources in the setters and, later, fonts in bindDialogContent.
         */
        private final Context context;
        private String positiveText;
        private String negativeText;
        private String titleText;
        private SpannableStringBuilder messageSpannable;
        private String messageText;
        private int titleFontStyle;
        public int messageFontStyle;
        private FragmentActionListener listener;
        private boolean cancelOnTouchOutside;
        private int iconRes;
        private int positiveColor;
        private int negativeColor;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The fragment keeps this same Builder object, so setter calls made after create() still
         * take effect if they happen before onCreateDialog runs.
         */
        public AlertDialogFragment create() {
            return AlertDialogFragment.newInstance(this);
        }

        public Builder setListener(FragmentActionListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Applied only in onCreateDialog through setCanceledOnTouchOutside. Left unset, it is
         * false, so taps outside the dialog do not cancel it.
         */
        public Builder setCancelOnTouchOutside(boolean cancelable) {
            this.cancelOnTouchOutside = cancelable;
            return this;
        }

        public Builder setMessage(int messageRes) {
            this.messageText = context.getString(messageRes);
            return this;
        }

        public Builder setMessage(String message) {
            this.messageText = message;
            return this;
        }

        public Builder setNegativeText(int negativeTextRes) {
            this.negativeText = context.getString(negativeTextRes);
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setNegativeColor(int negativeColor) {
            this.negativeColor = negativeColor;
            return this;
        }

        public Builder setPositiveText(int positiveTextRes) {
            this.positiveText = context.getString(positiveTextRes);
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setTitle(int titleRes) {
            this.titleText = context.getString(titleRes);
            return this;
        }

        public Builder setTitle(String title) {
            this.titleText = title;
            return this;
        }

        public Builder setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }
    }

    /**
     * Kept in a plain field and not in the arguments Bundle, so a fragment the system recreates
     * has null here; onCreate relies on that.
     */
    private Builder builder;

    private TextView titleView;
    private ImageView iconView;
    private TextView messageView;
    private TextView positiveButton;
    private TextView negativeButton;

    /**
     * Needs the view fields found by onCreateDialog first. The icon is shown only together with a
     * title. For example, title "Delete" with iconRes 0 shows the title and hides the icon. With
     * no title, the whole title view is hidden and the icon view keeps its layout visibility.
     */
    private void bindDialogContent() {
        if (builder.titleText != null) {
            titleView.setText(builder.titleText);
            if (builder.iconRes != 0) {
                iconView.setImageResource(builder.iconRes);
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }

        } else {
            titleView.setVisibility(View.GONE);
        }

        // A font resource ID above 0 counts as set and is loaded through ResourcesCompat from the
        // Builder's context.
        if (builder.titleFontStyle > 0) {
            Typeface tf = ResourcesCompat.getFont(builder.context, builder.titleFontStyle);
            titleView.setTypeface(tf);
        }

        // A plain message wins over the spannable one. When both are null, the message view keeps
        // the text from the layout.
        if (builder.messageText != null) {
            messageView.setText(builder.messageText);
        } else if (builder.messageSpannable != null) {
            messageView.setText(builder.messageSpannable);
        }

        if (builder.messageFontStyle > 0) {
            Typeface tf = ResourcesCompat.getFont(builder.context, builder.messageFontStyle);
            titleView.setTypeface(tf);
        }

        // Set unconditionally; TextView shows an empty text for a null value, so a button with no
        // text set appears blank.
        positiveButton.setText(builder.positiveText);
        negativeButton.setText(builder.negativeText);

        // Button colors are applied only when getContext() is non-null.
        if (getContext() != null) {
            // The color fields hold color resource IDs, resolved here through the fragment's
            // resources. A value of 0 keeps the layout's color.
            if (builder.positiveColor != 0) {
                positiveButton.setTextColor(getContext().getResources().getColor(builder.positiveColor));
            }

            if (builder.negativeColor != 0) {
                negativeButton.setTextColor(getContext().getResources().getColor(builder.negativeColor));
            }
        }
    }

    /**
     * No arguments Bundle is set; everything the dialog shows comes from the Builder passed here.
     */
    public static AlertDialogFragment newInstance(Builder builder) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setBuilder(builder);
        return fragment;
    }

    /**
     * Both handlers read builder.listener when clicked, not when bound, so they use whatever
     * listener the Builder holds at that moment.
     */
    private void bindButtonListeners() {
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive button reports through onFragmentOpened and never calls dismiss(). The
                // negative one calls dismiss() only when no listener is set, so with a listener, the
                // listener decides what follows.
                if (builder.listener != null) {
                    builder.listener.onFragmentOpened(AlertDialogFragment.this);
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.listener != null) {
                    builder.listener.onFragmentClosed(AlertDialogFragment.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made again by the system (a turned screen or a restored process), the fragment has no
        // builder, whose listener belonged to the old screen, so it closes instead of showing.
        if (builder == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
        adBuilder.setCancelable(true);
        // Inflated with no parent; the views are looked up in this tree before the dialog exists,
        // so binding can run before adBuilder.create().
        View container_view = getActivity().getLayoutInflater().inflate(ResourceLayouts.dialog_alert_layout, null);
        adBuilder.setView(container_view);

        titleView = (TextView) container_view.findViewById(ResourceIds.title_txt);
        iconView = (ImageView) container_view.findViewById(ResourceIds.icon_title);
        messageView = (TextView) container_view.findViewById(ResourceIds.message_txt);
        positiveButton = (TextView) container_view.findViewById(ResourceIds.positive_button);
        negativeButton = (TextView) container_view.findViewById(ResourceIds.negative_button);

        // Content first, then listeners; both read the view fields assigned just above.
        bindDialogContent();
        bindButtonListeners();

        AlertDialog dialog = adBuilder.create();
        // Replaces the window's default dialog background with the white color resource.
        dialog.getWindow().setBackgroundDrawableResource(ResourceColors.color_white);
        dialog.setCanceledOnTouchOutside(builder.cancelOnTouchOutside);
        return dialog;
    }

    /**
     * Public, so a caller can set or swap the Builder directly; it must be set before onCreate, or
     * the fragment closes itself.
     */
    public void setBuilder(Builder builder) {
        this.builder = builder;
    }
}
