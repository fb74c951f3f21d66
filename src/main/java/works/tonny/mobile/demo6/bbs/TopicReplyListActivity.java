/*
 * Shows the replies under one item, identified by the "id" extra, as a web page. A reply button
 * opens a sliding ReplyDialog, and a delete menu item appears only for permitted users. create
 * loads the reply list URL. reply reuses a single dialog. delete posts "deletereplyMessage" after
 * a confirmation and closes the screen on success.
 */
package works.tonny.mobile.demo6.bbs;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.WebActivity;
import works.tonny.mobile.utils.PermissionUtil;

public class TopicReplyListActivity extends WebActivity implements Authed {
    private String id;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void create() {
        // id must be read before super.create because the page URL is built from it. For example
        // id "15" loads the reply list URL plus "?id=15".
        id = getIntent().getStringExtra("id");
        super.create("回复", CSVApplication.getUrl(R.string.url_bbs_reply_list) + "?id=" + id);
        activityHelper.setOnClickHandler(R.id.reply, view -> reply());
    }
    private void reply(){
        Map<String, String> data = new HashMap<>();

        data.put("id", id);
        data.put("action", "addSecondReplyMessage");
        data.put("mode", "secondReply");
        // The dialog is built on the first tap and reused after that, so later taps show the same
        // instance.
        if (dialog == null){
            dialog = new ReplyDialog(TopicReplyListActivity.this, "addSecondReplyMessage", id, "secondReply");
        }
        dialog.show();
        // The slide starts after show(), using the layout_chat view found in the dialog's window.
        slideToUp(dialog.getWindow().findViewById(R.id.layout_chat));
    }
    /**
     * Moves the view from one full height of itself below its place up to its place over 200 ms.
     * fillAfter keeps it at the final position.
     */
    public static void slideToUp(View view) {
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f,
                Animation.RELATIVE_TO_SELF,0.0f,
                Animation.RELATIVE_TO_SELF,1.0f,
                Animation.RELATIVE_TO_SELF,0.0f);

        slide.setDuration(200);
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        view.startAnimation(slide);
    }

    private ReplyDialog dialog;
    void delete(){
        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_topic_submit), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        requestTask.addParam("action", "deletereplyMessage");
        // The same id that loaded the list is sent as replyId.
        requestTask.addParam("replyId", id);
        requestTask.setRequestProcess(new RequestTask.RequestProcess(){
            @Override
            public void beforeRequest(HttpRequest httpRequest) {
                super.beforeRequest(httpRequest);

            }

            @Override
            public void execute(Object result) {
                super.execute(result);
                Map<String, Object> action = JsonParser.toObject((JSONObject) result, "s2m",
                        "body", "tag");
                // Success means tag type "success". Otherwise the toast adds the reply's value
                // when a tag exists.
                if (action != null && "success".equals(action.get("type"))) {
                    Toast.makeText(TopicReplyListActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
                else Toast.makeText(TopicReplyListActivity.this,
                                "删除失败" + (action == null ? "" : action.get("value")), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void executeFailure(int code) {
                super.executeFailure(code);
                Toast.makeText(TopicReplyListActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_topic_reply_list, menu);
        String isDelete = getIntent().getStringExtra("isDelete");
        // The delete item is visible only when the "isDelete" extra is exactly "1".
        if ("1".equals(isDelete))
            menu.findItem(R.id.delete).setVisible(true);
        else menu.findItem(R.id.delete).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete){
            // Asks for confirmation. "是" runs delete and dismisses the dialog, while "否" only
            // dismisses it.
            new AlertDialog.Builder(this)
                    .setTitle("是否确定删除？")
                    .setNegativeButton("否", (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setPositiveButton("是", (dialog, which) -> {
                        delete();
                        dialog.dismiss();
                    }).create().show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_topic_reply_list;
    }
}
