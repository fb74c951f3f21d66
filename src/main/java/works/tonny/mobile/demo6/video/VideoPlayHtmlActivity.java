package works.tonny.mobile.demo6.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.widget.WebViewActivity;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class VideoPlayHtmlActivity extends WebViewActivity {

    /**
     * Gate for changeOrientation(); while it is false, entering or leaving fullscreen leaves the
     * orientation unchanged.
     */
    boolean horizontal;
    private View dynView;
    boolean isFullScreen;
    /**
     * Callback received together with the fullscreen view in fullScreen().
     */
    WebChromeClient.CustomViewCallback mCallback;
    private BridgeWebView webView;
    private FrameLayout videoContainer;
    private FrameLayout flVideoContainer;
    private MyWebChromeClient webChromeClient;
    /**
     * Normalised video address that is passed to the player page.
     */
    private String data;

    @Override
    protected void create() {
        setContentView(R.layout.activity_video_play_html);
        String videoUrl = getIntent().getStringExtra("video");
        if (videoUrl == null) {
            videoUrl = "";
        }
        if (!videoUrl.startsWith("https://")) {
            videoUrl = "https://" + videoUrl;
        }
        data = videoUrl;

        getActionBarWrapper().hide();

        videoContainer = findViewById(R.id.video_container);
        flVideoContainer = findViewById(R.id.flVideoContainer);

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.setFocusable(false);

        webChromeClient = new MyWebChromeClient();
        webView.setWebChromeClient(webChromeClient);
        // A BridgeWebViewClient is needed for the handlers registered below to receive calls from
        // the page; only request interception is added.
        webView.setWebViewClient(new BridgeWebViewClient(webView) {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                    if (!url.startsWith("https://")) {
                        return super.shouldInterceptRequest(webView, request);
                    }
                    String path = StringUtils.substringAfter(url, "https://");
                    Log.info(url + " " + path);
                // "https://storage/..." addresses are served from the local file system
                if (url.startsWith("https://storage/")) {
                    try {
                        File localFile = new File("/" + path.trim());
                        // The file is served only when its canonical path lies inside /storage;
                        // otherwise the request falls through to default loading. An IOException,
                        // including a missing file, is printed and also falls through.
                        if (isInStorage(localFile)) {
                            FileInputStream localCopy = new FileInputStream(localFile);
                            return new WebResourceResponse("video/mp4", "UTF-8", localCopy);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return super.shouldInterceptRequest(webView, request);
            }

        });
        try {
            // Encoding keeps the address's own slashes and question marks from breaking the query;
            // an encoding failure is rethrown unchecked.
            webView.loadUrl(CSVApplication.getUrl(R.string.url_video_play) + "?" + URLEncoder.encode(data, "utf-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // FileUtils is initialised before getExternalCacheDir is used, then the video folder in
        // the cache is created.
        FileUtils.init(this);
        new File(FileUtils.getExternalCacheDir("/video/").getAbsolutePath()).mkdirs();
        // The page reports a playback error: the screen closes with RESULT_CANCELED.
        webView.registerHandler("errorOnPlay", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.info(data);
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        webView.registerHandler("playStarted", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

            }
        });
        webView.registerHandler("playing", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

            }
        });
        // Playback finished: the screen closes with RESULT_OK.
        webView.registerHandler("playEnded", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Both /storage and the file are resolved to canonical paths, which removes ".." and follows
     * symlinks. The prefix ends with a separator, so "/storage2/x" does not match. For example,
     * "/storage/../data/x" becomes "/data/x" and returns false.
     */
    private static boolean isInStorage(File file) throws IOException {
        String base = new File("/storage").getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes with RESULT_FIRST_USER, distinct from the ended and error results; returning
        // true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_FIRST_USER);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy() to release its resources while the
        // activity still exists.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Forwards the page's fullscreen enter and exit to fullScreen() and quitFullScreen(), then
     * calls the default handling.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            fullScreen(view, callback);
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            quitFullScreen();
            super.onHideCustomView();
        }


        @Override
        public void onPermissionRequest(PermissionRequest permissionRequest) {
            super.onPermissionRequest(permissionRequest);
            Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<");
        }
    }

    private long mExitTime;


    /**
     * Flips between portrait and landscape based on the current configuration. It is called both
     * when entering and when leaving fullscreen, so the second flip undoes the first.
     */
    private void changeOrientation() {
        Log.info(horizontal);
        if (!horizontal) {
            return;
        }
        int orientation = getResources().getConfiguration()
                .orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
        else
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏
    }

    private void fullScreen(View view, WebChromeClient.CustomViewCallback callback) {
        dynView = view;
        // The custom view is cast to FrameLayout only so its children can be logged.
        FrameLayout flTemp = (FrameLayout) view;
        for (int i = 0; i < flTemp.getChildCount(); i++) {
            Log.info(flTemp.getChildAt(i));
        }
        Log.info(dynView.getParent());
        changeOrientation();
        // Hides the page and its container, sets the window fullscreen flag, and mounts the player
        // view in flVideoContainer.
        webView.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        flVideoContainer.setVisibility(View.VISIBLE);
        flVideoContainer.addView(dynView);

        mCallback = callback;
        isFullScreen = true;
        Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + view);
    }

    /**
     * 退出全屏
     */
    private void quitFullScreen() {
        // Undoes fullScreen(). Removing all views matters: the player view must lose its parent
        // before a later fullScreen() can add it again.
        changeOrientation();
        webView.setVisibility(View.VISIBLE);
        videoContainer.setVisibility(View.VISIBLE);
        flVideoContainer.setVisibility(View.GONE);
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        flVideoContainer.removeAllViews();
        isFullScreen = false;
    }

}
