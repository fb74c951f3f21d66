/*
 * Abstract screen that loads one dog record and shows its header details, map link and phone list,
 * then lets a subclass draw the section for the chosen catalog through setInfo. create reads the
 * "url" and "catalog" extras and calls request, which fetches the record on the thread pool. A
 * successful response wires ten tab buttons from its "data/urls" map and highlights the current
 * tab. It then hands the screen filling to bindData. Tapping a phone number goes through a
 * CALL_PHONE permission check, and its callback dials the number stored in phoneNo.
 */
package works.tonny.mobile.demo6.dog;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.DataView;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.user.BaiduMapActivity;
import works.tonny.mobile.utils.PermissionUtil;

/**
 * 狗信息查看页面
 *
 */
public abstract class DogViewActivity2 extends AbstractActivity {

    /**
     * Relative address of the record; create sets it from the intent, and after the response it is
     * overwritten with the current catalog's entry from the urls map.
     */
    protected String url;
    /**
     * Key of the active tab; it picks the highlighted button and which urls entry replaces url.
     */
    protected String catalog;

    @Override
    protected void create() {
        setContentView(R.layout.activity_dog_view2);
        getActionBarWrapper().setTitle("犬只信息");
        url = getIntent().getStringExtra("url");
        catalog = getIntent().getStringExtra("catalog");
        // A missing extra falls back to the blood-line tab, so the switch below never receives
        // null; a switch on a null String would throw NullPointerException.
        if (catalog == null) catalog = "bloodurl";
        request();
    }

    private void request() {
        // The relative url is resolved through CSVApplication.getUrl, and the reply arrives in
        // execute, which casts it to JSONObject.
        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(url),
                HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {

            @Override
            public void execute(Object o) {
                super.execute(o);
                JSONObject jsonObject = (JSONObject) o;
                // Server errors sit under s2m/body/tag; when the tag's type is "error", its value
                // is shown as a toast and the activity closes before anything is bound.
                Map<String, Object> error = JsonParser.<String, Object>toObject(jsonObject,
                        "s2m", "body", "tag");

                if (error != null && "error".equals(error.get("type"))) {
                    Toast.makeText(DogViewActivity2.this, (String) error.get("value"), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // baseinfo feeds the header fields, the location link and the phone list; urls
                // maps each catalog key to that section's address.
                Map<String, Object> baseInfo = JsonParser.toObject(jsonObject, "data", "baseinfo");

                Map<String, Object> urls = JsonParser.toObject(jsonObject, "data", "urls");


                // Each tab handler starts a new activity with its urls entry and catalog key, then
                // finishes this one, so switching tabs replaces the screen instead of stacking it.
                // The blood tab opens DogXuetongViewActivity, and every other tab opens
                // DogSaishiViewActivity.
                activityHelper.setOnClickHandler(R.id.xuetong, v -> {
                    IntentUtils.startActivity(DogViewActivity2.this, DogXuetongViewActivity.class,
                            "url", (String) urls.get("bloodurl"), "catalog", "bloodurl");
                    finish();
                });

                activityHelper.setOnClickHandler(R.id.saishi, v -> {
                    IntentUtils.startActivity(DogViewActivity2.this, DogSaishiViewActivity.class,
                            "url", (String) urls.get("match"), "catalog", "match");
                    finish();
                });

                activityHelper.setOnClickHandler(R.id.peiquan, v -> {
                    IntentUtils.startActivity(DogViewActivity2.this, DogSaishiViewActivity.class,
                            "url", (String) urls.get("prove"), "catalog", "prove");
                    finish();
                });

                activityHelper.setOnClickHandler(R.id.houdai, v -> {
                    IntentUtils.startActivity(DogViewActivity2.this, DogSaishiViewActivity.class,
                            "url", (String) urls.get("posterity"), "catalog", "posterity");
                    finish();
                });

                activityHelper.setOnClickHandler(R.id.tongtai, v -> {
                    IntentUtils.startActivity(DogViewActivity2.this, DogSaishiViewActivity.class,
                            "url", (String) urls.get("tongtai"), "catalog", "tongtai");
                    finish();
                });

                activityHelper.setOnClickHandler(R.id.xuexi, v -> {
                    IntentUtils.startActivity(DogViewActivity2.this, DogSaishiViewActivity.class,
                            "url", (String) urls.get("xuexi"), "catalog", "xuexi");
                    finish();
                });

                activityHelper.setOnClickHandler(R.id.jinqin, v -> {
                    IntentUtils.startActivity(DogViewActivity2.this, DogSaishiViewActivity.class,
                            "url", (String) urls.get("jinqin"), "catalog", "jinqin");
                    finish();
                });

                activityHelper.setOnClickHandler(R.id.tongfu, v -> {
                    IntentUtils.startActivity(DogViewActivity2.this, DogSaishiViewActivity.class,
                            "url", (String) urls.get("tongfu"), "catalog", "tongfu");
                    finish();
                });

                activityHelper.setOnClickHandler(R.id.tongmu, v -> {
                    IntentUtils.startActivity(DogViewActivity2.this, DogSaishiViewActivity.class,
                            "url", (String) urls.get("tongmu"), "catalog", "tongmu");
                    finish();
                });

                activityHelper.setOnClickHandler(R.id.tongfm, v -> {
                    IntentUtils.startActivity(DogViewActivity2.this, DogSaishiViewActivity.class,
                            "url", (String) urls.get("tongfm"), "catalog", "tongfm");
                    finish();
                });

                String[] slots = new String[10];

                // The case labels are the same keys the tab handlers pass; for example "match"
                // highlights R.id.saishi. A key not listed highlights no tab.
                switch (catalog) {
                    case "bloodurl":
                        selected(R.id.xuetong);
                        break;
                    case "xuexi":
                        selected(R.id.xuexi);
                        break;
                    case "posterity":
                        selected(R.id.houdai);
                        break;
                    case "match":
                        selected(R.id.saishi);
                        break;
                    case "prove":
                        selected(R.id.peiquan);
                        break;
                    case "jinqin":
                        selected(R.id.jinqin);
                        break;
                    case "tongfu":
                        selected(R.id.tongfu);
                        break;
                    case "tongmu":
                        selected(R.id.tongmu);
                        break;
                    case "tongfm":
                        selected(R.id.tongfm);
                        break;
                    case "tongtai":
                        selected(R.id.tongtai);
                        break;
                }

                // For example, catalog "prove" sets url to urls.get("prove"); the tab handlers
                // read urls directly, so they do not depend on this step.
                url = (String)urls.get(catalog);

                // The filling runs in a fixed order: header fields, location, phones, and last the
                // subclass's setInfo with the whole response.
                bindData(o1 -> {

                    Log.info("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + slots.length);

                    setBaseInfo(baseInfo);

                    setLocation(baseInfo);

                    setPhone(baseInfo);

                    setInfo(jsonObject);
                });

            }

            @Override
            public void executeFailure(Object o) {

            }
        });
        // Uses the shared thread pool, so this request is not queued behind AsyncTask's default
        // serial executor.
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Marks a tab by switching to the selected background and white text; the other tabs keep
     * their layout styling.
     */
    private void selected(int id) {
        TextView tab = findViewById(id);
        tab.setBackgroundResource(R.drawable.bg_tab_selected);
        tab.setTextColor(Color.parseColor("#ffffff"));
    }

    /**
     * Subclass hook that draws the catalog-specific section from the full response; it is called
     * last in the bindData callback.
     */
    protected abstract void setInfo(JSONObject jsonObject);

    private void setBaseInfo(Map<String, Object> datamap) {

        // Backslashes in the image path become forward slashes before loading, so "a\b.jpg"
        // becomes "a/b.jpg". Every value is cast to String, so a value of another type throws
        // ClassCastException.
        activityHelper.setImage(R.id.image, StringUtils.replace((String) datamap.get("img"), "\\", "/"))
                .setText(R.id.zwm, (String) datamap.get("cname"))
                .setText(R.id.ywm, (String) datamap.get("ename"))
                .setText(R.id.eh, (String) datamap.get("earid"))
                .setText(R.id.xtzsh, (String) datamap.get("blood"))
                .setText(R.id.xph, (String) datamap.get("chipid"))
                .setText(R.id.xb, (String) datamap.get("sex"))
                .setText(R.id.csrq, (String) datamap.get("birthdate"))
                .setText(R.id.dna, (String) datamap.get("dna"))
                .setText(R.id.kzjd, (String) datamap.get("hip"))
                .setText(R.id.examgrade, (String) datamap.get("examgrade"))
                .setText(R.id.fblood, (String) datamap.get("fblood"))
                .setText(R.id.address, (String) datamap.get("address"))
                .setText(R.id.member, (String) datamap.get("member"))
                .setText(R.id.maose, (String) datamap.get("color"))
                .setText(R.id.kaoshi, (String) datamap.get("dogcheck"))
                .setText(R.id.leibie, (String) datamap.get("dogtype"))
                .setText(R.id.dogscore, (String) datamap.get("dogscore"))
                .setText(R.id.offspringdogscore, (String) datamap.get("offspringdogscore"))
                .setText(R.id.breedpeople, (String) datamap.get("breedpeople"))
        ;
    }

    /**
     * The user's current position comes from intent extras, not from the response.
     */
    private void setLocation(Map<String, Object> map) {

        final String cur_latitude = getIntent().getStringExtra("cur_latitude");
        final String cur_longitude = getIntent().getStringExtra("cur_longitude");

        // If either coordinate is missing, the addr view is hidden and the location tap below does
        // nothing.
        if (cur_latitude == null || cur_longitude == null)
            activityHelper.setVisible(R.id.addr, false);

        activityHelper.setOnClickHandler(R.id.location, v -> {

            Map<String, String> params = new HashMap<>();

            if (cur_latitude != null && cur_longitude != null) {
                params.put("cur_latitude", cur_latitude);
                params.put("cur_longitude", cur_longitude);
                params.put("latitude", (String) map.get("latitude"));
                params.put("longitude", (String) map.get("longitude"));

                // Opens the map with four string parameters: the current position plus the dog's
                // latitude and longitude from baseinfo.
                startActivity(IntentUtils.newInstance(this, BaiduMapActivity.class, params));
            }
        });
    }

    /**
     * Shared result handler for the CALL_PHONE check: if the permission is granted it dials
     * phoneNo, and if it is refused it shows a toast.
     */
    PermissionUtil.IPermissionsResult callResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissions() {
            call();
        }

        @Override
        public void forbidPermissions() {
            Toast.makeText(DogViewActivity2.this, "您未授权外呼电话!", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Forwards the result to PermissionUtil so it can call back into callResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * The number picked from the list. It is set before the permission check starts, so call can
     * read it once the asynchronous grant arrives.
     */
    private Object phoneNo;

    /**
     * The phone field may hold several numbers separated by commas. Each part is trimmed into its
     * own row, so "123, 456" gives rows "123" and "456". The rows are shown in a DataView fragment
     * inside the R.id.phone container.
     */
    private void setPhone(Map<String, Object> datamap) {

        String phone = (String) datamap.get("phone");

        if (StringUtils.isNotEmpty(phone)) {

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            List<Map<String, Object>> phones = new ArrayList<Map<String, Object>>();
            String[] numbers = phone.split(",");
            for (String number : numbers) {
                Map<String, Object> row = new IDLinkedHashMap();
                row.put("phone", number.trim());
                phones.add(row);
            }

            DataView dataView = DataView.newInstance(phones, R.layout.layout_phone_item);
            Map<String, Integer> mapping = new HashMap<>();
            // Binds each row's "phone" value to the R.id.phone view of layout_phone_item.
            mapping.put("phone", R.id.phone);
            dataView.setMapping(mapping);

            dataView.setItemClickListener(new DataView.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // position indexes phones, which keeps the order of the split parts.
                    phoneNo = phones.get(position).get("phone");
                    PermissionUtil.getInstance().checkPermissions(DogViewActivity2.this, new String[]{Manifest.permission.CALL_PHONE}, "", callResult);
                }
            });

            // Replaces the contents of the container with the list fragment.
            fragmentTransaction.replace(R.id.phone, dataView);

            fragmentTransaction.commit();
        } else {
            ((LinearLayout) findViewById(R.id.phone).getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * ACTION_CALL dials at once without a dialer confirmation, which is why it runs only from the
     * granted-permission callback.
     */
    private void call() {
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNo)));
    }


}
