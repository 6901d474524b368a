/*
 * When onFragmentOpened fires, dismisses that dialog and builds parameters for an "overwrite
 * error" dialog whose negative action restarts the update install for the tool with the flag set
 * to true. BleUtil.checkWrenchStatus receives those parameters with the tool's device session and
 * the activity. onFragmentClosed only dismisses.
 */
package com.alriria.common.iattools.lib.activities;

import app.ble.BleDevice;

import app.resources2.StringIds;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.fragments.AlertDialogFragment;
import com.alriria.common.iattools.lib.listeners.FragmentActionListener;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.utils.BleUtil;
import com.alriria.common.iattools.lib.utils.WrenchDialogParams;

class OverwriteConfirmListener implements FragmentActionListener {
    final BaseMainActivity activity;
    final TighteningRecord tool;

    OverwriteConfirmListener(BaseMainActivity a, TighteningRecord t) {
        activity = a;
        tool = t;
    }

    @Override
    public void onFragmentOpened(AlertDialogFragment dialog) {
        dialog.dismiss();

        WrenchDialogParams params = new WrenchDialogParams();

        params.setNegativeAction(() -> {
            Application application = Application.getInstance();

            application.startUpdateInstall(
                    tool.getTimestamp(),
                    true,
                    activity.getSupportFragmentManager(),
                    activity
            );
        });

        params.setMessageRes(StringIds.overwrite_error_description);
        params.setTitleRes(StringIds.overwrite_error);

        // The tool's timestamp serves as the device id here, the same value startUpdateInstall
        // receives above.
        BleDevice wifiSession = Application.getDeviceManager().getToolbox()
                .findDeviceById(tool.getTimestamp()).toDevice();

        BleUtil.checkWrenchStatus(wifiSession, params, activity, activity.getSupportFragmentManager());
    }

    @Override
    public void onFragmentClosed(AlertDialogFragment dialog) {
        dialog.dismiss();
    }
}
