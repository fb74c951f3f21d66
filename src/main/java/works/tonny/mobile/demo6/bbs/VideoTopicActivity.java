/*
 * Shows one forum post as a video page and handles the player's full-screen mode. It takes the
 * post from the intent, or the cached copy when that copy has a higher version, and fills in the
 * author's face and name. Only for video posts does it go on to wire share, reply, follow, like
 * and favorite, and to play the video in a WebView built from inline HTML. When the HTML5 player
 * asks for full screen, the WebView's chrome client calls fullScreen and quitFullScreen, which
 * swap the page's views for a container holding the player's view. Like and favorite results come
 * back through a view model whose observer redraws the icons and writes the post back to the cache
 * under the key that create() reads.
 */
package works.tonny.mobile.demo6.bbs;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.http.ImageDownLoader;
import works.tonny.mobile.common.utils.Cache;
import works.tonny.mobile.common.utils.DataViewModel;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.TopItem;

public class VideoTopicActivity extends TopicViewActivity {
    private BridgeWebView webView;
    private LinearLayout actionBar, toolBar;
    private ImageView followView;
    private FrameLayout flVideoContainer;
    private RelativeLayout userView;
    private FrameLayout videoContainer;
    private TextView likeCount;
    /**
     * True when the poster image is wider than it is tall. It is set from the asynchronous image
     * callback, so it stays false, and changeOrientation does nothing, until the bitmap has
     * loaded.
     */
    boolean horizontal;

    @Override
    protected void create() {
        setContentView(R.layout.activity_video_topic);
        item = (TopItem) getIntent().getSerializableExtra("data");

        // The cached copy wins only with a strictly higher version: intent version 3 and cache
        // version 5 gives the cached item, while equal versions keep the intent's item.
        TopItem cachedItem = (TopItem) Cache.getExtInstance().getObject("bbs_" + item.getId());
        if (cachedItem != null && cachedItem.getVersion() > item.getVersion())
            item = cachedItem;
        cardId = item.getId();

        activityHelper.setOnClickHandler(R.id.ctn_actionbar, v -> this.finish());

        activityHelper.setImage(R.id.user_face, item.getImg());
        activityHelper.setText(R.id.user_name, item.getNickname());
        // Non-video posts stop here, so the buttons, view model and WebView are never set up and
        // webView stays null; onDestroy checks for this.
        if (item.getIsVideo() == 0)
            return;
        ImageDownLoader.downloadImage(item.getVideoImg(), new ImageDownLoader.onImageLoaderListener() {
            @Override
            public void onImageLoaded(Bitmap bitmap, String url) {
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                // For example, a 1280x720 poster gives true, so full screen later rotates the
                // screen to landscape.
                VideoTopicActivity.this.horizontal = width > height;
            }
        });

        activityHelper.setOnClickHandler(R.id.share, v -> share());
        activityHelper.setOnClickHandler(R.id.reply, v -> reply());

        followView = findViewById(R.id.action);
        followView.setOnClickListener(v -> follow());
        likeCount = findViewById(R.id.like_count);

        likeView = (ImageView) findViewById(R.id.like);
        favoriteView = (ImageView) findViewById(R.id.favorite);

        // Icons are first drawn from the item's current state, before any request has run.
        setLikeImage();
        setFavoriteImage();
        setFollowImage();

        likeView.setOnClickListener(v -> {
            like();
        });

        favoriteView.setOnClickListener(v -> {
            favorite();
        });

        viewModel = ViewModelProviders.of(this).get(DataViewModel.class);

        // Each time the shared data changes, the icons and like count are redrawn and the item is
        // cached under the same "bbs_" key read at the top of create(), so reopening the post can
        // pick it up.
        viewModel.getData().observe(this, data -> {
            setLikeImage();
            setFavoriteImage();
            item.changed();
            Cache.getExtInstance().cache("bbs_" + item.getId(), item);
            invalidateOptionsMenu();
        });

        toolBar = findViewById(R.id.tool_bar);
        actionBar = findViewById(R.id.ctn_actionbar);
        videoContainer = findViewById(R.id.video_container);
        userView = findViewById(R.id.ctn_user);
        flVideoContainer = findViewById(R.id.flVideoContainer);

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes the WebView fetch the video page content fresh each time, not from
        // its cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.setFocusable(false);

        // Without a WebChromeClient the WebView would not call onShowCustomView, so the player's
        // full-screen button would have no effect.
        webChromeClient = new VideoTopicActivity.MyWebChromeClient();
        webView.setWebChromeClient(webChromeClient);

        // The video path is HTML-encoded so quotes or angle brackets in it stay inside the src
        // attribute; String.valueOf turns a null path into the text "null". The video starts
        // muted, autoplays and loops.
        String videoHtml = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "    <body style='background:#000000;padding:0px;margin:0px;'><video muted src=\"" + TextUtils.htmlEncode(String.valueOf(item.getVideoPath())) + "\" autoplay=\"autoplay\"  controls=\"controls\" loop=\"loop\"  width=\"100%;\" style=\"height: 220px;\"></video> </body>\n" +
                "</html>\n";
        // Loaded with a base URL so the "#" in the body style is not read as the start of a fragment.
        webView.loadDataWithBaseURL(null, videoHtml, "text/html", "utf-8", null);

        Log.info(item);
    }

    void follow() {
        // One POST with action "bbsconcern" is used both to follow and to unfollow the post's
        // member; the local state changes only when the server answers success.
        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        requestTask.addParam("action", "bbsconcern");
        requestTask.addParam("memberConcern", item.getMember());
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object response) {
                super.execute(response);
                Map<String, Object> map = JsonParser.toObject((JSONObject) response, "s2m", "body", "tag");
                // On success the flag flips (1 becomes 0, anything else becomes 1) and the icon is
                // redrawn from it.
                if (map != null && "success".equals(map.get("type"))) {
                    if (item.getMyConcern() == 1) {
                        item.setMyConcern(0);
                    } else {
                        item.setMyConcern(1);
                    }
                    setFollowImage();
                } else {
                    // The server's tag value is appended when a tag was parsed; when the map is
                    // null only the fixed text is shown.
                    Toast.makeText(VideoTopicActivity.this, "取消关注失败" + (map == null ? "" : map.get("value")), Toast.LENGTH_SHORT).show();
                }
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setFollowImage() {
        // A concern flag of 1 shows the cancel icon; every other value shows the follow icon.
        if (item.getMyConcern() == 1) {
            followView.setImageResource(R.drawable.ic_cancel_concern);
        } else {
            followView.setImageResource(R.drawable.ic_bbs_concern);
        }
    }

    @Override
    protected void reply() {
        // Reply opens the plain TopicViewActivity with the same item and closes this screen, so
        // going back does not return to the video.
        Map<String, Object> map = new HashMap<>();
        map.put("data", item);
        IntentUtils.startActivity(this, TopicViewActivity.class, map);
        finish();
    }

    @Override
    void setLikeImage() {
        if (item.getMylike() == 1) {
            likeView.setImageResource(R.drawable.ic_topic_liked_white);
        } else {
            likeView.setImageResource(R.drawable.ic_topic_like_white);
        }
    }

    @Override
    void setFavoriteImage() {
        if (item.getMyCollection() == 1) {
            favoriteView.setImageResource(R.drawable.ic_topic_favorited_white);
        } else {
            favoriteView.setImageResource(R.drawable.ic_topic_favorite_white);
        }
        // The like count is refreshed here as well, so every observer callback that calls this
        // method also updates the number.
        likeCount.setText(String.valueOf(item.getLikesnum()));
    }

    @Override
    protected void onDestroy() {
        // webView is null when create() returned early for a non-video post.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Flips between landscape and portrait from the current configuration. Since it is called both
     * on entering and on leaving full screen, the second call undoes the first; posters taller
     * than wide never rotate.
     */
    private void changeOrientation() {
        Log.info(horizontal);
        if (!horizontal)
            return;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 切换到横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // 切换到竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Callback from onShowCustomView; calling onCustomViewHidden asks the WebView to leave full
     * screen, which comes back through onHideCustomView and quitFullScreen.
     */
    WebChromeClient.CustomViewCallback mCallback;
    private MyWebChromeClient webChromeClient;
    private View customView;
    private boolean isFullScreen;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while in full screen only leaves the player's full screen and keeps the activity
        // open.
        if (keyCode == KeyEvent.KEYCODE_BACK && isFullScreen) {
            mCallback.onCustomViewHidden();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Window flags follow the orientation: landscape hides the status bar, and portrait clears
        // that and forces it to show again.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT://切换到竖屏时要关闭全屏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                break;
        }

    }

    /**
     * Assumes the player's custom view is a FrameLayout. It hides every page view, sets the window
     * to full screen and shows the custom view alone in flVideoContainer.
     */
    private void fullScreen(View view, WebChromeClient.CustomViewCallback mCallback) {
        customView = view;

        FrameLayout frameLayout = (FrameLayout) customView;
        for (int i = 0; i < frameLayout.getChildCount(); i++) {
            Log.info(frameLayout.getChildAt(i));
        }
        Log.info(customView.getParent());

        changeOrientation();

        toolBar.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        actionBar.setVisibility(View.GONE);
        userView.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        flVideoContainer.setVisibility(View.VISIBLE);
        flVideoContainer.addView(customView);
        // Kept so the back key can end full screen through the WebView.
        this.mCallback = mCallback;
        // Routes the back key to the full-screen exit instead of closing the screen.
        isFullScreen = true;
        Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + view);
    }

    private void quitFullScreen() {

        changeOrientation();

        toolBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        actionBar.setVisibility(View.VISIBLE);
        userView.setVisibility(View.VISIBLE);
        videoContainer.setVisibility(View.VISIBLE);

        flVideoContainer.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Detaching the player's view here lets the next fullScreen call add it again, since a
        // view cannot be added while it still has a parent.
        flVideoContainer.removeAllViews();
        isFullScreen = false;
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Our layout is switched before the superclass handler runs.
            fullScreen(view, callback);
            super.onShowCustomView(view, callback);
        }


        //退出全屏

        @Override
        public void onHideCustomView() {
            // Restores the page and rotation first, then lets the superclass finish.
            quitFullScreen();
            super.onHideCustomView();
        }
    }
}
