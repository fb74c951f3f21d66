/*
 * Runs the payment, top-up, membership-renewal and order-signing screens under Robolectric against
 * a StubServer. Each test drives the screens as a user would, then reads the server's records to
 * check what changed. Screens hand off through started intents: a confirm or order screen is
 * opened, a pay option is chosen, and the PayActivity's pay_state text is awaited until it shows
 * the expected outcome. Every test gets a new server from Await.serveMember, and stop resets the
 * Alipay answer so a test that sets it to paid cannot affect the next one. Amounts are compared as
 * two-decimal strings, so the arithmetic is checked by exact text.
 */
package works.tonny.mobile.demo6.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;
import static works.tonny.mobile.demo6.Await.choose;
import static works.tonny.mobile.demo6.Await.find;
import static works.tonny.mobile.demo6.Await.next;
import static works.tonny.mobile.demo6.Await.open;
import static works.tonny.mobile.demo6.Await.record;
import static works.tonny.mobile.demo6.Await.signIn;
import static works.tonny.mobile.demo6.Await.text;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import works.tonny.mobile.demo6.Await;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.common.SignatuireActivity;
import works.tonny.mobile.demo6.order.OrderListActivity;
import works.tonny.mobile.demo6.order.OrderViewActivity;
import works.tonny.mobile.demo6.user.MemberCardActivity;
import works.tonny.mobile.demo6.user.RechargeListActivity;
import works.tonny.mobile.demo6.user.UserRechargeActivity;

/**
 * Payments (Alipay stand-in, WeChat SDK, account balance), top-up, membership renewal and the
 * member's orders, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Replaced in every test; its member and record tables are what the assertions read after each
     * screen acts.
     */
    private StubServer server;

    @Before
    public void start() {
        // A new server per test means balances and order states start from the same values each
        // time; the account tests below all start from a balance of 1000.00.
        server = Await.serveMember();
    }

    @After
    public void stop() {
        // Reset before the server is stopped, so the paid answer set by the top-up test is cleared
        // even if stopping throws.
        AlipayStandIn.setAnswerPaid(false);
        server.stop();
    }

    @Test
    public void businessFeePaidFromAccountBalance() {
        // Opens the confirm screen with order o1's payment extras, built the way the confirm
        // helper below builds them.
        PayConfirmActivity confirm = confirm("o1");
        assertEquals("100.00", text(confirm, R.id.pay_price));
        // Option 2 of the pay choices is the account-balance route, as the success text awaited
        // next shows.
        PayActivity pay = choose(confirm, R.id.button_pay, 2);
        awaitState(pay, "账户余额支付成功：支付成功");
        assertEquals("已支付", record(server, "order", "id", "o1").get("state"));
        // Worked check: the balance starts at 1000.00, and the 100.00 fee shown above is taken
        // off, leaving 900.00.
        assertEquals("900.00", server.member("test").get("balance"));
    }

    @Test
    public void weChatPaymentStaysUnpaidWithoutWeChat() {
        // Option 1 is the WeChat route; the screen reports that WeChat is not installed, so
        // nothing is paid.
        PayActivity pay = choose(confirm("o1"), R.id.button_pay, 1);
        awaitState(pay, "未安装微信，无法使用微信支付，订单未支付");
        assertEquals("待支付", record(server, "order", "id", "o1").get("state"));
        // The payment record is looked up by its td key; both it and the order must stay unpaid,
        // so a failed route changes neither.
        assertEquals("待支付", record(server, "payment", "td", "P2024101").get("state"));
    }

    @Test
    public void pendingOrderPaidByAlipayIsRefused() {
        // Reaches o1 through the order list instead of the confirm helper, so the order view's own
        // pay path is the one exercised.
        OrderViewActivity view = openOrder("补做血统证书（遗失，补做新证书）");
        // Pay is tapped only after the screen has loaded payInfo; with payInfo null the tap gives
        // the toast checked in payTappedWithoutPayDetailsSaysSo.
        Await.until("the order's payment data", () -> getField(view, "payInfo") != null);
        PayActivity pay = choose(view, R.id.button_pay, 0);
        // The order view offers two pay choices, while the confirm screen accepts option 2, so it
        // lists at least three.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        // The Alipay answer is not set to paid in this test, so the pay screen reports that Alipay
        // did not finish and the order stays unpaid.
        awaitState(pay, "支付宝未完成支付，订单未支付");
        assertEquals("待支付", record(server, "order", "id", "o1").get("state"));
        assertEquals("待支付", record(server, "payment", "td", "P2024101").get("state"));
    }

    @Test
    public void topUpIsListedInTheHistory() {
        RechargeListActivity history = open(RechargeListActivity.class, null);
        shadowOf(history).clickMenuItem(R.id.action_charge);
        PaymentActivity payment = next(history, PaymentActivity.class);
        // Typing waits until the fee item 会员挂账 is shown, the same change type the payment record
        // is checked for below.
        Await.until("the fee items", () -> Await.shows(payment.getWindow().getDecorView(), "会员挂账"));
        ((EditText) payment.findViewById(R.id.jfje)).setText("150");
        ((EditText) payment.findViewById(R.id.bz)).setText("充值");
        // Makes the Alipay route answer paid, so this top-up completes.
        AlipayStandIn.setAnswerPaid(true);
        shadowOf(payment).clickMenuItem(R.id.action_add);
        // Option 0 is the Alipay route, as the success text awaited below shows.
        PayActivity pay = choose(payment, 0, 0);
        assertTrue(pay.getIntent().getStringExtra("aliNotify").endsWith("&catalogId=1")); // the selected catalog's
        awaitState(pay, "支付宝支付成功");
        // The balance changes only when the payment's notify reaches the server, which can come
        // after the screen shows success, so the test waits for it: 1000.00 plus the typed 150
        // gives 1150.00.
        Await.until("the payment's notify", () -> "1150.00".equals(server.member("test").get("balance")));

        // The top-up's payment record is found by its amount, which the server holds with two
        // decimals: the typed 150 becomes 150.00.
        Map<String, String> topUp = record(server, "payment", "money", "150.00");
        assertEquals("会员挂账", topUp.get("changetype"));
        // A second history screen is opened so the list loads again after the payment and must
        // show the new record's td.
        RechargeListActivity again = open(RechargeListActivity.class, null);
        Await.until("the top-up in the history", () -> Await.shows(again.getWindow().getDecorView(), topUp.get("td")));
    }

    @Test
    public void memberCardRenewedFromAccountBalance() {
        MemberCardActivity card = open(MemberCardActivity.class, null);
        // The other card fields are read only after the member number has loaded.
        Await.until("the card", () -> "CSV20150001".equals(text(card, R.id.membernumber)));
        assertEquals("2026-12-31", text(card, R.id.validdate));
        assertEquals("1000.00", text(card, R.id.balance));
        card.findViewById(R.id.button_recharge).performClick();
        UserRechargeActivity renew = next(card, UserRechargeActivity.class);
        // The renewal cost comes from the server, so the test waits for it before choosing a pay
        // option.
        Await.until("the renewal's cost", () -> "300.00".equals(text(renew, R.id.money)));
        awaitState(choose(renew, R.id.button_submit, 2), "账户余额支付成功：支付成功");
        // Renewal moves the expiry one year on and takes 300.00 off 1000.00, leaving the 700.00
        // asserted next.
        assertEquals("2027-12-31", server.member("test").get("expire"));
        assertEquals("700.00", server.member("test").get("balance"));
    }

    @Test
    public void shortBalanceIsRefused() {
        // Signs in as a second member whose balance of 200.00 is below the 300.00 renewal cost.
        signIn("zhangsan", "123456");
        UserRechargeActivity renew = open(UserRechargeActivity.class, null);
        Await.until("the renewal's cost", () -> "300.00".equals(text(renew, R.id.money)));
        assertEquals("200.00", text(renew, R.id.balance));
        awaitState(choose(renew, R.id.button_submit, 2), "账户余额支付失败：账户余额不足，订单未支付");
        // Balance and expiry both keep their earlier values, so a refused balance payment leaves
        // the member unchanged.
        assertEquals("200.00", server.member("zhangsan").get("balance"));
        assertEquals("2025-06-30", server.member("zhangsan").get("expire"));
    }

    @Test
    public void topUpNeedsAnAmountAndIsNotPaidFromTheBalance() {
        PaymentActivity payment = open(PaymentActivity.class, null);
        Await.until("the fee items", () -> Await.shows(payment.getWindow().getDecorView(), "会员挂账"));
        // With an empty amount, add only toasts; the assertion after it checks that no pay dialog
        // was opened.
        shadowOf(payment).clickMenuItem(R.id.action_add);
        assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Cleared so the next check sees a new toast and not the earlier one, which has the same
        // text.
        ShadowToast.reset();
        ((EditText) payment.findViewById(R.id.jfje)).setText(".");
        // A lone "." is not a valid amount either and gets the same refusal.
        shadowOf(payment).clickMenuItem(R.id.action_add);
        assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());

        ((EditText) payment.findViewById(R.id.jfje)).setText("50");
        shadowOf(payment).clickMenuItem(R.id.action_add);
        // A valid amount opens two pay choices, one fewer than the confirm screen accepts.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    @Test
    public void renewalShowsTheCentsAndRefusesABadAmount() {
        // Map.of gives an immutable map; copying it into a HashMap gives a Serializable value that
        // Intent.putExtra can carry under "data".
        HashMap<String, String> data = new HashMap<>(Map.of("catalogId", "13", "catalogName", "会员年费", "balance", "120.50", "title", "会员续费"));
        RechargeActivity renew = open(RechargeActivity.class, new Intent().putExtra("data", data));
        // The balance extra is shown with its cents, 120.50, in the je field.
        assertEquals("120.50", text(renew, R.id.je));
        ((EditText) renew.findViewById(R.id.je)).setText(".");
        shadowOf(renew).clickMenuItem(R.id.action_add);
        assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payTappedWithoutPayDetailsSaysSo() {
        OrderViewActivity view = openOrder("补做血统证书（遗失，补做新证书）");
        Await.until("the order's payment data", () -> getField(view, "payInfo") != null);
        setField(view, "payInfo", null); // as a pay reply without its item leaves it
        // With payInfo cleared, tapping pay shows a toast instead of any pay choices.
        view.findViewById(R.id.button_pay).performClick();
        assertEquals("未获取到支付信息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderSignedThenConfirmed() {
        // This title is order o2, the one whose signStatus and signature are checked after
        // signing.
        OrderViewActivity view = openOrder("犬只转让 CSV-2022-011");
        Await.until("the sign button", () -> view.findViewById(R.id.button_sign).isShown());
        // The agreement is ticked first; without it the sign button only toasts, as
        // signingNeedsTheAgreementAndADrawing shows.
        view.findViewById(R.id.checkbox_agree).performClick();
        view.findViewById(R.id.button_sign).performClick();
        // The started intent is kept so the signature result can be handed back for the same
        // request.
        Intent signing = shadowOf(view).getNextStartedActivity();
        SignatuireActivity sign = open(SignatuireActivity.class, signing);
        // The drawing surface is the first child of the sign_pad frame, so the touch events go to
        // it directly.
        View pad = ((FrameLayout) sign.findViewById(R.id.sign_pad)).getChildAt(0);
        // A down, move and up at three points make one stroke, so save has a drawing to store.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
        sign.findViewById(R.id.button_save).performClick();
        // Robolectric does not pass results between activities that were built separately, so the
        // signing screen's result is handed to the order view here.
        shadowOf(view).receiveResult(signing, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
        // The sign button is hidden once the signature has been accepted.
        Await.until("the signature accepted", () -> !view.findViewById(R.id.button_sign).isShown());
        assertEquals("已签字", record(server, "order", "id", "o2").get("signStatus"));
        assertFalse(record(server, "order", "id", "o2").get("signature").isEmpty());

        // This title is order o3, which shows a confirm button instead of signing.
        OrderViewActivity other = openOrder("DNA检测1只");
        Await.until("the confirm button", () -> other.findViewById(R.id.button_confirm).isShown());
        other.findViewById(R.id.button_confirm).performClick();
        // Confirming finishes the order view; the toast and the order's state are checked only
        // after that.
        Await.until("the confirmation", other::isFinishing);
        assertEquals("已确认", ShadowToast.getTextOfLatestToast());
        assertEquals("已完成", record(server, "order", "id", "o3").get("state"));
    }

    @Test
    public void signingNeedsTheAgreementAndADrawing() {
        OrderViewActivity view = openOrder("犬只转让 CSV-2022-011");
        Await.until("the sign button", () -> view.findViewById(R.id.button_sign).isShown());
        // Without the agreement ticked, the tap toasts and starts no signing screen.
        view.findViewById(R.id.button_sign).performClick();
        assertEquals("勾选同意后继续", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(view).getNextStartedActivity());

        // Opened on its own with no intent, to check that saving with nothing drawn is refused.
        SignatuireActivity sign = open(SignatuireActivity.class, null);
        sign.findViewById(R.id.button_save).performClick();
        assertEquals("请先签名", ShadowToast.getTextOfLatestToast());
        // The refusal keeps the signing screen open.
        assertFalse(sign.isFinishing());
        // Neither refusal reached the server, so o2 is still unsigned.
        assertEquals("未签字", record(server, "order", "id", "o2").get("signStatus"));
    }

    /** PayConfirmActivity with the payment record of an order, as the business forms start it. */
    private PayConfirmActivity confirm(String orderId) {
        // The order record provides every value the intent carries.
        Map<String, String> o = record(server, "order", "id", orderId);
        // The two notify URLs share this base with the order's alipayId and differ only in the via
        // value appended next.
        String notify = "http://localhost:18080/csv/pay/notify?no=" + o.get("alipayId") + "&via=";
        Intent intent = new Intent().putExtra("isaccount", "是").putExtra("action", "commonpay").putExtra("actionType", o.get("catalogId"))
                .putExtra("alipaynotify", notify + "alipay").putExtra("wxpaynotify", notify + "wxpay");
        // Copies four order fields as extras under the same names; a field missing from the record
        // becomes a null extra.
        for (String k : new String[]{"alipayId", "catalogId", "catalogName", "balance"}) intent.putExtra(k, o.get(k));
        return open(PayConfirmActivity.class, intent);
    }

    private static void awaitState(PayActivity pay, String state) {
        // Waits until pay_state equals the expected text exactly; the text also serves as the
        // wait's label.
        Await.until(state, () -> state.equals(text(pay, R.id.pay_state)));
    }

    /** The order list, and the detail screen of the row with this title. */
    private static OrderViewActivity openOrder(String title) {
        // Order rows are found by title in the list, so callers need not know an order's position.
        OrderListActivity list = open(OrderListActivity.class, null);
        View root = list.getWindow().getDecorView();
        Await.until(title, () -> Await.shows(root, title));
        // The view found shows the title; the loop below climbs from it to the row that is a
        // direct child of the RecyclerView, which is the view that takes the click.
        View row = find(root, title);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        // The row click starts the detail screen, which next builds and returns.
        return next(list, OrderViewActivity.class);
    }
}
