/*
 * Form for forwarding a foreign certificate. submit() checks that the foreign blood certificate
 * number and the foreign ear or chip number are filled in. It then POSTs them with action
 * foreignBlood to the same endpoint the mating-proof conversion form uses. A response without an
 * error tag leads to payment confirmation and closes the form. An error tag or a failed request is
 * reported as a toast.
 */
package works.tonny.mobile.demo6.breed;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.pay.PayConfirmActivity;

public class GuowaiZhengshuZFAddActivity extends AbstractActivity {

    private Calendar calendar = Calendar.getInstance();

    protected void create() {
        setContentView(R.layout.activity_guowai_zhengshu_zfadd);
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

    private void submit() {
        String blood = activityHelper.getValue(R.id.blood);
        // Each field must be present before the next is read. A failed check ends submit() with
        // nothing sent.
        if (!Assert.notNull(this, blood, "请填写国外血统证书号")) return;

        String earid = activityHelper.getValue(R.id.earid);
        if (!Assert.notNull(this, earid, "请填写国外耳号或芯片号")) return;

        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_breed_dnaadd), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        // This action value is what separates the request from foreignProveNum at the same URL.
        task.addParam("action", "foreignBlood");
        task.addParam("blood", blood);
        task.addParam("earid", earid);
        task.setRequestProcess(new RequestTask.RequestProcess() {

            @Override
            public void execute(Object object) {
                super.execute(object);

                JSONObject xmlObject = (JSONObject) object;

                Map<String, Object> tag = JsonParser.toObject(xmlObject, "s2m", "body", "tag");

                // An "error" tag stops the flow and shows the server's text. A missing tag is
                // treated as success.
                if (tag != null && "error".equals(tag.get("type"))) {
                    Toast.makeText(GuowaiZhengshuZFAddActivity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The record under data/item is what the payment screen receives.
                Map<String, Object> record = JsonParser.toObject(xmlObject, "data", "item");

                submitSuccess(record);
            }

            @Override
            public void executeFailure(int statusCode) {
                // Called with the HTTP status when the request fails. The form stays open so the
                // user can retry.
                super.executeFailure(statusCode);

                Toast.makeText(GuowaiZhengshuZFAddActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void submitSuccess(Map<String, Object> record) {
        // Labels the record for the payment screen, opens that screen, and then finishes so Back
        // skips the submitted form.
        record.put("catalogName", "国外证书转发");

        IntentUtils.startActivity(this, PayConfirmActivity.class, record);

        finish();
    }

}
