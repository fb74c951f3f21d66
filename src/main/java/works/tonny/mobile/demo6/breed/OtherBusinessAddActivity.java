/*
 * Lets the user pick one entry from a catalog list passed in the "data" extra and submit an amount
 * and remark for it. On success it moves on to payment confirmation. create copies the list into
 * three parallel arrays and opens the picker at once. The picker listener records the chosen index
 * in `which` and pre-fills the amount with that entry's balance. submit checks the fields and
 * posts the chosen id. Its handler either shows a server error tag or hands the returned item to
 * submitSuccess.
 */
package works.tonny.mobile.demo6.breed;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

import java.util.ArrayList;
import java.util.Arrays;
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

public class OtherBusinessAddActivity extends AbstractActivity implements OnClickHandler {
    /**
     * names, ids and balances are parallel: index i in each describes the same catalog entry, and
     * `which` indexes all three.
     */
    private String[] names;
    private String[] ids;
    private String[] balances;

    @Override
    protected void create() {
        setContentView(R.layout.activity_other_business_add);
        // The "data" extra must be present: a null list fails here with a NullPointerException. An
        // empty list leaves every array empty, and submit then asks for a catalog.
        ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) getIntent().getSerializableExtra("data");
        names = new String[list.size()];
        ids = new String[list.size()];
        balances = new String[list.size()];
        int count = 0;
        for (Map<String, Object> map : list) {
            names[count] = (String) map.get("name");
            ids[count] = (String) map.get("id");
            balances[count] = (String) map.get("balance");
            count++;
        }
        // options1 is the row index in names; the same index reads balances here and ids in
        // submit.
        OnOptionsSelectListener optionsSelectListener = (options1, option2, options3, v) -> {
            activityHelper.setText(R.id.catalogName, names[options1]);
            activityHelper.setText(R.id.money, balances[options1]);
            which = options1;
        };
        OptionsPickerView mOptions = new OptionsPickerBuilder(this, optionsSelectListener)
                .setDividerColor(Color.BLACK).setTextColorCenter(Color.BLACK)
                .setContentTextSize(20).build();
        // The picker rows follow the order of the arrays, so a row index maps straight to ids and
        // balances.
        mOptions.setPicker(Arrays.asList(names));
        mOptions.createDialog();
        mOptions.show();
        activityHelper.setOnClickHandler(R.id.button_submit, this);
    }

    /**
     * Starts at 0, so submitting without touching the picker sends ids[0].
     */
    int which;

    @Override
    public void onClick(View view) {
        submit();
    }

    private void submit() {
        String money = activityHelper.getValue(R.id.money);
        if (!Assert.notNull(this, money, "请填写金额")) {
            return;
        }
        String info = activityHelper.getValue(R.id.info);
        if (!Assert.notNull(this, info, "请填写备注")) {
            return;
        }
        // This check runs after the amount and remark checks, so an empty catalog is reported only
        // once both are filled; it also keeps ids[which] from indexing an empty array.
        if (!Assert.assertTrue(this, ids.length > 0, "请选择业务类型")) {
            return;
        }
        // The request asks for XML, but the handler receives the result as a JSONObject and reads
        // it by path.
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "otherProcess");
        task.addParam("catalogId", ids[which]);
        task.addParam("money", money);
        task.addParam("info", info);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                JSONObject json = (JSONObject) result;
                // A tag of type "error" under s2m/body shows its value and keeps the form open;
                // any other response, including one with no tag, goes on to the data/item branch.
                Map<String, Object> message = JsonParser.toObject(json, "s2m", "body", "tag");
                if (message != null && "error".equals(message.get("type"))) {
                    Toast.makeText(OtherBusinessAddActivity.this, (String) message.get("value"), Toast.LENGTH_SHORT).show();
                    return;
                }
                Map<String, Object> data = JsonParser.toObject(json, "data", "item");
                OtherBusinessAddActivity.this.submitSuccess(data);
            }

            @Override
            public void executeFailure(int failureStatusCode) {
                super.executeFailure(failureStatusCode);
                Toast.makeText(OtherBusinessAddActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds a fixed catalog label to the returned item and passes every entry on as extras.
     * finish() removes this form, so Back from the payment screen skips it.
     */
    void submitSuccess(Map<String, Object> data) {
        data.put("catalogName", "其它业务办理");
        IntentUtils.startActivity(this, PayConfirmActivity.class, data);
        finish();
    }
}
