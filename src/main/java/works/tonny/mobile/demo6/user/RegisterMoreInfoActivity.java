/*
 * Collects the extra profile data needed to open a membership and posts it as an upgradeMember
 * form action. On start it fetches registration data. The catalog and club lists in that data fill
 * two spinners, and its info block pre-fills the form. A three-level picker built from the bundled
 * area.json asset sets province, city and district, and its chosen indices live in
 * select1–select3, which the picker callback, the click listener that reopens it and the pre-fill
 * code all share. The submit handler checks fields in order and stops at the first failure, and
 * leaving the kennel Chinese name field asks the server to validate it.
 */
package works.tonny.mobile.demo6.user;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.listener.OnClickHandler;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.DateUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.utils.ResourceUtils;
import works.tonny.mobile.common.utils.StringUtils;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.picker.Province;
import works.tonny.mobile.demo6.picker.ProvinceHelper;

public class RegisterMoreInfoActivity extends AbstractActivity {

    /**
     * Shared by the province, city and district views, so tapping any of them opens the same
     * picker.
     */
    private View.OnClickListener cityPicker;
    private TextView province;
    private TextView city;
    private TextView district;
    private TextView birthDate;
    private TextView clubCname;
    private Spinner clubSpinner;
    /**
     * Id of the club chosen in the club spinner; only that spinner's selection callback sets it,
     * and it is sent as csvclubId.
     */
    private String csvclubId;

    /**
     * Picker columns: provinces, then cities per province index, then districts per province and
     * city index; create() replaces these with the helper's lists.
     */
    private List<Province> options1Items = new ArrayList<>();
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();
    /**
     * Current zero-based picker indices, kept between openings so the picker reopens on the last
     * choice; init(Map) may move them to match pre-filled values.
     */
    int select1 = 0;
    int select2 = 0;
    int select3 = 0;

    @Override
    protected void create() {
        setContentView(R.layout.activity_register_more_info);
        getActionBarWrapper().setTitle("开通会员").setDisplayHomeAsUpEnabled(true);

        // Starts the asynchronous fetch of catalogs, clubs and saved member info; its callback
        // runs init(JSONObject) and then init(Map).
        request();

        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
            // Each column lookup falls back to an empty string when its list is empty; for
            // example, a province with no cities gives an empty city text.
            String text1 = options1Items.size() > 0 ? options1Items.get(options1).getText() : "";
            String text2 = options2Items.size() > 0
                    && options2Items.get(options1).size() > 0 ? options2Items.get(options1).get(options2) : "";
            String text3 = options2Items.size() > 0
                    && options3Items.get(options1).size() > 0
                    && options3Items.get(options1).get(options2).size() > 0 ? options3Items.get(options1).get(options2).get(options3) : "";

            province.setText(text1);
            city.setText(text2);
            district.setText(text3);

            // Stored so that the next opening starts on this choice.
            select1 = options1;
            select2 = options2;
            select3 = options3;

        })
                .setTitleText("城市选择")
                .setDividerColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK) //设置选中项文字颜色
                .setContentTextSize(20)
                .build();

        cityPicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the stored indices before showing, so the wheels open on the last
                // selection or on the pre-filled address.
                pvOptions.setSelectOptions(select1, select2, select3);
                pvOptions.show();
            }
        };

        province = (TextView) findViewById(R.id.province);
        city = (TextView) findViewById(R.id.city);
        district = (TextView) findViewById(R.id.district);

        // Parses the bundled area data once; the three option lists below come from this helper,
        // and init(Map) uses it again to look up pre-filled names.
        provinceHelper = new ProvinceHelper(ResourceUtils.readAssetToString(this, "area.json"));
        options1Items = provinceHelper.getOptions1Items();
        options2Items = provinceHelper.getOptions2Items();
        options3Items = provinceHelper.getOptions3Items();
        // Loads the three linked columns; the rows of the second and third column depend on the
        // indices chosen in the columns before them.
        pvOptions.setPicker(options1Items, options2Items, options3Items); //三级选择器
        province.setOnClickListener(cityPicker);
        city.setOnClickListener(cityPicker);
        district.setOnClickListener(cityPicker);

        // The submit button runs the validation and upgrade request in loginClickListener.
        activityHelper.setOnClickHandler(R.id.button_login, loginClickListener);

        clubCname = (TextView) findViewById(R.id.quanshe_cnname);
        // The kennel Chinese name is checked with the server when this field loses focus.
        clubCname.setOnFocusChangeListener(clubCnameFocusChangeListener);
    }

    private void request() {
        // GET request whose XML response reaches the callback, which casts it to a JSONObject.
        RequestTask task = new RequestTask(
                Application.getUrl(R.string.url_member_registermember),
                HttpRequest.Method.Get, HttpRequest.DataType.XML);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                Log.error(result);
                JSONObject xml = (JSONObject) result;
                // The whole response feeds the spinners and the date dialog, and the data/info
                // subtree feeds the form fields.
                Map<String, Object> data = JsonParser.toObject(xml, "data", "info");
                init(xml);
                init(data);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void init(JSONObject xml) {
        // Catalog names are collected in response order, so a spinner position is also an index
        // into catalogs.
        final ArrayList<Map> catalogs = JsonParser.toList(xml, "data", "catalog", "item");
        List<String> types = new ArrayList<>();
        for (Map map : catalogs) {
            types.add((String) map.get("catalogName"));
        }
        try {
            // The dialog starts at the calendar's date, which is the current time when the
            // calendar is created.
            dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // DatePicker months are zero-based like Calendar.MONTH, so they pass straight
                    // through; picking 5 March 1990 gives month 2 and the text 1990-03-05.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DATE, dayOfMonth);
                    birthDate.setText(DateUtils.toString(calendar.getTime(), "yyyy-MM-dd"));
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        }catch (Exception e) {
            e.printStackTrace();
        }
        birthDate = (TextView) findViewById(R.id.birthdate);
        birthDate.setOnClickListener(birthdateClickListener);
        typeSpinner = (Spinner) findViewById(R.id.types);
        // Stays null until the type spinner reports a selection; the kennel name rule on submit
        // compares it with "70".
        catalogId = null;
        try {
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, types);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(spinnerAdapter);
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position matches the catalogs index because the adapter was built from
                    // types in the same order.
                    catalogId = (String) catalogs.get(position).get("catalogId");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Club names are built the same way, so a club spinner position indexes clubs.
            final ArrayList<Map> clubs = JsonParser.toList(xml, "data", "csvclub", "item");
            List<String> clubNames = new ArrayList<>();
            for (Map map : clubs) {
                clubNames.add((String) map.get("csvclubName"));
            }
            clubSpinner = (Spinner) findViewById(R.id.club);
            ArrayAdapter<String> clubSpinnerAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, clubNames);
            clubSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            clubSpinner.setAdapter(clubSpinnerAdapter);
            clubSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    csvclubId = (String) clubs.get(position).get("csvclubId");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created in init(JSONObject) after the response arrives and shown by the birth date field's
     * click listener.
     */
    DatePickerDialog dateDialog;
    /**
     * Holds the date picked in the dialog, which is then formatted into the birth date field.
     */
    final Calendar calendar = Calendar.getInstance();
    private View.OnClickListener birthdateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dateDialog.show();
        }
    };
    /**
     * Set to 男 or 女 by the radio group listener added in init(Map), and sent as sex.
     */
    private String gender;
    private Spinner typeSpinner;
    private String catalogId;
    private OnClickHandler loginClickListener = new OnClickHandler() {
        @Override
        public void onClick(View v) {
            // Any exception here is caught below and nothing is sent; for example, a spinner with
            // no items returns a null selected item.
            try {
                String username = activityHelper.getValue(R.id.username);
                String name = activityHelper.getValue(R.id.name);
                String birth = activityHelper.getValue(R.id.birthdate);
                String id = activityHelper.getValue(R.id.id);
                String province = activityHelper.getValue(R.id.province);
                String city = activityHelper.getValue(R.id.city);
                String district = activityHelper.getValue(R.id.district);
                String address = activityHelper.getValue(R.id.address);
                String mobile = activityHelper.getValue(R.id.mobile);
                String zip = activityHelper.getValue(R.id.zip);
                String email = activityHelper.getValue(R.id.email);
                String introducer = activityHelper.getValue(R.id.introducer);
                String cname = activityHelper.getValue(R.id.quanshe_cnname);
                String type = typeSpinner.getSelectedItem().toString();
                String club = clubSpinner.getSelectedItem().toString();

                // The kennel Chinese name is required only when catalogId is "70": it must have 2
                // to 4 characters, all Chinese per StringUtils.isAllChinese, so a 5-character name
                // is rejected.
                if ("70".equals(catalogId)
                        && (cname == null || cname.length() < 2 || cname.length() > 4
                        || !StringUtils.isAllChinese(cname))) {
                    Toast.makeText(RegisterMoreInfoActivity.this,
                            "犬舍中文名至少为2-4位的汉字", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The name needs at least 2 characters, all Chinese, with no upper limit.
                if (name == null || name.length() < 2
                        || !StringUtils.isAllChinese(name)) {
                    Toast.makeText(RegisterMoreInfoActivity.this,
                            "姓名至少为2位的汉字", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Each Assert.notNull check stops the submission when it returns false and is
                // given the message to show.
                if (!Assert.notNull(RegisterMoreInfoActivity.this, birth, "请填写出生日期")) {
                    return;
                }
                if (!Assert.notNull(RegisterMoreInfoActivity.this, id, "请填写身份证号")) {
                    return;
                }
                // Accepts two shapes: 15 digits (a non-zero digit, seven digits, month and day
                // groups, three digits) or 18 characters (a non-zero digit, five digits, a
                // four-digit year starting 1–9, month and day groups, then three digits plus a
                // digit or X/x).
                if(!id.matches("(^[1-9]\\d{7}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}$)|(^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])((\\d{4})|\\d{3}[Xx])$)")) {
                    Toast.makeText(RegisterMoreInfoActivity.this,
                            "身份证号不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the province text is required here; city and district are sent as they are.
                if (!Assert.notNull(RegisterMoreInfoActivity.this, province, "请选择省市区")) {
                    return;
                }
                if (!Assert.notNull(RegisterMoreInfoActivity.this, address, "请填写地址")) {
                    return;
                }
                // Posts the upgrade form; the same form-action URL serves the kennel name check,
                // and the action parameter tells the two apart.
                RequestTask task = new RequestTask(
                        Application.getUrl(R.string.url_form_action),
                        HttpRequest.Method.Post, HttpRequest.DataType.XML);

                task.addParam("action", "upgradeMember");
                task.addParam("catalogId", catalogId);
                task.addParam("firstname", name);
                task.addParam("birthdate", birth);
                task.addParam("card", id);
                task.addParam("sex", gender);
                task.addParam("province", province);
                task.addParam("city", city);
                task.addParam("district", district);
                task.addParam("address", address);
                task.addParam("mobile", mobile);
                task.addParam("zip", zip);
                task.addParam("email", email);
                task.addParam("introducer", introducer);
                task.addParam("csvclubId", csvclubId);

                task.addParam("doghouseC", cname);

                task.setRequestProcess(new RequestTask.RequestProcess() {
                    @Override
                    public void execute(Object result) {
                        super.execute(result);
                        JSONObject xml = (JSONObject) result;
                        Log.error(xml);
                        // The outcome is in s2m/body/tag: a type of success means done, and
                        // otherwise value holds the message.
                        Map<String, Object> map = JsonParser.toObject(xml, "s2m", "body", "tag");
                        if (map != null && "success".equals(map.get("type"))) {
                            Toast.makeText(RegisterMoreInfoActivity.this,
                                    "注册成功", Toast.LENGTH_SHORT).show();
                            // Moves on to step 3 and finishes this screen, so Back does not return
                            // to the form.
                            IntentUtils.startActivity(RegisterMoreInfoActivity.this, RegisterStep3Activity.class);
                            finish();
                        } else {
                            // Without a tag map, the text after the prefix is empty.
                            Toast.makeText(RegisterMoreInfoActivity.this, "提交失败:" + (map == null ? "" : (String) map.get("value")), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private ProvinceHelper provinceHelper;

    private void init(Map<String, Object> map) {
        // Fills the form from the saved member data, copying each value as it is.
        String sex = (String) map.get("sex");

        activityHelper.setText(R.id.name, (String) map.get("name"));
        activityHelper.setText(R.id.birthdate, (String) map.get("birthdate"));
        activityHelper.setText(R.id.id, (String) map.get("card"));

        String provinceName = (String) map.get("province");

        activityHelper.setText(R.id.province, provinceName);

        String city = (String) map.get("city");
        activityHelper.setText(R.id.city, city);
        String district = (String) map.get("district");
        activityHelper.setText(R.id.district, district);
        activityHelper.setText(R.id.address, (String) map.get("address"));
        activityHelper.setText(R.id.zip, (String) map.get("zip"));
        String mobile = (String) map.get("mobile");
        activityHelper.setText(R.id.mobile,
                    (org.apache.commons.lang3.StringUtils.isEmpty(mobile)) ? CSVApplication.getCurrentUser().getPhone() : mobile);
        activityHelper.setText(R.id.email, (String) map.get("email"));

        Log.info(map);

        try {
            // A negative index leaves the earlier selection unchanged, as does a level not found
            // and those below it.
            Province province = provinceHelper.getProvince(provinceName);
            // The index comes from the helper's province list, the same source the picker's first
            // column was loaded from in create().
            int index1 = provinceHelper.getOptions1Items().indexOf(province);
            if (index1 >= 0) {
                select1 = index1;
            }
            Province.City city_ = province == null ? null : province.getCity(city);
            int index2 = city_ == null ? -1 : province.getNext().indexOf(city_);
            if (index2 >= 0) {
                select2 = index2;
            }
            Province.District district_ = city_ == null ? null : city_.getDistrict(district);
            int index3 = district_ == null ? -1 : city_.getNext().indexOf(district_);

            if (index3 >= 0) {
                select3 = index3;
            }
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.gender);
            // The listener is attached before check() so that the initial check below also sets
            // gender.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    if (checkedId == R.id.genderMale) {
                        gender = "男";
                    }
                    if (checkedId == R.id.genderFamale) {
                        gender = "女";
                    }
                }
            });
            // Any sex value other than 女, including none, checks the male button.
            if ("女".equals(sex)) {
                radioGroup.check(R.id.genderFamale);
            } else {
                radioGroup.check(R.id.genderMale);
            }
            Log.error(radioGroup.getCheckedRadioButtonId());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnFocusChangeListener clubCnameFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Runs only when focus leaves the field with non-blank text; a blank field sends
            // nothing.
            CharSequence value = clubCname.getText();
            if (!hasFocus && value.toString().trim().length() != 0) {
                RequestTask task = new RequestTask(
                        Application.getUrl(R.string.url_form_action),
                        HttpRequest.Method.Post, HttpRequest.DataType.XML);
                // Asks the server to validate the typed kennel name before the form is submitted.
                task.addParam("action", "houseCValidation");
                task.addParam("doghouseC", value);

                task.setRequestProcess(new RequestTask.RequestProcess() {
                    @Override
                    public void execute(Object result) {
                        super.execute(result);
                        JSONObject xml = (JSONObject) result;
                        Map<String, Object> map = JsonParser.toObject(xml, "s2m", "body", "tag");
                        // Stays silent on success; on failure it shows the server's value, or
                        // empty text when there is no tag map.
                        if (map == null || !"success".equals(map.get("type"))) {
                            Toast.makeText(RegisterMoreInfoActivity.this, map == null ? "" : (String) map.get("value"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };
}
