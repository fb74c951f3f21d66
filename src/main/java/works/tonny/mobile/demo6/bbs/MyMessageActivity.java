/*
 * Lists the user's forum messages, each parsed into a Message and shown with the sender's face and
 * name, the title, the content and the date. Rows have no click or long-click handler. Only the
 * reply button in a row acts, opening TopicReplyListActivity with that message's reply id and
 * delete flag.
 */
package works.tonny.mobile.demo6.bbs;

import android.view.View;

import java.util.Map;

import works.tonny.mobile.ListActivity2;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class MyMessageActivity extends ListActivity2<Message> {
    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_bbs_message_list);
    }

    @Override
    protected Message parseItem(Map<String, Object> map) {
        Message item = new Message();
        item.parse(map);
        return item;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
        return null;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        return null;
    }

    @Override
    protected void bind(RecyclerViewHolder vh, int position, Message item) {
        vh.setText(R.id.user_name, item.getNickname());
        vh.setImage(R.id.user_face, item.getImg(), R.drawable.empty);
        vh.setText(R.id.text_title, item.getName());
        vh.setText(R.id.message, item.getContent());
        vh.setText(R.id.date, item.getDate());
        // The listener captures the item of this binding, so when a recycled holder is rebound it
        // gets a new listener for its new item.
        vh.setClickListener(R.id.bnt_reply, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.info(item.getReplyMessageId());
                // The extras are given as key/value pairs: "id" carries the reply message id and
                // "isDelete" carries the message's delete flag.
                IntentUtils.startActivity(MyMessageActivity.this, TopicReplyListActivity.class, "id", item.getReplyMessageId(), "isDelete", item.getIsdelete());
            }
        });
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_my_message;
    }
}
