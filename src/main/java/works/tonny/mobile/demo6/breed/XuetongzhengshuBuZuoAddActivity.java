/*
 * Collects a certificate number and an ear number plus two spinner choices, checks the two text
 * fields, and sends everything as a GET form request whose reply decides what happens next. The
 * action-bar add item and onClick both call submit, so either entry point runs the same checks and
 * request. The spinners are filled once in create and read only inside submit, where their
 * selected positions, not their labels, become request parameters. An error tag in the reply is
 * shown as a toast and the form stays open; any other reply hands the returned item to
 * submitSuccess, which opens payment confirmation.
 */
package works.tonny.mobile.demo6.breed;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.listener.OnClickHandler;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.pay.PayConfirmActivity;

public class XuetongzhengshuBuZuoAddActivity extends AbstractActivity implements OnClickHandler {

	private Spinner			reasonView;
	private Spinner			statusView;

	@Override
	protected void create() {
		this.setContentView(R.layout.activity_xuetongzhengshu_bu_zuo_add);
		// The order of this list fixes the numeric mendwhys code sent to the server: index 0 is
		// the first entry, so picking the fourth entry sends 3. Reordering or inserting entries
		// changes what the server receives.
		reasonView = this.findViewById(R.id.mendwhys);
		List<String> reasonList = new ArrayList<>();
		reasonList.add("无");
		reasonList.add("遗失");
		reasonList.add("损坏");
		reasonList.add("其他原因");
		ArrayAdapter<String> reasonAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reasonList);
		reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reasonView.setAdapter(reasonAdapter);
		// Same rule for huanfa: the three entries send 0, 1 or 2 by position.
		statusView = this.findViewById(R.id.huanfa);
		List<String> statusList = new ArrayList<>();
		statusList.add("无");
		statusList.add("补做新证书");
		statusList.add("白证换粉证");
		ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, statusList);
		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusView.setAdapter(statusAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_breed_add, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_add) {
			this.submit();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		this.submit();
	}

	void submit() {
		String blood = activityHelper.getValue(R.id.blood);
		// When the check fails, submit returns before any request is built, so an empty
		// certificate number never reaches the server.
		if (!Assert.notNull(this, blood, "请填写血统证书号"))
			return;
		String earid = activityHelper.getValue(R.id.earid);
		if (!Assert.notNull(this, earid, "请填写耳号"))
			return;
		// The callback below receives the parsed reply as a JSONObject and reads it by key path.
		RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Get, HttpRequest.DataType.XML);
		task.setRequestProcess(new RequestTask.RequestProcess() {
			@Override
			public void execute(Object data) {
				// The base processing runs first, before the reply is inspected.
				super.execute(data);
				JSONObject json = (JSONObject) data;
				Map<String, Object> tag = JsonParser.toObject(json, new String[]{"s2m", "body", "tag"});
				// Only a tag whose type is exactly "error" counts as failure; a missing tag or any
				// other type falls through to the success path.
				if (tag != null && "error".equals(tag.get("type"))) {
					Toast.makeText(XuetongzhengshuBuZuoAddActivity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(XuetongzhengshuBuZuoAddActivity.this, "提交成功，请尽快完成支付.", Toast.LENGTH_SHORT).show();
				// The record for payment comes from the data/item path of the same reply.
				Map<String, Object> item = JsonParser.toObject(json, new String[]{"data", "item"});
				XuetongzhengshuBuZuoAddActivity.this.submitSuccess(item);
			}
		});
		task.addParam("action", "makeUpBlood");
		task.addParam("blood", blood);
		task.addParam("earid", earid);
		// Selected positions are sent as ints, e.g. an untouched spinner sends 0.
		task.addParam("mendwhys", reasonView.getSelectedItemPosition());
		task.addParam("huanfa", statusView.getSelectedItemPosition());
		// THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks instead of
		// waiting on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	void submitSuccess(Map<String, Object> record) {
		// catalogName is added to the server's record before it is passed on to
		// PayConfirmActivity.
		record.put("catalogName", "补做血统证书");
		IntentUtils.startActivity(this, PayConfirmActivity.class, record);
		// The form is finished so that going back from payment does not return to an already
		// submitted form.
		finish();
	}

}
