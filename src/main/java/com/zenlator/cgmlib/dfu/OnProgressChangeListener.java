package com.zenlator.cgmlib.dfu;

/**
 * Callback target for DfuManager.
 */
public interface OnProgressChangeListener {
    /**
     * state is a DfuManager operation code. progress is a percent or, on completion, 1.
     */
    void onStateChange(int state, int progress);

    void onError(int error);
}
