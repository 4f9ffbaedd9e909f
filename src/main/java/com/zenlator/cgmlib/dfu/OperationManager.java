/*
 * Holds process-wide flags for the firmware update flow in a singleton: whether an OTA update is
 * running, whether a DFU has completed, and an operation counter that starts at 1. Nothing here
 * changes them by itself; callers set and read them through the accessors, and no access is
 * synchronized.
 */
package com.zenlator.cgmlib.dfu;

public class OperationManager {
    /**
     * Operation codes are instance fields rather than static constants, so they are read through
     * getInstance().
     */
    public int FORCE_UNPAIR = 1;
    public int RECOVERY = 2;
    public int RETRY_FAILED = -1;

    private OperationManager() {
    }

    private static class Holder {
        private static final OperationManager INSTANCE = new OperationManager();
    }

    public static OperationManager getInstance() {
        return OperationManager.Holder.INSTANCE;
    }


    boolean isAfterDfuComplete = false;
    boolean isOtaUpdating = false;
    public int operationCounter = 1;

    public boolean isAfterDfuComplete() {
        return isAfterDfuComplete;
    }

    public void setAfterDfuComplete(boolean afterDfuComplete) {
        isAfterDfuComplete = afterDfuComplete;
    }

    public boolean isOtaUpdating() {
        return isOtaUpdating;
    }

    public void setOtaUpdating(boolean otaUpdating) {
        isOtaUpdating = otaUpdating;
    }

    public int getOperationCounter() {
        return operationCounter;
    }

    public void setOperationCounter(int operationCounter) {
        this.operationCounter = operationCounter;
    }
}
