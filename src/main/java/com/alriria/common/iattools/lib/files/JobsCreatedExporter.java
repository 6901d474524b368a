/*
 * Exports scheduled jobs to jobs_created.csv in a temp subdirectory of the given directory, as an
 * AsyncTask. doInBackground writes an 11-column localized header. For each JobEntry it builds a
 * four-field prefix from its JobSchedule, then writes one row per torque task, walking the groups,
 * bolts and tasks that SequenceConverter parses from the job. Per-entry progress counts go to the
 * JobLoadCallback. onPostExecute reports the success flag, file name and outputPath.
 */
package com.alriria.common.iattools.lib.files;

import android.content.res.Resources;
import android.os.AsyncTask;

import app.resources2.PluralIds;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.JobLoadCallback;
import com.alriria.common.iattools.lib.database.history.SequenceConverter;
import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.database.model.JobEntry;
import com.alriria.common.iattools.lib.model.Bolt;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.utils.CsvWriter;
import com.alriria.common.iattools.lib.utils.DateFormats;
import com.alriria.common.iattools.lib.utils.UnitConverter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class JobsCreatedExporter extends AsyncTask<Void, Integer, Boolean> {
    private final Resources resources;
    private JobLoadCallback listener;
    private String outputPath;
    private List<JobEntry> entries;
    private File directory;

    public JobsCreatedExporter(List<JobEntry> entries, JobLoadCallback callback, final Resources resources, final File directory) {
        this.entries = entries;
        this.listener = callback;
        this.resources = resources;
        this.directory = directory;
    }

    // Helpers
    private void writeHeader(final FileWriter out) throws IOException {
        // Order must match each row: four prefix fields, then bolt index, bolt label, unit type,
        // torque, value, direction and favorite.
        CsvWriter.appendString(out, resources.getString(StringIds.job_id));
        CsvWriter.appendString(out, resources.getString(StringIds.job_name));
        CsvWriter.appendString(out, resources.getString(StringIds.job_type));
        CsvWriter.appendString(out, resources.getString(StringIds.create_date));
        CsvWriter.appendString(out, resources.getString(StringIds.wrench_bolt_index));
        CsvWriter.appendString(out, resources.getString(StringIds.multiple_pass));
        CsvWriter.appendString(out, resources.getString(StringIds.task_type));
        CsvWriter.appendString(out, resources.getString(StringIds.target_value));
        CsvWriter.appendString(out, resources.getString(StringIds.torque_unit));
        CsvWriter.appendString(out, resources.getString(StringIds.direction));
        CsvWriter.appendString(out, resources.getString(StringIds.favorite));
        CsvWriter.appendNewLine(out);
    }

    private void writeBoltLabel(final FileWriter out, int index, int maxRuns) throws IOException {
        String s = "";

        // Labels apply only to jobs of type 3, which getModeText reports as multiple pass. There,
        // task positions 0, 1 and 2 become A, B and C; any other type or a fourth task gets an
        // empty cell.
        if(3 == maxRuns) {
            if(index == 0)
                s += "A";
            else if(index == 1)
                s += "B";
            else if(index == 2)
                s += "C";
        }
        CsvWriter.appendString(out, s);
    }

    private void writeUnitType(FileWriter out, int type) throws IOException {
        if(1 == type){
            CsvWriter.appendString(out, resources.getString(StringIds.angle));
        }
        else {
            CsvWriter.appendString(out, resources.getString(StringIds.torque));
        }
    }

    /**
     * Group index 0 writes the unit label. Any other group parses the formatted torque text,
     * truncates it to an int and writes the plural degree string for that count, so 45.7 selects
     * the form for 45. Unparsable or empty text is logged and left as an empty cell.
     */
    private void writeValue(final FileWriter out, String unit, int groupIndex, String value) throws IOException {
        if(groupIndex == 0) {
            CsvWriter.appendString(out, unit);
        }
        else {
            try {
                double v = Double.parseDouble(value);
                int x = (int)v;
                CsvWriter.appendString(out, resources.getQuantityString(PluralIds.plural_degree, x));
            }
            catch(Exception e) {
                e.printStackTrace();
                CsvWriter.appendString(out, "");
            }
        }
    }

    /**
     * A null minimum torque gives an empty string, which writeValue then cannot parse.
     */
    private String formatTorque(Double value, String units) {
        if(value != null) {
            return UnitConverter.normalizeDecimal(UnitConverter.convertFromNm(value, units));
        }
        return "";
    }

    private String formatDate(long value) {
        Date d = new Date(value);
        return DateFormats.formatDate(d);
    }

    private String formatJobRow(final JobSchedule ev) {
        String s;

        // Id and name are concatenated as they are, so a null one is written as the text null. No
        // comma follows the date.
        s = ev.getJobId() + ",";
        s += ev.getJobName() + ",";
        s += getModeText(ev.getType()) + ",";
        s += formatDate(ev.getCreateDate());
        return s;
    }

    /**
     * Type 1 is quick torque and 2 single pass; every other value reads as multiple pass.
     */
    private String getModeText(final int mode) {
        switch(mode) {
            case 1:
                return resources.getString(StringIds.quick_torque);
            case 2:
                return resources.getString(StringIds.single_pass);
        }
        return resources.getString(StringIds.multiple_pass);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        // mkdir needs an existing parent directory. If it fails, the task returns false with
        // outputPath still null.
        final File tempFile = new File(directory, "/temp");

        if(!tempFile.exists()) {
            if(!tempFile.mkdir()) {
                return false;
            }
        }
        outputPath = tempFile.toString() + "/jobs_created.csv";
        FileWriter out = null;
        try {
            out = new FileWriter(outputPath);
            int count = 0;

            writeHeader(out);
            for (JobEntry entry : entries) {

                // Inside the loop progress runs from 0 to one less than the entry count; the full
                // count follows after the loop.
                publishProgress(count++);
                final String headerText = formatJobRow(entry.getJob());
                final List<TaskGroup> results = SequenceConverter.parseSequences(entry.getJob(), true);

                for(TaskGroup entity : results) {
                    // Bolt indexes restart at 0 for each group, and task positions restart for
                    // each bolt. So a group of two bolts with three tasks each, on a type 3 job,
                    // yields bolts 0 and 1, each labelled A, B, C.
                    int boltIndex = 0;
                    for(Bolt bolt : entity.getBolts()) {
                        int taskCount = 0;
                        for(TorqueSpec spec : bolt.getTasks()) {
                            CsvWriter.appendString(out, headerText);
                            CsvWriter.appendInteger(out, boltIndex);
                            writeBoltLabel(out, taskCount, entry.getJob().getType());
                            writeUnitType(out, spec.getGroupIndex());
                            // Computed once and reused for both the torque cell and writeValue.
                            String t = formatTorque(spec.getMinTorque(), spec.getLabel());
                            CsvWriter.appendString(out, t);
                            writeValue(out, spec.getLabel(), spec.getGroupIndex(), t);
                            writeDirection(out, spec.getStepCount());
                            // Favorite is yes when the entry has a job id, repeated on every row
                            // of that job.
                            if (entry.getJobId() != null) {
                                CsvWriter.appendString(out, resources.getString(StringIds.yes));
                            }
                            else {
                                CsvWriter.appendString(out, resources.getString(StringIds.no));
                            }
                            CsvWriter.appendNewLine(out);
                            taskCount++;
                        }
                        boltIndex++;
                    }
                }
            }

            publishProgress(count++);
            out.close();
        }
        catch(Exception e) {
            // The writer is closed if it was opened and the task reports false; rows already
            // written stay in the file.
            e.printStackTrace();
            if(out != null) {
                try {
                    out.close();
                }
                catch(IOException ignored) {
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Step count 0 is clockwise; any other value is counterclockwise.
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
     * Runs on the UI thread; the path is null if the temp folder could not be created.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(listener != null) {
            listener.onResult(result, "jobs_created.csv", outputPath);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        if(values.length > 0 && listener != null)
            listener.onCountLoaded(values[0]);
    }
}
