/*
 * Form for requesting a make-up breeding certificate. The user enters a blood certificate number
 * and an ear number and picks a reason, then submit() checks the fields and sends a GET request.
 * If the server reports no error, the returned record goes on to the payment confirmation screen
 * and the form closes. Both the submit button and the action-bar add item lead to the same
 * submit().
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

public class FanyuBuzuoAddActivity extends AbstractActivity implements OnClickHandler {

    /**
     * Reason picker. The request carries its selected position, not its text.
     */
    private Spinner reasonView;

    protected void create() {
        setContentView(R.layout.activity_fanyu_buzuo_add);
        reasonView = findViewById(R.id.reason);

        // The order of these entries fixes the reason codes. Positions 0, 1 and 2 are sent as
        // mendwhys, so reordering or inserting entries changes what the server receives.
        List<String> list = new ArrayList<String>();
        list.add("遗失");
        list.add("损坏");
        list.add("其他原因");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reasonView.setAdapter(adapter);

        // The activity is registered as its own click handler, so pressing the button reaches
        // onClick and then submit().
        activityHelper.setOnClickHandler(R.id.button_submit, this);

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
            submit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
        submit();
    }

    void submit() {
        String blood = activityHelper.getValue(R.id.blood);

        // Each field is checked before the next one is read. A failed check ends submit() before
        // any request is built.
        if (!Assert.notNull(this, blood, "请填写血统证书号")) return;

        String earid = activityHelper.getValue(R.id.earid);

        if (!Assert.notNull(this, earid, "请填写耳号")) return;

        // The XML response reaches the callback below as a JSONObject, which is why it is cast
        // there.
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object object) {
                super.execute(object);

                JSONObject xmlObject = (JSONObject) object;

                Map<String, Object> tag = JsonParser.toObject(xmlObject, "s2m", "body", "tag");

                // A tag whose type is "error" carries the server's message in its value. That
                // message is shown and the flow stops before any payment step. A missing tag
                // counts as success.
                if (tag != null && "error".equals(tag.get("type"))) {
                    Toast.makeText(FanyuBuzuoAddActivity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(FanyuBuzuoAddActivity.this, "提交成功，请尽快完成支付.", Toast.LENGTH_SHORT).show();
                // Once the request is accepted, the form's button is hidden so it cannot send the
                // same request again.
                activityHelper.setVisible(R.id.button_submit, false);

                Map<String, Object> record = JsonParser.toObject(xmlObject, "data", "item");

                submitSuccess(record);
            }
        });

        task.addParam("action", "makeUpBreed");
        task.addParam("blood", blood);
        task.addParam("earid", earid);
        // With the entries above, choosing the third reason sends 2.
        task.addParam("mendwhys", reasonView.getSelectedItemPosition());

        // Runs on AsyncTask's shared thread pool rather than its default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void submitSuccess(Map<String, Object> record) {
        // Labels the record for the payment screen, opens that screen with the server record, and
        // then finishes so Back does not return to the filled form.
        record.put("catalogName", "补做繁育证书");

        IntentUtils.startActivity(this, PayConfirmActivity.class, record);

        finish();
    }

}
