/*
 * Lists the user's favorited topics from the favorites URL. parseItem turns each raw map into a
 * Favorite, and bind fills a row from it. Tapping a row copies the Favorite into a TopItem and
 * opens the topic viewer picked by TopicViewActivity.viewClass. Each row's buttons share a link
 * through the system share sheet, open ReplyActivity in reply mode, or delete the favorite after a
 * confirmation. A delete posts a bbscollection request and, on a success reply, drops the row from
 * viewModel at the position it was bound with.
 */
package works.tonny.mobile.demo6.bbs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.ListActivity2;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.listener.DataBindHelper;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.TopItem;

public class FavoriteActivity extends ListActivity2<Favorite> {
    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_bbs_my_favorite);
    }

    @Override
    protected Favorite parseItem(Map<String, Object> item) {
        Favorite favorite = new Favorite();
        favorite.parse(item);
        return favorite;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
        return new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The viewer receives a TopItem rather than a Favorite, so every field it may need
                // is copied across one by one. A field added to Favorite will not reach the viewer
                // unless it is also copied here.
                TopItem topItem = new TopItem();
                Favorite favorite = mAdapter.getItem(position);

                topItem.setId(favorite.getId());
                topItem.setImg(favorite.getImg());
                topItem.setName(favorite.getName());
                topItem.setNickname(favorite.getNickname());
                topItem.setDate(favorite.getDate());
                topItem.setLikesnum(favorite.getLikesnum());
                topItem.setUrl(favorite.getUrl());
                topItem.setIsVideo(favorite.getIsVideo());
                topItem.setVideoImg(favorite.getVideoImg());
                topItem.setVideoPath(favorite.getVideoPath());

                topItem.setType(favorite.getType());
                topItem.setIsReply(favorite.getIsReply());
                topItem.setIsdelete(favorite.getIsdelete());
                topItem.setIstop(favorite.getIstop());
                topItem.setMember(favorite.getMember());
                topItem.setMyCollection(favorite.getMyCollection());
                topItem.setMyConcern(favorite.getMyConcern());
                topItem.setMylike(favorite.getMylike());

                Map<String, Object> param = new HashMap<>();
                param.put("data", topItem);
                // The TopItem travels under the "data" key, and viewClass(topItem) decides which
                // activity class opens it.
                IntentUtils.startActivity(FavoriteActivity.this, TopicViewActivity.viewClass(topItem), param);
            }
        };
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        // Returning null leaves favorites with no long-press action.
        return null;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_my_favorite;
    }

    @Override
    protected void bind(RecyclerViewHolder holder, int position, Favorite item) {
        holder.setText(R.id.text_title, item.getName());
        holder.setText(R.id.user_name, item.getNickname());

        holder.setImage(R.id.user_face, item.getImg(), R.drawable.empty);
        holder.setText(R.id.date, item.getDate());
        // String.valueOf turns the like count into text for the label.
        holder.setText(R.id.like_count, String.valueOf(item.getLikesnum()));

        // The share icon and its text label run the same action, as do the comment pair below.
        // Each listener captures the item and position of this particular binding.
        holder.setClickListener(R.id.share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoriteActivity.this.share(item);
            }
        });

        holder.setClickListener(R.id.share_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoriteActivity.this.share(item);
            }
        });

        holder.setClickListener(R.id.comment, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoriteActivity.this.reply(item.getId());
            }
        });

        holder.setClickListener(R.id.comment_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoriteActivity.this.reply(item.getId());
            }
        });

        // The captured position is used when the server reply arrives, so the removed row is
        // whichever one sits at that index at that moment.
        holder.setClickListener(R.id.delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoriteActivity.this.remove(item.getId(), position);
            }
        });

    }

    /**
     * Builds an ACTION_SEND intent whose text is the topic name, a blank line, and an absolute
     * link. The link comes from CSVApplication.getUrl on a relative path ending in the item id;
     * for id "42", the path ends with "fxcardinfo.jsp?id=42".
     */
    private void share(Favorite item) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
        intent.putExtra(Intent.EXTRA_TEXT, item.getName() + "\n\n" + CSVApplication.getUrl("/jsp/csvclub/csvclient/fxcardinfo.jsp?id=" + item.getId()));
        intent.setType("text/plain-list"); //分享类型

        // Request code 1 keeps the share result apart from reply, which uses 2.
        startActivityForResult(intent, 1);
    }

    /**
     * ReplyActivity receives action addreplyMessage, mode reply and the topic id as cardId, all
     * through the params map given to IntentUtils.newInstance.
     */
    private void reply(String cardId) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", "addreplyMessage");
        params.put("mode", "reply");
        params.put("cardId", cardId);

        Intent intent = IntentUtils.newInstance(this, ReplyActivity.class, params);
        startActivityForResult(intent, 2);
        // overridePendingTransition only affects the transition when it is called right after
        // starting the activity, so it must stay after startActivityForResult.
        overridePendingTransition(R.anim.pop_in_bottom, R.anim.pop_out_none);
    }

    /**
     * Only the positive button reaches delete; the negative button just cancels the dialog, so
     * nothing is sent.
     */
    private void remove(String cardId, int position) {
        new AlertDialog.Builder(this)
                .setTitle("删除")//设置对话框标题
                .setMessage("确定删除吗？")//设置显示的内容
                .setPositiveButton("删除", (dialog, which) -> {
                    delete(cardId, position);
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    /**
     * Posts cardId with action bbscollection to the shared form-action URL. The reply is then
     * treated as a JSONObject, and the result is read from its s2m/body/tag path, a map whose
     * "type" and "value" entries drive the outcome.
     */
    void delete(String cardId, int position) {
        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        requestTask.addParam("cardId", cardId);
        requestTask.addParam("action", "bbscollection");
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object data) {
                super.execute(data);
                // map can be null, and both branches below check for that before reading it.
                Map<String, Object> map = JsonParser.toObject((JSONObject) data, "s2m", "body", "tag");

                bindData(new DataBindHelper.OnDatabinded() {
                    @Override
                    public void binded(Object... args) {
                        // Only a type of exactly "success" removes the row. Any other reply shows
                        // the server's "value" text, or a fixed failure message when map is null.
                        if (map != null && "success".equals(map.get("type"))) {
                            viewModel.delete(position);
                        } else {
                            Toast.makeText(FavoriteActivity.this, map != null ? (String) map.get("value") : "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void executeFailure(int errorCode) {
                super.executeFailure(errorCode);
                Toast.makeText(FavoriteActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
            }
        });
        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of waiting
        // in the default serial queue.
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


}
