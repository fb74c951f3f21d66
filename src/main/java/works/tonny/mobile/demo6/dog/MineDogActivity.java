/*
 * Lists the member's dogs from url_dog_mine and, after a confirming dialog, posts a bloodApply
 * request for the tapped dog. The reply is first checked for an error tag under s2m/body/tag,
 * whose text is toasted; otherwise the record under data/item gets a catalogName and is passed as
 * extras to PayConfirmActivity. bindDog is static and package-visible so BookServiceActivity fills
 * its rows with the same labels.
 */
package works.tonny.mobile.demo6.dog;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.ListActivity2;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.pay.PayConfirmActivity;

/**
 * Lists the member's dogs (血统证书申请); tapping one applies for its pedigree certificate, and the
 * returned payment record goes on to the payment screen.
 */
public class MineDogActivity extends ListActivity2<Map<String, Object>> implements Authed {

    @Override
    protected void create() {
        super.create();
        getActionBarWrapper().setTitle("血统证书申请").setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_dog_mine);
    }

    @Override
    protected Map<String, Object> parseItem(Map<String, Object> map) {
        return map;
    }

    @Override
    protected void bind(RecyclerViewHolder holder, int position, Map<String, Object> item) {
        bindDog(holder, item);
    }

    /** Fills an item_mine_dog row; BookServiceActivity shares it. */
    static void bindDog(RecyclerViewHolder holder, Map<String, Object> item) {
        // cname, ename and status are cast to String, while the labelled fields go through string
        // concatenation, so a missing key shows as the text "null" after its label, e.g.
        // "耳号：null".
        holder.setText(R.id.cname, (String) item.get("cname"));
        holder.setText(R.id.ename, (String) item.get("ename"));
        holder.setText(R.id.blood, "血统证书号：" + item.get("blood"));
        holder.setText(R.id.earid, "耳号：" + item.get("earid"));
        holder.setText(R.id.sex, "性别：" + item.get("sex"));
        holder.setText(R.id.birthdate, "出生日期：" + item.get("birthdate"));
        holder.setText(R.id.status, (String) item.get("status"));
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_mine_dog;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
        return (view, position) -> {
            Map<String, Object> dog = mAdapter.getItem(position);
            // The dialog's button captures this row's map, so apply receives the dog that was
            // tapped even if the list reloads while the dialog is open.
            new AlertDialog.Builder(this).setTitle("血统证书申请")
                    .setMessage("为" + dog.get("cname") + "（" + dog.get("blood") + "）申请血统证书？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("申请", (dialog, which) -> apply(dog))
                    .create().show();
        };
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        return null;
    }

    private void apply(Map<String, Object> dog) {
        // Though the data type is XML, the handler below casts the reply to JSONObject and walks
        // it by element paths.
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "bloodApply");
        task.addParam("blood", (String) dog.get("blood"));
        task.addParam("earid", (String) dog.get("earid"));
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object object) {
                super.execute(object);
                JSONObject json = (JSONObject) object;
                Map<String, Object> tag = JsonParser.toObject(json, "s2m", "body", "tag");
                // An error tag stops the flow with its message; a reply with no tag at all counts
                // as success.
                if (tag != null && "error".equals(tag.get("type"))) {
                    Toast.makeText(MineDogActivity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                    return;
                }
                Map<String, Object> record = JsonParser.toObject(json, "data", "item");
                // A reply with neither an error nor a data/item record ends silently, with no
                // toast and no new screen.
                if (record == null) return;
                // Set here, it replaces any catalogName the record already carried.
                record.put("catalogName", "血统证书申请");
                IntentUtils.startActivity(MineDogActivity.this, PayConfirmActivity.class, record);
            }
        });
        // The thread-pool executor lets this request run alongside other AsyncTasks instead of
        // queuing behind them on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
