// Stand-in for the jsbridge library (com.github.lzyzsd.jsbridge), written from this app's calls.
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebView whose pages get a {@code window.WebViewJavascriptBridge} object. The page calls
 * {@code WebViewJavascriptBridge.callHandler(name, data, callback)}; the script hands that to the
 * Java object named {@link #INTERFACE_NAME}, which calls {@link #handle(String, String, String)}; the
 * handler registered under {@code name} runs on the main thread, and what it passes to
 * {@link CallBackFunction#onCallBack(String)} reaches {@code callback} in the page.
 */
public class BridgeWebView extends WebView {
    private static final String TAG = "BridgeWebView";
    public static final String INTERFACE_NAME = "AndroidJsBridge";
    static final String SCRIPT = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var cbs={},seq=0;"
            + "function str(d){return d==null?'':(typeof d==='string'?d:JSON.stringify(d));}"
            + "window.WebViewJavascriptBridge={"
            + "init:function(){},"
            + "callHandler:function(name,data,cb){if(typeof data==='function'){cb=data;data=null;}"
            + "var id='';if(typeof cb==='function'){id='cb_'+(++seq)+'_'+new Date().getTime();cbs[id]=cb;}"
            + "window." + INTERFACE_NAME + ".handle(String(name),str(data),id);},"
            + "_respond:function(id,data){var f=cbs[id];if(f){delete cbs[id];f(data);}}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
            + "e.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(e);})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsInterface(this), INTERFACE_NAME);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    /** Registers (or, with null, removes) the handler that page calls named {@code name} reach. */
    public void registerHandler(String name, BridgeHandler handler) {
        // Null removes the handler in this stub. The library ignores a null handler.
        if (handler == null) handlers.remove(name);
        else handlers.put(name, handler);
    }

    /**
     * What the page invokes for {@code callHandler(name, data, callback)}; {@code callbackId} is
     * empty when the page passed no callback. Runs the handler on the main thread.
     */
    public void handle(String name, String data, final String callbackId) {
        dispatch(name, data, response -> respond(callbackId, response));
    }

    /** Runs the handler registered under {@code name} with {@code data}, answering through {@code callback}. */
    public void dispatch(final String name, final String data, final CallBackFunction callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> dispatch(name, data, callback));
            return;
        }
        BridgeHandler handler = handlers.get(name);
        if (handler == null) {
            Log.w(TAG, "no handler registered for " + name);
            return;
        }
        handler.handler(data, callback);
    }

    private void respond(String callbackId, String data) {
        if (callbackId == null || callbackId.isEmpty()) return;
        runJs("WebViewJavascriptBridge._respond(" + JSONObject.quote(callbackId) + ","
                + (data == null ? "null" : JSONObject.quote(data)) + ");");
    }

    /** Puts the WebViewJavascriptBridge object into the current page (does nothing if it is there). */
    void injectBridge() {
        runJs(SCRIPT);
    }

    private void runJs(final String js) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> runJs(js));
            return;
        }
        evaluateJavascript(js, null);
    }

    /** The object the injected script talks to; JavaScript calls arrive on a WebView thread. */
    static final class JsInterface {
        private final BridgeWebView view;

        JsInterface(BridgeWebView view) {
            this.view = view;
        }

        @JavascriptInterface
        public void handle(String name, String data, String callbackId) {
            view.handle(name, data, callbackId);
        }
    }
}
