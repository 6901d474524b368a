/*
 * Parses one step of a job read from the tool and drives the next one. A response whose first byte
 * is 0xFF ends the job and hands the assembled job to the fragment's onReadJob. Any other response
 * describes one step, which is added to a Bolt in the fragment's shared taskMap. After each step
 * the initBytes command is written again and AckCallback starts the next read, so the loop repeats
 * until the end marker arrives; any failure disconnects the device.
 */
package com.alriria.common.iattools.lib.fragments;

import android.util.Log;

import app.ble.BleUtil2;
import app.ble.core.TaskExecutors;

import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.alriria.common.iattools.lib.model.Bolt;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TorqueSpec;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("unchecked")
class CommandReadCallback implements FutureCallback<byte[]> {

    final ToolJobFragment fragment;
    final Job job;
    /**
     * Future that the next command write is chained onto with transformAsync.
     */
    final FluentFuture future;
    final long serial;
    final boolean startNewFromHistory;
    final int startIndex, endIndex;

    CommandReadCallback(ToolJobFragment toolJobFragment, Job job, FluentFuture future, long serial, boolean startNewFromHistory, int startIndex, int endIndex) {
        fragment = toolJobFragment;
        this.job = job;
        this.future = future;
        this.serial = serial;
        this.startNewFromHistory = startNewFromHistory;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public void onFailure(Throwable t) {
        fragment.getDevice().disconnect2();
    }

    @Override
    public void onSuccess(byte[] response) {
        Log.w(ToolJobFragment.logTag, "read task : " + Arrays.toString(response));

        if (response[0] == (byte) 0xFF) {
            // no more bolts for this job
            job.setName("");
            fragment.onReadJob(job, startNewFromHistory, startIndex, endIndex);

        } else {
            byte opcode = response[0];
            // Step layout: opcode at byte 0, torque read from offset 1, angle from offset 5, then
            // step count, bolt id and action at bytes 7, 8 and 9.
            int torque = BleUtil2.readUnsignedInt(response, 1, false);
            int angle = BleUtil2.readUnsignedShort(response, 5, false);
            byte stepCount = response[7];
            byte boltId = response[8];
            byte action = response[9];

            Bolt bolt;
            // Steps of the same bolt share one Bolt, whose order comes from the first step seen
            // for it; the byte id is sign-extended, so keys run from -128 to 127.
            if (!fragment.taskMap.containsKey((int) boltId)) {
                bolt = new Bolt();
                bolt.setTasks(new ArrayList<TorqueSpec>());
                bolt.setOrder(stepCount);
                fragment.taskMap.put((int) boltId, bolt);
            } else {
                bolt = (Bolt) fragment.taskMap.get((int) boltId);
            }
            if (action == 65) {
                job.setType(3);
            }
            if (action == 0) {
                job.setType(2);
            }


            // Torque is stored divided by 1000 and angle by 10: a raw torque of 25000 becomes 25.0
            // in group 0, and a raw angle of 900 becomes 90.0 in group 1. Action 67 keeps the
            // torque out of the list.
            if (torque > 0 && action != 67) {
                TorqueSpec task = new TorqueSpec();
                task.setMinTorque(torque / 1000.0);
                task.setGroupIndex(0);
                task.setLabel("N.m");
                task.setStepCount(stepCount);
                bolt.getTasks().add(task);
            }

            if (angle > 0) {
                TorqueSpec task = new TorqueSpec();
                task.setMinTorque(angle / 10.0);
                task.setGroupIndex(1);
                task.setStepCount(stepCount);
                bolt.getTasks().add(task);
            }

            // request the next step, then continue reading the job
            future.transformAsync((m -> fragment.getDevice().writeCharacteristicByUuid("sequence", "command", fragment.initBytes)), TaskExecutors.executor)
                    .addCallback(new AckCallback(this), TaskExecutors.executor);
        }
    }
}
