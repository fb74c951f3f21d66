package works.tonny.mobile.demo6.pay;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.demo6.R;

/**
 * Shows the payment record of a submitted application or booking (its fields as extras:
 * catalogName, balance, alipayId, catalogId, alipaynotify, wxpaynotify, isaccount, actionType,
 * action) and hands it on to PayDialog.
 */
public class PayConfirmActivity extends AbstractActivity {

    @Override
    protected void create() {
        setContentView(R.layout.activity_pay_confirm);
        getActionBarWrapper().setTitle("确认支付").setDisplayHomeAsUpEnabled(true);

        activityHelper.setText(R.id.pay_subject, extra("catalogName"))
                .setText(R.id.pay_price, extra("balance"))
                .setText(R.id.pay_no, extra("alipayId"))
                .setVisible(R.id.pay_num_row, false);

        // PayDialog closes this screen once the server has accepted the payment.
        activityHelper.setOnClickHandler(R.id.button_pay, v -> new PayDialog(this,
                extra("catalogName"), extra("action"), extra("alipayId"), extra("catalogId"),
                extra("balance"), StringUtils.defaultString(extra("info")), extra("balance"),
                extra("alipaynotify"), extra("wxpaynotify"), "是".equals(extra("isaccount")),
                extra("actionType")).create());
    }

    /** The extra as text (records carry strings), or null. */
    private String extra(String key) {
        Object value = getIntent().getExtras() == null ? null : getIntent().getExtras().get(key);
        return value == null ? null : value.toString();
    }
}
