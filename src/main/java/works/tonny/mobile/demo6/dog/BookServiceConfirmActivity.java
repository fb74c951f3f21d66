/*
 * Works like the booking confirmation screen, built on ListActivity: rows are maps whose keys are
 * bound to view ids, and the adapter's data list holds the state. getData copies the per-dog maps
 * from the "data" extra into IDLinkedHashMap rows. afterCreate sets empty refresh callbacks and
 * makes a tap on zt remove that row. The submit item checks that rows remain, shows the "info"
 * dialog and then posts the remaining blood values. The reply is handled as in the other
 * confirmation screen: on success it opens PayConfirmActivity and closes this screen, otherwise it
 * shows a toast.
 */
package works.tonny.mobile.demo6.dog;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.ExceptionHandler;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.ListFragment;
import works.tonny.mobile.common.widget.MultiViewAdapter;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.pay.PayConfirmActivity;

public class BookServiceConfirmActivity extends  ListActivity {

    @Override
    protected String title() {
        // The screen title is the "name" extra.
        return getIntent().getStringExtra("name");
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data","list","item"};
    }

    @Override
    protected Class getViewClass() {
        // Returns null, so no view class is named for rows.
        return null;
    }

    @Override
    protected void beforeCreate() {
        // Each mapping shows the value stored under that key of a row map in the view with that
        // id.
        addMapping("blood", R.id.mc);
        addMapping("cname", R.id.zwm);
        addMapping("ename", R.id.ywm);
        addMapping("earid", R.id.eh);
        addMapping("chipid", R.id.chipid);
        addMapping("status", R.id.zt);
        addMapping("member", R.id.member);
        addMapping("img", R.id.list_item_image);
        addMapping("zticon", R.id.ic_zt);
        addMapping("sex",R.id.sex);
        addMapping("birthdate",R.id.birthdate);
    }

    @Override
    protected List<IDLinkedHashMap> getData() {
        // Each value of the "data" extra is copied with putAll into its own IDLinkedHashMap. Row
        // order follows the map's values() iteration.
        List<IDLinkedHashMap> list = new ArrayList<>();
        Map<String,HashMap> data = (Map)getIntent().getSerializableExtra("data");
        for(HashMap<String,Object> map : data.values()) {
            IDLinkedHashMap m = new IDLinkedHashMap();
            m.putAll(map);
            list.add(m);
        }
        return list;
    }

    @Override
    protected void afterCreate() {
        super.afterCreate();

        // Both callbacks are empty; the rows come only from getData.
        listFragment.setRefreshListener(new ListFragment.OnRefreshListener() {
            @Override
            public void refresh(List<IDLinkedHashMap> data) {

            }

            @Override
            public void cancelRefresh() {

            }
        });

        MultiViewAdapter.OnClickListener clicked = (v, data, position) -> {
            clicked(v, data, position);
        };
        // A tap on zt in any row goes to clicked with that row's map and position.
        listFragment.setViewClickListener(R.id.zt, clicked);
    }

    private void clicked(View v, IDLinkedHashMap data, int position) {
        try{
            // Removes the tapped row from the adapter's own list and then redraws. Any exception,
            // such as a stale position, is printed and the list stays as it was.
            listFragment.getmAdapter().getData().remove(position);
            listFragment.notifyDataSetChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    MenuItem item;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_submit, menu);
        item = menu.findItem(R.id.action_submit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_submit) {
            // The adapter's list is what submit reads, so the check uses the same source.
            if (listFragment.getmAdapter().getData().size() == 0) {
                Toast.makeText(this, "请选择犬只", Toast.LENGTH_SHORT).show();
                return true;
            }
            try {
                // There is no agreement checkbox check on this screen. The dialog swaps each "/n"
                // for a line break, and only its positive button calls submit.
                new AlertDialog.Builder(this)
                        .setTitle("预约")
                        .setMessage(getIntent().getStringExtra("info").replaceAll("/n", "\n"))
                        .setPositiveButton("提交", (dialog, which) -> submit())
                        .create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        // Reads the blood value of each row still in the adapter, in display order, casting each
        // to String.
        int size = listFragment.getmAdapter().getData().size();
        String [] checkedIds = new String[size];
        for (int i = 0; i< size; i++){
            IDLinkedHashMap row = listFragment.getmAdapter().getData().get(i);
            checkedIds[i] = (String) row.get("blood");
        }
        bookService(checkedIds);
    }

    private void bookService(String[] checkedIds) {
        try{

            // POST with action=appointment, typeId from the "id" extra and the comma-joined
            // bloods.
            RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
            requestTask.addParam("action", "appointment");
            String id = getIntent().getStringExtra("id");
            requestTask.addParam("typeId", id);
            requestTask.addParam("bloods", StringUtils.join(checkedIds,","));
            requestTask.setRequestProcess(new RequestTask.RequestProcess(){
                @Override
                public void execute(Object data) {
                    super.execute(data);
                    JSONObject json = null;
                    try{
                        json = (JSONObject)data;
                        // An item under data/list/item means success: it is sent to
                        // PayConfirmActivity with alipayId and action=appointmentPay added, and
                        // this screen finishes.
                        Map<String,Object> tag = JsonParser.toObject((JSONObject)data, "data","list","item");
                        Map<String,Object> dataMap = JsonParser.toObject((JSONObject)data, "data");
                        if(tag!=null) {
                            tag.put("alipayId", dataMap.get("alipayId"));
                            tag.put("action", "appointmentPay");
                            IntentUtils.startActivity(BookServiceConfirmActivity.this, PayConfirmActivity.class, tag);
                            BookServiceConfirmActivity.this.finish();
                        }else{
                            // Otherwise the failure text is the value under s2m/body/tag.
                            tag = JsonParser.toObject((JSONObject) data, "s2m", "body", "tag");
                            Toast.makeText(BookServiceConfirmActivity.this, "提交失败:" + tag.get("value"), Toast.LENGTH_SHORT).show();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    Log.info(json);
                }
                @Override
                public void executeFailure(int code) {
                    super.executeFailure(code);
                }

                @Override
                public void executeFailure(Object data) {
                    super.executeFailure(data);
                }
            });
            // Runs on the thread pool; setup errors go to ExceptionHandler.
            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch(Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_bookservice_confirm;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_bookservice;
    }

    @Override
    protected String getUrl() {
        // Returns null because the rows come from the intent, not from a URL.
        return null;
    }
}
