/*
 * Shows a post as a web page and adds a menu to approve or reject it. create keeps the "url" extra
 * and takes the post ID from it. onOptionsItemSelected then posts a "checkcard" request, shows the
 * result in a toast and closes the screen on success.
 */
package works.tonny.mobile.demo6.bbs;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.WebActivity;

public class TopicCheckActivity extends WebActivity {

    private String url;
    private String cardId;
    private String top;
    private String delete;

    @Override
    protected void create() {
        super.create();
        url = getIntent().getStringExtra("url");
        // Keeps everything after the first "id=". For example "view?id=42" gives "42", and
        // "view?id=42&x=1" gives "42&x=1". A URL without "id=" gives an empty string.
        cardId = StringUtils.substringAfter(url, "id=");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_topic_check, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the two review items are handled here. Every other item goes to the superclass.
        if (item.getItemId() == R.id.check_in || item.getItemId() == R.id.check_out){
            RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_topic_check), HttpRequest.Method.Post, HttpRequest.DataType.XML);
            requestTask.addParam("action", "checkcard");
            requestTask.addParam("cardId", cardId);
            switch (item.getItemId()){
                // isShow is "1" for check_in and "2" for check_out.
                case R.id.check_in:requestTask.addParam("isShow", "1");
                    break;
                case R.id.check_out:requestTask.addParam("isShow", "2");
                    break;
                default:break;
            };
            requestTask.setRequestProcess(new RequestTask.RequestProcess(){
                @Override
                public void beforeRequest(HttpRequest httpRequest) {
                    super.beforeRequest(httpRequest);
                }

                @Override
                public void execute(Object result) {
                    super.execute(result);
                    // The reply is read from s2m/body/tag. Success requires type "success".
                    // Otherwise the toast adds the reply's value, or nothing when the tag is
                    // missing.
                    Map<String, Object> action = JsonParser.toObject((JSONObject) result, "s2m",
                            "body", "tag");
                    if (action != null && "success".equals(action.get("type"))) {
                        Toast.makeText(TopicCheckActivity.this, "审核成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    else Toast.makeText(TopicCheckActivity.this,
                                    "审核失败" + (action == null ? "" : action.get("value")), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void executeFailure(int code) {
                    super.executeFailure(code);
                    Toast.makeText(TopicCheckActivity.this, "审核失败", Toast.LENGTH_SHORT).show();
                }
            });
            // Runs on the thread-pool executor, so the request is not queued behind other
            // AsyncTasks on the default serial executor.
            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
