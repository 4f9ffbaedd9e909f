/*
 * Reports a request's outcome as text: success data or an error message.
 */
package com.zenlator.cgmlib.inter;

public interface OnResponseListener {
    public void onSuccess(String data);

    public void onError(String message);
}
