package works.tonny.mobile.demo6;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Row click of a server list whose rows carry a page "url" (news, match reports): opens that page
 * in WebActivity under the given title.
 */
public class ListFragmentItemClickListener implements AdapterView.OnItemClickListener {
    private final String title;
    private final Activity activity;

    public ListFragmentItemClickListener(String title, Activity activity) {
        this.title = title;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Rows that are not maps, or that have no url, get the notice.
        Object url = item instanceof Map ? ((Map) item).get("url") : null;
        if (url == null || StringUtils.isBlank(url.toString())) {
            // Tells the user that the row has no detail page.
            Toast.makeText(activity, "暂无详细内容", Toast.LENGTH_SHORT).show();
            return;
        }
        WebActivity.startActivity(activity, CSVApplication.getUrl(url.toString()), title);
    }
}
