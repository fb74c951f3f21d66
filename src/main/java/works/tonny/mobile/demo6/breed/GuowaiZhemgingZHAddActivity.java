/*
 * Form for converting a foreign mating proof. The user sets a date and enters the first letters of
 * the sire's and dam's English names. submit() checks these and POSTs them with action
 * foreignProveNum. A response without an error tag sends the returned record to payment
 * confirmation and closes the form. An error tag's message, or a failed request, is shown as a
 * toast instead.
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

public class GuowaiZhemgingZHAddActivity extends AbstractActivity {

    /**
     * Calendar behind the date field, created with the activity and handed to the helper in
     * create().
     */
    private Calendar calendar = Calendar.getInstance();

    protected void create() {
        setContentView(R.layout.activity_guowai_zhemging_zhadd);
        // Hooks the date field to the calendar through the helper before any submit can read it.
        activityHelper.makeItDate(R.id.date, calendar);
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
        String date = activityHelper.getValue(R.id.date);
        if (!Assert.notNull(this, date, "请填写日期")) return;

        String fletter = activityHelper.getValue(R.id.fletter);
        // The null check runs before the pattern check, so matches() is never reached for a
        // missing value.
        if (!Assert.notNull(this, fletter, "请填写父犬英文名")) return;
        // Accepts exactly one upper-case letter A to Z. "M" passes, while "m", "MA" or " M" fail.
        if (!Assert.assertTrue(this, fletter.matches("^[A-Z]$"), "请填写父犬英文名第一个字母（大写）")) return;

        String mletter = activityHelper.getValue(R.id.mletter);
        if (!Assert.notNull(this, mletter, "请填写母犬英文名")) return;
        if (!Assert.assertTrue(this, mletter.matches("^[A-Z]$"), "请填写母犬英文名第一个字母（大写）")) return;

        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_breed_dnaadd), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        // The action value tells the endpoint which request this is. The certificate-forwarding
        // form posts to the same URL with a different action.
        task.addParam("action", "foreignProveNum");
        task.addParam("date", date);
        task.addParam("fletter", fletter);
        task.addParam("mletter", mletter);
        task.setRequestProcess(new RequestTask.RequestProcess() {

            @Override
            public void execute(Object object) {
                super.execute(object);

                JSONObject xmlObject = (JSONObject) object;

                Map<String, Object> tag = JsonParser.toObject(xmlObject, "s2m", "body", "tag");

                if (tag != null && "error".equals(tag.get("type"))) {
                    Toast.makeText(GuowaiZhemgingZHAddActivity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reached only when no error tag is present. The record under data/item becomes
                // the payment screen's input.
                Map<String, Object> record = JsonParser.toObject(xmlObject, "data", "item");

                submitSuccess(record);
            }

            @Override
            public void executeFailure(int statusCode) {
                super.executeFailure(statusCode);

                Toast.makeText(GuowaiZhemgingZHAddActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void submitSuccess(Map<String, Object> record) {
        // The label the payment screen receives for this item, added before the record is passed
        // on.
        record.put("catalogName", "国外配犬证明转换");

        IntentUtils.startActivity(this, PayConfirmActivity.class, record);

        finish();
    }

}
