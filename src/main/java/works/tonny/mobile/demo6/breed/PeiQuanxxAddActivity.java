/*
 * Collects a date, two certificate numbers, two ear numbers and an optional proof number, then
 * posts them with action verifyProvenumApplyAndInfo. A date picker can write the chosen date into
 * the date field, but clicks on that field are ignored while canChange is false. submit validates
 * each field in order and stops at the first one that is missing. Its handler branches on the
 * reply. A data/item goes to PeiQuanxxAddConfirmActivity with the item's id, content and url
 * added. Otherwise a success tag goes straight to PeiQuanxxAddVideoActivity, and any other reply
 * shows a failure toast.
 */
package works.tonny.mobile.demo6.breed;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.listener.OnClickHandler;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.DateUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.DateDialogFragment;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class PeiQuanxxAddActivity extends AbstractActivity {
    /**
     * Holds the last picked date and sets where the picker opens; it starts at the current moment.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * With "0", the proof-number check always passes; create also resets it to "0".
     */
    private String isProved = "0";

    @Override
    protected void create() {
        setContentView(R.layout.activity_pei_quanxx_add);
        activityHelper = ActivityHelper.getInstance(this);
        getActionBarWrapper().setDisplayHomeAsUpEnabled(true).setTitle("配犬信息提交");

        final TextView pqrq = findViewById(R.id.pqrq);
        final DateDialogFragment fragment = new DateDialogFragment();
        // Not focusable, so a tap goes to the click listener instead of starting text entry.
        pqrq.setFocusable(false);
        pqrq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!canChange)
                    return;
                fragment.setListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, hence the +1. For example, monthOfYear 2 and
                        // dayOfMonth 5 become "03" and "05" after padding to two digits.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        pqrq.setText(year + "-" + StringUtils.leftPad(String.valueOf(monthOfYear + 1), 2, "0") + "-" + StringUtils.leftPad(String.valueOf(dayOfMonth), 2, "0"));
                    }
                });
                // Reopening the dialog starts it on the date stored in calendar by the last pick.
                fragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                fragment.show(getFragmentManager(), "dateDialog");
            }
        });
        activityHelper.setOnClickHandler(R.id.button_submit, new OnClickHandler() {
            @Override
            public void onClick(View view) {
                PeiQuanxxAddActivity.this.submit();
            }
        });
        isProved = "0";
        canChange = false;
        // Pre-fills the date through DateUtils with the same yyyy-MM-dd pattern the picker writes.
        activityHelper.setText(R.id.pqrq, DateUtils.toString("yyyy-MM-dd"));
    }

    private boolean canChange;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_add:
                // submit returns true when a check fails and false once the request starts, so
                // this reports the item as handled only when a request was sent.
                return !submit();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each Assert call shows its message itself; a false result here means the request is on its
     * way.
     */
    private boolean submit() {

        String pqrq = activityHelper.getValue(R.id.pqrq);
        if (!Assert.notNull(this, pqrq, "请填写配犬日期"))
            return true;

        String gqzsh = activityHelper.getValue(R.id.gqzsh);
        if (!Assert.notNull(this, gqzsh, "请填写公犬血统证书号"))
            return true;

        String gqeh = activityHelper.getValue(R.id.gqeh);
        if (!Assert.notNull(this, gqeh, "请填写公犬耳号"))
            return true;

        String mqzsh = activityHelper.getValue(R.id.mqzsh);
        if (!Assert.notNull(this, mqzsh, "请填写母犬血统证书号"))
            return true;

        String mqeh = activityHelper.getValue(R.id.mqeh);
        if (!Assert.notNull(this, mqeh, "请填写母犬耳号"))
            return true;
        String pqbh = activityHelper.getValue(R.id.pqbh);
        // The proof number is required only when isProved is not "0"; isNoneEmpty with one
        // argument is true for a non-empty string.
        if (!Assert.assertTrue(this, ("0".equals(isProved) || StringUtils.isNoneEmpty(pqbh)), "请填写配犬证明编号"))
            return true;

        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_breed_peiquanzmadd), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "verifyProvenumApplyAndInfo");
        task.addParam("provenum", pqbh);
        task.addParam("isProve", isProved);
        task.addParam("Datetimes", pqrq);
        task.addParam("blood1", gqzsh);
        task.addParam("earid1", gqeh);
        task.addParam("blood2", mqzsh);
        task.addParam("earid2", mqeh);

        // Mirrors the request fields so the next screen receives the same values as extras; the
        // handler later adds the reply's id, content and url to it.
        final Map params = new HashMap();
        params.put("Datetimes", pqrq);
        params.put("blood1", gqzsh);
        params.put("earid1", gqeh);
        params.put("blood2", mqzsh);
        params.put("earid2", mqeh);
        params.put("provenum", pqbh);
        params.put("isProve", isProved);

        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object object) {
                super.execute(object);
                JSONObject json = (JSONObject) object;
                Map<String, Object> item = JsonParser.toObject(json, "data", "item");
                // With no data/item, only a success tag moves forward. The failure toast appends
                // the tag's value, or nothing if the tag is absent.
                if (null == item) {
                    Map<String, Object> s2m = JsonParser.toObject(json, "s2m", "body", "tag");
                    if (null != s2m && "success".equals(s2m.get("type"))) {
                        IntentUtils.startActivity(PeiQuanxxAddActivity.this, PeiQuanxxAddVideoActivity.class, params);
                        PeiQuanxxAddActivity.this.finish();
                    } else {
                        Toast.makeText(PeiQuanxxAddActivity.this, "失败" + (s2m == null ? "" : s2m.get("value")), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                params.put("id", item.get("id"));
                params.put("content", item.get("content"));
                params.put("url", item.get("url"));
                Log.info(params);
                // This form stays open on this path, unlike the success-tag path, which calls
                // finish().
                IntentUtils.startActivity(PeiQuanxxAddActivity.this, PeiQuanxxAddConfirmActivity.class, params);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return false;
    }
}
