/*
 * Lets the user pick a payment method for an order whose values are passed in, posts that choice
 * to the pay endpoint, and on a success reply hands off to PayActivity. The constructor only
 * stores the order values. create() builds and shows a list dialog with this object as its row
 * listener, so a row tap runs onClick. onClick builds a text POST and sends it on the thread pool;
 * its reply callback shows a toast with the outcome and, on success, starts PayActivity and
 * finishes the host activity.
 */
package works.tonny.mobile.demo6.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class PayDialog implements DialogInterface.OnClickListener {

	private Activity context;
	private String ssxm;
	private String action;
	private String alipayId;
	private String catalogId;
	private String balance;
	private String info;
	private String price;
	private String aliNotify, wxNotify;
	private String paymentType;
	private boolean isaccount;
	private String actionType;

	public PayDialog(Activity context, String ssxm, String action,
			String alipayId, String catalogId, String balance, String info,
			String price, String aliNotify, String wxNotify, boolean isaccount, String actionType) {
		this.ssxm = ssxm;
		this.action = action;
		this.alipayId = alipayId;
		this.catalogId = catalogId;
		this.aliNotify = aliNotify;
		this.wxNotify = wxNotify;
		this.context = context;
		this.isaccount = isaccount;
		this.balance = balance;
		this.info = info;
		this.price = price;
		this.actionType = actionType;
	}

	public AlertDialog create() {
		// Back presses and outside taps do not close this dialog, so only a row or the cancel
		// button does. The row order comes from PayActivity.listAdapter and must match
		// PayActivity.PAY_TYPES, because onClick indexes that array with the tapped position.
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("选择支付方式")
				.setIcon(R.drawable.pay)
				.setCancelable(false)
				.setAdapter(PayActivity.listAdapter(context, this.isaccount),
						this)
				.setNegativeButton("取消",
						(dialog1, which) -> dialog1.dismiss()).create();
		dialog.show();
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This is kept in a field because the reply callback reads it later, after onClick has
		// returned.
		paymentType = PayActivity.PAY_TYPES[which];
		RequestTask task = new RequestTask(
				CSVApplication.getUrl(R.string.url_user_pay),
				HttpRequest.Method.Post, HttpRequest.DataType.TEXT);
		// A null or blank action becomes commonpay. The field itself is overwritten, so later taps
		// reuse the resolved value.
		action = StringUtils.isBlank(action) ? "commonpay" : action;
		task.addParam("action", action);
		task.addParam("alipayId", alipayId);
		task.addParam("catalogId", catalogId);
		task.addParam("balance", balance);
		task.addParam("info", info);
		task.addParam("paymentType", PayActivity.PAY_TYPES[which]);
		task.addParam("actionType", actionType);
		task.setRequestProcess(new RequestTask.RequestProcess() {
			@Override
			public void execute(Object response) {
				super.execute(response);

				// Success is a plain substring test, so any reply text containing success counts
				// as accepted.
				boolean result = response.toString().contains("success");
				Log.info(response);
				Toast.makeText(context, "提交" + (result ? "成功" : "失败"),
						Toast.LENGTH_SHORT).show();
				if (result) {
					// PayActivity receives the order name as both subject and body, balance as its
					// price, and alipayId as no.
					Intent intent = IntentUtils.newInstance(context,
							PayActivity.class, "subject", ssxm,
							"body", ssxm, "price", balance, "no",
							alipayId, "aliNotify", aliNotify, "wxNotify",
							wxNotify, "paymentType", paymentType);
					context.startActivity(intent);
					context.finish();
				}
			}
		});
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
