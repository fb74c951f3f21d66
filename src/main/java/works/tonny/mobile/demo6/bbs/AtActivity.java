/*
 * Member picker screen built on ListActivity2: rows are loaded from the forum at-list URL and
 * shown with nickname and avatar. Tapping a row returns that member to the calling activity as the
 * "member" extra with RESULT_OK, then closes this screen.
 */
package works.tonny.mobile.demo6.bbs;

import android.content.Intent;
import android.view.View;

import java.util.Map;

import works.tonny.mobile.ListActivity2;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class AtActivity extends ListActivity2<Fan> {

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_bbs_at_list);
    }

    @Override
    protected Fan parseItem(Map<String, Object> map) {
        // Each raw map from the list response becomes a Fan that fills its own fields through
        // parse.
        Fan item = new Fan();
        item.parse(map);
        return item;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
        return new BaseRecyclerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                Fan member = mAdapter.getItem(position);
                Intent data = new Intent();
                // The Fan is put into the Intent as an extra, so the caller reads it back under
                // the key "member" in onActivityResult.
                data.putExtra("member", member);
                setResult(RESULT_OK, data);
                AtActivity.this.finish();
            }
        };
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        // No long-press handler is supplied; only a plain tap selects a member.
        return null;
    }

    @Override
    protected void bind(RecyclerViewHolder holder, int viewType, Fan item) {
        holder.setText(R.id.user_name, item.getNickname());
        // The empty drawable is passed as the image placeholder used with the avatar at
        // item.getImg().
        holder.setImage(R.id.user_face, item.getImg(), R.drawable.empty);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_at;
    }
}
