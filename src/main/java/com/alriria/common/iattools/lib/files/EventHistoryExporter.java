/*
 * Exports event history records to event_history.csv in a temp subdirectory of the given
 * directory, as a background AsyncTask. doInBackground writes a 25-column localized header. For
 * each LogRecord it builds a seven-field prefix from its JobRecord, then writes one row per
 * TighteningResult that SequenceConverter parses from that record, filling the other columns
 * through the formatting helpers. Progress counts go to the JobLoadCallback. onPostExecute then
 * passes it the success flag, the file name and outputPath, which is the only state carried from
 * the background step.
 */
package com.alriria.common.iattools.lib.files;

import android.content.res.Resources;
import android.os.AsyncTask;

import app.ble.BleUtil2;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.JobLoadCallback;
import com.alriria.common.iattools.lib.database.history.SequenceConverter;
import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.database.model.LogRecord;
import com.alriria.common.iattools.lib.model.TighteningResult;
import com.alriria.common.iattools.lib.utils.CsvWriter;
import com.alriria.common.iattools.lib.utils.DateFormats;
import com.alriria.common.iattools.lib.utils.UnitConverter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class EventHistoryExporter extends AsyncTask<Void, Integer, Boolean> {
    private final Resources resources;
    /**
     * Receives progress counts and the final result; when null, both callbacks do nothing.
     */
    private JobLoadCallback listener;
    /**
     * Set by doInBackground once the temp folder exists and read by onPostExecute; stays null if
     * the folder cannot be created.
     */
    private String outputPath;
    private List<LogRecord> entries;
    private File directory = null;

    public EventHistoryExporter(List<LogRecord> entries, JobLoadCallback callback, final Resources resources, final File directory) {
        this.entries = entries;
        this.listener = callback;
        this.resources = resources;
        this.directory = directory;
    }

    // Helpers
    private void writeHeader(final FileWriter out) throws IOException {
        // Column order must match each row: seven fields from formatEventRow, then the eighteen
        // values appended per result in doInBackground.
        CsvWriter.appendString(out, resources.getString(StringIds.job_id));
        CsvWriter.appendString(out, resources.getString(StringIds.job_name));
        CsvWriter.appendString(out, resources.getString(StringIds.job_type));
        CsvWriter.appendString(out, resources.getString(StringIds.session_id));
        CsvWriter.appendString(out, resources.getString(StringIds.sync_date));
        CsvWriter.appendString(out, resources.getString(StringIds.serial_number));
        CsvWriter.appendString(out, resources.getString(StringIds.device_unique_id));
        CsvWriter.appendString(out, resources.getString(StringIds.wrench_log_id));
        CsvWriter.appendString(out, resources.getString(StringIds.wrench_sequence_id));
        CsvWriter.appendString(out, resources.getString(StringIds.wrench_user_id));
        CsvWriter.appendString(out, resources.getString(StringIds.wrench_job_index));
        CsvWriter.appendString(out, resources.getString(StringIds.wrench_bolt_index));
        CsvWriter.appendString(out, resources.getString(StringIds.wrench_pass_index));
        CsvWriter.appendString(out, resources.getString(StringIds.wrench_sequence_mode));
        CsvWriter.appendString(out, resources.getString(StringIds.wrench_task_type));
        CsvWriter.appendString(out, resources.getString(StringIds.wrench_target_value));
        CsvWriter.appendString(out, resources.getString(StringIds.achieved));
        CsvWriter.appendString(out, resources.getString(StringIds.max_torque));
        CsvWriter.appendString(out, resources.getString(StringIds.wrench_target_angle));
        CsvWriter.appendString(out, resources.getString(StringIds.max_angle));
        CsvWriter.appendString(out, resources.getString(StringIds.achieved_angle));
        CsvWriter.appendString(out, resources.getString(StringIds.torque_unit));
        CsvWriter.appendString(out, resources.getString(StringIds.direction));
        CsvWriter.appendString(out, resources.getString(StringIds.final_status));
        CsvWriter.appendString(out, resources.getString(StringIds.favorite));
        CsvWriter.appendNewLine(out);
    }

    private String getStatusText(int statusAttempt, int stepNumber) {
        int status;
        byte[] buffer = new byte[2];

        // Writes the value as an unsigned short into the two-byte buffer through BleUtil2; the
        // branches below read the status from different bytes of it.
        BleUtil2.writeUnsignedShort(statusAttempt, buffer, 0, false);
        // Torque tasks keep the status in the upper nibble of the first byte
        if(stepNumber == 0) {
            status = buffer[0] >> 4;
        } else {
            status = buffer[1];
        }
        // Codes 1 to 3 map to ok, undertorqued and overtorqued, and any other code gives an empty
        // cell. For example, a first byte of 0x20 on step 0 shifts to 2 and reads as undertorqued.
        switch(status) {
            case 1:
                return resources.getString(StringIds.ok);
            case 2:
                return resources.getString(StringIds.undertorqued);
            case 3:
                return resources.getString(StringIds.overtorqued);
         }
        return "";
    }

    private String getUnitText(int type) {
        switch(type) {
            case 0:
                return resources.getString(StringIds.torque);
            case 1:
                return resources.getString(StringIds.angle);
        }
        return "";
    }

    /**
     * Torque tasks (step number other than 1) use the target torque when maxAngle is positive,
     * otherwise the larger of minAngle and target torque. Angle tasks use the larger of maxAngle
     * and target torque. The choice is divided by the rotation count and converted to the unit.
     * For example, step 0 with maxAngle 0, minAngle 50, target 40 and rotations 2 gives 25.
     */
    private String formatPeak(final TighteningResult result) {
        double torque = 0;
        boolean isAngle = (result.getStepNumber() == 1);

        if(!isAngle) {
            if(result.getMaxAngle() > 0)
                torque = result.getTargetTorque();
            else {
                if(result.getMinAngle() > result.getTargetTorque())
                    torque = result.getMinAngle();
                else
                    torque = result.getTargetTorque();
            }
            torque /= result.getRotations();
        }
        else {
            if(result.getMaxAngle() > result.getTargetTorque())
                torque = result.getMaxAngle();
            else
                torque = result.getTargetTorque();
            torque /= result.getRotations();
        }
        return formatValue(torque, result.getUnit());
    }

    /**
     * Angle tasks only: the larger of maxAngle and target torque divided by 10, without dividing
     * by rotations, so 900 and 850 give 90.0. Other step numbers give 0.
     */
    private double getScaledPeak(final TighteningResult result) {
        double torque = 0;
        boolean isAngle = (result.getStepNumber() == 1);

        if(isAngle) {
            if(result.getMaxAngle() > result.getTargetTorque())
                torque = result.getMaxAngle();
            else
                torque = result.getTargetTorque();

            // Only for angle tasks
            torque /= 10.0;
            return  torque;
        }
        return 0;
    }

    /**
     * Converts an Nm value into the named unit, then passes the converted value as both arguments
     * of formatAdaptive.
     */
    private String formatValue(double value, String unit) {
        String s;
        double original;

        original = UnitConverter.convertFromNm(value, unit);
        s = UnitConverter.formatAdaptive(original , original);
        return s;
    }

    private String formatDate(long value) {
        Date d = new Date(value);

        return DateFormats.formatDate(d);
    }

    /**
     * Joins seven cells with commas and no trailing comma. Null text fields become empty cells,
     * and the version is read as epoch milliseconds for the date.
     */
    private String formatEventRow(final JobRecord ev) {
        String s;

        s = (ev.getName() == null ? "" : ev.getName()) + ",";
        s += (ev.getPayload() == null ? "" : ev.getPayload()) + ",";
        s += getModeText(ev.getSource()) + ",";
        s += (ev.getReference() == null ? "" : ev.getReference()) + ",";
        s += formatDate(ev.getVersion()) + ",";
        s += (ev.getMessage() == null ? "" : ev.getMessage()) + ",";
        s += ev.getDetail() == null ? "" : ev.getDetail();
        return s;
    }

    private String getModeText(final String mode) {
        int m;

        if(mode == null) {
            return "";
        }
        // A non-numeric mode throws NumberFormatException, which reaches the catch in
        // doInBackground and fails the whole export. Null gives empty text, 1 and 2 have their own
        // labels, and any other number reads as multiple pass.
        m = Integer.parseInt(mode);
        switch(m) {
            case 1:
                return resources.getString(StringIds.quick_torque);
            case 2:
                return resources.getString(StringIds.single_pass);
        }
        return resources.getString(StringIds.multiple_pass);
    }

    /**
     * Angle tasks only: peak torque divided by 10, so 455 gives 45.5; other step numbers give 0.
     */
    private double getScaledFinal(final TighteningResult result) {
        double torque = 0;
        boolean isAngle = (result.getStepNumber() == 1);

        if(isAngle) {
            torque = result.getPeakTorque();
            torque /= 10.0;
            return  torque;
        }
        return 0;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        // mkdir creates only this one level, so the parent directory must already exist. If
        // creation fails, the task returns false before outputPath is set.
        final File tempFile = new File(directory, "/temp");

        if(!tempFile.exists()) {
            if(!tempFile.mkdir()) {
                return false;
            }
        }
        outputPath = tempFile.toString() + "/event_history.csv";

        FileWriter out = null;
        try {
            out = new FileWriter(outputPath);
            int count = 0;

            writeHeader(out);
            for (LogRecord record : entries) {

                // Progress is published before each record, so the listener sees 0 up to one less
                // than the record count, then the full count after the loop.
                publishProgress(count++);
                final String headerText = formatEventRow(record.getRecord());
                // A record that parses to no results adds no rows but still advances the progress
                // count.
                final List<TighteningResult> results = SequenceConverter.parseHistory(record.getRecord());

                for(TighteningResult result : results) {
                    // The appends below fill the remaining eighteen header columns by position, so
                    // adding or moving one means changing writeHeader to match.
                    CsvWriter.appendString(out, headerText);
                    CsvWriter.appendLong(out, result.getTimestamp());
                    CsvWriter.appendLong(out, result.getDurationMs());
                    CsvWriter.appendLong(out, result.getCycleTime());
                    CsvWriter.appendInteger(out, result.getProgramNumber());
                    CsvWriter.appendInteger(out, result.getSequence());
                    CsvWriter.appendInteger(out, result.getStatus());
                    CsvWriter.appendInteger(out, result.getErrorCode());
                    CsvWriter.appendString(out, getUnitText(result.getStepNumber()));
                    // Measured values are divided by the rotation count before conversion; the two
                    // scaled columns hold 0 for torque tasks.
                    CsvWriter.appendString(out, formatValue(result.getPeakTorque() / result.getRotations(), result.getUnit()));
                    CsvWriter.appendString(out, formatPeak(result));
                    CsvWriter.appendDouble(out, getScaledFinal(result));
                    CsvWriter.appendString(out, formatValue(result.getMinAngle() / result.getRotations(), result.getUnit()));
                    CsvWriter.appendDouble(out, getScaledPeak(result));
                    CsvWriter.appendDouble(out, result.getMaxAngle() / result.getRotations());

                    CsvWriter.appendString(out, result.getUnit());
                    writeDirection(out, result.getStage());
                    CsvWriter.appendString(out, getStatusText(result.getAttempts(), result.getStepNumber()));
                    // Favorite is yes whenever the parent record has a log id, repeated on each of
                    // its rows.
                    if (record.getLogId() != null) {
                        CsvWriter.appendString(out, resources.getString(StringIds.yes));
                    }
                    else {
                        CsvWriter.appendString(out, resources.getString(StringIds.no));
                    }
                    CsvWriter.appendNewLine(out);
                }
            }

            publishProgress(count++);

            out.close();
        }
        catch(Exception e) {
            // Any failure, including an IO error or a bad mode string, is logged and reported as
            // false; rows already written stay in the file.
            e.printStackTrace();
            return false;
        }
        finally {
            // On the exception path this is the only close; after a normal close, closing a
            // FileWriter again has no effect.
            if(out != null) {
                try {
                    out.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Direction 0 is clockwise and every other value counterclockwise.
     */
    private void writeDirection(FileWriter out, int direction) throws IOException {

        if(direction == 0) {
            CsvWriter.appendString(out, resources.getString(StringIds.cw));
        }
        else {
            CsvWriter.appendString(out, resources.getString(StringIds.ccw));
        }
    }

    /**
     * Runs on the UI thread after doInBackground; the file name is fixed, and the path may be
     * null.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(listener != null) {
            listener.onResult(result, "event_history.csv", outputPath);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        if(values.length > 0 && listener != null)
            listener.onCountLoaded(values[0]);
    }
}
