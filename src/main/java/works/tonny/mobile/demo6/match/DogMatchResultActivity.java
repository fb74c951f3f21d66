/*
 * Shows a list of match results read from a URL handed in by the launching intent, one row per
 * result. The overridden hooks supply that URL, the row layout, the conversion of each raw data
 * map into a MatchResult through its own parse method, and the copying of its fields into the row
 * views. A result's isShow value decides whether its image is hidden or, when tapped, opens
 * ImageViewActivity with the result's image URL.
 */
package works.tonny.mobile.demo6.match;

import android.view.View;

import java.util.Map;

import works.tonny.mobile.ImageViewActivity;
import works.tonny.mobile.ListActivity2;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.R;

public class DogMatchResultActivity extends ListActivity2<MatchResult> {

    /**
     * No row-level click or long-click listener is supplied; taps are handled only by listeners
     * attached to views inside bind.
     */
    @Override
    protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
        return null;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        return null;
    }

    @Override
    protected String getUrl() {
        // The address comes from the "url" extra, so whoever starts this activity must put it
        // there; without it this returns null.
        return getIntent().getStringExtra("url");
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_saishi;
    }

    @Override
    protected MatchResult parseItem(Map<String, Object> data) {
        MatchResult result = new MatchResult();
        result.parse(data);
        return result;
    }

    @Override
    protected void bind(RecyclerViewHolder holder, int position, MatchResult item) {
        holder.setText(R.id.name, item.getName());
        holder.setText(R.id.date, item.getDate());
        holder.setText(R.id.zubie, item.getZubie());
        holder.setText(R.id.jibie, item.getJibie());
        holder.setText(R.id.num, item.getNum());
        // Only the exact string "0" hides the image; any other value, null included, takes the
        // else branch and attaches a click listener.
        if ("0".equals(item.getIsShow())) {
            holder.setVisible(R.id.saishi_image, View.GONE);
        } else {
            holder.setClickListener(R.id.saishi_image, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures this row's item, so a tap opens the image URL of the
                    // result bound at that moment.
                    IntentUtils.startActivity(DogMatchResultActivity.this, ImageViewActivity.class, "url", item.getImg());
                }
            });
        }
        // The same isShow value governs the video image, and "0" hides it.
        if ("0".equals(item.getIsShow())) {
            holder.setVisible(R.id.video_image, View.GONE);
        } else {
            holder.setClickListener(R.id.saishi_image, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.startActivity(DogMatchResultActivity.this, ImageViewActivity.class, "url", item.getImg());
                }
            });
        }
    }
}
