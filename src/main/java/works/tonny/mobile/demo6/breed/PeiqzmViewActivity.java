/*
 * Fills the certificate screen twice: first at once from the serializable PeiquanXinxiItem in the
 * "data" extra, then, if the item has a url, again from a GET to it. Both passes go through show,
 * which writes all eight labelled fields, so the second pass overwrites the first. Fields the item
 * lacks, birthdate and nums, start out as bare labels. A reply without data/item leaves the first
 * pass on screen.
 */
package works.tonny.mobile.demo6.breed;

import android.os.AsyncTask;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.R;

/**
 * Shows one mating certificate: first the row's item (extra "data"), then the full record that the
 * item's url answers with (data/item: provenum, fblood, mblood, date, apptime, birthdate, nums,
 * states).
 */
public class PeiqzmViewActivity extends AbstractActivity {

    @Override
    protected void create() {
        setContentView(R.layout.activity_peiqzm_view);
        getActionBarWrapper().setTitle("配犬证明").setDisplayHomeAsUpEnabled(true);
        // Requires the data extra: item is dereferenced on the next line without a null check.
        PeiquanXinxiItem item = (PeiquanXinxiItem) getIntent().getSerializableExtra("data");
        // The item's title fills the certificate-number slot and its summary fills the state slot;
        // birthdate and nums are passed as null.
        show(item.getTitle(), item.getFblood(), item.getMblood(), item.getDate(), item.getApptime(), null, null, item.getSummary());
        // isBlank covers a null, empty or whitespace url; in each of those cases the screen keeps
        // only the first pass.
        if (StringUtils.isBlank(item.getUrl())) return;
        RequestTask task = new RequestTask(item.getUrl(), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object response) {
                super.execute(response);
                // The full record sits under data/item of the parsed reply; the casts below assume
                // each value is a String.
                Map<String, Object> record = JsonParser.toObject((JSONObject) response, "data", "item");
                if (record != null)
                    show((String) record.get("provenum"), (String) record.get("fblood"), (String) record.get("mblood"), (String) record.get("date"),
                            (String) record.get("apptime"), (String) record.get("birthdate"), (String) record.get("nums"), (String) record.get("states"));
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void show(String provenum, String fblood, String mblood, String date, String apptime, String birthdate, String nums, String states) {
        // defaultString turns null into "", so a missing value shows only its label: nums null
        // gives "产仔数：".
        activityHelper.setText(R.id.title, "配犬证明编号：" + StringUtils.defaultString(provenum))
                .setText(R.id.fblood, "公犬血统证书号：" + StringUtils.defaultString(fblood))
                .setText(R.id.mblood, "母犬血统证书号：" + StringUtils.defaultString(mblood))
                .setText(R.id.date, "配犬日期：" + StringUtils.defaultString(date))
                .setText(R.id.apptime, "提交时间：" + StringUtils.defaultString(apptime))
                .setText(R.id.birthdate, "出生日期：" + StringUtils.defaultString(birthdate))
                .setText(R.id.nums, "产仔数：" + StringUtils.defaultString(nums))
                .setText(R.id.states, "状态：" + StringUtils.defaultString(states));
    }
}
