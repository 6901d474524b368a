/*
 * Holds one stored step. Gson matches JSON keys to these field names, and SequenceConverter maps
 * status to a TorqueSpec group index and torque to its minimum torque.
 */
package com.alriria.common.iattools.lib.database.model;

public class StepSetting {
    private double torque;
    private int status;
    private String label;

    public int getStatus() {
        return status;
    }

    public String getLabel() {
        return label;
    }

    public double getTorque() {
        return torque;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTorque(double torque) {
        this.torque = torque;
    }
}
