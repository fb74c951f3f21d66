/*
 * Shows a grid of video entries loaded from the video-list URL and opens the tapped entry's url in
 * whatever app handles it. The ListActivity base receives the item layout, the field-to-view
 * mappings, the data path and the URL through the overrides here.
 */
package works.tonny.mobile.demo6;

import android.content.Intent;
import android.net.Uri;
import android.widget.AdapterView;

import java.util.Map;

import works.tonny.mobile.common.widget.ActionBarWrapper;

public class VideoListActivity extends ListActivity {

    @Override
    protected String title() {
        return "视频集锦";
    }

    @Override
    protected Class getViewClass() {
        return null;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.video_index_item_grid;
    }

    @Override
    protected void beforeCreate() {
        // The keys date and cbdw go to the views named match_date and match_time. Key names must
        // match those in each item map.
        addMapping("image", R.id.list_item_image);
        addMapping("title", R.id.list_item_title);
        addMapping("date", R.id.match_date);
        addMapping("cbdw", R.id.match_time);
        addMapping("addr", R.id.match_addr);
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data", "video", "item"};
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return (parent, view, position, id) -> {
            Map map = (Map) parent.getItemAtPosition(position);

            Intent intent = new Intent();
            // An implicit ACTION_VIEW intent with the item's url as data lets the system choose
            // the handler, such as a browser or video player.
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse((String)map.get("url"));
            intent.setData(uri);
            startActivity(intent);
        };
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_video_list);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActionBarWrapper actionBarWrapper = getActionBarWrapper();
        actionBarWrapper.setTitle("视频集锦");
        actionBarWrapper.setDisplayHomeAsUpEnabled(true);
    }
}
