/*
 * Shows the details of one booking. create sends a GET to the URL in the "url" extra, reading the
 * reply as XML, on the thread pool. When the reply arrives, the data/item map's fields are written
 * into the matching text views through ActivityHelper, inside bindData. The title bar is fixed and
 * has an up button.
 */
package works.tonny.mobile.demo6.dog;

import android.os.AsyncTask;

import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.utils.MD5;
import works.tonny.mobile.demo6.R;

public class BookServiceViewActivity extends AbstractActivity {

    private String appKey;


    @Override
    protected void create() {
        setContentView(R.layout.activity_booservice_view);
        // appKey is the MD5 of the application context's string form.
        appKey = MD5.encode(Application.getContext().toString());
        getActionBarWrapper().setTitle("预约服务").setDisplayHomeAsUpEnabled(true);
        // Captured once and used later by the reply callback.
        ActivityHelper activityHelper = ActivityHelper.getInstance(this);
        RequestTask requestTask = new RequestTask(getIntent().getStringExtra("url"), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess(){
            @Override
            public void execute(Object data) {
                super.execute(data);
                // The fields come from the single item under data/item.
                Map item = JsonParser.toObject((JSONObject) data, new String[]{"data", "item"});
               bindData(d->{
                   // Each value is cast to String, so a value of any other type would throw a
                   // ClassCastException while binding.
                   activityHelper
                           .setText(R.id.title, (String)item.get("title"))
                           .setText(R.id.date, (String)item.get("date"))
                           .setText(R.id.catalogName, (String)item.get("catalogName"))
                           .setText(R.id.balance, (String)item.get("balance"))
                           .setText(R.id.state, (String)item.get("state"))
                           .setText(R.id.cname, (String)item.get("cname"))
                           .setText(R.id.ename, (String)item.get("ename"))
                           .setText(R.id.earid, (String)item.get("earid"))
                           .setText(R.id.blood, (String)item.get("blood"))
                           .setText(R.id.chipid, (String)item.get("chipid"))
                           .setText(R.id.sex, (String)item.get("sex"))
                           .setText(R.id.birthdate, (String)item.get("birthdate"))
                           .setText(R.id.info, (String)item.get("info"))
                           ;
               });
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

}
