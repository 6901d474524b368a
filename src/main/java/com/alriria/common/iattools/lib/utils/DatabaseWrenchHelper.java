/*
 * Forwards a database executor's completion to a FavoriteView and builds default names for new
 * wrenches. Every view call is guarded by isConnected, which only checks that a view was supplied,
 * so a helper built with a null view does nothing on completion or in the send methods.
 * getDefaultWrenchName reads the user labels of the devices the scanner knows.
 */
package com.alriria.common.iattools.lib.utils;

import android.os.Message;

import app.ble.DeviceRecord;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.FavoriteView;
import com.alriria.common.iattools.lib.database.DatabaseExecutor;
import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.pairing.ToolSettings;

import java.util.Map;

public class DatabaseWrenchHelper implements DatabaseExecutor.ResultListener {
    private FavoriteView toolConnection;
    private SmartConnectDB database;

    public DatabaseWrenchHelper(SmartConnectDB database, FavoriteView toolConnection) {
        this.toolConnection = toolConnection;
        this.database = database;
        DatabaseExecutor executor = new DatabaseExecutor(database, this);
    }

    private boolean isConnected() {
        return toolConnection != null;
    }

    @Override
    public void onMessage(Message message) {
    }

    @Override
    public void onComplete() {
        // hideProgress and showEmpty are called only when a view is present.
        if (isConnected()) {
            toolConnection.hideProgress();
            toolConnection.showEmpty();
        }
    }

    public String getDefaultWrenchName() {
        Map<String, DeviceRecord<ToolSettings>> devices = Application.getDeviceManager().getToolbox().getDevices();
        String defaultWrenchName = ""; // last default wrench name found
        // When several labels match, the kept one is whichever the map yields last, which depends
        // on the map's iteration order.
        for (String key : devices.keySet()) {
            String label = devices.get(key).getUserLabel();
            if (label.contains("Default wrench")) {
                defaultWrenchName = devices.get(key).getUserLabel();
            }
        }
        String name;
        if (defaultWrenchName == null || defaultWrenchName.isEmpty()) {
            name = "Default wrench 1";
        } else {
            // Increment the last character of the wrench name by one
            String wrenchNumberName = defaultWrenchName;
            // split("") yields single characters, so only the final character is parsed: "Default
            // wrench 3" becomes "Default wrench 4", and a label ending in a non-digit gives
            // "Default wrench 1".
            String[] wrenchNumbers = wrenchNumberName.split("");
            int index = wrenchNumbers.length - 1;
            String lastSymbol = wrenchNumbers[index];
            int num;
            try {
                num = Integer.parseInt(lastSymbol);
            } catch (NumberFormatException e) {
                num = 0;
            }
            int incremented = num + 1;
            name = "Default wrench " + incremented;
        }
        return name;
    }

    public void sendPrimaryCommand() {
        // Each send method passes its own fixed count to the view; none of them talks to a device.
        if (isConnected())
            toolConnection.showCount(543);
    }

    public void sendSecondaryCommand() {
        if (isConnected())
            toolConnection.showCount(327);
    }

    public void sendTertiaryCommand() {
        if (isConnected())
            toolConnection.showCount(843);
    }

    public void sendQuaternaryCommand() {
        if (isConnected())
            toolConnection.showCount(321);
    }
}
