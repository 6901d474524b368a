/*
 * Mutable holder read by BleUtil: the title and message ids fill the wrench error dialog, the
 * positive action runs after a torque reading above the limit and the negative action otherwise.
 * Actions left unset stay null and are skipped.
 */
package com.alriria.common.iattools.lib.utils;

public class WrenchDialogParams {
    private Runnable positiveAction;
    private int titleRes;
    private int messageRes;
    private Runnable negativeAction;

    public Runnable getPositiveAction() {
        return positiveAction;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getMessageRes() {
        return messageRes;
    }

    public Runnable getNegativeAction() {
        return negativeAction;
    }

    public void setPositiveAction(Runnable positiveAction) {
        this.positiveAction = positiveAction;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setNegativeAction(Runnable negativeAction) {
        this.negativeAction = negativeAction;
    }
}
