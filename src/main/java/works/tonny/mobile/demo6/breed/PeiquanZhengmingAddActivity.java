/*
 * Lets the user choose how many breeding-proof certificates to order, submits the order and then
 * opens payment. The two arrow buttons change num and keep the number field and the left arrow's
 * colour in step. The submit button sends num to the form endpoint. Unless the reply carries an
 * error tag, it then hides itself and opens PayDialog with the order details from the reply. The
 * EditText only displays num; submit reads the field, so text typed into the box is not sent.
 */
package works.tonny.mobile.demo6.breed;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.listener.OnClickHandler;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.pay.PayDialog;

public class PeiquanZhengmingAddActivity extends AbstractActivity {

    /**
     * num is the quantity to order and never goes below 1. price is handed to the payment dialog,
     * which does not use it; the dialog charges the server's balance for num certificates.
     */
    int num = 1;
    int price = 200;

    @Override
    protected void create() {
        setContentView(R.layout.activity_peiquan_zhengming_add);
        activityHelper.setOnClickHandler(R.id.button_submit, new OnClickHandler() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        final EditText numView = findViewById(R.id.num);
        final TextView left = findViewById(R.id.num_left);
        activityHelper.setOnClickHandler(R.id.num_left, new OnClickHandler() {
            @Override
            public void onClick(View view) {
                // The guard stops num at 1: from 2 a tap shows 1, and a further tap changes
                // nothing. The arrow turns light grey at 1 to show it can go no lower, and dark
                // grey above 1.
                if (num > 1) numView.setText(String.valueOf(--num));

                if (num > 1) {
                    left.setTextColor(Color.parseColor("#333333"));
                } else {
                    left.setTextColor(Color.parseColor("#cccccc"));
                }
            }
        });
        activityHelper.setOnClickHandler(R.id.num_right, new OnClickHandler() {
            @Override
            public void onClick(View view) {
                // No upper bound is enforced here; each tap adds one, so 1 becomes 2 and the left
                // arrow darkens.
                numView.setText(String.valueOf(++num));

                if (num > 1) {
                    left.setTextColor(Color.parseColor("#333333"));
                } else {
                    left.setTextColor(Color.parseColor("#cccccc"));
                }
            }
        });
    }

    private void submit() {
        // A GET request. Its callback and parameters are all set before executeOnExecutor, which
        // must stay the last step.
        RequestTask httpTask = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        httpTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object response) {
                super.execute(response);
                JSONObject json = (JSONObject)response;
                // 检查回复信息是否有错
                Map<String, Object> tag = JsonParser.toObject(json, "s2m", "body", "tag");
                // Only an explicit error tag stops the flow; a reply with no tag, or with any
                // other type, is treated as a successful order.
                if(tag != null){
                    if("error".equals(tag.get("type"))){
                        Toast.makeText(PeiquanZhengmingAddActivity.this, (String)tag.get("value"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                Toast.makeText(PeiquanZhengmingAddActivity.this, "提交成功，请尽快完成支付.", Toast.LENGTH_SHORT).show();
                // Hiding the button prevents a second order while payment is pending; nothing on
                // this screen shows it again.
                activityHelper.setVisible(R.id.button_submit, false);

                // Expects data.item to be present whenever no error tag was returned.
                Map<String, Object> data = JsonParser.toObject(json, "data", "item");
                String alipayId = (String)data.get("alipayId");
                String catalogId = (String)data.get("catalogId");
                String catalogName = (String)data.get("catalogName");
                String balance = (String)data.get("balance");
                String alipaynotify = (String)data.get("alipaynotify");
                String wxpaynotify = (String)data.get("wxpaynotify");
                String isaccount = (String)data.get("isaccount");
                String actionType = (String)data.get("actionType");

                Log.info(data);
                // The amount charged is the server's balance for the ordered quantity; PayDialog
                // keeps the local price field but does not use it.
                new PayDialog(PeiquanZhengmingAddActivity.this, catalogName, "commonpay", alipayId, catalogId, balance,
                        "", String.valueOf(price), alipaynotify, wxpaynotify, "是".equals(isaccount), actionType).create();
            }
        });
        httpTask.addParam("action", "provenumapply");
        // The quantity is sent as text, for example "3" for three certificates.
        httpTask.addParam("nums", String.valueOf(num));
        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
