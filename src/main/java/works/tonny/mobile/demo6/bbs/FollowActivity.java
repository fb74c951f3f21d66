/*
 * Lists the members the user follows, built from Fan objects parsed from the concern URL. Tapping
 * a row opens FollowDetailActivity with that member's urlinfo. Each row's action button asks for
 * confirmation, then posts a bbsconcern request with the member's memberConcern value. A success
 * reply removes the row at its bound position.
 */
package works.tonny.mobile.demo6.bbs;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.ListActivity2;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class FollowActivity extends ListActivity2<Fan> {
    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_bbs_my_concern);
    }

    @Override
    protected Fan parseItem(Map<String, Object> item) {
        Fan fan = new Fan();
        fan.parse(item);
        return fan;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
        return new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Passes urlinfo, not url, under the "url" key.
                IntentUtils.startActivity(FollowActivity.this, FollowDetailActivity.class, "url", mAdapter.getItem(position).getUrlinfo());
            }
        };
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        return null;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_my_concern;
    }

    @Override
    protected void bind(RecyclerViewHolder holder, int position, Fan item) {
        // Logs the bound item through Fan.toString each time a row binds.
        Log.info(item);
        holder.setText(R.id.user_name, item.getNickname());
        holder.setImage(R.id.user_face, item.getImg(), R.drawable.empty);
        // The counts are already strings, so they go to the views unchanged; a null count is
        // passed as null.
        holder.setText(R.id.fans_count, item.getFansnum());
        holder.setText(R.id.topic_count, item.getCardnum());
        holder.setText(R.id.concern_count, item.getConcernnum());

        // Both buttons dismiss the dialog, but only the positive one sends the request, using the
        // item and position captured at bind time.
        holder.setClickListener(R.id.action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(FollowActivity.this)
                        .setTitle("是否确定取消关注？")

                        .setNegativeButton("否", ((dialog, which) -> {
                            dialog.dismiss();
                        }))
                        .setPositiveButton("是", (dialog, which) -> {
                            FollowActivity.this.follow(item.getMemberConcern(), position);
                            dialog.dismiss();
                        })
                        .create().show();
            }
        });
    }

    /**
     * Within this class, follow is called only from the unfollow confirmation. It sends
     * memberConcern with action bbscollection's sibling action bbsconcern to the shared
     * form-action URL, and reads the reply from its s2m/body/tag path.
     */
    void follow(String memberConcern, int position) {
        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        requestTask.addParam("action", "bbsconcern");
        requestTask.addParam("memberConcern", memberConcern);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object data) {
                super.execute(data);
                Map<String, Object> map = JsonParser.toObject((JSONObject) data, "s2m", "body", "tag");

                // The result is checked directly inside execute. A failed unfollow shows the fixed
                // message plus the server's "value", or nothing extra when map is null.
                if (map != null && "success".equals(map.get("type"))) {
                    viewModel.delete(position);
                } else {
                    Toast.makeText(FollowActivity.this, "取消关注失败" + (map != null ? map.get("value") : ""), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Runs on THREAD_POOL_EXECUTOR, as in FavoriteActivity.delete, so it does not wait behind
        // other AsyncTasks.
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
