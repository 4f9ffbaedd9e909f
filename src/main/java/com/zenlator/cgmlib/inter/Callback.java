package com.zenlator.cgmlib.inter;

/**
 * Outcome of a request: onSuccess, or onFailure with a code of ErrorCode.
 */
public interface Callback {
    void onSuccess();

    void onFailure(int type);
}
