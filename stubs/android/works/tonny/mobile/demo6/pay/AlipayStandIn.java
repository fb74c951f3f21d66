// Billing stand-in for the Alipay SDK, which the tree does not carry: no real payment is ever made.
// It refuses every payment (the order stays unpaid) unless a test has called setAnswerPaid(true).
package works.tonny.mobile.demo6.pay;

import android.os.AsyncTask;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.Log;

/**
 * Answers a payment request with a result status like the real SDK's: PAID ("9000") or
 * REFUSED ("4000", the default). A paid answer also sends the server the notify call the
 * payment service would send to the order's notify url.
 */
public final class AlipayStandIn {

    public static final String PAID = "9000";
    public static final String REFUSED = "4000";

    private static volatile boolean answerPaid;

    private AlipayStandIn() {
    }

    /**
     * For tests only: true makes the following payments answer paid, false (the default) refused.
     */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    /**
     * Pays order no for price; notifyUrl is the order's alipaynotify from the server.
     */
    public static String pay(String no, String subject, String price, String notifyUrl) {
        Log.info("Alipay stand-in: " + no + " " + subject + " " + price + " -> " + (answerPaid ? "paid" : "refused"));
        if (!answerPaid)
            return REFUSED;
        // With the real SDK the payment service posts this notify, with more fields and a
        // signature.
        if (notifyUrl != null && !notifyUrl.isEmpty()) {
            RequestTask task = new RequestTask(notifyUrl, HttpRequest.Method.Post, HttpRequest.DataType.TEXT);
            task.addParam("out_trade_no", no);
            task.addParam("total_amount", price);
            task.addParam("trade_status", "TRADE_SUCCESS");
            task.setRequestProcess(new RequestTask.RequestProcess() {
                @Override
                public void executeFailure(Object errors) {
                    Log.error(errors);
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return PAID;
    }
}
