/*
 * Member information edit form. Province, city and district data comes from the asset area.json,
 * via ProvinceHelper, into three nested option lists that feed a three-level picker. The current
 * member record is fetched and bound through onDatabinded, which fills the fields and works out
 * picker indices so the picker opens on the saved region. Choosing in the picker writes the names
 * back and updates those indices. Submit checks that province, address and zip are present, posts
 * updateMember, and closes the screen on success.
 */
package works.tonny.mobile.demo6.user;

import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.listener.DataBindHelper;
import works.tonny.mobile.common.listener.OnClickHandler;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.utils.ResourceUtils;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.picker.Province;
import works.tonny.mobile.demo6.picker.ProvinceHelper;

public class UserInfoEditActivity extends AbstractActivity implements Authed {

    TextView province;
    TextView   city;
    TextView   district;
    TextView   address;
    TextView   zip;
    TextView   tel;
    TextView   email;

    /**
     * These lists are parallel. options2Items.get(i) holds the cities of province i, and
     * options3Items.get(i).get(j) holds the districts of city j in that province.
     */
    private List<Province> options1Items = new ArrayList<>();
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();

    private OnClickHandler cityPicker;
    private ProvinceHelper provinceHelper;

    @Override
    protected void create() throws IOException {
        setContentView(R.layout.activity_user_info_edit);
        getActionBarWrapper().setTitle("会员信息修改").setDisplayHomeAsUpEnabled(true);

        province = (TextView)findViewById(R.id.province);
        city = (TextView)findViewById(R.id.city);
        district = (TextView)findViewById(R.id.district);
        address = (TextView)findViewById(R.id.address);
        zip = (TextView)findViewById(R.id.zip);

        tel = (TextView)findViewById(R.id.tel);
        email = (TextView)findViewById(R.id.email);

        // An IOException from reading the asset propagates out of create.
        String area = ResourceUtils.readAssetToString(this, "area.json");
        provinceHelper = new ProvinceHelper(area);

        options1Items = provinceHelper.getOptions1Items();
        options2Items = provinceHelper.getOptions2Items();
        options3Items = provinceHelper.getOptions3Items();

        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, onOptionsSelectListener)
                .setTitleText("城市选择")
                .setDividerColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK) //设置选中项文字颜色
                .setContentTextSize(20)
                .build();

        pvOptions.setPicker(options1Items, options2Items,options3Items);//三级选择器
        // One handler serves all three region rows. It reads select1 to select3 when clicked, so
        // it always opens on the latest bound or chosen position.
        cityPicker = v -> {
                    pvOptions.setSelectOptions(select1,select2,select3);
                    pvOptions.show();
                };
        activityHelper.setOnClickHandler(R.id.province_con, cityPicker);
        activityHelper.setOnClickHandler(R.id.city_con, cityPicker);
        activityHelper.setOnClickHandler(R.id.district_con, cityPicker);

        // Loads the member record. Its response reaches onDatabinded through bindData.
        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_userinfo), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {

            @Override
            public void execute(Object obj) {
                super.execute(obj);
                Map<String, Object> result = JsonParser.toObject((JSONObject) obj, "data", "info");
                // An error reply shows its message and leaves the form unbound.
                if (result != null && "error".equals(result.get("type"))) {
                    Toast.makeText(UserInfoEditActivity.this, (String) result.get("value"), Toast.LENGTH_SHORT).show();
                    return;
                }
                bindData("memberInfo", onDatabinded, result);

            }
        });

        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        activityHelper.setOnClickHandler(R.id.button_submit, v -> {

            String provinceStr = province.getText().toString();
            String cityStr = city.getText().toString();
            String districtStr = district.getText().toString();
            String addressStr = address.getText().toString();
            String zipStr = zip.getText().toString();
            String telStr = tel.getText().toString();
            String emailStr = email.getText().toString();
            // Among the region fields only the province is checked, so city and district may be
            // sent empty; phone and email are not checked.
            if(!Assert.notNull(this,provinceStr, "请填选择省市区")){
                return;
            }

            if(!Assert.notNull(this,addressStr, "请填写地址")){
                return;
            }

            if(!Assert.notNull(this,zipStr, "请填写邮编")){
                return;
            }

            RequestTask updateTask = new RequestTask(Application.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
            updateTask.addParam("action", "updateMember");
            updateTask.addParam("province", provinceStr);
            updateTask.addParam("city", cityStr);
            updateTask.addParam("district", districtStr);
            updateTask.addParam("address", addressStr);
            updateTask.addParam("zip", zipStr);
            updateTask.addParam("mobile", telStr);
            updateTask.addParam("email", emailStr);

            updateTask.setRequestProcess(new RequestTask.RequestProcess() {

                @Override
                public void execute(Object obj) {
                    super.execute(obj);
                    Map<String, Object> result = JsonParser.toObject((JSONObject) obj, "s2m", "body", "tag");
                    // Only a "success" type closes the screen. Otherwise the reply's value, or an
                    // empty string, is shown and the form stays open.
                    if (result != null && "success".equals(result.get("type"))) {
                        Toast.makeText(UserInfoEditActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
                        UserInfoEditActivity.this.finish();
                    } else {
                        Toast.makeText(UserInfoEditActivity.this, result == null ? "" : (String) result.get("value"), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        });
    }

    /**
     * Picker positions, starting at 0. onDatabinded sets a level to -1 when its name is not found,
     * and that value is passed unchanged to setSelectOptions.
     */
    int select1 = 0;
    int select2 = 0;
    int select3 = 0;

    private DataBindHelper.OnDatabinded onDatabinded = objs -> {

        // bindData hands the member record over as the first argument.
        Map<String, Object> result = (Map<String, Object>)objs[0];

        activityHelper.setText(R.id.id, (String)result.get("id"));
        activityHelper.setText(R.id.code, (String)result.get("membernumber"));
        activityHelper.setText(R.id.name, (String)result.get("name"));
        activityHelper.setText(R.id.sex, (String)result.get("sex"));
        activityHelper.setText(R.id.id_no, (String)result.get("card"));

        String provinceStr = (String)result.get("province");
        province.setText(provinceStr);

        String cityStr = (String)result.get("city");
        city.setText(cityStr);

        String districtStr = (String)result.get("district");
        district.setText(districtStr);

        address.setText((String)result.get("address"));
        zip.setText((String)result.get("zip"));

        String mobile = (String)result.get("mobile");
        // An empty or missing mobile number falls back to the logged-in user's phone.
        tel.setText(StringUtils.isEmpty(mobile)?CSVApplication.getCurrentUser().getPhone():mobile);
        email.setText((String)result.get("email"));


        // For example, a saved province at index 3 with its city at index 0 gives select1=3 and
        // select2=0. If the province is not found, p is null and both lower levels become -1.
        Province p = provinceHelper.getProvince(provinceStr);
        select1 = options1Items.indexOf(p);

        // A null province or city cuts off the lookups below it, so an unknown name makes its own
        // level and every level beneath it -1.
        Province.City c = p == null ? null : p.getCity(cityStr);
        select2 = p == null ? -1 : p.getNext().indexOf(c);

        Province.District d = c == null ? null : c.getDistrict(districtStr);
        select3 = c == null ? -1 : c.getNext().indexOf(d);
    };

    private OnOptionsSelectListener onOptionsSelectListener = (option1,option2,option3,v) -> {

        // Each level falls back to an empty string when its list is empty. For example, a province
        // with no cities gives an empty city and an empty district.
        String tx = options1Items.size() > 0 ? options1Items.get(option1).getText() : "";

        String tx2 = options2Items.size() > 0
                && options2Items.get(option1).size() > 0
                ? options2Items.get(option1).get(option2)
                : "";

        String tx3 = options2Items.size() > 0
                && options3Items.get(option1).size()>0
                && options3Items.get(option1).get(option2).size() > 0
                ? options3Items.get(option1).get(option2).get(option3)
                : "";

        // 设置值
        province.setText(tx);
        city.setText(tx2);
        district.setText(tx3);

        // The chosen indices are kept so that the next time the picker opens it starts on this
        // selection.
        select1 = option1;
        select2 = option2;
        select3 = option3;

    };

}
