/*
 * Shows the member's recharge records as a list fetched from the pay-list URL and binds each
 * record's fields to a row layout. Its options menu has a charge action that opens the payment
 * screen.
 */
package works.tonny.mobile.demo6.user;

import android.view.Menu;
import android.view.MenuItem;

import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.pay.PaymentActivity;

public class RechargeListActivity extends ListActivity implements Authed {

	@Override
	protected void beforeCreate() {
		// Each mapping pairs a key of a list item with a view in the row layout; for example, an
		// item's money value goes to the je view.
		addMapping("td", R.id.title);
		addMapping("money", R.id.je);
		addMapping("date", R.id.rq);
		addMapping("changetype", R.id.zfb);
		addMapping("state", R.id.zt);
	}

	@Override
	protected String[] getDataPath() {
		// Items are read from the nested data, list, item path of the response.
		return new String[]{"data", "list", "item"};
	}

	@Override
	protected String getUrl() {
		return CSVApplication.getUrl(R.string.url_user_paylist);
	}

	@Override
	protected Class getViewClass() {
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_payment_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_charge:
				IntentUtils.startActivity(this, PaymentActivity.class);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected String title() {
		return "会员充值";
	}

	@Override
	protected int getItemLayout() {
		return R.layout.user_pay_list_item;
	}
}
