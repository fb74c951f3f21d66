/*
 * Receives the WeChat payment result: the SDK's handleIntent parses the launching or newly
 * delivered intent and calls onResp, which shows a toast and closes the screen. A successful
 * payment also finishes the current PayActivity instance, while failure and user cancel close only
 * this screen.
 */
package works.tonny.mobile.demo6.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.pay.PayActivity;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);

		api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest delivery when the activity is reused.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Success needs both a pay-type response and ERR_OK. The three checks are separate ifs,
		// and a code that matches none of them leaves the screen open.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == BaseResp.ErrCode.ERR_OK){
			Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			PayActivity.getInstance().finish();
			WXPayEntryActivity.this.finish();
		}
		if(resp.errCode == BaseResp.ErrCode.ERR_COMM){
			Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
			WXPayEntryActivity.this.finish();
		}
		if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
			Toast.makeText(this, "取消支付，请尽快支付！", Toast.LENGTH_SHORT).show();
			WXPayEntryActivity.this.finish();
		}
	}
}
