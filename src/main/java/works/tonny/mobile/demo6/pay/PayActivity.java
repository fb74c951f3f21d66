/*
 * Runs the payment for one accepted order as soon as the screen is created, choosing the route by
 * the index of the paymentType extra in PAY_TYPES. The Alipay route calls AlipayStandIn.pay
 * directly. The WeChat route first fetches a prepay id from the server and then sends a signed
 * PayReq to the WeChat app. The account route asks the server to charge the member's balance. Each
 * route reports its progress and outcome through showState into the pay_state text, and the static
 * instance lets other code reach the live screen through getInstance.
 */
package works.tonny.mobile.demo6.pay;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.wxapi.Constants;
import works.tonny.mobile.demo6.wxapi.MD5Util;

/**
 * Pays one order that the server has accepted, by the chosen method: Alipay (billing stand-in),
 * WeChat (its SDK; the result comes back through WXPayEntryActivity) or the member's account
 * balance (deducted by the club's server). Extras: subject, body, price, no, aliNotify, wxNotify,
 * paymentType.
 */
public class PayActivity extends AbstractActivity {

    /** Payment type codes sent as paymentType: 支付宝, 微信, 账户余额 (the last only when offered). */
    public static final String[] PAY_TYPES = {"1", "2", "3"};
    /**
     * Display names that run parallel to PAY_TYPES and PAY_ICONS. The three arrays must keep the
     * same order and length, because a single index reads all of them.
     */
    private static final String[] PAY_NAMES = {"支付宝", "微信支付", "账户余额"};
    private static final int[] PAY_ICONS = {R.drawable.pay_alipay, R.drawable.pay_wechat, R.drawable.pay_account};

    /**
     * The most recently created screen, or null once that screen is destroyed.
     */
    private static PayActivity instance;

    private String subject, price, no;

    public static PayActivity getInstance() {
        return instance;
    }

    /**
     * Rows in PAY_TYPES order, so a dialog's position indexes PAY_TYPES; the account balance is
     * listed only when isAccount.
     */
    public static ListAdapter listAdapter(Context context, boolean isAccount) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // When isAccount is false, the bound drops the last entry. That leaves two rows, at
        // positions 0 and 1, which map to "1" and "2".
        for (int i = 0; i < (isAccount ? PAY_TYPES.length : PAY_TYPES.length - 1); i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("icon", PAY_ICONS[i]);
            row.put("name", PAY_NAMES[i]);
            rows.add(row);
        }
        return new SimpleAdapter(context, rows, R.layout.item_pay_type,
                new String[]{"icon", "name"}, new int[]{R.id.pay_icon, R.id.pay_name});
    }

    @Override
    protected void create() {
        instance = this;
        setContentView(R.layout.activity_pay);
        getActionBarWrapper().setTitle("支付").setDisplayHomeAsUpEnabled(true);

        subject = getIntent().getStringExtra("subject");
        price = getIntent().getStringExtra("price");
        no = getIntent().getStringExtra("no");
        String paymentType = getIntent().getStringExtra("paymentType");
        // Turns the code into an index: "1" gives 0 (Alipay), "2" gives 1 and "3" gives 2, while
        // null or any other value gives -1.
        int type = Arrays.asList(PAY_TYPES).indexOf(paymentType);

        // For an unknown code the raw paymentType is shown as the type, and it may be null.
        activityHelper.setText(R.id.pay_subject, subject)
                .setText(R.id.pay_price, price)
                .setText(R.id.pay_no, no)
                .setText(R.id.pay_type, type < 0 ? paymentType : PAY_NAMES[type]);
        activityHelper.setOnClickHandler(R.id.button_done, v -> finish());

        if (type == 0)
            aliPay();
        else if (type == 1)
            wxPay();
        else if (type == 2)
            accountPay();
        else
            showState("未知的支付方式，订单未支付");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This guard stops an older screen that is destroyed after a newer one was created from
        // clearing the newer reference.
        if (instance == this)
            instance = null;
    }

    /**
     * Logs the message with the order number and replaces the state text, so only the latest
     * message stays on screen.
     */
    private void showState(String state) {
        Log.info(no + " " + state);
        activityHelper.setText(R.id.pay_state, state);
    }

    private void aliPay() {
        // The status is compared to AlipayStandIn.PAID. Any other value, including null, is
        // reported as not paid.
        String status = AlipayStandIn.pay(no, subject, price, getIntent().getStringExtra("aliNotify"));
        showState(AlipayStandIn.PAID.equals(status) ? "支付宝支付成功" : "支付宝未完成支付，订单未支付");
    }

    /**
     * Needs WeChat on the phone; the prepay id of the order comes from the club's server, and
     * the request is signed here with the merchant key.
     */
    private void wxPay() {
        IWXAPI api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
        // The app is registered with the same APP_ID that goes into the request, before the
        // installed check and sendReq.
        api.registerApp(Constants.APP_ID);
        if (!api.isWXAppInstalled()) {
            showState("未安装微信，无法使用微信支付，订单未支付");
            return;
        }
        showState("正在向微信下单…");
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_wxpay_prepay),
                HttpRequest.Method.Post, HttpRequest.DataType.XML);
        // The order number, amount, body and wxNotify callback address go to the server, which
        // answers with the prepay id.
        task.addParam("no", no);
        task.addParam("price", price);
        task.addParam("body", getIntent().getStringExtra("body"));
        task.addParam("notify", getIntent().getStringExtra("wxNotify"));
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                // The tag is read only for the failure text. Whether the step succeeds depends
                // only on data.item holding prepayid.
                Map<String, Object> tag = JsonParser.toObject((JSONObject) result, "s2m", "body", "tag");
                Map<String, Object> item = JsonParser.toObject((JSONObject) result, "data", "item");
                if (item == null || item.get("prepayid") == null) {
                    showState("微信下单失败" + (tag == null ? "" : "：" + tag.get("value")) + "，订单未支付");
                    return;
                }
                PayReq req = new PayReq();
                req.appId = Constants.APP_ID;
                req.partnerId = Constants.MCH_ID;
                req.prepayId = (String) item.get("prepayid");
                req.packageValue = "Sign=WXPay";
                // A random UUID with its dashes removed gives a 32-character hex nonce. The
                // timestamp is Unix time in seconds, so 1700000000123 ms becomes "1700000000".
                req.nonceStr = UUID.randomUUID().toString().replace("-", "");
                req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
                // The sign string lists the six request fields by key in ASCII order and appends
                // the key. It is then passed to MD5Util.MD5Encode as UTF-8 and the result is
                // uppercased, so changing any field after this line breaks the signature.
                req.sign = MD5Util.MD5Encode("appid=" + req.appId + "&noncestr=" + req.nonceStr
                        + "&package=" + req.packageValue + "&partnerid=" + req.partnerId
                        + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
                        + "&key=" + Constants.API_KEY, "UTF-8").toUpperCase();
                // A true result only means the request was handed to the WeChat app, not that the
                // payment has finished.
                showState(api.sendReq(req) ? "请在微信中完成支付" : "无法打开微信支付，订单未支付");
            }

            @Override
            public void executeFailure(Object errors) {
                // The base failure handling runs first, and then the state line is set.
                super.executeFailure(errors);
                showState("微信下单失败，订单未支付");
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The club's server takes the amount registered for the order from the member's balance and
     * marks the order paid; a short balance comes back as an error.
     */
    private void accountPay() {
        showState("正在从账户余额支付…");
        // Uses the same pay url as OtherPayActivity but with action accountpay. Here alipayId
        // carries the order number and balance carries the amount.
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_user_pay),
                HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "accountpay");
        task.addParam("alipayId", no);
        task.addParam("balance", price);
        // Always sends the account code "3", whatever paymentType extra led to this route.
        task.addParam("paymentType", PAY_TYPES[2]);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                Map<String, Object> tag = JsonParser.toObject((JSONObject) result, "s2m", "body", "tag");
                // Only a tag of type "success" counts, and its value is appended if it is not
                // blank. A missing tag or any other type is shown as a failure.
                if (tag != null && "success".equals(tag.get("type")))
                    showState("账户余额支付成功" + (StringUtils.isBlank((String) tag.get("value")) ? "" : "：" + tag.get("value")));
                else
                    showState("账户余额支付失败" + (tag == null ? "" : "：" + tag.get("value")) + "，订单未支付");
            }

            @Override
            public void executeFailure(Object errors) {
                super.executeFailure(errors);
                showState("账户余额支付失败，订单未支付");
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
