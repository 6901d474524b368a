/*
 * Converts between the step JSON stored in a schedule's jobData (ToolStep groups of StepSetting)
 * and the TaskGroup, Bolt and TorqueSpec model, and flattens a model into per-task index mappers.
 * parseSequences and toJobSteps build the model with one Bolt per stored group. toToolSteps and
 * toGroupLists convert back, writing the first Bolt of each TaskGroup repeatFrequency times. For
 * job type 3, loading inserts a copy of the previous step after each group index 1 step unless
 * shiftBack is set, and converting back cuts each group after its first group index 1 step.
 */
package com.alriria.common.iattools.lib.database.history;

import com.google.gson.Gson;
import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.database.entity.JobSchedule;
import com.alriria.common.iattools.lib.database.model.StepSetting;
import com.alriria.common.iattools.lib.database.model.ToolStep;
import com.alriria.common.iattools.lib.model.Bolt;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.model.TaskMapper;
import com.alriria.common.iattools.lib.model.TighteningResult;
import com.alriria.common.iattools.lib.model.TorqueSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SequenceConverter {


    /**
     * Each stored group becomes one Bolt, with status mapped to group index and torque to min
     * torque. For job type 3 without shiftBack, a group [A (status 0), B (status 1)] becomes tasks
     * [A, B, copy of A]; other types, or shiftBack, give [A, B].
     */
    public static List<Bolt> toJobSteps(ToolStep toolStep, int jobType, boolean shiftBack) {
        List<List<StepSetting>> groups=toolStep.getGroups();
        List<Bolt> taskGroups= new ArrayList<>();
        for (List<StepSetting> group: groups ){
            Bolt taskGroup=new Bolt();
            List<TorqueSpec> subTasks=new ArrayList<>();
            for (int i=0;i<group.size();i++) {
                StepSetting step = group.get(i);
                TorqueSpec subTask = new TorqueSpec();
                subTask.setGroupIndex(step.getStatus());
                subTask.setMinTorque(step.getTorque());
                subTask.setLabel(step.getLabel());
                subTasks.add(subTask);
                // for job type 3 a step with group index 1 is followed by a copy of the step before it
                if (3==jobType&&subTask.getGroupIndex()==1&&!shiftBack) {
                    subTask=new TorqueSpec();
                    // Copies input step i-1. A group index 1 step must not be first in its
                    // group.
                    subTask.setGroupIndex(group.get(i-1).getStatus());
                    subTask.setMinTorque(group.get(i-1).getTorque());
                    subTask.setLabel(group.get(i-1).getLabel());
                    subTasks.add(subTask);
                }
            }
            taskGroup.setTasks(subTasks);
            taskGroups.add(taskGroup);
        }
        return taskGroups;
    }

    public static List<List<StepSetting>> toGroupLists(TaskGroup taskGroup, int jobType) {
        List<List<StepSetting>> groups=new ArrayList<>();
        // Only the first Bolt is read. An empty bolt list or a repeat frequency of 0 gives an
        // empty result.
        if (!taskGroup.getBolts().isEmpty()) {
            Bolt bolt = taskGroup.getBolts().get(0);
            if (bolt!=null) {
                for (int i = 0; i < taskGroup.getRepeatFrequency(); i++) {
                    List<StepSetting> subTask = new ArrayList<>();
                    for (TorqueSpec subJob : bolt.getTasks()) {
                        StepSetting step = new StepSetting();
                        step.setStatus(subJob.getGroupIndex());
                        if (subJob.getGroupIndex() == 0) {
                            // Labels are kept only for group index 0 steps; the other steps keep a
                            // null label.
                            step.setLabel(subJob.getLabel());
                        }
                        step.setTorque(subJob.getMinTorque());
                        subTask.add(step);
                        // With job type 3 and tasks [A (0), B (1), C (0)], each group becomes [A,
                        // B]. This drops the copy that toJobSteps adds after B.
                        if (3 == jobType && subJob.getGroupIndex() == 1) {
                            break;
                        }
                    }
                    groups.add(subTask);
                }
            }
        }
        return groups;
    }

    public static List<ToolStep> toToolSteps(Job job) {
        List<ToolStep> stepData=new ArrayList<>();
        for (int i=0;i<job.getTasks().size();i++){
            TaskGroup taskGroup=job.getTasks().get(i);
            ToolStep toolStep=new ToolStep();
            // Every ToolStep gets the fixed name "Form", so TaskGroup names are not carried over.
            toolStep.setName("Form");
            toolStep.setIndex(taskGroup.getRepeatFrequency()); //repeat frequency as index
            toolStep.setTotal(taskGroup.getStartDelay()); //start delay as total
            toolStep.setGroups(toGroupLists(taskGroup,job.getType()));
            stepData.add(toolStep);
        }
        return stepData;
    }

    /**
     * Step JSON is read from the schedule's jobData field and the job type from its type field.
     */
    public static List<TaskGroup> parseSequences(JobSchedule jobDetail, boolean shiftBack) {
        Gson gson=new Gson();
        List<TaskGroup> sequence=new ArrayList<>();
        List<List<StepSetting>> stageData=new ArrayList<>();
        // Each stored ToolStep becomes one TaskGroup, in the same order.
        List<ToolStep> steps= Arrays.asList(gson.fromJson(jobDetail.getJobData(), ToolStep[].class));
        for (int i=0;i<steps.size();i++){
            ToolStep toolStep=steps.get(i);
            TaskGroup taskGroup=new TaskGroup();
            taskGroup.setName(toolStep.getName());
            taskGroup.setRepeatFrequency(toolStep.getIndex());
            taskGroup.setStartDelay(toolStep.getTotal());
            taskGroup.setBolts(toJobSteps(toolStep,jobDetail.getType(), shiftBack));
            sequence.add(taskGroup);
        }
        return sequence;
    }

    public static List<TighteningResult> parseHistory(JobRecord record) {
        // Decodes the record's tag JSON into a fixed-size list, as Arrays.asList returns, so
        // adding or removing elements throws.
        return Arrays.asList(new Gson().fromJson(record.getTag(), TighteningResult[].class));
    }

    /**
     * Adds one mapper per task, holding its group, bolt and task indices, and adds to realIndex a
     * running 1-based bolt number counted across all groups. Two groups with bolts of 2 and 1
     * tasks, then one bolt of 2 tasks, give mappers (0,0,0) (0,0,1) (0,1,0) (1,0,0) (1,0,1) and
     * realIndex [1,1,2,3,3]. A null realIndex is skipped.
     */
    public static List<TaskMapper> indexSteps(List<TaskGroup> tasks, /*Out*/List<Integer> realIndex) {
        List<TaskMapper> mappers=new ArrayList<>();
        int count=0;
        for (int i=0;i<tasks.size();i++){
            TaskGroup taskGroup=tasks.get(i);
            for (int j=0;j<taskGroup.getBolts().size();j++){
                count++; //counts every bolt
                Bolt bolt=taskGroup.getBolts().get(j);
                for (int k=0;k<bolt.getTasks().size();k++){
                    mappers.add(new TaskMapper(i, j, k));
                    if (null!=realIndex)
                        realIndex.add(count);
                }
            }
        }
        return mappers;
    }

}
