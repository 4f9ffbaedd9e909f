package com.zenlator.cgmlib.dfu;

/**
 * Callback target for DfuManager.
 */
public interface OnProgressChangeListener {
    /**
     * status is a DfuManager operation code. state is a percent or, on completion, 1.
     */
    void onStateChange(int status, int state);

    void onError(int error);
}
