// Stand-in for the jsbridge library (com.github.lzyzsd.jsbridge), written from this app's calls.
package com.github.lzyzsd.jsbridge;

/** Java side of a handler the page reaches with WebViewJavascriptBridge.callHandler(name, data, callback). */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
