// Stand-in for the jsbridge library (com.github.lzyzsd.jsbridge), written from this app's calls.
package com.github.lzyzsd.jsbridge;

/** Hands a handler's answer back to the page's JavaScript callback. */
public interface CallBackFunction {
    void onCallBack(String data);
}
