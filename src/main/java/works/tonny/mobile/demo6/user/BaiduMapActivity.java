/*
 * Shows a place passed in by intent extras as text, and in mark mode lets the user edit that place
 * and send it back. Every extra is read through extra(), which turns a missing extra into an empty
 * string, so the later emptiness and number checks never meet null. create first builds the text
 * block: the address, then the coordinates from coordinates(), then the distance from distance()
 * when both positions are present and numeric. The edit panel is filled and wired only in mark
 * mode, and its submit handler checks the fields before handing them back through setResult.
 */
package works.tonny.mobile.demo6.user;

import android.content.Intent;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.demo6.R;

/**
 * Stand-in for the map (no map SDK is in the app): shows the place as text, its address and
 * coordinates ("latitude", "longitude", optional "address"), and the distance from the viewer's
 * "cur_latitude"/"cur_longitude". With "mode" = "mark" the place is typed or corrected and returned
 * as the extras address, province, city, longitude and latitude.
 */
public class BaiduMapActivity extends AbstractActivity {

    @Override
    protected void create() {
        setContentView(R.layout.activity_map_standin);
        // Any mode other than exactly "mark", including no mode extra at all, gives the read-only
        // view.
        boolean mark = "mark".equals(getIntent().getStringExtra("mode"));
        getActionBarWrapper().setTitle(mark ? "选择位置" : "位置").setDisplayHomeAsUpEnabled(true);
        String lat = extra("latitude"), lng = extra("longitude");
        String curLat = extra("cur_latitude"), curLng = extra("cur_longitude");
        StringBuilder text = new StringBuilder();
        if (StringUtils.isNotEmpty(extra("address"))) text.append("地址：").append(extra("address")).append('\n');
        text.append("位置坐标：").append(coordinates(lat, lng));
        if (StringUtils.isNotEmpty(curLat) && StringUtils.isNotEmpty(curLng)) {
            text.append("\n您的位置：").append(coordinates(curLat, curLng));
            if (NumberUtils.isCreatable(lat) && NumberUtils.isCreatable(lng)) {
                // %.1f rounds to one decimal, so 12.345 km is shown as 约12.3公里.
                text.append(String.format("\n直线距离：约%.1f公里", distance(NumberUtils.toDouble(lat),
                        NumberUtils.toDouble(lng), NumberUtils.toDouble(curLat), NumberUtils.toDouble(curLng))));
            }
        }
        activityHelper.setText(R.id.notice, "本应用未集成地图，此页以文字代替地图显示位置。")
                .setText(R.id.location, text)
                .setVisible(R.id.mark_panel, mark);
        // The read-only view ends here, so the edit fields and the submit handler are set up only
        // in mark mode.
        if (!mark) return;
        activityHelper.setText(R.id.province, extra("province")).setText(R.id.city, extra("city"))
                .setText(R.id.address, extra("address")).setText(R.id.latitude, lat).setText(R.id.longitude, lng);
        activityHelper.setOnClickHandler(R.id.button_submit, view -> {
            String la = activityHelper.getValue(R.id.latitude), lo = activityHelper.getValue(R.id.longitude);
            // The check reads the address field as currently typed, not the extra. Province and
            // city may be left empty.
            if (StringUtils.isEmpty(activityHelper.getValue(R.id.address))) {
                Toast.makeText(this, "请输入详细地址", Toast.LENGTH_SHORT).show();
                return;
            }
            // The coordinates only need to parse as numbers; their range is not checked, and they
            // are returned as the typed strings.
            if (!NumberUtils.isCreatable(la) || !NumberUtils.isCreatable(lo)) {
                Toast.makeText(this, "请输入正确的经纬度", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent data = new Intent();
            data.putExtra("address", activityHelper.getValue(R.id.address));
            data.putExtra("province", activityHelper.getValue(R.id.province));
            data.putExtra("city", activityHelper.getValue(R.id.city));
            data.putExtra("latitude", la);
            data.putExtra("longitude", lo);
            setResult(RESULT_OK, data);
            finish();
        });
    }

    /**
     * Returns the string extra, or "" when it is absent.
     */
    private String extra(String key) {
        return StringUtils.defaultString(getIntent().getStringExtra(key));
    }

    /**
     * If either part is empty the whole line reads 未知, so half a pair is never shown.
     */
    private static String coordinates(String lat, String lng) {
        return StringUtils.isEmpty(lat) || StringUtils.isEmpty(lng) ? "未知" : "纬度 " + lat + "，经度 " + lng;
    }

    /**
     * Great-circle distance in kilometres.
     */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        // Haversine formula: a is the squared half-chord between the two points, 2·asin(√a) is the
        // central angle in radians, and 6371 is the mean Earth radius in km. Two points one degree
        // of latitude apart on one meridian give dLat ≈ 0.01745, a ≈ 0.0000762, an angle ≈ 0.01745
        // and about 111.2 km.
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
