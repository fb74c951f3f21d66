/*
 * Shows the pages of one magazine issue in an image pager. The action bar title comes from the
 * "name" extra and the page list from a request to the "url" extra. An error tag in the reply
 * shows its message and closes the screen. Otherwise the "img" value of each item becomes an
 * ImageEntity, and the list is handed to the pager with dot indicators on the right.
 */
package works.tonny.mobile.demo6.magazine;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.ActionBarWrapper;
import works.tonny.mobile.common.widget.ImageEntity;
import works.tonny.mobile.common.widget.ImagePagerView2;
import works.tonny.mobile.demo6.R;

public class MagazineViewActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magazine_view);

        ActionBarWrapper actionBarWrapper = getActionBarWrapper();
        actionBarWrapper.setTitle(getIntent().getStringExtra("name")).setDisplayHomeAsUpEnabled(true);

        String url = getIntent().getStringExtra("url");
        // The request is sent on the thread-pool executor, so it can run alongside other request
        // tasks.
        RequestTask requestTask = new RequestTask(url, HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            public void execute(Object response) {
                super.execute(response);
                JSONObject jsonObject = (JSONObject) response;
                Map<String, Object> map = JsonParser.toObject(jsonObject, "s2m", "body", "tag");
                if (map != null && "error".equals(map.get("type"))) {
                    Toast.makeText(MagazineViewActivity.this, (String) map.get("value"), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    final ArrayList<ImageEntity> images = new ArrayList<ImageEntity>();
                    // May be null, which the loop guard turns into an empty page list.
                    ArrayList<Map<String, String>> list = JsonParser.toList(jsonObject, "data", "list", "item");

                    // An item without "img" throws on toString; the exception is logged, and pages
                    // collected before that item are still shown.
                    try {
                        for (int i = 0; list != null && i < list.size(); i++) {
                            String imgSrc = list.get(i).get("img").toString();
                            // Only the image source is set; the other four fields stay null.
                            images.add(new ImageEntity(imgSrc, null, null, null, null));
                        }
                    } catch (Exception e) {
                        Log.error(e);
                    }

                    // Looked up inside the callback, which runs after setContentView, so the pager
                    // view exists by then.
                    final ImagePagerView2 imagePagerView = (ImagePagerView2) findViewById(R.id.magzine);
                    imagePagerView.setDotBImageId(R.drawable.ic_imagepager_zone_b);
                    imagePagerView.setDotFImageId(R.drawable.ic_imagepager_zone_f);
                    imagePagerView.setGravityHorizontal(Gravity.RIGHT);
                    imagePagerView.setEntity(images, ImageView.ScaleType.FIT_CENTER, true, false);
                }


            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
