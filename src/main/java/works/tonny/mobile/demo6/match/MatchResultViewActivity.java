/*
 * Shows one match result from the Intent's extras. The title, blood and earid extras fill three
 * text views. The optional group extra carries score entries; each is turned into an
 * IDLinkedHashMap and given an album icon or a blank drawable depending on its isShow flag. The
 * rows go to a DataView fragment that replaces the result container. Tapping a row's image opens
 * ImageViewActivity with that row's img value as the url.
 */
package works.tonny.mobile.demo6.match;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import works.tonny.mobile.ImageViewActivity;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.common.widget.DataView;
import works.tonny.mobile.common.widget.MultiViewAdapter;
import works.tonny.mobile.demo6.R;

public class MatchResultViewActivity extends AbstractActivity {

	@Override
	protected void create() {
		setContentView(R.layout.activity_match_result_view);
		getActionBarWrapper().setDisplayHomeAsUpEnabled(true).setTitle("比赛成绩");
		Intent intent = getIntent();
		activityHelper.setText(R.id.mc, intent.getStringExtra("title"));
		activityHelper.setText(R.id.xtzsh, intent.getStringExtra("blood"));
		activityHelper.setText(R.id.eh, intent.getStringExtra("earid"));
		Serializable group = intent.getSerializableExtra("group");
		// When the group extra is absent or is not a Map, the result container is left as the
		// layout defines it.
		if (group instanceof Map) {
			// "score" holds either a single entry or a list of entries
			Object score = ((Map<String, Object>) group).get("score");
			ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
			// A lone entry is wrapped in a list so the loop below handles both shapes; without
			// a score the list stays empty.
			if (score instanceof Map) {
				list.add((Map<String, String>) score);
			} else if (score instanceof List) {
				list.addAll((List<Map<String, String>>) score);
			}
			ArrayList<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, String> m : list) {
				IDLinkedHashMap map = IDLinkedHashMap.parse(m);
				// Only the exact string "1" selects the album icon; a missing flag or any other
				// value gives the blank drawable.
				if ("1".equals(map.get("isShow"))) {
					map.put("image", R.drawable.ic_album);
				} else {
					map.put("image", R.drawable.blank);
				}
				rows.add(map);
			}
			DataView dv = DataView.newInstance(rows,R.layout.item_match_result_detail);

			// Keys are row-map keys and values are view ids in item_match_result_detail; the image
			// key holds the drawable id chosen above.
			Map<String, Integer> mapping = new HashMap<String, Integer>();
			mapping.put("ss", R.id.ss);
			mapping.put("zb", R.id.zb);
			mapping.put("place", R.id.place);
			mapping.put("placenum", R.id.placenum);
			mapping.put("image", R.id.image);
			dv.setViewClickListener(R.id.image, new MultiViewAdapter.OnClickListener() {

				@Override
				public void onClick(View view, IDLinkedHashMap idLinkedHashMap,
						int position) {
					// The url comes from the row's img key, not from the drawable stored under
					// image.
					String url = (String) idLinkedHashMap.get("img");
					IntentUtils.startActivity(MatchResultViewActivity.this, ImageViewActivity.class, "url", url);
				}
			});
			dv.setMapping(mapping);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.result, dv);
			ft.commit();
		}

	}

}
