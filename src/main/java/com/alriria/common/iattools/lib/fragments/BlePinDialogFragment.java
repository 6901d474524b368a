/*
 * Asks the user for a Bluetooth pairing PIN and sets it on the device passed to newInstance. The
 * device travels as a Parcelable argument, unlike the builder-based dialogs, and onCreate reads it
 * back. Send turns the typed text into bytes through BluetoothDevice's convertPinToBytes, looked
 * up by reflection, then marks pinSent, dismisses and sets the PIN. onDismiss uses pinSent to tell
 * a send from any other close. Cancel finishes the hosting activity.
 */
package com.alriria.common.iattools.lib.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BlePinDialogFragment extends DialogFragment {

    private BluetoothDevice device;
    /**
     * Set just before a send's dismiss, so onDismiss knows a PIN was already given.
     */
    private boolean pinSent = false;
    /**
     * Run only after setPin returns true, and only if it is not null.
     */
    private Runnable onPinSet;

    public static BlePinDialogFragment newInstance(BluetoothDevice device) {
        BlePinDialogFragment fragment = new BlePinDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("device", device);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one used in newInstance.
        this.device = getArguments().getParcelable("device");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Closing the dialog without a sent PIN, other than for a configuration change, sets an
        // empty PIN on the device.
        if(!pinSent && !(getActivity() != null && getActivity().isChangingConfigurations())) this.device.setPin(new byte[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(ResourceLayouts.fragment_ble_pin, container, false);

        // Set up UI elements and listeners
        EditText pinField = view.findViewById(ResourceIds.pin_field);
        Button sendButton = view.findViewById(ResourceIds.item_send);
        Button cancelButton = view.findViewById(ResourceIds.item_cancel);
        sendButton.setOnClickListener(v -> {
            String pin = pinField.getText().toString();
            try {
                // An empty field is ignored and the dialog stays open.
                if(pin.isEmpty()) return;
                Method convertPinToBytes = BluetoothDevice.class.getMethod("convertPinToBytes", String.class);
                // convertPinToBytes is static, so Method.invoke ignores the receiver argument.
                byte[] pinBytes = (byte[]) convertPinToBytes.invoke(BluetoothDevice.class, pin);
                // Must come before dismiss, because dismiss runs onDismiss, which would otherwise
                // set an empty PIN first.
                this.pinSent = true;
                this.dismiss();
                if(device.setPin(pinBytes)){
                    if(onPinSet != null) onPinSet.run();
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // Any reflection failure is rethrown unchecked from the click handler.
                throw new RuntimeException(e);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole activity rather than only dismissing the dialog.
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
