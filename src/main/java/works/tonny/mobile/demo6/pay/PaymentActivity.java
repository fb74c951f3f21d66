/*
 * Recharge screen: the user picks a fee item in a spinner, enters an amount and a note, and
 * chooses a payment method, and the choice is posted to the pay endpoint before PayActivity takes
 * over. create() fills item either from a server query or, when a catalogId extra is given, from
 * the extras alone. Both paths end in bindData(onDatabinded), which builds the spinner and the
 * types map from display name to item. The spinner listener keeps the amount field and the
 * wxNotify and aliNotify fields in step with the selected item. The menu action reads these shared
 * fields when it builds the request.
 */
package works.tonny.mobile.demo6.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.listener.DataBindHelper;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class PaymentActivity extends AbstractActivity implements Authed {

	private ActivityHelper activityHelper;
	private Calendar sj = Calendar.getInstance();
	private String ssxm;
	private String alipayId;
	private String catalogId;
	private String price;
	private String catalogName;
	private String wxNotify, aliNotify;
	private EditText je;
	/**
	 * These are the fee items; the code reads catalogId, catalogName, balance, wxpaynotify and
	 * alipaynotify from each map.
	 */
	private ArrayList<Map<String, Object>> item;
	private String paymentType;
	/**
	 * This maps a display name to its item. A later item with a duplicate name replaces the
	 * earlier one, so both spinner rows with that name resolve to the last item.
	 */
	private Map<String, Map<String, Object>> types = new HashMap<>();

	@Override
	protected void create() {
		setContentView(R.layout.activity_payment);

		getActionBarWrapper().setTitle("充值缴费").setDisplayHomeAsUpEnabled(true);

		activityHelper = ActivityHelper.getInstance(this);

		// Any failure while reading extras or filling views is only printed, and the screen
		// carries on with whatever fields were set before it.
		try {
			catalogId = getIntent().getStringExtra("catalogId");
			price = getIntent().getStringExtra("price");
			catalogName = getIntent().getStringExtra("catalogName");
			wxNotify = getIntent().getStringExtra("wxpaynotify");
			aliNotify = getIntent().getStringExtra("alipaynotify");
			alipayId = getIntent().getStringExtra("alipayId");
			// The balance from the extras is shown first; on the server path the reply replaces
			// it.
			activityHelper.setText(R.id.balance,
					getIntent().getStringExtra("validBalance"));
			setPrice(price);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 查询缴费类型，余额等
		RequestTask task = new RequestTask(
				CSVApplication.getUrl(R.string.url_user_pay_before),
				HttpRequest.Method.Get, HttpRequest.DataType.XML);
		task.setRequestProcess(new RequestTask.RequestProcess() {
			@Override
			public void execute(Object result) {
				super.execute(result);
				JSONObject data = (JSONObject) result;
				Map<String, Object> bodyValue = JsonParser.toObject(data, "s2m",
						"body", "tag");
				// A body tag of type error ends the screen, and its value becomes the toast text.
				if (bodyValue != null && "error".equals(bodyValue.get("type"))) {
					Toast.makeText(PaymentActivity.this,
							(String) bodyValue.get("value"), Toast.LENGTH_SHORT)
							.show();
					finish();
					return;
				}

				Map<String, Object> errorValue = JsonParser.toObject(data,
						"s2m", "list", "item");
				// A list item that carries a tag is also treated as an error reply and closes the
				// screen.
				if (errorValue != null && errorValue.get("tag") != null) {
					Toast.makeText(PaymentActivity.this,
							(String) errorValue.get("value"), Toast.LENGTH_SHORT)
							.show();
					finish();
					return;
				}

				item = JsonParser.toList(data, "data", "list", "item");
				Map<String, Object> d = JsonParser.toObject(data, "data");
				// The server's alipayId replaces the one from the extras, and it is the value sent
				// with the pay request.
				alipayId = (String) d.get("alipayId");
				activityHelper.setText(R.id.balance,
						(String) d.get("validBalance"));

				bindData(onDatabinded);
			}
		});
		// Without a catalogId extra the items come from the server. With one, a single item is
		// built from the extras using the same key names the server items use, so the spinner and
		// the listener treat both paths alike.
		if (StringUtils.isEmpty(catalogId))
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else {
			item = new ArrayList<>();
			Map<String, Object> map = new HashMap<>();
			map.put("catalogId", catalogId);
			// The extra price is stored under balance, which the selection listener reads as the
			// amount.
			map.put("balance", price);
			map.put("catalogName", catalogName);
			map.put("wxpaynotify", wxNotify);
			map.put("alipaynotify", aliNotify);
			map.put("alipayId", alipayId);
			item.add(map);
			bindData(onDatabinded);
		}
	}

	private DataBindHelper.OnDatabinded onDatabinded = data -> {
			Spinner spinner = (Spinner) findViewById(R.id.ssxm);

			List<String> spinnerArray = new ArrayList<>();
			String defaultValue = null;
			if (item instanceof Map<?, ?>) {
				Map<String, Object> map = (Map<String, Object>) item;
				spinnerArray.add((String) map.get("catalogName"));
				types.put((String) map.get("catalogName"), map);
			} else if (item instanceof List<?>) {
				for (Map<String, Object> map : item) {
					String catalogName = (String) map.get("catalogName");
					String catalogId = (String) map.get("catalogId");
					spinnerArray.add(catalogName);
					types.put(catalogName, map);
					Log.info(catalogId + " " + catalogName);
					// This remembers the name of the item whose catalogId matches the one passed
					// in, so the spinner opens on that item.
					if (catalogId.equals(PaymentActivity.this.catalogId)) {
						defaultValue = catalogName;
					}
					// The notify URLs are overwritten on each pass; the selection listener below
					// sets the selected item's.
					wxNotify = (String) map.get("wxpaynotify");
					aliNotify = (String) map.get("alipaynotify");
				}
			}

			Log.info(defaultValue);

			// With no match, the spinner is asked to select this fixed name instead; that works
			// only if an item with that name is in the list.
			if (StringUtils.isBlank(defaultValue))
				defaultValue = "会员挂账";
			Log.info(defaultValue);
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
					PaymentActivity.this, android.R.layout.simple_spinner_item,
					spinnerArray);
			spinnerArrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerArrayAdapter);
			spinner.setSelection(spinnerArrayAdapter.getPosition(defaultValue));

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view,
										   int position, long id) {
					Object selected = adapterView.getSelectedItem();
					Log.info(selected);
					// The item is looked up by its display name. Its balance then goes through
					// setPrice, and its notify URLs are kept for the payment step.
					Map<String, Object> type = types.get(selected.toString());
					setPrice(type.get("balance")
							.toString());
					wxNotify = (String) type.get("wxpaynotify");
					aliNotify = (String) type.get("alipaynotify");
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
	};

	private void setPrice(String px) {
		// This also caches the amount field in je.
		je = (EditText) findViewById(R.id.jfje);
		// Only a positive number is written, e.g. 50 or 12.5. A value of 0, an empty string, or
		// text such as abc leaves the field as it was, because toFloat returns 0 for text it
		// cannot parse.
		if (StringUtils.isNotEmpty(px)
				&& NumberUtils.toFloat(px) > 0) {
			je.setText(px);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_payment, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add) {
			// The field text saved in price is what PayActivity later receives as its price.
			price = activityHelper.getValue(R.id.jfje);
			// toFloat gives 0 for non-numeric input, as in setPrice.
			if (StringUtils.isEmpty(price)
					|| NumberUtils.toFloat(price) <= 0) {
				Toast.makeText(this, "请输入正确的金额", Toast.LENGTH_SHORT).show();
				return false;
			}

			new AlertDialog.Builder(this)
					.setTitle("选择支付方式")
					.setIcon(R.drawable.pay)
					.setAdapter(PayActivity.listAdapter(PaymentActivity.this, false),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									// The selected name is read when a method is tapped, and it
									// doubles as the key into types for looking up the catalogId.
									ssxm = activityHelper.getValue(R.id.ssxm);
									paymentType = PayActivity.PAY_TYPES[which];
									RequestTask task = new RequestTask(
											CSVApplication
													.getUrl(R.string.url_user_pay),
											HttpRequest.Method.Post,
											HttpRequest.DataType.TEXT);
									// This screen always posts recharge as the action, whichever
									// item is selected.
									task.addParam("action", "recharge");
									task.addParam("alipayId", alipayId);
									task.addParam("catalogId", PaymentActivity.this.types.get(ssxm).get("catalogId"));
									// The amount and the note are read from their fields again
									// here, at the moment the method is tapped.
									task.addParam("balance",
											activityHelper.getValue(R.id.jfje));
									task.addParam("info",
											activityHelper.getValue(R.id.bz));
									task.addParam("paymentType", PayActivity.PAY_TYPES[which]);
									task.setRequestProcess(new RequestTask.RequestProcess() {
										@Override
										public void execute(Object response) {
											super.execute(response);
											Log.info(response);
											// This uses the same substring test as PayDialog: any
											// reply containing success counts as accepted.
											boolean result = response.toString()
													.contains("success");
											Toast.makeText(
													PaymentActivity.this,
													"提交"
															+ (result ? "成功"
																	: "失败"),
													Toast.LENGTH_SHORT).show();
											if (result) {
												// PayActivity receives the selected name as subject
												// and body, price, alipayId as no, the selected
												// item's notify URLs and the chosen method.
												Intent intent = IntentUtils
														.newInstance(
																getApplicationContext(),
																PayActivity.class,
																"subject", ssxm,
																"body", ssxm,
																"price", price,
																"no", alipayId,
																"aliNotify", aliNotify,
																"wxNotify",wxNotify,
																"paymentType",
																paymentType);
												startActivity(intent);
												finish();
											}
										}
									});
									task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

								}
							})
					.setNegativeButton("取消",
							(dialog, which) -> dialog.dismiss()).create().show();
		}
		// Every item, including add after its dialog has been shown, is also passed on to the
		// superclass.
		return super.onOptionsItemSelected(item);
	}
}
