/*
 * Second registration step: collects account, identity and address details, checks them locally,
 * and posts them to the register endpoint. It also checks the chosen username with the server once
 * that field loses focus. The phone number comes from the launching intent. Gender comes from a
 * radio group. The province, city and district come from a three-level picker whose data is loaded
 * from the area.json asset. The picker callback writes the chosen names into the three text views
 * and remembers their indexes for the next opening. On a successful register reply, the details
 * are saved as the current user and the welcome page is opened.
 */
package works.tonny.mobile.demo6.user;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

import java.util.ArrayList;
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
import works.tonny.mobile.common.User;
import works.tonny.mobile.common.listener.OnClickHandler;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.utils.ResourceUtils;
import works.tonny.mobile.common.utils.StringUtils;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.picker.Province;
import works.tonny.mobile.demo6.picker.ProvinceHelper;

public class RegisterStep2Activity extends AbstractActivity {

	// 省
	private List<Province> options1Items = new ArrayList<>();
	// 市
	private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
	// 区
	private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();
	// 显示
	private OptionsPickerView pvOptions;

	/**
	 * Held so the focus listener can read the username text; inside loginClickListener a local
	 * String with the same name shadows it.
	 */
	private TextView username;
	/**
	 * Set only by sexOnCheckedChangeListener; create() checks the male button, so after create it
	 * holds "男" or "女".
	 */
	private String gender;
	private String phone;
	private TextView province;
	private TextView city;
	private TextView district;

	/**
	 * Picker indexes from the last selection; they reopen the picker at the previous choice and
	 * start at 0 (the first entry).
	 */
	int select1 = 0;
	int select2 = 0;
	int select3 = 0;

	/**
	 * Validation runs top to bottom and stops at the first failing rule with a toast, so the user
	 * sees one message at a time. Any exception thrown here goes to ExceptionHandler.
	 */
	private OnClickHandler loginClickListener = view -> {
		try {
			String username = activityHelper.getValue(R.id.username);
			String password = activityHelper.getValue(R.id.login_password);
			String rePassword = activityHelper.getValue(R.id.re_password);
			String name = activityHelper.getValue(R.id.name);
			activityHelper.getValue(R.id.birthdate);
			String idCard = activityHelper.getValue(R.id.id);
			String province = activityHelper.getValue(R.id.province);
			String city = activityHelper.getValue(R.id.city);
			String district = activityHelper.getValue(R.id.district);
			String address = activityHelper.getValue(R.id.address);

			if (!Assert.notNull(RegisterStep2Activity.this, username, "请填写用户名")) {
				return;
			}
			// Only letters and digits are allowed, at least one letter is required, and the length
			// must be 6 or more: "abc123" passes, "123456" fails for having no letter, and "abc12"
			// fails on length.
			if (!username.matches("[a-zA-Z0-9]*[a-zA-Z]+[a-zA-Z0-9]*") || username.length() < 6) {
				Toast.makeText(RegisterStep2Activity.this, "用户名只能是字母或字母和数字混合，6位以上", Toast.LENGTH_SHORT).show();
				return;
			}
			// A length over 5 means at least 6 characters.
			if (!Assert.assertTrue(RegisterStep2Activity.this, password != null && password.length() > 5, "密码至少6位")) {
				return;
			}
			if (!rePassword.equals(password)) {
				Toast.makeText(RegisterStep2Activity.this, "密码不一致", Toast.LENGTH_SHORT).show();
				return;
			}
			// StringUtils.isAllChinese decides the character check, so a name such as "张三" passes,
			// while "张" or any Latin name fails.
			if (name == null || name.length() < 2 || !StringUtils.isAllChinese(name)) {
				Toast.makeText(RegisterStep2Activity.this, "姓名至少为2位的汉字", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!Assert.notNull(RegisterStep2Activity.this, idCard, "请填写身份证号")) {
				return;
			}
			// The first alternative is the 15-digit form: a nonzero digit, 7 digits, month, day,
			// then 3 digits. The second is the 18-digit form: a nonzero digit, 5 digits, a year
			// starting 1-9, month, day, then either 4 digits or 3 digits and X/x. The month must
			// be 0x or 10-12, and the day must start with 0-2 or be 30-31.
			String reg = "(^[1-9]\\d{7}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}$)|(^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])((\\d{4})|\\d{3}[Xx])$)";
			if (!idCard.matches(reg)) {
				Toast.makeText(RegisterStep2Activity.this, "身份证号不正确", Toast.LENGTH_SHORT).show();
				return;
			}
			// Only province is required here; city and district are filled by the same picker
			// callback.
			if (!Assert.notNull(RegisterStep2Activity.this, province, "请选择省市区")) {
				return;
			}
			if (!Assert.notNull(RegisterStep2Activity.this, address, "请填写地址")) {
				return;
			}

			// The reply is requested as XML, but execute below casts it to JSONObject, so the
			// request layer is expected to convert it.
			RequestTask requestTask = new RequestTask(Application.getUrl(R.string.url_user_register), HttpRequest.Method.Post, HttpRequest.DataType.XML);
			requestTask.addParam("action", "register");
			requestTask.addParam("member", username);
			requestTask.addParam("password", password);
			requestTask.addParam("firstname", name);
			requestTask.addParam("card", idCard);
			requestTask.addParam("sex", gender);
			requestTask.addParam("approvePhone", phone);
			requestTask.addParam("province", province);
			requestTask.addParam("city", city);
			requestTask.addParam("district", district);
			requestTask.addParam("address", address);
			requestTask.setRequestProcess(new RequestTask.RequestProcess() {
				@Override
				public void execute(Object result) {
					super.execute(result);
					JSONObject json = (JSONObject) result;
					// Success is signalled by s2m/body/tag having type "success"; any other reply
					// shows the tag's value, or nothing after the prefix when the tag is absent.
					Map tag = JsonParser.toObject(json, "s2m", "body", "tag");
					if (tag != null && "success".equals(tag.get("type"))) {
						// The user is stored locally before the welcome screen opens, so later
						// screens can see the new credentials.
						login(name, username, password);
						Toast.makeText(RegisterStep2Activity.this, "注册成功", Toast.LENGTH_SHORT).show();
						IntentUtils.startActivity(RegisterStep2Activity.this, RegisterUpdateWelcomeActivity.class);
						finish();
					} else {
						Toast.makeText(RegisterStep2Activity.this, "提交失败:" + (tag != null ? (String) tag.get("value") : ""), Toast.LENGTH_SHORT).show();
					}
				}
			});
			// The thread pool executor lets this run alongside other requests, such as the
			// username check, instead of queuing behind them.
			requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			ExceptionHandler.handle(RegisterStep2Activity.this, e);
		}
	};

	/**
	 * Overwrites the fields of the existing current user object, including the phone number taken
	 * from the intent, then persists it through CSVApplication.saveUser.
	 */
	private void login(String name, String username, String password) {
		User user = CSVApplication.getCurrentUser();
		user.setUsername(username);
		user.setPassword(password);
		user.setName(name);
		user.setPhone(phone);
		CSVApplication.saveUser(user);
	}

	private RadioGroup.OnCheckedChangeListener sexOnCheckedChangeListener = (group, checkedId) -> {
		if (checkedId == R.id.genderMale) gender = "男";
		if (checkedId == R.id.genderFamale) gender = "女";
	};

	/**
	 * Each level falls back to an empty string when its list is empty, so the picker can close
	 * without an index lookup on a list with no entries.
	 */
	private OnOptionsSelectListener addressOnOptionsSelectListener = (options1, option2, options3, v) -> {
		//返回的分别是三个级别的选中位置
		String tx = options1Items.size() > 0 ?
				options1Items.get(options1).getText()
				: "";

		String tx2 = options2Items.size() > 0
				&& options2Items.get(options1).size() > 0 ?
				options2Items.get(options1).get(option2)
				: "";

		String tx3 = options2Items.size() > 0
				&& options3Items.get(options1).size() > 0
				&& options3Items.get(options1).get(option2).size() > 0 ?
				options3Items.get(options1).get(option2).get(options3)
				: "";

		RegisterStep2Activity.this.province.setText(tx);
		RegisterStep2Activity.this.city.setText(tx2);
		RegisterStep2Activity.this.district.setText(tx3);

		// Saved so cityPicker can reopen the picker on the same province, city and district.
		select1 = options1;
		select2 = option2;
		select3 = options3;
	};

	/**
	 * The same listener is attached to all three address views, so tapping any of them opens the
	 * one shared picker.
	 */
	private View.OnClickListener cityPicker = v -> {
		pvOptions.setSelectOptions(select1, select2, select3);
		pvOptions.show();
	};

	@Override
	protected void create() throws Exception {
		setContentView(R.layout.activity_register_step2);
		getActionBarWrapper().setTitle("注册").setDisplayHomeAsUpEnabled(true);

		// The "mobile" extra is only displayed here and is sent as approvePhone; the user cannot
		// edit it on this screen.
		this.phone = getIntent().getStringExtra("mobile");
		TextView mobile = findViewById(R.id.mobile);
		mobile.setText(phone);

		RadioGroup radioGroup = findViewById(R.id.gender);
		radioGroup.setOnCheckedChangeListener(sexOnCheckedChangeListener);
		// The listener is attached before check() so that the default selection also sets gender.
		radioGroup.check(R.id.genderMale);

		activityHelper.setOnClickHandler(R.id.button_login, loginClickListener);

		// The picker is built empty; setPicker below supplies its data once area.json has been
		// parsed.
		pvOptions = new OptionsPickerBuilder(RegisterStep2Activity.this, addressOnOptionsSelectListener)
				.setTitleText("城市选择")
				.setDividerColor(Color.BLACK)
				.setTextColorCenter(Color.BLACK)
				.setContentTextSize(20)
				.build();

		province = findViewById(R.id.province);
		city = findViewById(R.id.city);
		district = findViewById(R.id.district);

		// area.json is read from assets on every create; ProvinceHelper turns it into the three
		// parallel option lists.
		String cityJson = ResourceUtils.readAssetToString(this, "area.json");

		ProvinceHelper provinceHelper = new ProvinceHelper(cityJson);

		options1Items = provinceHelper.getOptions1Items();
		options2Items = provinceHelper.getOptions2Items();
		options3Items = provinceHelper.getOptions3Items();

		//三级联动效果
		pvOptions.setPicker(options1Items, options2Items, options3Items);

		province.setOnClickListener(cityPicker);
		city.setOnClickListener(cityPicker);
		district.setOnClickListener(cityPicker);

		this.username = findViewById(R.id.username);
		// Server-side username checking happens only through this focus listener, never on submit.
		this.username.setOnFocusChangeListener(userFocusChangeListener);
	}

	/**
	 * On focus loss with a non-blank username, posts memberValidation to the register endpoint. A
	 * reply whose tag type is not "success" shows the tag's value as a toast. Nothing here blocks
	 * the later submit.
	 */
	private View.OnFocusChangeListener userFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			CharSequence username = RegisterStep2Activity.this.username.getText();
			// Skips the check while the field is gaining focus and when it is empty or whitespace
			// only.
			if (hasFocus || username.toString().trim().length() == 0) return;

			RequestTask requestTask = new RequestTask(Application.getUrl(R.string.url_user_register), HttpRequest.Method.Post, HttpRequest.DataType.XML);
			requestTask.addParam("action", "memberValidation");
			requestTask.addParam("member", username);
			requestTask.setRequestProcess(new RequestTask.RequestProcess() {
				@Override
				public void execute(Object result) {
					super.execute(result);
					JSONObject json = (JSONObject) result;
					Log.info(json);
					Map<String, Object> tag = JsonParser.toObject(json, "s2m", "body", "tag");
					if (tag != null && !"success".equals(tag.get("type"))) {
						Toast.makeText(RegisterStep2Activity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
					}
				}
			});
			requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};
}
