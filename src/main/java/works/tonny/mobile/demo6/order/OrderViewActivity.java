/*
 * Shows one order's details, fetched from the URL in the "url" extra, and offers at most one
 * action: signing, paying or confirming. The reply to create's POST fills the shared OrderItem in
 * place. init then shows the fields and wires the button that fits the order. Only after that does
 * requestPayUrl fetch the payment data the pay button needs. A signature image from
 * SignatuireActivity is uploaded by submitPhoto, and confirming sends a GET to the order's submit
 * URL and closes the screen on success.
 */
package works.tonny.mobile.demo6.order;

import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.utils.MD5;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.common.SignatuireActivity;
import works.tonny.mobile.demo6.pay.PayDialog;

public class OrderViewActivity extends AbstractActivity {
    /**
     * Created empty in create and filled field by field when the detail reply arrives; the
     * handlers set in init read its id and submit URL later.
     */
    private OrderItem order;
    private Map<String,Object> payInfo;
    private String appKey;
    private String payurl;
    @Override
    protected void create() {
        setContentView(R.layout.activity_user_order_view);
        String url = getIntent().getStringExtra("url");
        order = new OrderItem();
        requestUrl(url,order);
        // The request is handed to AsyncTask's thread pool, so this logs the order before the
        // reply fills it.
        Log.info(order);
        appKey = MD5.encode(Application.getContext().toString());
        getActionBarWrapper().setTitle("订单详细").setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Called only from the detail reply callback, once order is filled. Only the first matching
     * branch shows a button, so an order needing a signature shows just the sign controls, even if
     * its state also matches a later branch.
     */
    private void init(OrderItem order) {
        activityHelper.setText(R.id.title,order.getTitle())
                .setText(R.id.date,order.getDate())
                .setText(R.id.catalogName,order.getCatalogName())
                .setText(R.id.balance,order.getBalance())
                .setText(R.id.state,order.getState())
                .setText(R.id.info,order.getInfo());

        Log.info(order.getSignStatus());
        // Unsigned orders of catalog 6 must be signed before they can be paid or confirmed
        if (("未签字".equals(order.getSignStatus()) || "重新签字".equals(order.getSignStatus())) && "6".equals(order.getCatalogId())) {
            activityHelper.setVisible(R.id.button_sign,true);
            activityHelper.setVisible(R.id.check_container,true);
            CheckBox box = findViewById(R.id.checkbox_agree);
            // The agreement box must be ticked first; otherwise a toast asks for it and the
            // signature screen is not opened.
            activityHelper.setOnClickHandler(R.id.button_sign,v->{
                if (!box.isChecked()){
                    Toast.makeText(this,"勾选同意后继续",Toast.LENGTH_LONG).show();
                    return;
                }
                // When no result intent comes back, nothing is uploaded. Otherwise the "signature"
                // extra is taken as the image's file path. Exceptions in this callback are only
                // logged.
                IntentUtils.startActivityForResult(this, SignatuireActivity.class, (requestCode, resultCode, data) -> {
                    try {
                        Log.info(data);
                        if (data != null){
                            Log.info(data.getAction());
                            Log.info(data.getData());
                            Log.info(data.getCategories());
                            Log.info(data.getExtras());
                            String path = data.getStringExtra("signature");
                            submitPhoto(path);
                        }
                    } catch (Exception e){
                        Log.error(e);
                    }

                });
            });
        } else if ("待支付".equals(order.getState())){
            activityHelper.setVisible(R.id.button_pay,true);
            activityHelper.setOnClickHandler(R.id.button_pay,v->{

                // payInfo is filled by a second request started only after the order loads, so it
                // stays null until that reply arrives, or when it has no item; a tap then only says
                // so. The balance is passed twice to the dialog.
                if (payInfo == null) {
                    Toast.makeText(this, "未获取到支付信息", Toast.LENGTH_SHORT).show();
                    return;
                }
                PayDialog dialog = new PayDialog(
                        this,
                        (String)payInfo.get("catalogName"),
                        (String)payInfo.get("action"),
                        (String)payInfo.get("alipayId"),
                        (String)payInfo.get("catalogId"),
                        (String)payInfo.get("balance"),
                        order.getCatalogName(),
                        (String)payInfo.get("balance"),
                        (String)payInfo.get("alipaynotify"),
                        (String)payInfo.get("wxpaynotify"),
                        false,
                        (String)payInfo.get("actionType"));

                dialog.create();
            });

        } else if ("点击确认订单".equals(order.getState())){
            activityHelper.setVisible(R.id.button_confirm,"点击确认订单".equals(order.getState()));
            activityHelper.setOnClickHandler(R.id.button_confirm,v->{
                // The reply here is read at s2m/body/tag, unlike the data/item element used by the
                // other requests in this class.
                RequestTask requestTask = new RequestTask(order.getSubmit(), HttpRequest.Method.Get, HttpRequest.DataType.XML);
                requestTask.setRequestProcess(new RequestTask.RequestProcess() {
                    @Override
                    public void execute(Object result) {
                        super.execute(result);
                        Map<String, Object> data = JsonParser.toObject((JSONObject) result,"s2m","body","tag");
                        // A missing tag shows the generic failure text, and a tag whose type is
                        // not success shows its own value. On success the screen closes and the
                        // order list reloads in its onResume.
                        if (data ==null || !"success".equals(data.get("type"))){
                            Toast.makeText(OrderViewActivity.this,data == null ? "确认失败" : (String)data.get("value"),Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(OrderViewActivity.this,"已确认",Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                    // Transport failures get the same generic failure toast.
                    @Override
                    public void executeFailure(int i) {
                        super.executeFailure(i);
                        Toast.makeText(OrderViewActivity.this,"确认失败",Toast.LENGTH_SHORT).show();
                    }

                });
                requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            });
        }
    }

    /**
     * Posts the order id and the signature file with action verifyOrder to the shared servlet URL.
     * Only a reply whose data/item type is error shows a message, its value text. Any other reply,
     * including one without that element, hides the sign button and the agreement box.
     */
    private void submitPhoto(String path) {
        Log.info(path);
        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_all_servlet), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        requestTask.addParam("action","verifyOrder");
        requestTask.addParam("id",order.getId());
        requestTask.addParam("photo",new File(path));
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                Map<String,Object> data = JsonParser.toObject((JSONObject) result,"data","item");
                if (data != null && ("error".equals(data.get("type")))){
                    Toast.makeText(OrderViewActivity.this,(String)data.get("value"),Toast.LENGTH_SHORT).show();
                } else {
                    activityHelper.setVisible(R.id.button_sign,false);
                    activityHelper.setVisible(R.id.check_container,false);
                }
            }

            // Failures only reach the base handlers, so the sign controls stay visible.
            @Override
            public void executeFailure(int i) {
                super.executeFailure(i);
            }

            @Override
            public void executeFailure(Object o) {
                super.executeFailure(o);
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The reply's data/item element must be present, since its fields are read without a null
     * check. Order matters: init needs the filled fields. requestPayUrl runs after init, so
     * payment data arrives only after the buttons exist.
     */
    void requestUrl(String url,OrderItem order){
        RequestTask requestTask = new RequestTask(url, HttpRequest.Method.Post, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                Map<String,Object> data = JsonParser.toObject((JSONObject) result,"data","item");
                payurl = (String)data.get("payurl");
                order.setId((String)data.get("id"));
                order.setTitle((String)data.get("title"));
                order.setCatalogId((String)data.get("catalogId"));
                order.setCatalogName((String)data.get("catalogName"));
                order.setBalance((String)data.get("balance"));
                order.setDate((String)data.get("date"));
                order.setState((String)data.get("state"));
                order.setApplytype((String)data.get("applytype"));
                order.setInfo((String)data.get("info"));
                order.setSubmit((String)data.get("submit"));
                order.setSignStatus((String)data.get("signStatus"));
                // Taken from the request, not the reply.
                order.setUrl(url);
                init(order);
                Log.info(data);
                requestPayUrl(payurl);
            }

            // init never runs on failure, so no field is shown and no click handler is set.
            @Override
            public void executeFailure(int i) {
                super.executeFailure(i);
            }

            @Override
            public void executeFailure(Object o) {
                super.executeFailure(o);
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * payInfo is replaced with whatever data/item holds, so a reply without it leaves null;
     * failures leave payInfo unchanged.
     */
    void requestPayUrl(String url){
        RequestTask requestTask = new RequestTask(url, HttpRequest.Method.Post, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                payInfo = JsonParser.toObject((JSONObject) result,"data","item");
                Log.info(payInfo);
            }

            @Override
            public void executeFailure(int i) {
                super.executeFailure(i);
            }

            @Override
            public void executeFailure(Object o) {
                super.executeFailure(o);
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
