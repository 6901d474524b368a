/*
 * Broadcast hub that owns the SQLite device storage and relays its results to registered handlers.
 */
package app.ble.db;

import android.content.Context;

public class EventHub extends ListenerBroadcaster
{
    private DeviceStorage storage;

    public EventHub(Context context)
    {
        // Passing this lets the storage report every operation to the handlers registered on this
        // hub.
        storage = new SqliteDeviceStorage(this, context);
    }

    public SqliteDeviceStorage getStorage()
    {
        return (SqliteDeviceStorage) storage;
    }
}
