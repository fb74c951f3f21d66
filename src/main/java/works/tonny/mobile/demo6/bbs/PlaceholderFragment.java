/*
 * Shows one forum column as a scrollable list of top items, with pull-to-refresh, load-more and a
 * survey banner. The column URL comes either from the fragment arguments or from a Column handed
 * over later, and observers on PageViewModel start a request once that URL arrives. request posts
 * to the URL and splits the response into tools, survey, menu permissions, a next-page URL and top
 * items. These go into the caches, BbsInstance and the view models. The ColumnTopViewModel
 * observer then pushes the item list into the adapter. For section 0 the first request also builds
 * the full column list and gives columns to sibling fragments that have none.
 */
package works.tonny.mobile.demo6.bbs;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.http.ImageDownLoader;
import works.tonny.mobile.common.utils.Cache;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.utils.ListViewModel;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.LoadMoreView;
import works.tonny.mobile.common.widget.PullToRefreshView;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.TopItem;
import works.tonny.mobile.demo6.mall.SurveyWelcomeActivity;

public class PlaceholderFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_URL = "urls";
    private PageViewModel pageViewModel;
    private PageViewModel.ColumnTopViewModel columnTopViewModel;
    private BaseRecyclerAdapter<TopItem> mAdapter;
    /**
     * Next-page URL taken from the last response's menu "mproxyurl"; a blank value means there are
     * no more pages.
     */
    private String loadMoreUrl;
    /**
     * Set either through setColumn from a sibling's request, or in request when it parses the full
     * column list.
     */
    private Column column;

    /**
     * Turns list-model events into adapter updates, and both full replacement and append close the
     * loading indicators. Only a full replacement sets loaded, which stops later URL or column
     * emissions from requesting again. Single-item append and any prepend are ignored.
     */
    private ListViewModel.ListObserver<TopItem> topItemListObserver = new ListViewModel.ListObserver<TopItem>() {
        @Override
        public void onChange(List<TopItem> list) {
            mAdapter.setData(list);
            loadMoreView.loaded();
            pullToRefreshView.loaded();
            loaded = true;
        }

        @Override
        public void onAppend(List<TopItem> list) {
            mAdapter.append(list);
            loadMoreView.loaded();
            pullToRefreshView.loaded();
        }

        @Override
        public void onAppend(TopItem object) {

        }

        @Override
        public void onPrepend(List<TopItem> list) {

        }

        @Override
        public void onPrepend(TopItem object) {

        }

        @Override
        public void onDelete(int position) {
            mAdapter.delete(position);
            Log.info("删除");
        }
    };

    private PullToRefreshView pullToRefreshView;
    private AbstractActivity activity;
    private String url;
    private Map<String, Object> survey;
    private LoadMoreView loadMoreView;
    private int index;
    /**
     * Becomes true after the first full list replacement and guards the URL and column observers
     * in onCreateView.
     */
    private boolean loaded = false;

    private BaseRecyclerAdapter<TopItem> createAdapter() {
        return new TopItemBaseRecycleAdapter(getContext(), null);
    }


    /**
     * The URL is stored only when non-empty, so otherwise url stays null and the fragment waits
     * for a Column to supply one.
     */
    public static PlaceholderFragment newInstance(int index, String url) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        if (StringUtils.isNotEmpty(url)) {
            bundle.putString(ARG_URL, url);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * May run before onCreate while pageViewModel is still null; in that case initData forwards
     * the stored column once onCreate runs.
     */
    public void setColumn(Column column) {
        this.column = column;
        if (pageViewModel != null) {
            pageViewModel.setColumn(column);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        columnTopViewModel = ViewModelProviders.of(this).get(PageViewModel.ColumnTopViewModel.class);
        // Falls back to section 0 when there are no arguments.
        index = 0;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
            url = getArguments().getString(ARG_URL);
        }
        activity = (AbstractActivity) getActivity();
        initData();
        mAdapter = createAdapter();
    }

    /**
     * Pushes whichever of url and column is known into pageViewModel, whose observers may then
     * start a request.
     */
    private void initData() {
        if (url != null) {
            Log.info(index + "  url  " + url);
            pageViewModel.setUrl(url);
        }
        if (column != null) {
            Log.info(index + "  column  " + column.getUrl());
            pageViewModel.setColumn(column);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bbs_index, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.top_list);

        ScrollView scrollView = root.findViewById(R.id.scrollView);

        pullToRefreshView = root.findViewById(R.id.pull_layout);
        pullToRefreshView.bindView(scrollView);
        // Refresh re-requests the current url as a full replacement, without rebuilding the column
        // list.
        pullToRefreshView.setOnloadListener(() -> request(url, false, false));

        loadMoreView = root.findViewById(R.id.load_more_view);
        loadMoreView.bindView(scrollView);
        loadMoreView.setOnloadMoreListener(() -> onLoadMore());

        final ImageView imageView = root.findViewById(R.id.survey_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A survey of type "1" launches the mini program at the survey "parameter" path;
                // any other type opens SurveyWelcomeActivity with the survey "url".
                if ("1".equals(survey.get("type"))) {
                    IWXAPI api = WXAPIFactory.createWXAPI(getContext(), "YOUR_WECHAT_APP_ID");
                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                    req.userName = "YOUR_MINI_PROGRAM_ID"; // 小程序原始id 这里需要是自己小程序的原始id
                    req.path = (String) survey.get("parameter");
                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                    api.sendReq(req);
                }else{
                    IntentUtils.startActivity((AbstractActivity) getActivity(), SurveyWelcomeActivity.class, "url", (String) survey.get("url"));
                }

            }
        });

        // Overridden so each item spans the full width and wraps its height.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        };
        recyclerView.setLayoutManager(layoutManager);

        mAdapter.setOnItemClickListener((view, position) -> {
            TopItem bean = mAdapter.getItem(position);

            Map<String, Object> map = new HashMap<>();
            map.put("data", bean);
            IntentUtils.startActivity(activity, TopicViewActivity.viewClass(bean), map);
        });
        // The list lives inside the ScrollView that the refresh and load-more views are bound to,
        // so the ScrollView does the scrolling.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapter);

        columnTopViewModel.observe(this, topItemListObserver);
        // Only the first emission before loading counts; section 0 passes all=true so its response
        // also builds the column list.
        pageViewModel.getUrlData().observe(this, url -> {
            if (!loaded) {
                request(url, index == 0, false);
            }
        });

        // Reads the survey field set in request just before setSurvey, not the emitted map. The
        // image stays visible only when isShow is exactly "0".
        pageViewModel.getSurvey().observe(this, (map) -> {
            if (survey == null) {
                return;
            }

            if (!"0".equals(survey.get("isShow"))) {
                imageView.setVisibility(View.GONE);
                return;
            }

            ImageDownLoader.downloadImage((String) survey.get("img"), new ImageDownLoader.onImageLoaderListener() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String url) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        });
        // The column URL is requested only when no URL came from the arguments and nothing has
        // loaded yet. url is then always replaced, so refresh and search use the column URL.
        pageViewModel.getColumnData().observe(this, column -> {
            if (this.url == null && !loaded) {
                request(column.getUrl(), false, false);
            }
            this.url = column.getUrl();
        });
        return root;
    }

    public void search(String key) {
        // For example, url "a/list" with key "k=v" gives "a/list?k=v", while "a?p=1" gives
        // "a?p=1&k=v". url must already be set.
        String urlWithKey = (url.contains("?") ? url + "&" : url + "?") + key;
        request(urlWithKey, false, false);
    }

    /**
     * With no next page it only closes the load-more indicator; otherwise the next page is
     * appended to the list.
     */
    private void onLoadMore() {
        Log.info(index + "载入更多" + loadMoreUrl);
        if (StringUtils.isBlank(loadMoreUrl)) {
            loadMoreView.loaded();
        } else {
            request(loadMoreUrl, false, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty or missing list on resume re-pushes url and column, so a request can start
        // again if nothing has loaded.
        if (columnTopViewModel.getList().getValue() == null || columnTopViewModel.getList().getValue().isEmpty()) {
            initData();
        }
    }

    /**
     * Resolves url through CSVApplication.getUrl and posts it, then handles the reply as a
     * JSONObject in execute. all also rebuilds the shared column list, and append adds the items
     * instead of replacing them.
     */
    void request(String url, boolean all, boolean append) {
        RequestTask task = new RequestTask(CSVApplication.getUrl(url), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object data) {
                JSONObject response = (JSONObject) data;

                // The counter i matches each parsed column to the sub-fragment at the same
                // position, and only fragments without a column receive it.
                if (all) {
                    List<Column> parsedColumns = new ArrayList<Column>();
                    int i = 0;
                    ArrayList<Map<String, Object>> columns = JsonParser.toList(response, "data", "list", "item");
                    SectionsPagerAdapter adapter = SectionsPagerAdapter.getInstance();
                    for (Map<String, Object> column : columns) {
                        Column c = new Column();
                        c.parse(column);
                        parsedColumns.add(c);

                        PlaceholderFragment fragment = adapter.getSubFragment(i++);
                        if (fragment != null) {
                            if (fragment.column == null) {
                                fragment.setColumn(c);
                            }
                        }
                    }
                    BbsInstance.setColumns(parsedColumns);
                    SectionsPagerAdapter.getInstance().notifyDataSetChanged();
                    BbsInstance.save();

                    // An empty column list ends processing; otherwise this fragment takes the
                    // column at its own index.
                    if (parsedColumns.isEmpty()) {
                        return;
                    }
                    column = parsedColumns.get(index);
                }

                // Without a column, for example when all is false and none has been set yet, the
                // rest of the response is dropped.
                if (column == null) {
                    return;
                }

                Map<String, Object> tools = JsonParser.toObject(response, "data", "mybbs", "item");
                Cache.getCoreInstance().cache("bbs_tools", tools);

                survey = JsonParser.toObject(response, "data", "survey", "item");
                Cache.getCoreInstance().cache("survey", survey);
                pageViewModel.setSurvey(survey);

                Map<String, Object> menu = JsonParser.toObject(response, "data", "menu");
                // Each flag is true only when the menu value is exactly "1".
                boolean canPub = "1".equals(menu.get("iscreate"));
                boolean canCheck = "1".equals(menu.get("ischeck"));

                Log.info(url + " >> " + canPub);
                Log.info(url + " >> " + canCheck);


                Log.info(column.getName() + " >> " + canPub);
                column.setCheck(canCheck);
                column.setCreate(canPub);

                // Writes the updated permissions back into the shared column list at this
                // fragment's index.
                BbsInstance.setColumn(index, column);

                Column col = BbsInstance.getColumns().get(index);
                Log.info(index + " " + BbsInstance.getColumns().hashCode() + " " + col.getName() + " >> " + col);

                // onLoadMore later requests this URL in append mode.
                loadMoreUrl = String.valueOf(menu.get("mproxyurl"));

                ArrayList<Map<String, Object>> top = JsonParser.toList(response, "data", "top", "item");
                List<TopItem> tops = new ArrayList<TopItem>();
                for (Map<String, Object> itemMap : top) {
                    TopItem item = new TopItem();
                    item.parse(itemMap);
                    tops.add(item);
                }
                // Cached under a key per section index, so sections do not overwrite each other.
                Cache.getCoreInstance().cache("bbs_tops_" + index, tops);

                initTools(tools);
                // append decides whether the list model appends or replaces, and the observer
                // above receives the result.
                initTops(tops, append);
            }
        });
        // Runs on the thread pool, so several sections' requests can be in flight at once.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initTops(List<TopItem> tops, boolean append) {
        if (append) {
            Log.info("追加" + tops);
            columnTopViewModel.appendList(tops);
        } else {
            columnTopViewModel.setList(tops);
        }
    }

    private void initTools(Map<String, Object> tools) {
        Log.info(">>>>>>>>>>>>>>>>>" + tools);
        pageViewModel.setTools(tools);
    }
}
