/*
 * Shows one forum topic as a web page in a BridgeWebView and lets the user like, favorite, pin,
 * unpin, delete, reply to and share it. create() reads the TopItem from the intent, prefers a
 * newer cached copy, wires the toolbar and a script "reply" handler, and loads the page through
 * create(title, itemUrl). Like, favorite and pin requests post to one submit endpoint; on a
 * success reply they flip a flag on the shared item and push it into the DataViewModel. The
 * observer then redraws the icons, re-caches the item and rebuilds the options menu.
 * MyWebChromeClient hands the page's full-screen video view to fullScreen and quitFullScreen,
 * which swap it with the web view and may rotate the screen when the downloaded cover image is
 * wider than tall.
 */
package works.tonny.mobile.demo6.bbs;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.ExceptionHandler;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.http.CookieStoreHandler;
import works.tonny.mobile.common.http.ImageDownLoader;
import works.tonny.mobile.common.utils.Cache;
import works.tonny.mobile.common.utils.DataViewModel;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.ImageTools;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.TopItem;
import works.tonny.mobile.demo6.WebActivity;
import works.tonny.mobile.utils.PermissionUtil;

public class TopicViewActivity extends WebActivity implements Authed {
    /**
     * Bridge web view that renders the topic and receives the "reply" message from the page's
     * script.
     */
    private BridgeWebView webView;
    /**
     * Page address: first resolved through Application.getUrl for the initial load, then
     * overwritten by create() with the item's own URL, which reload() and reply() use.
     */
    private String url;
    protected ImageView likeView;
    protected ImageView favoriteView;
    /**
     * Its data changes trigger the redraw-and-cache observer registered in create().
     */
    protected DataViewModel<TopItem> viewModel;
    /**
     * The topic on screen; like, favorite and top responses change it in place before calling
     * setData, so the observer and the menu read the updated flags.
     */
    protected TopItem item;
    /**
     * Card id sent with every submit request; see the derivation in create().
     */
    protected String cardId;
    /**
     * Built on the first reply() and reused after that.
     */
    protected ReplyDialog dialog;

    // 图片视频宽高度
    boolean horizontal;

    /**
     * Hidden while a video is full screen and shown again when it leaves.
     */
    private ConstraintLayout toolBar;
    // webView 客户端对象
    private MyWebChromeClient webChromeClient;
    // 容器
    private FrameLayout flVideoContainer;
    // 全屏标志
    private boolean isFullScreen;
    // 退出全屏的回调参数
    WebChromeClient.CustomViewCallback mCallback;

    /** The screen a topic opens in: the player of a video topic, else this one. */
    public static Class<? extends TopicViewActivity> viewClass(TopItem item) {
        // Only an isVideo flag equal to 1 picks the video screen; 0 or any other value opens this
        // class.
        return item.getIsVideo() == 1 ? VideoTopicActivity.class : TopicViewActivity.class;
    }

    /**
     * Inflates the layout and configures the web view for scripts, no cache, wide viewport and
     * zoom. It installs the video client, copies the matching stored cookies into the WebView
     * cookie store and only then loads the page. The cookies have to be set before loadUrl so that
     * the first request already carries the session.
     */
    @Override
    protected void create(String title, String itemUrl) {
        setContentView(getContentLayout());   //设置内容视图

        actionBar.setTitle(title);

        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load, reload() included, fetch fresh content from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // 支持viewport
        webSettings.setUseWideViewPort(true);
        // 页面缩放至适应屏幕宽度
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        // 设置排版
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // WebView 不获取焦点
        webView.setFocusable(false);
        // 处理视频
        webChromeClient = new MyWebChromeClient();
        // Without this client, an HTML5 video in the page could not reach fullScreen and
        // quitFullScreen.
        webView.setWebChromeClient(webChromeClient);

        // title左边箭头
        getActionBarWrapper().setDisplayHomeAsUpEnabled(true);

        // The same address serves for the cookie lookup and the load; HttpUrl.get throws
        // IllegalArgumentException on a malformed URL, so this must yield an absolute http or
        // https address.
        url = Application.getUrl(itemUrl);
        CookieManager cookieManager = CookieManager.getInstance();
        // Only the cookies of the page's own host and path go to the page.
        for (HttpCookie cookie : CookieStoreHandler.getInstance().get(HttpUrl.get(url).uri())) {
            // Each cookie is written as a bare name=value pair against url, so the stored cookie's
            // other attributes are not passed on.
            cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue());
        }
        webView.loadUrl(url, headers());
    }

    /**
     * Reloads the current url with the same headers as the first load.
     */
    @Override
    public void reload() {
        webView.loadUrl(url, headers());
    }

    /**
     * Forwards the result to PermissionUtil so the storageResult passed in create() gets
     * passPermissions or forbidPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }


    /**
     * The intent extra "data" must hold a TopItem; a null extra throws at item.getType(). The page
     * load runs before the cache check, so it uses the intent's type as title and the intent's
     * URL.
     */
    @Override
    protected void create() {
        item = (TopItem) getIntent().getSerializableExtra("data");
        create(item.getType(), item.getUrl());
        // 最新的
        TopItem topItem = (TopItem) Cache.getExtInstance().getObject("bbs_" + item.getId());
        if (topItem != null) {
            if (topItem.getVersion() > item.getVersion()) {
                item = topItem;
            }
        }

        url = item.getUrl();
        Log.info(url);
        // Takes everything after the first "id=", e.g. "card.jsp?id=42&x=1" gives "42&x=1"; with
        // no "id=" substringAfter returns an empty string.
        cardId = StringUtils.substringAfter(url, "id=");

        activityHelper.setOnClickHandler(R.id.share, v -> share());
        activityHelper.setOnClickHandler(R.id.reply, v -> reply());

        toolBar = findViewById(R.id.tool_bar);
        webView = findViewById(R.id.web_view);

        // Only video topics with a cover image ask for storage; on grant, download() fetches the
        // cover to learn its shape, which later decides whether full screen rotates.
        if (item.getIsVideo() == 1 && StringUtils.isNotEmpty(item.getVideoImg())) {
            PermissionUtil.getInstance().checkPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, "\u76f8\u673a\u76f8\u518c\u5b58\u50a8\u6743\u9650\u4f7f\u7528\u8bf4\u660e\uff1a\u7528\u4e8e\u62cd\u7167\u3001\u5f55\u5236\u89c6\u9891\u53d1\u5e03\u56fe\u7247\u89c6\u9891\u5e16\u5b50\u7b49\u573a\u666f", storageResult);
        }

        likeView = findViewById(R.id.like);
        favoriteView = findViewById(R.id.favorite);

        // Drawn from item after a possible swap to the cached copy.
        setLikeImage();
        setFavoriteImage();

        likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like();
            }
        });

        favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favorite();
            }
        });

        // The observer ignores its argument and works on the activity's item, which the request
        // callbacks already changed. It calls changed() on it before caching, then
        // invalidateOptionsMenu() so onCreateOptionsMenu reruns against the new flags.
        viewModel = ViewModelProviders.of(this).get(DataViewModel.class);
        viewModel.getData().observe(this, new Observer<TopItem>() {
            @Override
            public void onChanged(TopItem item) {
                setLikeImage();
                setFavoriteImage();

                TopicViewActivity.this.item.changed();
                Cache.getExtInstance().cache("bbs_" + TopicViewActivity.this.item.getId(), TopicViewActivity.this.item);

                invalidateOptionsMenu();
            }
        });

        // 接收js消息
        webView.registerHandler("reply", new BridgeHandler() {
            @Override
            public void handler(String s, CallBackFunction callBackFunction) {
                String msg = "\u6211\u8981\u56de\u590d\u4f60\u4e86\uff1a" + s;
                try {
                    // The page must send a JSON object with an "id"; a non-JSON payload or a
                    // missing id throws JSONException, which is handled without opening anything.
                    // The reply list gets that id and the item's delete flag as text, e.g. "1".
                    JSONObject data = new JSONObject(s);
                    IntentUtils.startActivity(TopicViewActivity.this, TopicReplyListActivity.class, "id", data.getString("id"), "isDelete", String.valueOf(TopicViewActivity.this.item.getIsdelete()));
                } catch (JSONException e) {
                    ExceptionHandler.handle(e);
                }
            }
        });

        // Must be found before MyWebChromeClient calls fullScreen, which adds the video view to
        // it.
        flVideoContainer = (FrameLayout) findViewById(R.id.flVideoContainer);
    }


    /**
     * Callbacks that PermissionUtil runs after the storage check in create(): a grant leads to
     * download(), a denial shows a toast.
     */
    PermissionUtil.IPermissionsResult storageResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissions() {
            download();
        }

        @Override
        public void forbidPermissions() {
            Toast.makeText(TopicViewActivity.this, "\u60a8\u672a\u6388\u6743\u8bbf\u95ee\u7167\u7247!", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Drops any cache entry keyed by the cover URL so the image is fetched again. horizontal stays
     * false until the listener runs; it is then true only when width exceeds height, e.g. 1280x720
     * gives true and 720x720 gives false.
     */
    private void download() {
        Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + item.getVideoImg());
        Cache.getExtInstance().remove(item.getVideoImg());

        ImageDownLoader.downloadImage(item.getVideoImg(), new ImageDownLoader.onImageLoaderListener() {

            @Override
            public void onImageLoaded(Bitmap bitmap, String url) {

                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                // Every download writes the same file, replacing the previous cover.
                File photoFile = FileUtils.getExternalCacheDir("/csv/videoImage.jpg");
                ImageTools.savePhoto(bitmap, photoFile);
                Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + url);
                Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + width);
                // The rotation is only logged; horizontal comes from the raw bitmap width and
                // height.
                int rotate = TopicViewActivity.readPictureDegree(photoFile.getAbsolutePath());
                Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + rotate);
                Log.info(height);
                horizontal = width > height;
            }
        });
    }

    /**
     * 读取照片旋转角度
     *
     * @param path 照片路径
     * @return 角度
     */
    public static int readPictureDegree(String path) {
        // Maps the EXIF orientation tag to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180 and
        // ROTATE_270 gives 270. A missing tag (read as ORIENTATION_NORMAL), any other value or an
        // unreadable file gives 0.
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    void setLikeImage() {
        // The filled icon only for a flag equal to 1; any other value shows the plain one.
        if (item.getMylike() == 1)
            likeView.setImageResource(R.drawable.ic_topic_liked);
        else
            likeView.setImageResource(R.drawable.ic_topic_like);
    }

    void setFavoriteImage() {
        // Same rule as setLikeImage, applied to the myCollection flag.
        if (item.getMyCollection() == 1)
            favoriteView.setImageResource(R.drawable.ic_topic_favorited);
        else
            favoriteView.setImageResource(R.drawable.ic_topic_favorite);
    }

    /***
     * 点赞/取消赞
     */
    void like() {
        // The reply is read at s2m/body/tag, and only a tag whose type is "success" changes the
        // item, e.g. mylike 0 with 12 likes becomes 1 with 13. Otherwise a toast shows the failure
        // text plus the tag's value, or nothing after the text when there is no tag.
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_topic_submit), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "bbsliked");
        task.addParam("likeType", "0");
        task.addParam("objectId", cardId);

        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                Map<String, Object> map = JsonParser.toObject((JSONObject) result, "s2m", "body", "tag");
                if (map != null && "success".equals(map.get("type"))) {
                    if (TopicViewActivity.this.item.getMylike() == 0) {
                        TopicViewActivity.this.item.setMylike(1);
                        TopicViewActivity.this.item.setLikesnum(item.getLikesnum() + 1);
                    } else {
                        TopicViewActivity.this.item.setMylike(0);
                        TopicViewActivity.this.item.setLikesnum(item.getLikesnum() - 1);
                    }
                    // setData makes the observer redraw the icons, re-cache the item and rebuild
                    // the menu.
                    viewModel.setData(item);
                } else {
                    Toast.makeText(TopicViewActivity.this, "\u70b9\u8d5e\u5931\u8d25" + (map != null ? map.get("value") : ""), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks instead of
        // waiting in the serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * 收藏/取消收藏
     */
    void favorite() {
        // Same request and reply shape as like() with action bbscollection; success turns a 0 into
        // 1 and any other value into 0, with no count to adjust.
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_topic_submit), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "bbscollection");
        task.addParam("cardId", cardId);

        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                Map<String, Object> map = JsonParser.toObject((JSONObject) result, "s2m", "body", "tag");
                if (map != null && "success".equals(map.get("type"))) {
                    TopicViewActivity.this.item.setMyCollection(TopicViewActivity.this.item.getMyCollection() == 0 ? 1 : 0);
                    viewModel.setData(item);
                } else {
                    Toast.makeText(TopicViewActivity.this, "\u6536\u85cf\u5931\u8d25" + (map != null ? map.get("value") : ""), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void top(boolean pin) {
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_topic_submit), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        // true sends topcard and false sends notopcard.
        task.addParam("action", pin ? "topcard" : "notopcard");
        task.addParam("cardId", cardId);
        // Action label reused in both the success and the failure toast.
        String doing = pin ? "\u7f6e\u9876" : "\u53d6\u6d88\u7f6e\u9876";

        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                Map<String, Object> map = JsonParser.toObject((JSONObject) result, "s2m", "body", "tag");
                if (map != null && "success".equals(map.get("type"))) {
                    // The flag is toggled from its current value; pin only chose the action sent.
                    TopicViewActivity.this.item.setIstop(TopicViewActivity.this.item.getIstop() == 0 ? 1 : 0);
                    viewModel.setData(item);
                    Toast.makeText(TopicViewActivity.this, "\u5df2" + doing, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TopicViewActivity.this, doing + "\u5931\u8d25" + (map != null ? map.get("value") : ""), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void delete() {
        // Success shows a toast and finishes the activity; a non-success tag or an HTTP failure
        // shows a failure toast and keeps the screen open.
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_topic_submit), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "deletecard");
        task.addParam("cardId", cardId);

        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void beforeRequest(HttpRequest httpRequest) {
                super.beforeRequest(httpRequest);
            }

            @Override
            public void execute(Object result) {
                super.execute(result);
                Map<String, Object> map = JsonParser.toObject((JSONObject) result, "s2m", "body", "tag");
                if (map != null && "success".equals(map.get("type"))) {
                    Toast.makeText(TopicViewActivity.this, "\u5220\u9664\u6210\u529f", Toast.LENGTH_SHORT).show();
                    TopicViewActivity.this.finish();
                } else {
                    Toast.makeText(TopicViewActivity.this, "\u5220\u9664\u5931\u8d25" + (map != null ? map.get("value") : ""), Toast.LENGTH_SHORT).show();
                }
            }

            // Covers a failed HTTP status, which the other requests in this class do not override.
            @Override
            public void executeFailure(int statusCode) {
                super.executeFailure(statusCode);
                Toast.makeText(TopicViewActivity.this, "\u5220\u9664\u5931\u8d25", Toast.LENGTH_SHORT).show();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delete shows only when isdelete equals 1; top and untop show together only when istop
        // equals 1 and are hidden together otherwise. The observer's invalidateOptionsMenu reruns
        // this after each change.
        getMenuInflater().inflate(R.menu.menu_topic_view, menu);

        if (item.getIsdelete() == 1)
            menu.findItem(R.id.delete).setVisible(true);
        else
            menu.findItem(R.id.delete).setVisible(false);

        if (item.getIstop() == 1) {
            menu.findItem(R.id.top).setVisible(true);
            menu.findItem(R.id.untop).setVisible(true);
        } else {
            menu.findItem(R.id.top).setVisible(false);
            menu.findItem(R.id.untop).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Top and untop send at once, while delete asks first and only the positive button calls
        // delete(); every item, home-up included, still reaches super.
        switch (menuItem.getItemId()) {
            case R.id.delete:
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("\u662f\u5426\u786e\u5b9a\u5220\u9664\uff1f")//设置对话框的标题
                        //设置对话框的按钮
                        .setNegativeButton("\u5426", (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                        })
                        .setPositiveButton("\u662f", (dialogInterface, i) -> {
                            // delete() starts an asynchronous request, so the dialog closes
                            // without waiting for its answer.
                            delete();
                            dialogInterface.dismiss();
                        })
                        .create();
                dialog.show();

                break;
            case R.id.top:
                top(true);
                break;
            case R.id.untop:
                top(false);
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }


    protected void reply() {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", url);
        params.put("action", "addreplyMessage");
        params.put("cardId", cardId);
        // mode="reply"
        params.put("mode", "reply");

        // Created once with the card id and reused on later taps.
        if (dialog == null)
            dialog = new ReplyDialog(this, "addreplyMessage", cardId, "reply");
        dialog.show();

        // Runs after show() so the dialog's layout exists when layout_chat is looked up.
        slideToUp(dialog.getWindow().findViewById(R.id.layout_chat));
    }

    /**
     * 从底部向上滑入显示
     *
     * @param view
     */
    public static void slideToUp(View view) {
        // Offsets are fractions of the view's own size: it starts one full height below its place
        // (Y 1.0) and moves to 0 over 200 ms; fill-after keeps it at the end position.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        view.startAnimation(animation);
    }

    protected void share() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "\u5206\u4eab");
        // Link built from the item id, e.g. id 42 ends in fxcardinfo.jsp?id=42, placed after the
        // topic name and a blank line.
        intent.putExtra(Intent.EXTRA_TEXT, item.getName() + "\n\n" + CSVApplication.getUrl("/jsp/csvclub/csvclient/fxcardinfo.jsp?id=" + item.getId()));
        intent.setType("text/plain-list");
        // Sent as a plain ACTION_SEND intent, with no chooser wrapped around it.
        startActivityForResult(intent, 1);
    }


    @Override
    protected int getContentLayout() {
        return R.layout.activity_topic_view;
    }


    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Releases the WebView's resources before the activity is torn down; the null check
            // covers a view never set.
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * 屏幕旋转
     */
    private void changeOrientation() {
        // Rotates only for wide covers, as set by download(). Each call switches to whichever of
        // portrait and landscape the current configuration is not, so one call on entering and one
        // on leaving full screen bring the screen back to where it started.
        if (!horizontal) {
            return;
        }

        // 说明设备方向为竖向
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 设置设备为横向
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按返回键 退出全屏
        if (keyCode == KeyEvent.KEYCODE_BACK && isFullScreen) {
            // Back while a video is full screen only ends full screen through the page's callback
            // and is consumed, so the activity stays open.
            mCallback.onCustomViewHidden();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape forces the fullscreen window flag and portrait removes it; any other
        // orientation leaves the flags as they are.
        switch (newConfig.orientation) {
            // 横屏
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            // 竖屏
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
        }
        Log.info("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx" + this);
    }

    /**
     * 实现全屏的方法
     *
     * @param view
     */
    private void fullScreen(View view, WebChromeClient.CustomViewCallback callback) {
        // 横竖屏
        Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + view);
        // Swaps the page for the video: the action bar, toolbar and web view are hidden, the
        // window goes fullscreen and the video view goes into the container. The callback is kept
        // so back can end full screen, and isFullScreen, read by onKeyDown, is set last.
        changeOrientation();

        // 影藏ActionBar
        getActionBarWrapper().hide();

        // 修改webView满屏
        toolBar.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        // 设置全屏属性
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 添加视频view
        flVideoContainer.setVisibility(View.VISIBLE);
        flVideoContainer.addView(view);
        // 改变状态
        this.mCallback = callback;

        isFullScreen = true;
        Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + view);
    }

    /**
     * 实现非全屏的方法
     */
    private void quitFullScreen() {
        // Reverses fullScreen; the second changeOrientation call switches back to the orientation
        // held before.
        changeOrientation();
        // 显示ActionBar
        getActionBarWrapper().show();
        // 修改webView非满屏
        toolBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        // 清除全屏属性
        flVideoContainer.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 移除视频view
        flVideoContainer.removeAllViews();
        // removeAllViews above drops the old video view, so a later fullScreen can add a view
        // without it already having a parent, which addView would reject.
        isFullScreen = false;
    }


    /**
     * Routes the page's show and hide of its custom full-screen view to the activity before the
     * default WebChromeClient handling.
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            TopicViewActivity.this.fullScreen(view, callback);
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            TopicViewActivity.this.quitFullScreen();
            super.onHideCustomView();
        }
    }

}
