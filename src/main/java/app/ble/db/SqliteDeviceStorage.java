/*
 * Stores DeviceRecords in the SQLite table ble_device. Each public operation is posted to one
 * background HandlerThread, so operations run one at a time in posting order. Each returns a
 * future completed on that thread. Each also reports through the EventHub with an action code: 1
 * save, 2 update, 3 delete, 4 list. Each operation opens its own BleDbHelper and closes the
 * database before it finishes. After stop(), later posts are refused by the quit looper and their
 * futures never complete, so stop should be the last call.
 */
package app.ble.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.ble.BleUtil2;
import app.ble.DeviceRecord;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.quarirex.bledevicelib.requestresponse.RequestResponseDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SqliteDeviceStorage implements DeviceStorage
{

    /**
     * Receives the action-code notifications from every operation.
     */
    private EventHub hub;
    private final Context context;

    private HandlerThread thread;
    /**
     * Bound to the background thread's looper, so every runnable posted here runs on that one
     * thread.
     */
    private Handler handler;

    public SqliteDeviceStorage(EventHub hub, Context context)
    {
        this.hub = hub;
        this.context = context;

        // start the thread that will save devices in the background
        this.thread = new HandlerThread("Unlocked Save Thread");
        // The thread must be started before getLooper, which returns null for an unstarted thread.
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

    /**
     * Ends the background thread once the operations already posted have run.
     */
    public void stop()
    {
        this.thread.quitSafely();
    }

    /**
     * Copies only non-null record fields into the column values, so an update leaves columns whose
     * field is null as they were. It always sets dirty_ind to 1 and upd_date to the current time
     * in milliseconds. A payload that Jackson cannot serialise throws JsonProcessingException to
     * the calling operation.
     */
    private ContentValues fillValues(final ContentValues toInsert, final DeviceRecord record) throws JsonProcessingException
    {
        if ( record.getAddress() != null )
            toInsert.put("ble_address", record.getAddress());

        if ( record.getLastConnectDate() != null )
            toInsert.put("last_connect_date", record.getLastConnectDate().getTime());

        if ( record.getUserLabel() != null )
            toInsert.put("user_label", record.getUserLabel());

        if ( record.getModelName() != null )
            toInsert.put("model_name", record.getModelName());

        if ( record.getProductLine() != null )
            toInsert.put("firmware_id", record.getProductLine());

        if ( record.getFirmwareVersion() != null )
            toInsert.put("hardware_id", record.getFirmwareVersion());

        if ( record.getPtiCode() != null )
            toInsert.put("pti_code", record.getPtiCode());

        if ( record.getUniqueId() != null )
            toInsert.put("unique_id", record.getUniqueId());

        if ( record.getHardwareRevision() != null )
            toInsert.put("system_id", record.getHardwareRevision());

        if ( record.getSerialNumber() != null )
            toInsert.put("manuf_name", record.getSerialNumber());

        if ( record.getDescription() != null )
            toInsert.put("serial_id", record.getDescription());

        if ( record.getUuidString() != null )
            toInsert.put("uuid_string", record.getUuidString());

        if ( record.getProvisioningLabel() != null )
            toInsert.put("cloud_id", record.getProvisioningLabel());

        if ( record.getAdvertisedName() != null )
            toInsert.put("adv_name", record.getAdvertisedName());

        if ( record.getFeatures() != null )
            toInsert.put("features", record.getFeatures());

        if ( record.getCategories() != null )
            toInsert.put("categories", record.getCategories());

        if ( record.getImageName() != null )
            toInsert.put("image_name", record.getImageName());

        if ( record.isProvisioned() != null )
            toInsert.put("provisioned", record.isProvisioned());

        // Both token columns are written together from one ProvisioningTokens object and stored as
        // whatever authKey and authToken hold.
        if ( record.getProvisioningTokens() != null )
        {
            toInsert.put("provisioning_uid", record.getProvisioningTokens().authKey);
            toInsert.put("provisioning_user_token", record.getProvisioningTokens().authToken);
        }

        if ( record.getPayload() != null )
            toInsert.put("custom_attrs", BleUtil2.objectMapper.writeValueAsString(record.getPayload()));

        toInsert.put("dirty_ind", 1);

        toInsert.put("upd_date", (new Date()).getTime());
        return toInsert;
    }

    /**
     * Runs on the calling thread, in practice the save thread. It returns the _id of the first
     * matching row, or -1 when there is no match or the query throws.
     */
    private int findDeviceId(final DeviceRecord device)
    {
        int deviceID = -1;
        BleDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cu = null;

        try
        {
            dbHelper = new BleDbHelper(context);
            db = dbHelper.getReadableDatabase();
            String sqlStatement = "SELECT _id FROM ble_device WHERE ble_address=? AND unique_id=?";
            // String.valueOf turns a null address or unique id into the text "null", which is then
            // matched literally.
            String[] selectionArgs = new String[] { String.valueOf(device.getAddress()), String.valueOf(device.getUniqueId()) };
            // Model name narrows the match only when the record has one; with a null model name
            // any model matches.
            if(device.getModelName() != null)
            {
                sqlStatement = sqlStatement + " AND model_name=?";
                selectionArgs = new String[] { selectionArgs[0], selectionArgs[1], device.getModelName() };
            }
            cu = db.rawQuery(sqlStatement, selectionArgs);
            Log.d("DataBaseState", "count "+cu.getCount());
            if(cu.getCount()>0)
            {
                cu.moveToPosition(0);
                Log.d("DataBaseState","Device found! ");
                deviceID = cu.getInt(0);
            }

        }
        catch (Exception e)
        {
            Log.e("DataBaseState", "Exception ", e);
        }
        finally
        {
            if(cu !=null)
            {
                cu.close();
            }
            if(db != null)
            {
                db.close();
            }
        }

        Log.d("DataBaseState", "device id" + deviceID);
        return deviceID;
    }

    /**
     * The argument is compared to the _id column, not to ble_address, after trimming. A null
     * argument fails inside the try and ends as a failed future. Deleting zero rows still counts
     * as success.
     */
    public FluentFuture<Void> deleteDevice(final String address)
    {
        final SettableFuture result = SettableFuture.create();
        this.handler.post(new Runnable()
        {

            @Override
            public void run()
            {
                BleDbHelper dbHelper = null;
                SQLiteDatabase db = null;

                try
                {
                    dbHelper = new BleDbHelper(SqliteDeviceStorage.this.context);
                    db = dbHelper.getWritableDatabase();

                    db.delete("ble_device", "_id = ?", new String[] { address.trim() });
                    // Action 3 with TRUE on success and FALSE on failure.
                    hub.notifyHandlers(3, 0, 0, Boolean.TRUE);
                    result.set(null);
                }
                catch (Exception e)
                {
                    Log.e("DataBaseState", "Exception ", e);
                    result.setException(e);
                    hub.notifyHandlers(3, 0, 0, Boolean.FALSE);
                }
                finally
                {
                    if (db != null)
                    {
                        db.close();
                    }
                }
            }
        });

        return result;
    }

    /**
     * Reads every row, newest last_connect_date first, into DeviceRecords. The future gets the
     * list, and action 4 carries the same list, or null on failure. customerAttributesWriter, when
     * given, receives each record and its raw custom_attrs JSON text.
     */
    public <T> FluentFuture<List<DeviceRecord<T>>> listDevices(final ValueWriter customerAttributesWriter)
    {
        final SettableFuture result = SettableFuture.create();
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                List<DeviceRecord<T>> results = new ArrayList<DeviceRecord<T>>();

                BleDbHelper dbHelper = null;
                SQLiteDatabase db = null;
                Cursor cu = null;

                try
                {
                    try
                    {
                        dbHelper = new BleDbHelper(SqliteDeviceStorage.this.context);
                        db = dbHelper.getReadableDatabase();

                        // The cursor indexes used below follow this column order exactly, so
                        // adding or moving a column means renumbering the getters.
                        cu = db.rawQuery("SELECT "
                                        + "_id, ble_address, last_connect_date, model_name, firmware_id, hardware_id, "
                                        + "pti_code, uuid_string, user_label, unique_id, system_id, manuf_name, serial_id, "
                                        + "cloud_id, dirty_ind, create_date, upd_date, adv_name, features, categories, image_name, "
                                        + "provisioned, provisioning_uid, provisioning_user_token, custom_attrs"
                                        + " FROM ble_device ORDER BY last_connect_date DESC",
                                null);

                        while (cu.moveToNext())
                        {
                            DeviceRecord dr = DeviceRecord.forAddress(cu.getString(1));
                            // The row _id is kept through setPairingState; updateDevice later
                            // reads it back as the _id of the row to update.
                            dr.setPairingState(cu.getInt(0));
                            dr.setAddress(cu.getString(1));
                            dr.setLastConnectDate(new java.sql.Date(cu.getLong(2)));
                            dr.setModelName(cu.getString(3));
                            dr.setProductLine(cu.getString(4));
                            dr.setFirmwareVersion(cu.getString(5));
                            dr.setPtiCode(cu.getString(6));
                            dr.setUuidString(cu.getString(7));
                            dr.setUserLabel(cu.getString(8));
                            dr.setUniqueId(cu.getString(9));
                            dr.setHardwareRevision(cu.getString(10));
                            dr.setSerialNumber(cu.getString(11));
                            dr.setDescription(cu.getString(12));
                            dr.setProvisioningLabel(cu.getString(13));
                            // dirty_ind is read into setRetries.
                            dr.setRetries(cu.getInt(14));
                            dr.setCreateDate(new java.sql.Date(cu.getLong(15)));
                            dr.setUpdateDate(new java.sql.Date(cu.getLong(16)));
                            dr.setAdvertisedName(cu.getString(17));
                            dr.setFeatures(cu.getString(18));
                            dr.setCategories(cu.getString(19));
                            dr.setImageName(cu.getString(20));
                            // Only a stored 1 counts as provisioned; 0 or any other value gives
                            // false.
                            dr.setProvisioned(cu.getInt(21) == 1);

                            // Every listed record gets a tokens object, even when both blob
                            // columns are null.
                            RequestResponseDevice.ProvisioningTokens tk = new RequestResponseDevice.ProvisioningTokens();
                            dr.setProvisioningTokens(tk);
                            tk.authKey = cu.getBlob(22);
                            tk.authToken = cu.getBlob(23);

                            if (customerAttributesWriter != null)
                            {
                                customerAttributesWriter.write(dr, cu.getString(24));
                            }

                            results.add(dr);
                        }
                    }
                    finally
                    {
                        if (cu != null)
                        {
                            cu.close();
                        }
                        db.close();
                    }

                    Log.d("DataBaseState", "the devices " + results.size());
                    // The future completes before the broadcast, so a future listener may run
                    // before the handlers hear of the result.
                    result.set(results);
                    hub.notifyHandlers(4, 0, 0, results);
                }
                catch (Exception e)
                {
                    Log.e("DataBaseState", "Exception ", e);
                    result.setException(e);
                    hub.notifyHandlers(4, 0, 0, null);
                }
            }
        });
        return result;

    }

    /**
     * Inserts the record only when findDeviceId finds no row with the same address, unique id and,
     * if set, model name. On success the future gets the new row id and action 1 carries TRUE with
     * the id, truncated to int, as the first argument. A duplicate or any error gives a failed
     * future and action 1 with FALSE.
     */
    public FluentFuture<Long> saveDevice(final DeviceRecord device)
    {
        final SettableFuture result = SettableFuture.create();
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (device != null)
                    {
                        // The lookup opens and closes its own connection before the insert opens
                        // another.
                        if (findDeviceId(device) == -1)
                        {
                            BleDbHelper dbHelper = null;
                            SQLiteDatabase db = null;
                            try
                            {
                                dbHelper = new BleDbHelper(SqliteDeviceStorage.this.context);
                                db = dbHelper.getWritableDatabase();

                                ContentValues insertValues = new ContentValues();
                                fillValues(insertValues, device);
                                // create_date is set only here, so updates keep the original
                                // creation time.
                                insertValues.put("create_date", (new Date()).getTime());
                                // insert the record
                                long id = db.insert("ble_device", null, insertValues);

                                // SQLiteDatabase.insert reports failure by returning -1, which is
                                // turned into an exception so the catch below fails the future.
                                if (id == -1)
                                    throw new RuntimeException("Insert failed");
                                hub.notifyHandlers(1, (int) id, 0, Boolean.TRUE);
                                result.set(id);
                                // Returning here skips the FALSE notification at the end of run.
                                return;
                            }
                            finally
                            {
                                // close the database
                                db.close();
                            }
                        }
                        else
                        {
                            result.setException(new RuntimeException("Already saved"));
                            Log.d("DataBaseState", "Device already stored");
                        }
                    }
                }
                catch (Exception e)
                {
                    result.setException(e);
                    Log.e("DataBaseState", "Exception ", e);
                }
                // Reached on every path that did not return early: duplicate, exception, or null
                // device.
                hub.notifyHandlers(1, 0, 0, Boolean.FALSE);
            }
        });

        return result;
    }

    /**
     * Updates the row whose _id equals the record's pairing state, the value listDevices filled
     * from _id, using fillValues. A missing or empty address fails the future and sends action 2
     * with FALSE. A pairing state below 0 writes nothing but still reports success.
     */
    public FluentFuture<Void> updateDevice(final DeviceRecord device)
    {
        final SettableFuture result = SettableFuture.create();
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (device != null && device.getAddress() != null && !device.getAddress().isEmpty())
                    {
                        if (device.getPairingState() > -1)
                        {
                            BleDbHelper dbHelper = null;
                            SQLiteDatabase db = null;
                            try
                            {
                                dbHelper = new BleDbHelper(SqliteDeviceStorage.this.context);
                                db = dbHelper.getWritableDatabase();

                                ContentValues uValues = new ContentValues();
                                fillValues(uValues, device);

                                // The where clause is built from an int, so no argument array is
                                // needed; a pairing state with no matching row changes nothing and
                                // still counts as success.
                                db.update("ble_device", // String tableName
                                        uValues, // Content Values
                                        "_id=" + String.valueOf(device.getPairingState()), // String whereClause
                                        null); // String [] whereArgs
                            }
                            finally
                            {
                                db.close();
                            }
                        }
                        hub.notifyHandlers(2, 0, 0, Boolean.TRUE);
                        result.set(null);
                        return;
                    }
                    result.setException(new RuntimeException("Invalid device query"));
                }
                catch (Exception e)
                {
                    Log.e("DataBaseState", "Exception ", e);
                    result.setException(e);
                }
                hub.notifyHandlers(2, 0, 0, Boolean.FALSE);
            }
        });

        return result;
    }

}
