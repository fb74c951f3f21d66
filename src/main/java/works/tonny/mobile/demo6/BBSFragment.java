/*
 * Forum home tab that shows a banner, a grid of boards and a list of top topics, drawing first
 * from files in the external cache and then from the server. On view creation a background task
 * posts message 0 to handler, whose callback builds all three sections from the cache on the
 * handler's looper. request() fetches the board list, writes each section's data back to its cache
 * file and rebinds it, stores whether posting needs review and reports the refresh as finished to
 * the pull listener. onPause cancels the latest request.
 */
package works.tonny.mobile.demo6;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.ExceptionHandler;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.http.ImageDownLoader;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.common.utils.IOUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.AbstractFragment;
import works.tonny.mobile.common.widget.DataViewV4;
import works.tonny.mobile.common.widget.ImagePagerView;
import works.tonny.mobile.common.widget.LoadingDialog;
import works.tonny.mobile.common.widget.Refreshable;
import works.tonny.mobile.demo6.bbs.TopicListActivity;
import works.tonny.mobile.demo6.bbs.TopicViewActivity;

public class BBSFragment extends AbstractFragment implements Refreshable {

    public static final String PATH = "/bbs";
    private DataViewV4 listFragment;
    private ImagePagerView banner;
    private RequestTask requestTask;
    private Context container;
    private Refreshable.OnTouchListener onTouchListener;


    @Override
    public void onCreateView(View rootView, Bundle savedInstanceState) {
        container = getActivity();
        onTouchListener = new Refreshable.OnTouchListener();
        // Pull-to-refresh on the scroll view inside index_parent calls back into this fragment as
        // a Refreshable.
        onTouchListener.bindView(this, (ViewGroup)rootView.findViewById(R.id.index_parent), rootView.findViewById(R.id.scrollView));

        // The task only forwards to handler, so initViews runs on the looper of the thread that
        // built this fragment, not in the background.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                handler.sendEmptyMessage(0);
                return null;
            }
        }.execute();
        onTouchListener.refresh();
    }

    /**
     * A failure while reading or binding cached data is passed to ExceptionHandler instead of
     * being thrown out of the callback.
     */
    Handler handler = new Handler(msg -> {
        try {
            initViews();
        } catch (Exception e) {
            ExceptionHandler.handle(getActivity(), e);
        }
        return false;
    });

    private void initViews() {
        // One transaction collects the list fragment replace queued in loadTop; it is committed
        // once after all three sections are built, allowing state loss so a commit after the
        // activity saved its state does not throw.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        loadBanner();
        loadBoard();
        loadTop(ft);
        ft.commitAllowingStateLoss();
    }

    private void loadBanner() {
        long start = System.currentTimeMillis();
        // Reads the list last written by refreshBanner; the elapsed read time is logged.
        ArrayList<Map<String, Object>> data = (ArrayList<Map<String, Object>>) IOUtils.getCachedObject(FileUtils.getExternalCacheDir("/bbs_banner"));
        Log.error(">>>>>>>" + (System.currentTimeMillis() - start));
        banner = (ImagePagerView) rootView.findViewById(R.id.bbs_banner);
        banner.setContext(getActivity());
        banner.setTitle("焦点");
        banner.setDotBImageId(R.drawable.ic_imagepager_zone_b);
        banner.setDotFImageId(R.drawable.ic_imagepager_zone_f);
        banner.setGravityHorizontal(Gravity.RIGHT);
        banner.setWebviewEntity(data, ImageView.ScaleType.FIT_XY, false, true);
    }

    private void refreshBanner(ArrayList<Map<String, Object>> data, FragmentTransaction ft) {
        try {
            // Written before binding so the next cold start can show this banner from the cache
            // before the server answers.
            IOUtils.cacheObject(data, FileUtils.getExternalCacheDir("/bbs_banner"));
            bindData(banner, data);
        } catch (IOException e) {
            Log.error(e);
        }

    }

    private void loadBoard() {

        // Cached board list written by refreshBoard; an absent cache is treated as an empty list,
        // giving zero rows.
        List<Map<String, Object>> data = (List<Map<String, Object>>) IOUtils.getCachedObject(FileUtils.getExternalCacheDir("/bbs_board"));

        if (data == null) {
            data = new ArrayList<>();
        }

        ViewGroup matchIcons = (ViewGroup) rootView.findViewById(R.id.match_icons);

        // Clears earlier rows so running this again after a refresh rebuilds the grid instead of
        // appending to it.
        matchIcons.removeAllViews();

        // Four boards per row, rounding up: 9 boards give ceil(2.25) = 3 rows.
        int row = (int) Math.ceil(data.size() / 4.0f);
        LinearLayout[] linearLayouts = new LinearLayout[row];
        for (int n = 0; n < row; n++) {
            linearLayouts[n] = new LinearLayout(getActivity());
            linearLayouts[n].setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            matchIcons.addView(linearLayouts[n], n, params);
        }

        // 增加动态数据
        for (int n = 0; data != null && n < data.size(); n++) {
            View view = getLayoutInflater().inflate(R.layout.bbs_board_item, null);
            ImageView image = (ImageView) view.findViewById(R.id.bbs_board_icon);
            TextView name = (TextView) view.findViewById(R.id.bbs_board_name);
            Map<String, Object> item = data.get(n);
            // The bitmap arrives later through the callback and is set on the image view captured
            // for this item.
            ImageDownLoader.downloadImage((String) item.get("img"), (bitmap, imageUrl) -> {
                image.setImageBitmap(bitmap);
            });
            name.setText((String) item.get("name"));

            // Weight 1 on every cell shares a row's width equally; a last row holding one board
            // gives that board the whole width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

            params.setMargins(1, 1, 1, 1);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The board's whole map is passed to the topic list screen.
                    IntentUtils.startActivity((AbstractActivity) getActivity(), TopicListActivity.class, item);
                }
            });
            // Item n goes to row floor(n / 4): boards 0 to 3 fill row 0 and board 8 opens row 2.
            linearLayouts[(int) Math.floor(n / 4.0f)].addView(view, params);
        }
    }

    private void refreshBoard(ArrayList<Map<String, Object>> data, FragmentTransaction ft) {
        try {
            // The cache must be written before bindData, because its callback runs loadBoard,
            // which rebuilds the grid from this cache file rather than from data.
            IOUtils.cacheObject(data, FileUtils.getExternalCacheDir("/bbs_board"));
            bindData("board", params -> {
                loadBoard();
            });
        } catch (IOException e) {
            ExceptionHandler.handle(getActivity(), e);
        }
    }

    private void refreshTop(List<Map<String, Object>> data, FragmentTransaction ft) {
        try {
            IOUtils.cacheObject(data, FileUtils.getExternalCacheDir("/bbs_top"));
            bindData(listFragment, data);
        } catch (IOException e) {
            Log.error(e);
        }

    }
    // 综合的最顶部栏目
    private void loadTop(FragmentTransaction ft) {
        ArrayList<Map<String, Object>> data = (ArrayList<Map<String, Object>>) IOUtils.getCachedObject(FileUtils.getExternalCacheDir("/bbs_top"));
        // A null cache becomes an empty list so the list fragment is still created and placed.
        if (data == null) {
            data = new ArrayList<>();
        }

        // Each cached entry is treated as an IDLinkedHashMap and changed in place: "top" gets a
        // drawable id chosen by whether isEssential contains 是, and "title" copies "type".
        for (IDLinkedHashMap item : (ArrayList<IDLinkedHashMap>) (ArrayList) data) {
            if (item.get("isEssential").toString().contains("是")) {
                item.put("top", R.drawable.bbs_top);
            } else {
                item.put("top", R.drawable.blank);
            }
            item.put("title", item.get("type"));
        }
        listFragment = DataViewV4.newInstance(data, R.layout.item_bbs_topic);
        // Keys of each item map to the views in item_bbs_topic that show their values.
        Map<String, Integer> mapping = new HashMap<>();
        mapping.put("name", R.id.list_item_title);
        mapping.put("date", R.id.match_date);
        mapping.put("num", R.id.match_reply);
        mapping.put("nickname", R.id.match_nick);
        mapping.put("img", R.id.list_item_image);
        mapping.put("top", R.id.top);
        mapping.put("updateMember", R.id.match_updatemember);
        listFragment.setMapping(mapping);
        // Only queued on ft; the fragment appears once initViews commits the transaction.
        ft.replace(R.id.list_top, listFragment);

        listFragment.setItemClickListener((view, position) -> {
            // Reads the adapter's current data, so after refreshTop rebinds, the position indexes
            // the new list.
            Map<String, Object> item = (Map<String, Object>) listFragment.getAdapter().getData().get(position);
            Log.info(item);
            startActivity(IntentUtils.newInstance(getActivity(), TopicViewActivity.class, item));
        });
    }

    @Override
    public void request() {
        // A new task on each call; the field keeps the latest so onPause can cancel it.
        requestTask = new RequestTask(Application.getUrl(R.string.url_board_list), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {

            private final LoadingDialog loadingDialog = LoadingDialog.newInstance(getActivity());

            @Override
            public void beforeRequest(HttpRequest request) {
                loadingDialog.show();
            }

            @Override
            public void execute(Object response) {
                loadingDialog.dismiss();
                JSONObject respJson = (JSONObject) response;

                // A server error arrives under s2m.body.tag with type "error"; its value is shown
                // as a toast and nothing is cached or rebound.
                Map<String, Object> err = JsonParser.toObject(respJson, "s2m", "body", "tag");
                if (err != null && "error".equals(err.get("type"))) {
                    Toast.makeText(getActivity(), (String) err.get("value"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Passed to the refresh helpers but committed only near the end of this method.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // banner
                refreshBanner(JsonParser.toList(respJson, "data", "images", "image"), ft);
                // 版块列表
                refreshBoard(JsonParser.toList(respJson, "data", "list", "item"), ft);
                // top
                refreshTop(JsonParser.toList(respJson, "data", "top", "item"), ft);

                Map<String, Object> data = JsonParser.toObject(respJson, "data", "menu");
                Log.info(data);
                // Only the exact string "1" turns review on; any other value or a missing key
                // stores false.
                boolean bbscheck = "1".equals(data.get("ischeck")) ? true : false;
                CSVApplication.saveToSharedPreferences("bbscheck", bbscheck); // 是否需要审核
                Log.info(data.get("ischeck") + ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + bbscheck);

                // The options menu is rebuilt only when review is on.
                if (bbscheck) { //刷新ActionBar 控制是否显示发表主题按钮
                    getActivity().invalidateOptionsMenu();
                }

                ft.commitAllowingStateLoss();

                // Tells the pull listener that the refresh has finished.
                onTouchListener.refreshed();
            }

            @Override
            public void executeFailure(int statusCode) {
                loadingDialog.dismiss();
                Log.info(Application.getUrl(R.string.url_board_list));
                // A 401 gets its own message; every other status shows the cannot-connect message
                // followed by the request url.
                if (statusCode == 401) {
                    Toast.makeText(getActivity(), "不允许访问", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "无法连接服务器" + Application.getUrl(R.string.url_board_list), Toast.LENGTH_SHORT).show();
                }
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (requestTask != null) {
            // Cancels the latest request task, if one was started.
            requestTask.cancel();
        }
    }

    @Override
    protected int getRootLayout() {
        return R.layout.bbs_fragment;
    }

    @Override
    public String getRefreshId() {
        return "bbs";
    }

    @Override
    public String getTitle() {
        return "论坛";
    }
}
