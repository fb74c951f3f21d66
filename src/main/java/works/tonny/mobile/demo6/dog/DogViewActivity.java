/*
 * Shows one dog's details screen. create() builds a tabbed ViewPager and starts a background GET
 * for the url passed in the intent. The response fills the header fields, gives the pager one url
 * per tab, and may pass the same JSON to the first tab's DogFragment. The header also gets a map
 * button when current coordinates were passed in, plus a list of phone numbers. Tapping a number
 * stores it in phoneNo and asks for the call permission; when callResult hears it was granted,
 * call() dials it. If the server returns an error tag, its message is shown and the screen closes.
 */
package works.tonny.mobile.demo6.dog;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.listener.DataBindHelper;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.ActionBarWrapper;
import works.tonny.mobile.common.widget.DataView;
import works.tonny.mobile.common.widget.DataViewV4;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.user.BaiduMapActivity;
import works.tonny.mobile.utils.PermissionUtil;

@Deprecated
public class DogViewActivity extends AbstractActivity implements Authed {


    /**
     * Assigned in create() right after the request is started; the response handler uses it and
     * mViewPager.
     */
    DogViewSectionsPagerAdapter pagerAdapter;

    ViewPager mViewPager;

    /**
     * The url this screen was opened with. It is fetched, compared with the tab urls to pick the
     * starting page, and checked to decide whether the first tab reuses the response.
     */
    String url;

    /**
     * The number picked in the phone list, kept so call() can dial it after the permission check
     * passes.
     */
    Object phoneNo;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Fragment fragment = pagerAdapter.getItem(position);
            if (fragment == null) {
                return;
            }
            // Page 0 holds a DogFragment (see the cast in request) and later pages hold DataViewV4
            // fragments, so only positions above 0 are cast.
            if (position > 0) {
                DataViewV4 dv = (DataViewV4) fragment;
                dv.getAdapter().getCount();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Opens this screen with params passed through IntentUtils; the code here reads the extras
     * "url", "cur_latitude" and "cur_longitude" from the intent.
     */
    public static void startActivity(AbstractActivity activity, Map<String, Object> params) {
        IntentUtils.startActivity(activity, DogViewActivity.class, params);
    }

    @Override
    protected void create() {
        setContentView(R.layout.activity_dog_view);
        ActionBarWrapper abw = getActionBarWrapper();
        abw.setTitle("犬只信息");
        abw.setDisplayHomeAsUpEnabled(true);

        url = getIntent().getStringExtra("url");
        // The request runs on a thread pool while the pager and tabs below are being set up.
        request();
        pagerAdapter = new DogViewSectionsPagerAdapter(this, getSupportFragmentManager());
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(pageChangeListener);
        TabLayout tabs = findViewById(R.id.tabs);
        // MODE_AUTO lets TabLayout choose fixed or scrollable tabs based on the available width.
        tabs.setTabMode(TabLayout.MODE_AUTO);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        tabs.setupWithViewPager(mViewPager);
        Log.info(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets PermissionUtil finish the CALL_PHONE check started from a
        // phone row and report to callResult.
        PermissionUtil.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void request() {
        // execute casts the result to JSONObject, so this XML request must produce one.
        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(url), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {

            @Override
            public void execute(Object res) {
                super.execute(res);
                Log.info(".>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                Log.info(res);
                JSONObject json = (JSONObject) res;
                Map<String, Object> tag = JsonParser.toObject(json, "s2m", "body", "tag");
                // A tag of type "error" under s2m.body makes the screen show the tag's value and
                // close before any data field is read.
                if (tag != null && "error".equals(tag.get("type"))) {
                    Toast.makeText(DogViewActivity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                Map<String, Object> baseinfo = JsonParser.toObject(json, "data", "baseinfo");
                Map<String, Object> urlmap = JsonParser.toObject(json, "data", "urls");
                // Index i holds the url for pager page i: bloodurl comes first, followed by the
                // nine catalog keys that DogSaishiViewActivity also uses.
                String[] urls = new String[]{
                        (String) urlmap.get("bloodurl"),
                        (String) urlmap.get("match"),
                        (String) urlmap.get("prove"),
                        (String) urlmap.get("posterity"),
                        (String) urlmap.get("tongtai"),
                        (String) urlmap.get("xuexi"),
                        (String) urlmap.get("jinqin"),
                        (String) urlmap.get("tongfu"),
                        (String) urlmap.get("tongmu"),
                        (String) urlmap.get("tongfm")
                };
                bindData(new DataBindHelper.OnDatabinded() {
                    @Override
                    public void binded(Object... objs) {
                        Log.info("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + urls.length);
                        // The adapter gets the tab urls first; the first-tab check and the page
                        // selection below read from the same array.
                        pagerAdapter.setUrls(urls);
                        Log.info("......................................" + urls.length);
                        try {
                            // Only paths are compared, so urls[0] and url that differ only in
                            // their query string have equal paths and match, and the first tab is
                            // then given this response. A relative url throws
                            // MalformedURLException, which is printed, and the first tab gets no
                            // data.
                            if (new URL(urls[0]).getPath().equals(new URL(url).getPath())
                                    || url.contains("csvstuddoginfo.jsp")) {
                                DogFragment fragment = (DogFragment) pagerAdapter.getItem(0);
                                fragment.setData(json);
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        // Only the first five tab urls are compared, by exact string equality; if
                        // several of them equal url, the last one checked wins.
                        for (int i = 0; i < 5; i++) {
                            if (urls[i].equals(url)) {
                                mViewPager.setCurrentItem(i);
                            }
                        }
                        // The header is filled from data.baseinfo. Every field is cast to String,
                        // so the server must send each one as a string or leave it out.
                        activityHelper.setImage(R.id.image, (String) baseinfo.get("img"))
                                .setText(R.id.zwm, (String) baseinfo.get("cname"))
                                .setText(R.id.ywm, (String) baseinfo.get("ename"))
                                .setText(R.id.eh, (String) baseinfo.get("earid"))
                                .setText(R.id.xtzsh, (String) baseinfo.get("blood"))
                                .setText(R.id.xph, (String) baseinfo.get("chipid"))
                                .setText(R.id.xb, (String) baseinfo.get("sex"))
                                .setText(R.id.csrq, (String) baseinfo.get("birthdate"))
                                .setText(R.id.dna, (String) baseinfo.get("dna"))
                                .setText(R.id.kzjd, (String) baseinfo.get("hip"))
                                .setText(R.id.examgrade, (String) baseinfo.get("examgrade"))
                                .setText(R.id.fblood, (String) baseinfo.get("fblood"))
                                .setText(R.id.address, (String) baseinfo.get("address"))
                                .setText(R.id.member, (String) baseinfo.get("member"))
                                .setText(R.id.breedpeople, (String) baseinfo.get("breedpeople"));
                        //注册地点监听事件
                        String cur_latitude = getIntent().getStringExtra("cur_latitude");
                        String cur_longitude = getIntent().getStringExtra("cur_longitude");
                        // Without both current coordinates the addr row is hidden, and the
                        // location handler below does nothing when tapped.
                        if (cur_latitude == null || cur_longitude == null) {
                            activityHelper.setVisible(R.id.addr, false);
                        }
                        activityHelper.setOnClickHandler(R.id.location, v -> {
                            Map<String, Object> params = new HashMap();
                            if ((cur_latitude != null) && (cur_longitude != null)) {
                                params.put("cur_latitude", cur_latitude);
                                params.put("cur_longitude", cur_longitude);
                                // The passed-in current position and the record's own latitude and
                                // longitude are sent to the map screen as extras.
                                params.put("latitude", (String) baseinfo.get("latitude"));
                                params.put("longitude", (String) baseinfo.get("longitude"));
                                Intent intent = IntentUtils.newInstance(DogViewActivity.this, BaiduMapActivity.class, params);
                                startActivity(intent);
                            }
                        });
                        String phoneStr = (String) baseinfo.get("phone");
                        if (StringUtils.isNotEmpty(phoneStr)) {
                            // The phone list goes through the framework FragmentManager from
                            // android.app, which is separate from the androidx manager that holds
                            // the pager pages.
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            List<Map<String, Object>> list = new ArrayList<>();
                            // Each comma-separated number becomes one trimmed row: "123, 456"
                            // gives rows "123" and "456". A trailing comma adds no empty row,
                            // because split drops trailing empty strings.
                            String[] phones = phoneStr.split(",");
                            for (String phone : phones) {
                                IDLinkedHashMap hashMap = new IDLinkedHashMap();
                                hashMap.put("phone", phone.trim());
                                list.add(hashMap);
                            }
                            DataView dataView = DataView.newInstance(list, R.layout.layout_phone_item);
                            Map<String, Integer> mapping = new HashMap<>();
                            mapping.put("phone", R.id.phone);
                            dataView.setMapping(mapping);
                            dataView.setItemClickListener(new DataView.ItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    // phoneNo is set before the permission check, because
                                    // callResult dials whatever it holds when the grant arrives.
                                    phoneNo = list.get(position).get("phone");
                                    PermissionUtil.getInstance().checkPermissions(DogViewActivity.this,
                                            new String[]{Manifest.permission.CALL_PHONE}, "", callResult);
                                }
                            });
                            fragmentTransaction.replace(R.id.phone, dataView);
                            fragmentTransaction.commit();
                        } else {
                            // With no phone numbers, the whole row around the phone container is
                            // hidden; the cast requires its parent to be a LinearLayout.
                            LinearLayout phoneRow = (LinearLayout) findViewById(R.id.phone).getParent();
                            phoneRow.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // A failed request shows nothing and the screen stays open with whatever the layout
            // holds.
            @Override
            public void executeFailure(Object res) {

            }
        });
        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of waiting
        // in the default serial queue.
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Receives the outcome of the CALL_PHONE check: when granted it dials phoneNo, and when denied
     * it shows a short toast.
     */
    PermissionUtil.IPermissionsResult callResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissions() {
            call();
        }

        @Override
        public void forbidPermissions() {
            Toast.makeText(DogViewActivity.this, "您未授权外呼电话!", Toast.LENGTH_SHORT).show();
        }
    };

    private void call() {
        // ACTION_CALL places the call directly instead of opening the dialer, so the CALL_PHONE
        // permission has to be granted first.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNo));
        startActivity(intent);
    }
}
