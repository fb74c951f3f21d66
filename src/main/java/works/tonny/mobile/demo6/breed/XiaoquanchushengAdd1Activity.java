/*
 * Checks the dam's pedigree certificate number and ear number with the server and, when a matching
 * record comes back, opens the next step with it. The click handler set up in create calls submit,
 * which validates both fields locally before the background POST. The reply handler then either
 * forwards the returned item map as extras or shows the server's message.
 */
package works.tonny.mobile.demo6.breed;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.listener.OnClickHandler;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class XiaoquanchushengAdd1Activity extends AbstractActivity {

    @Override
    protected void create() {

        setContentView(R.layout.activity_xiaoquanchusheng_add1);

        activityHelper = ActivityHelper.getInstance(this);

        getActionBarWrapper().setDisplayHomeAsUpEnabled(true)
                .setTitle("小犬出生视频上传");


        activityHelper.setOnClickHandler(R.id.button_submit, new OnClickHandler() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * An empty field stops here with a prompt from Assert.notNull and returns true; once a request
     * is sent it returns false.
     */
    private boolean submit() {

        String blood = activityHelper.getValue(R.id.mqzsh);
        if (!Assert.notNull(this, blood, "请填写母犬血统证书号")) {
            return true;
        }

        String earid = activityHelper.getValue(R.id.mqeh);
        if (!Assert.notNull(this, earid, "请填写母犬耳号")) {
            return true;
        }

        // Same endpoint as the video upload; the action parameter selects the verification.
        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_breed_peiquanzmadd), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        requestTask.addParam("action", "verifyProveInfo");
        requestTask.addParam("blood", blood);
        requestTask.addParam("earid", earid);

        requestTask.setRequestProcess(new RequestTask.RequestProcess() {

            @Override
            public void execute(Object data) {
                super.execute(data);

                JSONObject json = (JSONObject) data;
                // A data.item object in the reply is the found record, and its keys become the
                // intent extras that XiaoquanchushengAdd2Activity reads, such as title and
                // birthVideoNum.
                Map<String, Object> map = JsonParser.toObject(json, "data", "item");
                Log.info(map);
                if (map != null) {
                    IntentUtils.startActivity(XiaoquanchushengAdd1Activity.this, XiaoquanchushengAdd2Activity.class, map);
                    finish();
                } else {
                    // With no item, a success tag only shows its message and this screen stays
                    // open; anything else shows the failure prefix followed by the tag value when
                    // there is one.
                    Map<String, Object> tag = JsonParser.toObject(json, "s2m", "body", "tag");
                    if (tag != null && "success".equals(tag.get("type"))) {
                        Toast.makeText(XiaoquanchushengAdd1Activity.this, "" + tag.get("value"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(XiaoquanchushengAdd1Activity.this, "失败" + (tag == null ? "" : tag.get("value")), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return false;
    }
}
