/*
 * Holds a call's ret code, error and result; callback() does nothing by default.
 */
package com.garmeren.android.httpproxy.callback;

public abstract class BaseCallback {
    public int ret = 0;
    public String error;
    public String result;

    public void callback() {

    }
}
