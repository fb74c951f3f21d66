/*
 * Drives the mall and the purchase survey under Robolectric against the server that
 * Await.serveMember starts for each test. Here Await.next returns the started activity itself, so
 * a flow is open, act, next; loaded text is awaited with Await.until, and server state is checked
 * through Await.record, which looks up a record by a field value. AlipayStandIn.setAnswerPaid is
 * static state that decides whether payment is answered as paid; stop turns it off after every
 * test so one test's setting does not carry into the next.
 */
package works.tonny.mobile.demo6.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static works.tonny.mobile.demo6.Await.choose;
import static works.tonny.mobile.demo6.Await.find;
import static works.tonny.mobile.demo6.Await.next;
import static works.tonny.mobile.demo6.Await.open;
import static works.tonny.mobile.demo6.Await.record;
import static works.tonny.mobile.demo6.Await.text;

import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import works.tonny.mobile.demo6.Await;
import works.tonny.mobile.demo6.MainActivity;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.pay.AlipayStandIn;
import works.tonny.mobile.demo6.pay.OtherPayActivity;
import works.tonny.mobile.demo6.pay.PayActivity;

/**
 * The mall (goods, species filter, detail, cart, checkout) and the purchase-intention survey with
 * its group order, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MallTest {

    private StubServer server;

    @Before
    public void start() {
        server = Await.serveMember();
    }

    @After
    public void stop() {
        // Turned off again after each test, since surveyOrderOfTwoBrandsIsStoredAndPaid sets it
        // on.
        AlipayStandIn.setAnswerPaid(false);
        server.stop();
    }

    @Test
    public void goodsListedAndFilteredBySpecies() {
        MallActivity mall = open(MallActivity.class, null);
        View root = mall.getWindow().getDecorView();
        Await.until("the goods", () -> Await.shows(root, "成犬粮 15kg") && Await.shows(root, "训练牵引绳"));
        RoboMenu menu = new RoboMenu(mall);
        // RoboMenu collects what the activity inflates, so the menu can be counted and its items
        // picked without a real action bar.
        mall.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());
        MenuItem supplies = menu.getItem(1);
        assertEquals("用品", supplies.getTitle());
        mall.onOptionsItemSelected(supplies);
        // Waiting for the food item to disappear marks the filter as applied; only then are the
        // remaining items checked.
        Await.until("the filtered goods", () -> !Await.shows(root, "成犬粮 15kg"));
        assertTrue(Await.shows(root, "训练牵引绳"));
        assertFalse(Await.shows(root, "《德牧饲养手册》"));
    }

    @Test
    public void productToCartAndCheckout() {
        MallActivity mall = open(MallActivity.class, null);
        Await.until("the goods", () -> Await.shows(mall.getWindow().getDecorView(), "训练牵引绳"));
        // The title text is a child of its row, so click climbs to the row or to a clickable
        // parent first.
        click(find(mall.getWindow().getDecorView(), "训练牵引绳"));
        GoodsActivity goods = next(mall, GoodsActivity.class);
        // Price and number are shown at once from what was passed in; the info text comes later,
        // hence the wait.
        assertEquals("￥69.00", text(goods, R.id.sale_price));
        Await.until("the detail", () -> "尼龙材质，长五米。".equals(text(goods, R.id.info)));
        assertEquals("G002", text(goods, R.id.sale_no));

        goods.findViewById(R.id.sale_cart).performClick();
        CartActivity cart = next(goods, CartActivity.class);
        View row = find(cart.getWindow().getDecorView(), "训练牵引绳");
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        // Climbs from the title to the cart list's row; tapping add on a fresh cart takes the
        // count to 2, so the leash was put in once.
        row.findViewById(R.id.cart_add).performClick();
        assertEquals("2", text(row, R.id.cart_num));
        // Reads the cart's private result field through reflection and waits until the payment
        // record is there before the menu item is used.
        Await.until("the payment record", () -> getField(cart, "result") != null);
        shadowOf(cart).clickMenuItem(R.id.action_add);

        OtherPayActivity pay = next(cart, OtherPayActivity.class);
        // 69.00 each times 2 in the cart gives 138.0.
        assertEquals("138.0", text(pay, R.id.pay_price));
        assertEquals("2", text(pay, R.id.pay_num));
        PayActivity alipay = choose(pay, R.id.button_pay, 0);
        // Paid answers were not switched on in this test, so Alipay reports the order as unpaid.
        Await.until("the refusal", () -> "支付宝未完成支付，订单未支付".equals(text(alipay, R.id.pay_state)));
        // Looks up the payment whose td field equals the number shown on the pay screen; the
        // server stores the money with two decimals, so it is 138.00.
        Map<String, String> payment = record(server, "payment", "td", text(pay, R.id.pay_no));
        assertEquals("138.00 商城购物 待支付", payment.get("money") + " " + payment.get("changetype") + " " + payment.get("state"));
    }

    @Test
    public void surveyOrderOfTwoBrandsIsStoredAndPaid() {
        SurveyGoodsListActivity survey = openSurvey();
        View root = survey.getWindow().getDecorView();
        // The same add button is tapped twice, so this item goes into the order as ×2.
        View add = row(root, "皇家德牧成犬粮 12kg").findViewById(R.id.cart_add);
        add.performClick();
        add.performClick();
        // The brand tab's text is clicked through its clickable parent, which swaps the list to
        // that brand.
        click(find(root, "冠能"));
        Await.until("the second brand", () -> Await.shows(root, "冠能大型犬成犬粮 15kg"));
        row(root, "冠能大型犬成犬粮 15kg").findViewById(R.id.cart_add).performClick();
        // Submits the quantities of every brand chosen so far, not just the brand shown.
        survey.findViewById(R.id.yes).performClick();

        // The order is made from the server's reply, so the test waits for an activity to be
        // started before reading it.
        Await.until("the order", () -> shadowOf(survey).peekNextStartedActivity() != null);
        OrderDetailActivity detail = next(survey, OrderDetailActivity.class);
        Map<String, String> order = record(server, "order", "alipayId", text(detail, R.id.order_no));
        assertEquals("团购订单", order.get("title"));
        // The info field joins each item as name×quantity, separated by the semicolon shown.
        assertEquals("皇家德牧成犬粮 12kg×2；冠能大型犬成犬粮 15kg×1", order.get("info"));
        assertEquals("1299.00", order.get("balance"));
        assertTrue(Await.shows(detail.getWindow().getDecorView(), "数量: 2"));

        detail.findViewById(R.id.yes).performClick();
        OtherPayActivity pay = next(detail, OtherPayActivity.class);
        // Switched on before the payment is chosen, so Alipay answers it as paid.
        AlipayStandIn.setAnswerPaid(true);
        PayActivity alipay = choose(pay, R.id.button_pay, 0);
        Await.until("the payment", () -> "支付宝支付成功".equals(text(alipay, R.id.pay_state)));
        // The server marks the order itself as paid, not only the payment screen.
        Await.until("the order paid", () -> "已支付".equals(record(server, "order", "id", order.get("id")).get("state")));
    }

    @Test
    public void zeroQuantityIsRefused() {
        SurveyGoodsListActivity survey = openSurvey();
        View row = row(survey.getWindow().getDecorView(), "皇家德牧成犬粮 12kg");
        // After one decrease the count reads 0.
        row.findViewById(R.id.cart_num_left).performClick();
        assertEquals("0", text(row, R.id.cart_num));
        row.findViewById(R.id.cart_add).performClick();
        row.findViewById(R.id.cart_num_left).performClick();
        // Every quantity is zero again, so submitting is refused locally.
        survey.findViewById(R.id.yes).performClick();
        assertEquals("没有选择商品", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(survey).getNextStartedActivity());
        // No group order was stored by the server.
        assertTrue(server.records("order").stream().noneMatch(o -> "团购订单".equals(o.get("title"))));
    }

    @Test
    public void surveyListOutlivesARotation() {
        ActivityController<SurveyGoodsListActivity> survey = Robolectric.buildActivity(SurveyGoodsListActivity.class).setup();
        Await.until("the goods", () -> Await.shows(survey.get().getWindow().getDecorView(), "皇家德牧成犬粮 12kg"));
        // recreate rebuilds the activity as on a rotation; get() then returns the new instance,
        // which must show the goods again.
        survey.recreate();
        Await.until("the goods again", () -> Await.shows(survey.get().getWindow().getDecorView(), "皇家德牧成犬粮 12kg"));
    }

    /** The forum's survey banner, its intro page, then the goods list with its brand tabs. */
    private static SurveyGoodsListActivity openSurvey() {
        MainActivity main = open(MainActivity.class, null);
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).select();
        // The banner only responds once its image has loaded, so the click waits for a drawable.
        Await.until("the survey banner", () -> ((ImageView) main.findViewById(R.id.survey_image)).getDrawable() != null);
        main.findViewById(R.id.survey_image).performClick();
        SurveyWelcomeActivity welcome = next(main, SurveyWelcomeActivity.class);
        welcome.findViewById(R.id.yes).performClick();
        // Confirming on the intro page finishes it, so the goods list replaces it.
        assertTrue(welcome.isFinishing());
        SurveyGoodsListActivity survey = next(welcome, SurveyGoodsListActivity.class);
        View root = survey.getWindow().getDecorView();
        // Both the brand tabs and the first brand's goods must be loaded before rows are looked
        // up.
        Await.until("the brands and goods", () -> Await.shows(root, "皇家") && Await.shows(root, "皇家德牧成犬粮 12kg"));
        return survey;
    }

    /** Clicks the ListView row holding this view, or else the clickable view holding it. */
    private static void click(View v) {
        while (!(v.getParent() instanceof AdapterView || v.isClickable())) v = (View) v.getParent();
        // The loop stops at whichever comes first; a clickable view is clicked directly, otherwise
        // v is a direct child of the AdapterView and is clicked there as an item at its own
        // position.
        AdapterView<?> list = v.isClickable() ? null : (AdapterView<?>) v.getParent();
        if (list == null) v.performClick();
        else list.performItemClick(v, list.getPositionForView(v), 0);
    }

    /** The list row that shows this title. */
    private static View row(View root, String title) {
        View v = find(root, title);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // The climb stops at the direct child of the RecyclerView, which is the whole row holding
        // the title and its buttons.
        return v;
    }
}
