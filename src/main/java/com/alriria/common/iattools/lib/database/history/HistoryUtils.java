/*
 * Reads a torque tool's stored tightening log over BLE and files each entry in the local database
 * as job history. readHistory connects, writes the status and start commands and reads the entry
 * count. readSequenceLog then handles one entry at a time: it reads sequence_info, then
 * tightening_info, parses them, writes the stop command and recurses with the count lowered by
 * one, so each BLE call waits for the one before it. parseSequenceLog turns an entry into at most
 * two step results and hands them to saveHistory, which groups them by durationMs into JobRecord
 * rows linked from a JobSchedule or TempJob. The list passed back up the chain is emptied after
 * saving, so the results reach callers only through the database.
 */
package com.alriria.common.iattools.lib.database.history;

import android.os.AsyncTask;
import android.util.Log;

import app.ble.core.TaskExecutors;
import app.ble.BleUtil2;
import app.ble.DeviceRecord;

import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.gson.Gson;
import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.database.entity.TempJob;
import com.alriria.common.iattools.lib.fragments.ToolJobFragment;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.model.TighteningResult;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.pairing.ToolSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class HistoryUtils {

    public static String TAG = "HistoryUtils";

    /**
     * Called by readSequenceLog before each entry with the number of entries still to read, so the
     * value counts down (for example 3, 2, 1) and is not a fraction.
     */
    public interface ProgressListener {
        public void onProgress(float progress);
    }

    /**
     * sequenceData bytes 0 to 3 hold sequence, job status, operation mode and tool number, and
     * unsigned ints are read at offsets 4, 8 and 12. tightening_info holds seven unsigned shorts
     * at offsets 0 to 12, a byte at 14 and an optional byte at 15. Byte 14 is indexed directly, so
     * tightening_info must be at least 15 bytes long.
     */
    private static List<TighteningResult> parseSequenceLog(DeviceRecord<ToolSettings> record, byte[] tighteningData, byte[] sequenceData) {
        Log.i(TAG, "readSequenceLogInfo onSuccess: " +Arrays.toString(sequenceData));
        byte sequence= sequenceData[0];
        byte jobStatus= sequenceData[1];
        byte operationMode= sequenceData[2];
        byte toolNumber= sequenceData[3];
        // The error code defaults to 3. A job status of zero or below gives 1 in operation mode 2
        // and 2 otherwise. Java bytes are signed, so a status byte from 0x80 to 0xFF also counts
        // as below zero: 0x90, for example, reads as -112.
        int errorCode=3;
        if (jobStatus <= 0) {
            if (operationMode ==2){
                errorCode = 1;
            }else{
                errorCode = 2;
            }
        }
        // durationMs is the key that saveHistory groups results by and stores as the record name.
        long durationMs= BleUtil2.readUnsignedInt(sequenceData,4,true);
        int cycleTime= BleUtil2.readUnsignedInt(sequenceData,8,false);
        // This value becomes each result's timestamp, which saveHistory compares with a record's
        // lastRunAt to decide whether a result continues that record.
        long logV2Timestamp= BleUtil2.readUnsignedInt(sequenceData,12,false);
        Log.w(TAG,"logId!!!! " + logV2Timestamp);
        int torque1= BleUtil2.readUnsignedShort(tighteningData,0,false);
        int torque2= BleUtil2.readUnsignedShort(tighteningData,2,false);
        int torque3= BleUtil2.readUnsignedShort(tighteningData,4,false);
        int angle1= BleUtil2.readUnsignedShort(tighteningData,6,false);
        int angle2= BleUtil2.readUnsignedShort(tighteningData,8,false);
        int angle3= BleUtil2.readUnsignedShort(tighteningData,10,false);
        int precisionLabel=BleUtil2.readUnsignedShort(tighteningData,12,false);
        byte times= tighteningData[14];
        // pre stays 1 when the tightening data is exactly 15 bytes long. Below, it is used as a
        // power of ten.
        byte pre=1;
        if (tighteningData.length>15) {
            pre = tighteningData[15];
        }
        // split the status word into its angle, torque and global parts for logging
        byte[] concat_data=new byte[2];
        BleUtil2.writeUnsignedShort(precisionLabel, concat_data, 0, false);
        Log.d(TAG, "Result History STATUS Angle " + (int) concat_data[1] + ", Torque " + (
                int) (concat_data[0] >> 4) + ", Global " + (int) (concat_data[0] & 0x0F));
        // The list holds at most two results: step 0 built from the first torque and step 1 built
        // from the second.
        List<TighteningResult> tighteningResults=new ArrayList<>(2);
        // Step 0 exists only for a positive first torque and a status other than 0x43. Its target
        // torque is the third torque when a second torque exists and the second angle otherwise.
        if (torque1 > 0 && jobStatus != 0x43) {
            TighteningResult result = new TighteningResult();
            result.setPeakTorque(torque1);
            if (torque2>0) {
                result.setTargetTorque(torque3);
            }else{
                result.setTargetTorque(angle2);
            }
            result.setMaxAngle(angle1);
            result.setStepNumber(0);
            result.setSequence(sequence);
            result.setStatus(jobStatus);
            result.setStage(times);
            result.setAttempts(precisionLabel);
            result.setMinAngle(angle2);
            result.setCycleTime(cycleTime);
            result.setProgramNumber(toolNumber);
            result.setErrorCode(errorCode);
            result.setDurationMs(durationMs);
            result.setTimestamp(logV2Timestamp);
            // Only step 0 gets a rotations value, 10 to the power pre: pre 2 gives 100 and the
            // default of 1 gives 10.
            result.setRotations((int) Math.pow(10,pre));
            tighteningResults.add(result);
        }
        // Step 1 depends only on the second torque, whatever the job status. Its target torque is
        // the first angle and its max angle is the third.
        if (torque2 > 0) {
            TighteningResult result = new TighteningResult();
            result.setPeakTorque(torque2);
            result.setTargetTorque(angle1);
            result.setStepNumber(1);
            result.setSequence(sequence);
            result.setStatus(jobStatus);
            result.setStage(times);
            result.setAttempts(precisionLabel);
            result.setMaxAngle(angle3);
            result.setMinAngle(angle2);
            result.setCycleTime(cycleTime);
            result.setProgramNumber(toolNumber);
            result.setErrorCode(errorCode);
            result.setDurationMs(durationMs);
            result.setTimestamp(logV2Timestamp);
            tighteningResults.add(result);
        }
        // durationMs is passed as the onTime text and the record's pairing state as the owner
        // label. saveHistory runs on this transform's executor and does its database work there.
        saveHistory(Long.toString(durationMs), Integer.toString(record.getPairingState()), tighteningResults, record.getAddress(), record.getPayload().getSerialNumber());
        // Because the list is cleared after saving, readSequenceLog adds nothing to allData.
        tighteningResults.clear();
        return tighteningResults;
    }

    /**
     * Each transformAsync starts its BLE operation only after the previous future completes, so
     * the commands reach the device in order. A failure at any step fails the returned future, and
     * the later steps do not run.
     */
    public static FluentFuture<ArrayList<TighteningResult>> readHistory(
            final DeviceRecord<ToolSettings> record,
            final ProgressListener listener) {
        Log.d(TAG, "!!!!!!!! read readLog2");
        return  record.toDevice().connectDevice(true, -1,true, null)
                .transformAsync((connection) -> {
                    return record.toDevice().writeCharacteristicByUuid("log_info",
                            "command", ToolJobFragment.statusCommand);
                }, TaskExecutors.executor)
                .transformAsync((written) -> {
                    return record.toDevice().writeCharacteristicByUuid("log_info","command", ToolJobFragment.startCommand);
                }, TaskExecutors.executor)
                .transformAsync((written) -> {
                    return record.toDevice().readCharacteristicByUuid("log_info","memory_info");
                }, TaskExecutors.executor)
                .transformAsync((final byte[] bytes) -> {
                    // The entry count comes from the first four bytes of memory_info. A count of
                    // zero completes the future at once with the empty list.
                    int count= BleUtil2.readUnsignedInt(bytes,0,false);
                    final ArrayList<TighteningResult> allData=new ArrayList<>();
                    return readSequenceLog(record, count, allData,listener);
                }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads count entries by recursion. Each call handles one entry and starts the next call from
     * the future of its stop command write, so the calls form a chain of futures. The one allData
     * list is shared along the whole chain.
     */
    private static FluentFuture<ArrayList<TighteningResult>> readSequenceLog(
            final DeviceRecord<ToolSettings> record,
            final int count,
            final ArrayList<TighteningResult> allData,
            final ProgressListener listener){
        Log.d(TAG, "!!!!!!!! read SequenceLogInfo2");
        if (count == 0) {
            Log.i(TAG,"!!!!!!!!!on read log finished");
            return (FluentFuture<ArrayList<TighteningResult>>) Futures.immediateFuture(allData);
        }
        // listener must not be null whenever count is above zero.
        listener.onProgress(count);
        Log.i(TAG,"!!!!!!!!!read log "+count);
        return record.toDevice().readCharacteristicByUuid("log_info","sequence_info")
                .transformAsync((final byte[] sequence_info) -> {
                    // sequenceId and timestamp are only logged here; parseSequenceLog reads the
                    // same bytes again.
                    int sequenceId= BleUtil2.readUnsignedInt(sequence_info,4,true);
                    int timestamp= BleUtil2.readUnsignedInt(sequence_info,12,false);
                    Log.i(TAG,"!!!!!!!!!read log sequenceID" +sequenceId+", "+timestamp);
                    return record.toDevice().readCharacteristicByUuid("log_info","tightening_info")
                            .transform((final byte[] tightening_info) -> parseSequenceLog(record, tightening_info,sequence_info), TaskExecutors.executor)
                            .transformAsync((final List<TighteningResult> subData) -> {
                                Log.i(TAG,"!!!!!!!!!read log add task "+subData.size());
                                // Only one step of the chain runs at a time, so allData is never
                                // appended to from two threads at once.
                                allData.addAll(subData);
                                // The stop command is written after every entry, and the next
                                // entry is read only after that write completes.
                                return  record.toDevice().writeCharacteristicByUuid("log_info","command", ToolJobFragment.stopCommand)
                                        .transformAsync((stop) -> {
                                            return readSequenceLog(record, count - 1, allData, listener);
                                        }, AsyncTask.THREAD_POOL_EXECUTOR);
                            }, AsyncTask.THREAD_POOL_EXECUTOR);
                }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores results as job records. Results sharing a durationMs belong to one job. That value is
     * looked up first as a schedule id, then as a temp job named "History-Job<durationMs>". Each
     * record id is written back to the lastHistoryUuid of the schedule or of the temp job, so a
     * later call can extend the record.
     */
    public static void saveHistory(String onTime, String ownerLabel, List<TighteningResult> results, String address, String serial) {
        // jobRecord is filled by the error code 1 paths and replaced with a new object in the
        // new-record path.
        JobRecord jobRecord;
        // tagLog collects the results that make up one record's tag JSON.
        List<TighteningResult> tagLog=new ArrayList<>();
        // Starting at -1 makes the first result trigger the lookup, unless its durationMs is -1.
        long lastLogId=-1;
        JobRecord lastJobRecord=null;
        JobSchedule lastJob=null;

        jobRecord=new JobRecord();

        SmartConnectDB db=SmartConnectDB.getInstance(Application.getInstance());
        TempJob tempJob=null;
        for (TighteningResult log : results) {
            // The lookup runs only when durationMs changes. Consecutive results of one job
            // therefore share lastJob, tempJob and lastJobRecord, and a record inserted for an
            // earlier result can be extended by a later one.
            if ((log.getDurationMs() != lastLogId)) {
                // A schedule is looked up by an id equal to durationMs, and a temp job by name
                // only when no schedule is found. When a schedule is found, tempJob keeps its
                // value from earlier iterations.
                lastJob = db.getJobHistoryDao().findById(log.getDurationMs());
                if (lastJob==null){
                    tempJob=db.getSettingsDao().findById("History-Job"+log.getDurationMs());
                }
                if (lastJob != null) {
                    if (lastJob.getLastHistoryUuid() != null) {
                        lastJobRecord = db.getNotificationDao().findByUuid(lastJob.getLastHistoryUuid());
                    } else {
                        lastJobRecord = null;
                    }
                    // take the unit label from the first task of the job
                    List<TaskGroup> temp = SequenceConverter.parseSequences(lastJob, false);
                    if (temp != null && !temp.isEmpty()) {
                        // This needs the first group to have a bolt with a task. The unit is set
                        // only on the result that started the lookup, not on later results of the
                        // same job.
                        String torqueUnit = ((TorqueSpec) temp.get(0).getBolts().get(0).getTasks().get(0)).getLabel();
                        log.setUnit(torqueUnit);
                    }
                }else if (tempJob!=null&&tempJob.getLastHistoryUuid()!=null){
                    lastJobRecord=db.getNotificationDao().findByUuid(tempJob.getLastHistoryUuid());
                }else{
                    lastJobRecord=null;
                }
            }
            // Error code 1 results are buffered. They are written as one new record when a step 0
            // with zero max angle or with no result after it, or a step 1 arrives. The method then
            // returns, so later results in the list are not saved.
            if (log.getErrorCode() == 1) {
                tagLog.add(log);
                // The last-element test compares references, so it holds only for the list's own
                // final object.
                if (log.getStepNumber() == 0 && (log.getMaxAngle() == 0 || log == results.get(results.size() - 1))) {
                    // The record fields carry result values: status holds the cycle time, name the
                    // durationMs, lastRunAt the timestamp, errorCode the program number, detail
                    // the address, message the serial, source the result's error code and tag the
                    // JSON of the buffered results.
                    jobRecord.setVersion(new Date().getTime());
                    jobRecord.setStatus((int) log.getCycleTime());
                    jobRecord.setOwner(ownerLabel);
                    jobRecord.setCategory("1");
                    jobRecord.setName(log.getDurationMs() + "");
                    jobRecord.setLastRunAt(log.getTimestamp());
                    jobRecord.setErrorCode(log.getProgramNumber());
                    jobRecord.setDetail(address);
                    jobRecord.setMessage(serial);
                    jobRecord.setSource("" + log.getErrorCode());
                    jobRecord.setTag(new Gson().toJson(tagLog));
                    // With no schedule and no temp job, a temp job named after durationMs is
                    // created so the record can be found again. Its uuid is durationMs, which no
                    // other temp job has (the current time in seconds clashed when two jobs were
                    // read within one second).
                    if (lastJob==null&&tempJob==null){
                        tempJob=new TempJob();
                        jobRecord.setPayload("History-Job"+log.getDurationMs());
                        tempJob.setCreateDate(new Date().getTime());
                        tempJob.setActive(false);
                        tempJob.setJobDataVersion("1");
                        tempJob.setJobUuid(log.getDurationMs());
                        tempJob.setJobName("History-Job"+log.getDurationMs());
                        db.getSettingsDao().insert(tempJob);
                    }else if (tempJob!=null){
                        jobRecord.setPayload(tempJob.getJobName());
                    }else{
                        jobRecord.setPayload(lastJob.getJobName());
                    }
                    // The id returned by the insert is stored as text in lastHistoryUuid (id 42
                    // becomes "42"), and findByUuid later loads this record by that text.
                    long id=db.getNotificationDao().insert(jobRecord);
                    if (lastJob!=null) {
                        lastJob.setLastHistoryUuid("" + id);
                        db.getJobHistoryDao().update(lastJob);
                    }else if (tempJob!=null){
                        tempJob.setLastHistoryUuid(""+id);
                        db.getSettingsDao().update(tempJob);
                    }
                    Log.d("MainPresenter", "Inserted Quick Torque1 " + jobRecord.getName());
                    tagLog.clear();
                    return;
                }else if (log.getStepNumber() == 1) {
                    // Does the same record write as the step 0 case above, but for any error code
                    // 1 result with step 1.
                    jobRecord.setVersion(new Date().getTime());
                    jobRecord.setStatus((int) log.getCycleTime());
                    jobRecord.setOwner(ownerLabel);
                    jobRecord.setCategory("1");
                    jobRecord.setName(log.getDurationMs() + "");
                    jobRecord.setLastRunAt(log.getTimestamp());
                    jobRecord.setErrorCode(log.getProgramNumber());
                    jobRecord.setDetail(address);
                    jobRecord.setMessage(serial);
                    jobRecord.setSource("" + log.getErrorCode());
                    jobRecord.setTag(new Gson().toJson(tagLog));
                    if (lastJob==null&&tempJob==null){
                        tempJob=new TempJob();
                        jobRecord.setPayload("History-Job"+log.getDurationMs());
                        tempJob.setCreateDate(new Date().getTime());
                        tempJob.setActive(false);
                        tempJob.setJobDataVersion("1");
                        tempJob.setJobUuid(log.getDurationMs());
                        tempJob.setJobName("History-Job"+log.getDurationMs());
                        db.getSettingsDao().insert(tempJob);
                    }else if (tempJob!=null){
                        jobRecord.setPayload(tempJob.getJobName());
                    }else{
                        jobRecord.setPayload(lastJob.getJobName());
                    }
                    long id=db.getNotificationDao().insert(jobRecord);
                    if (lastJob!=null) {
                        lastJob.setLastHistoryUuid("" + id);
                        db.getJobHistoryDao().update(lastJob);
                    }else if (tempJob!=null){
                        tempJob.setLastHistoryUuid(""+id);
                        db.getSettingsDao().update(tempJob);
                    }
                    Log.d("MainPresenter", "Inserted Quick Torque2 " + jobRecord.getName());
                    tagLog.clear();
                    return;
                }
            } else {
                // A result with any other error code discards the error code 1 results buffered
                // before it.
                tagLog.clear();
                if (lastJobRecord!=null){
                    Log.d("MainPresenter","Insert read Sequence "+log.getTimestamp()+"==1+"+lastJobRecord.getLastRunAt()+", "+log.getProgramNumber()+">"+lastJobRecord.getErrorCode()+", "+log.getDurationMs()+"=="+lastJobRecord.getName()+", "+lastJobRecord.getTag()+", "+log.getStepNumber());
                }else{
                    Log.d("MainPresenter","Insert read Sequence history not found");
                }
                // append to the last record when this result continues it
                if (lastJobRecord!=null &&
                        ((log.getTimestamp()==(lastJobRecord.getLastRunAt()+1)&&log.getStepNumber() == 0)||
                                (log.getTimestamp()==(lastJobRecord.getLastRunAt())&&log.getStepNumber() == 1&&log.getErrorCode() == 2)||
                                (log.getTimestamp()==(lastJobRecord.getLastRunAt()+1)&&log.getStepNumber() == 1&&log.getErrorCode() == 3))&&
                        ((log.getProgramNumber()>lastJobRecord.getErrorCode()&&log.getStepNumber() == 0)||
                                (log.getProgramNumber()==lastJobRecord.getErrorCode()&&log.getStepNumber() == 1&&log.getErrorCode() == 2)||
                                (log.getProgramNumber()>lastJobRecord.getErrorCode()&&log.getStepNumber() == 1&&log.getErrorCode() == 3))&&
                        lastJobRecord.getName().equalsIgnoreCase(log.getDurationMs() + "")) {
                    // Reached when the result continues the record. For example, take a record
                    // with lastRunAt 100, errorCode 2 and name "5000". A step 0 result with
                    // timestamp 101, program 3 and durationMs 5000 extends it. A step 1 result
                    // with error code 2 needs timestamp 100 and program 2. A step 1 result with
                    // error code 3 needs timestamp 101 and program 3 or above. The stored tag JSON
                    // is decoded and this result is appended to it.
                    tagLog.addAll(Arrays.asList(new Gson().fromJson(lastJobRecord.getTag(), TighteningResult[].class)));
                    tagLog.add(log);
                    lastJobRecord.setStatus((int) log.getCycleTime());
                    lastJobRecord.setLastRunAt(log.getTimestamp());
                    lastJobRecord.setErrorCode(log.getProgramNumber());
                    lastJobRecord.setTag(new Gson().toJson(tagLog));
                    lastJobRecord.setDetail(address);
                    lastJobRecord.setMessage(serial);
                    lastJobRecord.setSource("" + log.getErrorCode());
                    // The payload is the schedule's job name when a schedule exists,
                    // otherwise the temp job name; a temp job is created if none exists yet.
                    if (lastJob != null) {
                        lastJobRecord.setPayload(lastJob.getJobName());
                    }else if (tempJob==null){
                        tempJob=new TempJob();
                        tempJob.setCreateDate(new Date().getTime());
                        tempJob.setActive(false);
                        tempJob.setJobDataVersion("1");
                        tempJob.setJobUuid(log.getDurationMs());
                        tempJob.setJobName("History-Job"+log.getDurationMs());
                        lastJobRecord.setPayload(tempJob.getJobName());
                        db.getSettingsDao().insert(tempJob);
                    }else{
                        lastJobRecord.setPayload(tempJob.getJobName());
                    }
                    // lastJobRecord keeps its id here, so the link written below points at the
                    // same record.
                    db.getNotificationDao().updateAll(lastJobRecord);
                    Log.d("MainPresenter", "Inserted-update Sequence " + jobRecord.getName());
                    if (lastJob!=null) {
                        lastJob.setLastHistoryUuid("" + lastJobRecord.getId());
                        db.getJobHistoryDao().update(lastJob);
                    }else if (tempJob!=null){
                        tempJob.setLastHistoryUuid(""+lastJobRecord.getId());
                        db.getSettingsDao().update(tempJob);
                    }
                } else {
                    jobRecord = new JobRecord();
                    jobRecord.setVersion(new Date().getTime());
                    jobRecord.setOwner(ownerLabel);
                    jobRecord.setCategory("1");
                    jobRecord.setName(log.getDurationMs() + "");
                    jobRecord.setStatus((int) log.getCycleTime());
                    jobRecord.setLastRunAt(log.getTimestamp());
                    jobRecord.setErrorCode(log.getProgramNumber());
                    jobRecord.setDetail(address);
                    jobRecord.setMessage(serial);
                    jobRecord.setSource("" + log.getErrorCode());
                    // tagLog was cleared above, so the new record's tag starts with this single
                    // result.
                    tagLog.add(log);
                    jobRecord.setTag(new Gson().toJson(tagLog));
                    if (lastJob==null&&tempJob==null){
                        tempJob=new TempJob();
                        jobRecord.setPayload("History-Job"+log.getDurationMs());
                        tempJob.setCreateDate(new Date().getTime());
                        tempJob.setActive(false);
                        tempJob.setJobDataVersion("1");
                        tempJob.setJobUuid(log.getDurationMs());
                        tempJob.setJobName("History-Job"+log.getDurationMs());
                        db.getSettingsDao().insert(tempJob);
                    }else if (tempJob!=null){
                        jobRecord.setPayload(tempJob.getJobName());
                    }else{
                        jobRecord.setPayload(lastJob.getJobName());
                    }
                    long id=db.getNotificationDao().insert(jobRecord);
                    Log.d("MainPresenter", "Inserted Sequence " + jobRecord.getName());
                    // The inserted row is loaded back by its id, so the next result with the same
                    // durationMs is tested against it and can be appended. The id is then set from
                    // the insert result.
                    lastJobRecord=db.getNotificationDao().findByUuid(""+id);
                    lastJobRecord.setId(id);
                    if (lastJob != null) {
                        lastJob.setLastHistoryUuid(""+lastJobRecord.getId());
                        db.getJobHistoryDao().update(lastJob);
                    }else if (tempJob!=null){
                        tempJob.setLastHistoryUuid(""+lastJobRecord.getId());
                        db.getSettingsDao().update(tempJob);
                    }
                }
            }
            // Set after the result is handled, so the next result compares against this
            // durationMs.
            lastLogId=log.getDurationMs();
        }
    }


}
