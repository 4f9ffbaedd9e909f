package com.zenlator.cgmlib.inter;

/**
 * A Callback that also hears the steps of a firmware update (Constants.STATE_*).
 */
public interface NewSensorCallBack extends Callback {
    void onOtaStateChange(int state, boolean hasOtaSucc);
}
