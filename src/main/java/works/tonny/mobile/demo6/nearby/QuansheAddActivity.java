/*
 * Screen for creating or editing a kennel record: it collects name, contact, phone and address
 * text, a photo from the camera or gallery, and a map position, then posts them to the server. The
 * camera, gallery and location buttons first pass a runtime permission check. Each granted
 * callback starts an activity whose result comes back through onActivityResult by request code: 1
 * camera, 2 gallery, 3 cropped image, 10 dog added, 20 map pick. Map results and loadData fill
 * shared fields for coordinates, province and city, and submit sends them. In edit mode loadData
 * also fetches the dog list, which drawList shows and deleteDog trims.
 */
package works.tonny.mobile.demo6.nearby;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.http.ImageDownLoader;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.ImageTools;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.DataView;
import works.tonny.mobile.common.widget.LoadingDialog;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.LocationService;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.user.BaiduMapActivity;
import works.tonny.mobile.utils.PermissionUtil;

public class QuansheAddActivity extends AbstractActivity {
    public static final String QUANSHE_JPG = "quanshe.jpg";
    /**
     * Target of the camera capture, set in permissionsResult just before the camera starts and
     * read back under request code 1.
     */
    private Uri uri;
    /**
     * Cropped photo saved under request code 3; submit uploads it only if it is set and still
     * exists on disk.
     */
    private File file;
    private TextView nameView;
    private TextView linkmanView;
    private TextView phoneView;
    private TextView addressView;
    private ImageView imageView;
    /**
     * Position fields, filled either from the map result (request code 20) or from the server
     * record in loadData; submit sends all but address, which it reads from the address view
     * instead.
     */
    private String address;
    private String latitude;
    private String city;
    private String province;
    private String longitude;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Captured in onCreateOptionsMenu; submit and its callbacks use it to disable and re-enable
     * the submit item, so they need the menu to exist first.
     */
    private Menu menu;
    /**
     * Starts from the intent's "mode" extra and turns true after the first successful add, so a
     * later successful submit finishes the screen.
     */
    private boolean editMode;
    /**
     * Verb prefix shared by the title and the result toasts, recomputed whenever setTitle runs.
     */
    private String actionText;
    /**
     * Dog rows from loadData, mutated in place (money reformatted, rows removed on delete) and
     * redrawn by drawList.
     */
    private ArrayList<Map<String, Object>> list;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void create() {
        setContentView(R.layout.activity_quanshe_add);
        // Any "mode" value other than exactly "edit", including none, opens the screen in add
        // mode.
        editMode = "edit".equals(getIntent().getStringExtra("mode"));
        setTitle();
        // Request code 10 makes onActivityResult reload the record, so a newly added dog shows up
        // in the list.
        activityHelper.setOnClickHandler(R.id.add_dog, v -> startActivityForResult(IntentUtils.newInstance(this, DogAddActivity.class), 10));
        activityHelper.setOnClickHandler(R.id.album, v -> {
            PermissionUtil.getInstance().checkPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    "相机相册权限使用说明：用于拍摄犬舍",
                    storageResult
            );
        });
        activityHelper.setOnClickHandler(R.id.camera, v -> {
            PermissionUtil.getInstance().checkPermissions(this,
                    new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    "相机相册权限使用说明：用于拍摄犬舍",
                    permissionsResult);
        });
        activityHelper.setOnClickHandler(R.id.location, v -> {
            // A longitude that parses to a positive number means a position is already known (from
            // the map or from loadData), so the map opens on it. An unparsable or null value gives
            // 0 and starts location instead. A non-positive longitude (western hemisphere) also
            // counts as unknown.
            if (NumberUtils.toDouble(longitude, 0) > 0) {
                map(latitude, longitude);
            } else {
                PermissionUtil.getInstance().checkPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        "位置权限使用说明：用于定位附近的犬舍、俱乐部及种公犬位置",
                        locationResult
                );
            }
        });
        // In edit mode the existing record is fetched at once and the add-dog section is shown; in
        // add mode the section stays hidden until the first successful submit calls editMode.
        if (editMode) {
            loadData();
            editMode();
            activityHelper.setVisible(R.id.message, false);
        }
        // These views are written by loadData's callback and by the map result, not only read at
        // submit.
        imageView = findViewById(R.id.image);
        nameView = findViewById(R.id.zwm);
        linkmanView = findViewById(R.id.linkman);
        phoneView = findViewById(R.id.phone);
        addressView = findViewById(R.id.address);
    }

    /**
     * Called again from editMode, so the title switches from add to edit once a new kennel has
     * been saved.
     */
    private void setTitle() {
        actionText = editMode ? "编辑" : "添加";
        getActionBarWrapper().setTitle(actionText + "犬舍").setDisplayHomeAsUpEnabled(true);
    }


    private void locate() {
        // The dialog is dismissed in both the success and error callbacks below.
        LoadingDialog loadingDialog = LoadingDialog.newInstance(this);
        LocationService.locate(LocationService.Options.buildOptions(this, new LocationService.OnLocationChanged() {
            @Override
            public void onChanged(LocationService.GPS gps) {
                loadingDialog.dismiss();
                location(gps);
            }

            // A null fix does nothing, so after an error the map is not opened and the toast is
            // the only feedback.
            private void location(LocationService.GPS gps) {
                if (gps != null) {
                    String latitude = String.valueOf(gps.getLatitude());
                    String longitude = String.valueOf(gps.getLongitude());
                    map(latitude, longitude);
                }
            }

            @Override
            public void onError(int errorCode) {
                Toast.makeText(QuansheAddActivity.this, "定位失败", Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
                location(null);
            }
        }).networkMode().needAddress());
    }

    /**
     * Opens the map in "mark" mode centred on the given coordinates; the picked place returns
     * under request code 20 and overwrites the position fields.
     */
    private void map(String latitude, String longitude) {
        Map<String, Object> map = new HashMap<>();
        map.put("latitude", latitude);
        map.put("longitude", longitude);
        map.put("mode", "mark");
        startActivityForResult(IntentUtils.newInstance(this, BaiduMapActivity.class, map), 20);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri uriPhotoZoom;
        Bitmap bitmap;
        Log.info("---------------------------------------------------------");
        Log.info(resultCode);
        Log.info(requestCode);
        // Cancelled or failed results return before super.onActivityResult, so only RESULT_OK
        // results reach the superclass.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1:
                try {
                    // The captured photo is cropped; the cropped image returns under request code
                    // 3.
                    ImageTools.cropImage(this, this.uri, 1, 1, 300, 300, 3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2: //相册
                ImageTools.cropImage(this, intent.getData(), 1, 1, 300, 300, 3);
                break;
            case 3: //截图
                try {
                    // The crop result may carry its URI in the data or only as the action string,
                    // so the action is parsed as a fallback when the data is null.
                    uriPhotoZoom = intent.getData();
                    Log.info(uriPhotoZoom);
                    String action = intent.getAction();
                    Log.info(action);
                    if (uriPhotoZoom == null && action != null) {
                        uriPhotoZoom = Uri.parse(action);
                    }
                    bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uriPhotoZoom));
                    Log.info(bitmap);
                    // Each crop overwrites the same cache file, so only the latest photo is
                    // uploaded.
                    file = FileUtils.getExternalCacheDir("temp_crop.jpg");
                    ImageTools.savePhoto(bitmap, file);
                    // Setting the image also satisfies submit's check that the image view has a
                    // drawable.
                    activityHelper.setImage(imageView, bitmap);
                } catch (Exception e) {
                    Log.error(e);
                }
                break;
            case 10:
                loadData();
                break;
            case 20: // 地图定位回来
                try {
                    address = intent.getStringExtra("address");
                    // Strips the characters 省 and 市 from the names, so the server receives bare
                    // names. If the province or city extra is missing, the replace throws, the
                    // catch prints it, and longitude and latitude keep their earlier values while
                    // address has already changed.
                    province = intent.getStringExtra("province").replaceAll("省", "").replaceAll("市", "");
                    city = intent.getStringExtra("city").replaceAll("市", "");
                    longitude = intent.getStringExtra("longitude");
                    latitude = intent.getStringExtra("latitude");
                    // Fills the address from the map only when the user has typed nothing, so
                    // manual text is never overwritten.
                    if (StringUtils.isEmpty(addressView.getText().toString())) {
                        addressView.setText(address);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Camera needs both camera and storage permission; on success the file URI is created first so
     * the result handler can find the photo under code 1.
     */
    PermissionUtil.IPermissionsResult permissionsResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissions() {
            uri = ImageTools.createImageFile(getBaseContext(), QUANSHE_JPG);
            Log.info(uri);
            IntentUtils.startCamera(QuansheAddActivity.this, uri, 1);
        }

        @Override
        public void forbidPermissions() {
            Toast.makeText(QuansheAddActivity.this, "您未授权使用相机，无法继续!", Toast.LENGTH_SHORT).show();
        }
    };

    PermissionUtil.IPermissionsResult locationResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissions() {
            locate();
        }

        @Override
        public void forbidPermissions() {
            Toast.makeText(QuansheAddActivity.this, "您未授权使用定位，无法正确获取位置信息!", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Gallery needs only storage permission; the picked image returns under code 2 and is then
     * cropped.
     */
    PermissionUtil.IPermissionsResult storageResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissions() {
            IntentUtils.startImagePicker(QuansheAddActivity.this, 2);
        }

        @Override
        public void forbidPermissions() {
            Toast.makeText(QuansheAddActivity.this, "您未授权访问相册!", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps a repeated call from inflating the submit item twice.
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        this.menu = menu;
        menuInflater.inflate(R.menu.menu_nearby_dog, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_submit) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when a check fails and the user was warned, false once the request has been
     * started. Checks run in order and stop at the first failure, so only one message shows at a
     * time.
     */
    private boolean submit() {
        String name = activityHelper.getValue(R.id.zwm);
        String linkman = activityHelper.getValue(R.id.linkman);
        String phone = activityHelper.getValue(R.id.phone);
        String address = activityHelper.getValue(R.id.address);
        if (!Assert.notNull(this, name, "请填写犬舍名")) {
            return true;
        }
        if (!Assert.notNull(this, linkman, "请填写联系人")) {
            return true;
        }
        if (!Assert.notNull(this, phone, "请填写电话")) {
            return true;
        }
        if (!Assert.notNull(this, address, "请填写地址")) {
            return true;
        }
        // A position must come from the map or the loaded record, since the location field is
        // never typed in.
        if (!Assert.notNull(this, longitude, "请在地图上选择位置")) {
            return true;
        }
        if (!Assert.assertTrue(this, imageView.getDrawable() != null, "来张照片？")) {
            return true;
        }

        // Disabling the item blocks duplicate posts while the request is in flight; every callback
        // below enables it again.
        menu.findItem(R.id.action_submit).setEnabled(false);
        RequestTask requestTask = new RequestTask(
                CSVApplication.getUrl(R.string.url_nearby_quansheadd),
                HttpRequest.Method.Post, HttpRequest.DataType.XML);
        // The same action is sent in add and edit mode; no record id is added here.
        requestTask.addParam("action", "addAndEditCsvNearbyHouse");
        requestTask.addParam("province", province);
        requestTask.addParam("city", city);
        requestTask.addParam("longitude", longitude);
        requestTask.addParam("latitude", latitude);
        requestTask.addParam("name", name);
        requestTask.addParam("linkman", linkman);
        requestTask.addParam("phone", phone);
        requestTask.addParam("address", address);
        if (file != null && file.exists()) {
            requestTask.addParam("photo", file);
        }
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object object) {
                super.execute(object);
                menu.findItem(R.id.action_submit).setEnabled(true);
                // Success means s2m.body.tag.type equals "success"; otherwise the tag's value, if
                // there is a tag, is appended to the failure toast.
                Map<String, Object> tag = JsonParser.toObject((JSONObject) object, "s2m", "body", "tag");
                if (tag != null && "success".equals(tag.get("type"))) {
                    Toast.makeText(QuansheAddActivity.this, actionText + "成功", Toast.LENGTH_SHORT).show();
                    // After a first add the screen stays open in edit mode so dogs can be
                    // attached; in edit mode success closes it.
                    if (!editMode) {
                        editMode();
                    } else
                        finish();
                } else
                    Toast.makeText(QuansheAddActivity.this, actionText + "失败：" + (tag != null ? tag.get("value") : ""), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void executeFailure(int responseCode) {
                super.executeFailure(responseCode);
                menu.findItem(R.id.action_submit).setEnabled(true);
            }

            @Override
            public void executeFailure(Object object) {
                super.executeFailure(object);
                menu.findItem(R.id.action_submit).setEnabled(true);
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return false;
    }

    void editMode() {
        editMode = true;
        setTitle();
        activityHelper.setVisible(R.id.add_dog_c, true);
    }

    /**
     * Fetches the kennel with a GET that carries no parameters, fills the form and position fields
     * from data.baseinfo, and rebuilds the dog list from data.list.item.
     */
    void loadData() {
        Log.info("载入数据");
        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_nearby_quanshe_edit),
                HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                Map<String, Object> kennel = JsonParser.toObject(jsonObject, "data", "baseinfo");
                // String.valueOf turns a missing key into the text "null", which then appears in
                // the view.
                nameView.setText(String.valueOf(kennel.get("name")));
                linkmanView.setText(String.valueOf(kennel.get("linkman")));
                phoneView.setText(String.valueOf(kennel.get("phone")));
                addressView.setText(String.valueOf(kennel.get("address")));
                ImageDownLoader.downloadImage(String.valueOf(kennel.get("img")), new ImageDownLoader.onImageLoaderListener() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, String url) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
                // A missing longitude becomes "null", which parses to 0 in the location handler,
                // so tapping location then starts a new fix instead of opening the map.
                longitude = String.valueOf(kennel.get("longitude"));
                latitude = String.valueOf(kennel.get("latitude"));
                province = String.valueOf(kennel.get("province"));
                city = String.valueOf(kennel.get("city"));
                list = JsonParser.toList(jsonObject, "data", "list", "item");
                list.forEach(dog -> {
                    // Price formatting: "120" parses to 120.0 and shows as "￥120.0"; zero,
                    // negative, non-numeric or missing values show as empty.
                    float money = NumberUtils.toFloat(String.valueOf(dog.get("money")), 0.0f);
                    if (money > 0)
                        dog.put("money", "￥" + money);
                    else
                        dog.put("money", "");
                });
                drawList(list);
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a new DataView over the list on every call and replaces whatever fragment is in the
     * list container, so redrawing after a delete shows the trimmed list.
     */
    private void drawList(ArrayList<Map<String, Object>> list) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        final DataView dogList = DataView.newInstance(list, R.layout.item_user_quanshe);
        // Maps each row key to the item layout view that shows it.
        Map<String, Integer> mapping = new HashMap<>();
        mapping.put("img", R.id.user_head);
        mapping.put("name", R.id.name);
        mapping.put("blood", R.id.blood);
        mapping.put("sex", R.id.sex);
        mapping.put("date", R.id.date);
        mapping.put("money", R.id.price);
        dogList.setMapping(mapping);
        dogList.setItemClickListener(new DataView.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                new AlertDialog.Builder(QuansheAddActivity.this)
                        .setTitle("删除吗？")
                        .setCancelable(true)
                        .setPositiveButton("删除", (dialog, which) -> {
                            // The row's id goes to the server, and the position is reused to
                            // remove the same row locally after success.
                            deleteDog(list.get(position).get("id").toString(), dogList, position);
                        })
                        .show();
            }
        });
        transaction.replace(R.id.list, dogList);
        // Allows the commit even after the activity state is saved, since this runs from network
        // callbacks that may arrive late.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Deletes one dog on the server, then drops it from the local list by position and redraws.
     * The dogList parameter is not used here.
     */
    private void deleteDog(String id, DataView dogList, int position) {
        Log.info(id);
        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_nearby_quansheadd),
                HttpRequest.Method.Post, HttpRequest.DataType.XML);
        requestTask.addParam("action", "deleteCsvNearbyHouseDog");
        requestTask.addParam("id", id);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object object) {
                super.execute(object);
                Map<String, Object> tag = JsonParser.toObject((JSONObject) object, "s2m", "body", "tag");
                if (tag != null && "success".equals(tag.get("type"))) {
                    Toast.makeText(QuansheAddActivity.this, "已删除", Toast.LENGTH_SHORT).show();
                    // Removes by the position captured at click time, so the list must not have
                    // changed between the click and this response.
                    list.remove(position);
                    drawList(list);
                } else
                    Toast.makeText(QuansheAddActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
