package works.tonny.mobile.demo6.video;

import android.content.Intent;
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

public class VideoRecordConfirmActivity extends WebViewActivity {

    private String data;

    private BridgeWebView webView;

    WebChromeClient.CustomViewCallback mCallback;

    private View dynView;

    private FrameLayout videoContainer;

    @Override
    protected void create() {
        setContentView(R.layout.activity_video_confirm_html);
        String video = getIntent().getStringExtra("video");
        Log.info(video);
        // A missing extra is treated as empty text so the startsWith check below cannot throw.
        if(video==null){
            video = "";
        }
        if(!video.startsWith("https://")){
            this.data = "https://"+video;
        }else{
            this.data = video;
        }

        getActionBarWrapper().hide();
        // Both buttons return an empty result intent and close, so the caller tells them apart
        // only by the result code.
        activityHelper.setOnClickHandler(R.id.yes, v -> {
            setResult(RESULT_OK, new Intent());
            VideoRecordConfirmActivity.this.finish();
        });
        activityHelper.setOnClickHandler(R.id.no, v -> {
            setResult(RESULT_CANCELED, new Intent());
            VideoRecordConfirmActivity.this.finish();
        });


        videoContainer = (FrameLayout) findViewById(R.id.video_container);
        // flVideoContainer receives the player's full-screen view, while videoContainer and the
        // WebView are hidden during full screen.
        flVideoContainer = (FrameLayout) findViewById(R.id.flVideoContainer);

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存
        webView.setVerticalScrollBarEnabled(false);// 不显示垂直滚动条
        webView.setHorizontalScrollBarEnabled(false);// 不显示水平滚动条
        webView.getSettings().setAllowFileAccess(true);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        webView.setFocusable(false);
        webChromeClient = new MyWebChromeClient();
        webView.setWebChromeClient(webChromeClient);
        // Subclassing BridgeWebViewClient keeps the JS bridge working, and only request
        // interception is overridden.
        webView.setWebViewClient(new BridgeWebViewClient(webView){
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if(!url.startsWith("https://")) return super.shouldInterceptRequest(webView, request);
                String path = StringUtils.substringAfter(url, "https://");
                Log.info(url+" "+path);
                // 本地存储的视频文件直接从文件系统读取
                if(url.startsWith("https://storage/")){
                    try {
                        String basePath = new File("/storage").getCanonicalPath() + File.separator;
                        File file = new File("/"+path.trim());
                        if (file.getCanonicalPath().startsWith(basePath)) {
                            FileInputStream fileInputStream = new FileInputStream(file);
                            // Every file served this way is typed video/mp4, whatever its
                            // extension.
                            return new WebResourceResponse("video/mp4","UTF-8",fileInputStream);
                        }
                    } catch (FileNotFoundException e) {
                        // A missing or unreadable file is only logged, and the request then falls
                        // through to default loading below.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return super.shouldInterceptRequest(webView, request);
            }
        });

        try {
            webView.loadUrl(CSVApplication.getUrl(R.string.url_video_play)+"?"+ URLEncoder.encode(data,"utf-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // init runs before the cache directory lookup, and mkdirs makes sure a video subfolder
        // exists in the external cache.
        FileUtils.init(this);
        FileUtils.getExternalCacheDir(File.separator+"video"+File.separator).mkdirs();

        // Bridge handlers answer events that the player page sends by name; only errorOnPlay does
        // anything, logging its payload, while the other three accept their events and ignore
        // them.
        webView.registerHandler("errorOnPlay", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.info(data);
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
        webView.registerHandler("playEnded", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
    }

    private MyWebChromeClient webChromeClient;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes and consumes the event, reporting a result that is neither confirm nor
        // cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_FIRST_USER);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private long mExitTime;

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy; the null check covers the case where
        // create never reached the WebView lookup.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    private FrameLayout flVideoContainer;

    /**
     * When true, entering and leaving full screen each flip the orientation; it starts false, so
     * by default the orientation is left alone.
     */
    boolean horizontal = false;

    boolean isFullScreen = false;

    /**
     * Requests the opposite of the current orientation: portrait goes to landscape, and anything
     * else goes to portrait. Because it is called both on entering and on leaving full screen, the
     * two calls return to the starting orientation.
     */
    private void changeOrientation() {
        Log.info(horizontal);
        if(!horizontal) return ;
        int ori = getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void fullScreen(View view, WebChromeClient.CustomViewCallback callback) {
        dynView = view;
        // The custom view from WebChromeClient is cast to FrameLayout, so any other view type
        // would throw here.
        FrameLayout f = (FrameLayout)dynView;
        for(int i=0;i<f.getChildCount();i++){
            Log.info(f.getChildAt(i));
        }
        Log.info(dynView.getParent());

        // The page is hidden and the window flag set before the view is added, and the callback is
        // kept in mCallback for the duration of full screen.
        changeOrientation();

        webView.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        flVideoContainer.setVisibility(View.VISIBLE);
        flVideoContainer.addView(dynView);
        mCallback = callback;
        isFullScreen = true;
        Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+view);
    }


    /**
     * Undoes fullScreen; removeAllViews detaches the player's view so a later onShowCustomView can
     * add a view again, because addView throws for a view that still has a parent.
     */
    private void quitFullScreen() {
        changeOrientation();

        webView.setVisibility(View.VISIBLE);
        videoContainer.setVisibility(View.VISIBLE);
        flVideoContainer.setVisibility(View.GONE);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        flVideoContainer.removeAllViews();
        isFullScreen = false;
    }

    /**
     * Sends the WebView's full-screen enter and exit events to fullScreen and quitFullScreen, and
     * does the activity's layout changes before the default handling.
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
        public void onPermissionRequest(PermissionRequest request) {
            // Permission requests get only the default handling, followed by a log line.
            super.onPermissionRequest(request);
            Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<");
        }
    }
}
