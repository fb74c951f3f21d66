/*
 * Confirms a booking for the dogs handed over in the intent and sends it to the server. refresh
 * builds the list field from the "data" extra, picks the agreement text and hands the list to
 * viewModel. After that, tapping a row's zt view removes that row. The submit menu item needs a
 * non-empty list and a checked agreement box, then shows a dialog with the "info" extra.
 * Confirming posts the blood values and the "id" extra; a reply holding data/list/item opens
 * PayConfirmActivity and closes this screen, and any other reply shows a failure toast.
 */
package works.tonny.mobile.demo6.dog;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.ListActivity2;
import works.tonny.mobile.common.ExceptionHandler;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.pay.PayConfirmActivity;

public class BookServiceConfirm2Activity extends ListActivity2<BookService> {

    /**
     * Shared row state: refresh creates it, zt taps shrink it, and submit reads it to build the
     * request.
     */
    private List<BookService> list ;

    @Override
    protected void bind(RecyclerViewHolder holder, int i, BookService bookService) {
        // Only seven of the copied fields are shown; chipid, img, member and zticon are kept on
        // the object but not bound here.
        holder.setText(R.id.mc,bookService.getBlood());
        holder.setText(R.id.zwm,bookService.getCname());
        holder.setText(R.id.ywm,bookService.getEname());
        holder.setText(R.id.eh,bookService.getEarid());
        holder.setText(R.id.zt,bookService.getStatus());
        holder.setText(R.id.sex,bookService.getSex());
        holder.setText(R.id.birthdate,bookService.getBirthdate());

        // Removes the element at the index this row had when it was bound, then republishes the
        // same list so the adapter redraws.
        holder.setClickListener(R.id.zt,(v)->{
            list.remove(i);
            viewModel.setList(list);
        });
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_book_service_confirm2;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_bookservice;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
        return null;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        return null;
    }

    /**
     * Returns null because the rows come from the intent extras in refresh, not from a download.
     */
    @Override
    protected String getUrl() {
        return null;
    }

    @Override
    protected BookService parseItem(Map<String, Object> map) {
        // Returns null; refresh creates each BookService itself from the maps in the intent.
        return null;
    }

    @Override
    protected void refresh() {
        // A fresh list on every refresh, so rows removed by earlier taps reappear if refresh runs
        // again.
        list = new ArrayList<>();
        String name = getIntent().getStringExtra("name");
        getActionBarWrapper().setTitle(name);
        TextView agreeContent = findViewById(R.id.agreeContent);
        // A title containing "DNA" selects agreement text 1; any other title selects text 2.
        if(name.contains("DNA")){
            agreeContent.setText(R.string.book_service_confirm_agree1);
        }else{
            agreeContent.setText(R.string.book_service_confirm_agree2);
        }

        // The extra is a map of per-dog maps. Its keys are ignored, and rows follow the iteration
        // order of values().
        Map<String,HashMap> data = (Map)getIntent().getSerializableExtra("data");
        for(HashMap<String,Object> map : data.values()) {
            BookService bookService = new BookService();
            // Each field is read by key and cast to String; a missing key leaves that field null.
            bookService.setBirthdate((String )map.get("birthdate"));
            bookService.setBlood((String )map.get("blood"));
            bookService.setCname((String )map.get("cname"));
            bookService.setEarid((String )map.get("earid"));
            bookService.setEname((String )map.get("ename"));
            bookService.setSex((String )map.get("sex"));
            bookService.setChipid((String )map.get("chipid"));
            bookService.setImg((String )map.get("img"));
            bookService.setMember((String )map.get("member"));
            bookService.setStatus((String )map.get("status"));
            bookService.setZticon((String )map.get("zticon"));
            list.add(bookService);
        }
        // Ends the loading state of the refresh view before the rows are published.
        getRefreshView().loaded();
        viewModel.setList(list);
    }


    /**
     * Set from the inflated menu in onCreateOptionsMenu.
     */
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
            // Returning true consumes the tap, so nothing is sent while no dogs remain.
            if (list.isEmpty()) {
                Toast.makeText(this, "请选择犬只", Toast.LENGTH_SHORT).show();
                return true;
            }
            // The agreement checkbox must be ticked before the confirmation dialog appears.
            boolean checked = ((CheckBox) findViewById(R.id.checkbox_agree)).isChecked();
            if(!checked){
                Toast.makeText(this, "点击红色圆圈确认", Toast.LENGTH_LONG).show();
                return true;
            }
            try {
                // Each literal "/n" in the "info" extra becomes a line break. Only the positive
                // button calls submit; dismissing the dialog sends nothing. A missing "info" extra
                // makes replaceAll throw, which the catch prints.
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
        // Collects the blood value of each remaining row in list order. For example, rows with A
        // and B give ["A","B"], which is sent as "A,B".
        int size = list.size();
        String [] checkedIds = new String[size];
        for (int i = 0; i< size; i++){
            checkedIds[i] = list.get(i).getBlood();
        }
        bookService(checkedIds);
    }

    private void bookService(String[] checkedIds) {
        try{

            // POST to the form-action URL, with the reply read as XML; action, typeId (the "id"
            // extra) and the comma-joined bloods are the parameters.
            RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
            requestTask.addParam("action", "appointment");
            String id = getIntent().getStringExtra("id");
            requestTask.addParam("typeId", id);
            requestTask.addParam("bloods", StringUtils.join(checkedIds,","));
            requestTask.setRequestProcess(new RequestTask.RequestProcess(){
                @Override
                public void execute(Object data) {
                    // The reply arrives as a JSONObject. An item under data/list/item means the
                    // booking succeeded and payment follows.
                    super.execute(data);
                    JSONObject json = null;
                    try{
                        json = (JSONObject)data;
                        Map<String,Object> tag = JsonParser.toObject((JSONObject)data, "data","list","item");
                        Map<String,Object> dataMap = JsonParser.toObject((JSONObject)data, "data");
                        if(tag!=null) {
                            // The payment screen receives the item's fields, plus alipayId from
                            // the data node and action set to appointmentPay. finish removes this
                            // screen, so Back does not return to it.
                            tag.put("alipayId", dataMap.get("alipayId"));
                            tag.put("action", "appointmentPay");
                            IntentUtils.startActivity(BookServiceConfirm2Activity.this, PayConfirmActivity.class, tag);
                            BookServiceConfirm2Activity.this.finish();
                        }else{
                            // On failure the message comes from s2m/body/tag, key value.
                            tag = JsonParser.toObject((JSONObject) data, "s2m", "body", "tag");
                            Toast.makeText(BookServiceConfirm2Activity.this, "提交失败:" + tag.get("value"), Toast.LENGTH_SHORT).show();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    // Logged whether or not parsing succeeded; json stays null if the cast failed.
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
            // Runs on the shared thread pool. Errors while building or starting the task go to
            // ExceptionHandler.
            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch(Exception e) {
            ExceptionHandler.handle(e);
        }
    }
}
