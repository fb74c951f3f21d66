/*
 * Lists nearby places from url_nearby_list, filtered by the type chosen in a spinner, and opens a
 * row's detail or the member's kennel form. The first getData call starts locating instead of a
 * request: permission is asked, LocationService reports a fix or an error, and located sets the
 * status text, marks located and calls getData again, which now reaches the server. latitude and
 * longitude stay empty unless a fix arrives, so a failed or refused fix still loads the list.
 * requested labels each row, adds the distance unit and copies in the member's coordinates before
 * display.
 */
package works.tonny.mobile.demo6.nearby;

import android.Manifest;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.LocationService;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.dog.DogXuetongViewActivity;
import works.tonny.mobile.demo6.user.BaiduMapActivity;
import works.tonny.mobile.utils.PermissionUtil;

/**
 * 附近: kennels, clubs and stud dogs for sale near the member (url_nearby_list with the
 * LocationService fix, nearest first), filtered by kind. A row opens its place in BaiduMapActivity
 * with the member's position, a stud dog's row the dog's record (with the member's position for its map); "我的犬舍" opens QuansheAddActivity, in edit mode when the member has a
 * kennel.
 */
public class IndexActivity extends ListActivity {

    /**
     * Index i of TYPES is the type code sent for spinner position i and TYPE_NAMES[i] is its
     * label; position 0, the empty code, asks for all types.
     */
    private static final List<String> TYPES = Arrays.asList("", "quanshe", "club", "dog");
    private static final String[] TYPE_NAMES = {"全部", "犬舍", "俱乐部", "种公犬"};
    /**
     * locating keeps repeated getData calls from starting a second location attempt, and located
     * lets getData through to the server.
     */
    private boolean locating;
    private boolean located;
    /**
     * These stay empty until a fix arrives, so the URL then carries latitude= and longitude= with
     * no values.
     */
    private String latitude = "";
    private String longitude = "";
    /**
     * Spinner position of the current filter; it is 0 until the member picks another entry.
     */
    private int type;

    @Override
    protected Class getViewClass() {
        return BaiduMapActivity.class;
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return (parent, view, position, id) -> {
            Map data = (Map) parent.getAdapter().getItem(position);
            // A row whose type is "dog" opens the dog's record and any other row the map; the
            // whole row map, including the cur_ coordinates added in requested, goes along as
            // extras.
            IntentUtils.startActivity(this, "dog".equals(data.get("type")) ? DogXuetongViewActivity.class : getViewClass(), data);
        };
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data", "list", "item"};
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_nearby_list) + "?latitude=" + latitude + "&longitude=" + longitude
                + "&type=" + TYPES.get(type);
    }

    @Override
    protected String title() {
        return "附近";
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_nearby;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_nearby;
    }

    @Override
    protected void beforeCreate() {
        addMapping("img", R.id.img);
        addMapping("name", R.id.name);
        addMapping("typeName", R.id.type_name);
        addMapping("address", R.id.address);
        addMapping("phone", R.id.phone);
        addMapping("distance", R.id.distance);
    }

    @Override
    protected void afterCreate() {
        super.afterCreate();
        Spinner spinner = findViewById(R.id.nearby_type);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_query_spinner, TYPE_NAMES);
        adapter.setDropDownViewResource(R.layout.item_query_spinner_dropdown);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports its initial selection of 0 when its adapter is set; this
                // check skips that and repeated picks, so only a real change reloads the list.
                if (position == type) return;
                type = position;
                getData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        activityHelper.setOnClickHandler(R.id.my_kennel, v -> myKennel());
    }

    /**
     * The first call locates the member; the list is requested once the fix (or its failure) is in.
     */
    @Override
    protected List<IDLinkedHashMap> getData() {
        if (located) return super.getData();
        if (!locating) locate();
        // While locating, the adapter's current rows are returned unchanged, so the list keeps
        // what it already shows.
        return listFragment.getmAdapter().getData();
    }

    private void locate() {
        locating = true;
        activityHelper.setText(R.id.my_location, "正在定位…");
        PermissionUtil.getInstance().checkPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, "位置权限使用说明：用于定位附近的犬舍、俱乐部及种公犬位置",
                new PermissionUtil.IPermissionsResult() {
                    @Override
                    public void passPermissions() {
                        LocationService.locate(LocationService.Options.buildOptions(IndexActivity.this, new LocationService.OnLocationChanged() {
                            @Override
                            public void onChanged(LocationService.GPS gps) {
                                latitude = String.valueOf(gps.getLatitude());
                                longitude = String.valueOf(gps.getLongitude());
                                // Without an address the status falls back to the raw coordinates,
                                // e.g. "纬度 31.2，经度 121.4".
                                located("您的位置：" + StringUtils.defaultIfBlank(gps.getAddress(), "纬度 " + latitude + "，经度 " + longitude));
                            }

                            @Override
                            public void onError(int errorCode) {
                                // A failed fix still counts as located, so the list loads with
                                // empty coordinates instead of waiting for a position.
                                located("定位失败，未按距离排序");
                            }
                        }).networkMode().needAddress());
                    }

                    @Override
                    public void forbidPermissions() {
                        located("未授权定位，未按距离排序");
                    }
                });
    }

    private void located(String text) {
        activityHelper.setText(R.id.my_location, text);
        // Setting located before getData is what lets that call go to the server instead of
        // starting location again.
        located = true;
        getData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the results to PermissionUtil is how the location flow learns whether
        // permission was granted or refused.
        PermissionUtil.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Adds the shown kind and distance, and the member's position for the map.
     */
    @Override
    protected void requested(JSONObject o, List<Map<String, Object>> data) {
        for (Map<String, Object> row : data) {
            // A missing type becomes "null", which is not in TYPES, so indexOf gives -1; that and
            // index 0 get no label, while "club" gives 2 and "俱乐部".
            int i = TYPES.indexOf(String.valueOf(row.get("type")));
            String typeName = i > 0 ? TYPE_NAMES[i] : "";
            // A stud dog's label gains its blood number and price, e.g. "种公犬 <blood> 售价￥<money>",
            // and a missing value shows as "null" in the text.
            if ("dog".equals(row.get("type"))) typeName += " " + row.get("blood") + " 售价￥" + row.get("money");
            row.put("typeName", typeName);
            // Only a non-blank distance gets the unit, e.g. "1.5" becomes "1.5公里"; a blank or
            // missing distance stays as sent.
            if (StringUtils.isNotBlank((String) row.get("distance"))) row.put("distance", row.get("distance") + "公里");
            // These are the empty strings when no fix was obtained.
            row.put("cur_latitude", latitude);
            row.put("cur_longitude", longitude);
        }
    }

    /**
     * Opens the member's kennel: edit mode when url_nearby_quanshe_edit names one, else a new one.
     */
    private void myKennel() {
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_nearby_quanshe_edit),
                HttpRequest.Method.Get, HttpRequest.DataType.XML);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object object) {
                JSONObject json = (JSONObject) object;
                Map<String, Object> tag = JsonParser.toObject(json, "s2m", "body", "tag");
                if (tag != null && "error".equals(tag.get("type"))) {
                    Toast.makeText(IndexActivity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                    return;
                }
                Map<String, Object> kennel = JsonParser.toObject(json, "data", "baseinfo");
                // A kennel record without a non-blank name counts as none, so the form opens in
                // add mode.
                boolean edit = kennel != null && StringUtils.isNotBlank((String) kennel.get("name"));
                // Only the mode travels as an extra; the kennel record read here is not passed on.
                IntentUtils.startActivity(IndexActivity.this, QuansheAddActivity.class, "mode", edit ? "edit" : "add");
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
