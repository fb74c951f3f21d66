/*
 * Robolectric tests of the breeding-business menu and the application forms behind its icons, each
 * test using its own stub server. Most tests follow one path. They open an icon from a freshly
 * built `BreedActivity` and go through the list's add action to a form. Then `fill` sets fields
 * from id/text pairs and a menu item or button submits. The tests then check the
 * `PayConfirmActivity` intent's catalog name and balance, the stub server's last `apply` or
 * `order` record, and a rebuilt list showing the new row. Refusal tests instead check the toast,
 * that no activity was started, and that the number of `apply` records did not grow.
 */
package works.tonny.mobile.demo6.breed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static works.tonny.mobile.demo6.Await.build;
import static works.tonny.mobile.demo6.Await.find;
import static works.tonny.mobile.demo6.Await.last;
import static works.tonny.mobile.demo6.Await.next;
import static works.tonny.mobile.demo6.Await.root;
import static works.tonny.mobile.demo6.Await.started;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import works.tonny.mobile.demo6.Await;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.dog.BookServiceListActivity;
import works.tonny.mobile.demo6.dog.MineDogActivity;
import works.tonny.mobile.demo6.pay.PayConfirmActivity;

/** The online-business menu and its applications: submitted, listed, the fee on to PayConfirmActivity. */
@RunWith(RobolectricTestRunner.class)
public class BusinessTest {

    private StubServer server;

    @Before
    public void start() {
        server = Await.serveMember();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void menuShowsTheEnabledBusinessesAndOpensEach() {
        BreedActivity menu = build(BreedActivity.class);
        // Each pair is an icon label and the screen that label must open, 13 in all, including the
        // dog and booking screens from other packages.
        Object[][] icons = {{"配犬证明申请", PeiquanZhengmingListActivity.class}, {"配犬信息", PeiquanZhengmingActivity.class},
                {"新生犬注册", XinshengListActivity.class}, {"血统证书申请", MineDogActivity.class},
                {"补做血统证书", XuetongzhengshuBuZuoListActivity.class}, {"补做繁育证书", FanyuBuzuoListActivity.class},
                {"犬主变更", QuanzhuBgActivity.class}, {"DNA检测", DNAActivity.class}, {"长毛犬鉴定", ChangmaoJiandingListActivity.class},
                {"国外配犬证明转换", GuowaiZhengmingZHListActivity.class}, {"国外证书转发", GuowaiZhengshuZFAddActivity.class},
                {"其他业务", OtherBusinessListActivity.class}, {"预约服务", BookServiceListActivity.class}};
        // Waits for the table's last label before clicking any of them.
        Await.until("the icons", () -> find(root(menu), "预约服务") != null);
        for (Object[] icon : icons) {
            ((View) find(root(menu), (String) icon[0]).getParent()).performClick();
            // The label is the assertion message, so a failure names the icon.
            // `getNextStartedActivity` takes each intent, so every round sees only its own click.
            assertEquals((String) icon[0], ((Class<?>) icon[1]).getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void pedigreeReissueIsListedAndGoesToPayment() {
        Activity form = add(open("补做血统证书", XuetongzhengshuBuZuoListActivity.class), XuetongzhengshuBuZuoAddActivity.class);
        fill(form, R.id.blood, "CSV-2019-002", R.id.earid, "B1902");
        ((Spinner) form.findViewById(R.id.mendwhys)).setSelection(1);
        ((Spinner) form.findViewById(R.id.huanfa)).setSelection(2);
        Intent pay = pay(form, R.id.action_add);
        assertEquals("补做血统证书", pay.getStringExtra("catalogName"));
        assertEquals("100.00", pay.getStringExtra("balance"));
        // The payment screen must carry the same `alipayId` as the order record the server just
        // stored.
        assertEquals(last(server, "order").get("alipayId"), pay.getStringExtra("alipayId"));
        listed(XuetongzhengshuBuZuoListActivity.class, "补做血统证书（遗失，白证换粉证）");
    }

    @Test
    public void breedingCertificateReissueIsListedAndGoesToPayment() {
        Activity form = add(open("补做繁育证书", FanyuBuzuoListActivity.class), FanyuBuzuoAddActivity.class);
        fill(form, R.id.blood, "CSV-2022-010", R.id.earid, "D2210");
        ((Spinner) form.findViewById(R.id.reason)).setSelection(2);
        // This form submits through a button rather than a menu item, so `started` is called
        // directly instead of `pay`.
        form.findViewById(R.id.button_submit).performClick();
        Intent pay = started(form, PayConfirmActivity.class);
        assertEquals("补做繁育证书", pay.getStringExtra("catalogName"));
        assertEquals("80.00", pay.getStringExtra("balance"));
        assertEquals("CSV-2022-010", last(server, "apply").get("blood"));
        listed(FanyuBuzuoListActivity.class, "补做繁育证书（其他原因）");
    }

    @Test
    public void foreignProofConversionIsListedAndGoesToPayment() {
        Activity form = add(open("国外配犬证明转换", GuowaiZhengmingZHListActivity.class), GuowaiZhemgingZHAddActivity.class);
        // The fields hold the date, the sire's initial and the dam's initial. The listed number is
        // prefix GW, then K and L, then 2024-06-01 without hyphens, which gives GWKL20240601.
        fill(form, R.id.date, "2024-06-01", R.id.fletter, "K", R.id.mletter, "L");
        Intent pay = pay(form, R.id.action_add);
        assertEquals("国外配犬证明转换", pay.getStringExtra("catalogName"));
        assertEquals("200.00", pay.getStringExtra("balance"));
        listed(GuowaiZhengmingZHListActivity.class, "GWKL20240601");
    }

    @Test
    public void foreignPedigreeForwardGoesToPayment() {
        // This business opens its form straight from the menu, with no list screen in between.
        Activity form = open("国外证书转发", GuowaiZhengshuZFAddActivity.class);
        fill(form, R.id.blood, "SV-2021-777", R.id.earid, "276098100012345");
        Intent pay = pay(form, R.id.action_add);
        assertEquals("国外证书转发", pay.getStringExtra("catalogName"));
        assertEquals("SV-2021-777", last(server, "apply").get("blood"));
    }

    @Test
    public void otherBusinessIsListedAndGoesToPayment() {
        Activity form = add(open("其他业务", OtherBusinessListActivity.class), OtherBusinessAddActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the first catalog's fee", () -> Await.shows(root(form), "50.00"));
        fill(form, R.id.info, "转让给李娜");
        form.findViewById(R.id.button_submit).performClick();
        Intent pay = started(form, PayConfirmActivity.class);
        // The payment screen shows the generic other-business name, while the apply record carries
        // the name of the chosen catalog.
        assertEquals("其它业务办理", pay.getStringExtra("catalogName"));
        assertEquals("转让给李娜", last(server, "order").get("info"));
        assertEquals("犬只转让", last(server, "apply").get("catalogName"));
    }

    @Test
    public void otherBusinessAddedBeforeAnyCatalogCameAsksForOne() {
        // With the server stopped before the list is built, no catalog ever loads. The wait for
        // the connection-failure toast confirms that before the form opens.
        server.stop();
        Activity list = build(OtherBusinessListActivity.class);
        Await.awaitToast("无法连接服务器");
        shadowOf(list).clickMenuItem(R.id.action_add);
        Activity form = next(list, OtherBusinessAddActivity.class);
        fill(form, R.id.money, "50.00", R.id.info, "转让给李娜");
        form.findViewById(R.id.button_submit).performClick();
        // Even with an amount typed by hand, a submission with no business type is refused at
        // once, so the toast is read without waiting.
        assertEquals("请选择业务类型", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newLittersAndLongCoatAppraisalsAreListed() {
        Activity litters = open("新生犬注册", XinshengListActivity.class);
        Await.until("the litter", () -> Await.shows(root(litters), "配犬证明：PZ2022001"));
        // The litter count is on screen in the same pass as the mating-certificate number, so it
        // needs no separate wait.
        assertTrue(Await.shows(root(litters), "产仔数：2"));
        listed(ChangmaoJiandingListActivity.class, "血统证书号：CSV-2022-010");
    }

    @Test
    public void pedigreeApplicationOwnerChangeAndDnaGoToPayment() {
        Activity dogs = open("血统证书申请", MineDogActivity.class);
        // Tapping the dog's row brings up a dialog; only its positive button sends the pedigree
        // application.
        row(dogs, "雷霆").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent pay = started(dogs, PayConfirmActivity.class);
        assertEquals("血统证书申请", pay.getStringExtra("catalogName"));
        assertEquals("CSV-2019-001", last(server, "apply").get("blood"));

        Activity owner = open("犬主变更", QuanzhuBgActivity.class);
        fill(owner, R.id.blood, "CSV-2022-010", R.id.earid, "D2210", R.id.newmember, "CSV20180002");
        assertEquals("犬主变更", pay(owner, R.id.action_add).getStringExtra("catalogName"));
        // The form was given a member number, but the apply record stores the account that number
        // belongs to.
        assertEquals("zhangsan", last(server, "apply").get("newmember"));

        Activity dna = open("DNA检测", DNAActivity.class);
        fill(dna, R.id.blood, "CSV-2019-002", R.id.earid, "B1902");
        assertEquals("300.00", pay(dna, R.id.action_add).getStringExtra("balance"));
        assertEquals("dna", last(server, "apply").get("kind"));
    }

    @Test
    public void reissueFormsRefuseEmptyBloodUnknownDogAndNoReason() {
        // The count taken here is compared at the end to show that none of the refusals stored an
        // application.
        int applies = server.records("apply").size();
        Activity form = build(XuetongzhengshuBuZuoAddActivity.class);
        fill(form, R.id.earid, "B1902");
        shadowOf(form).clickMenuItem(R.id.action_add);
        // The missing pedigree number is refused before any request, so the toast is already there
        // without a wait.
        assertEquals("请填写血统证书号", ShadowToast.getTextOfLatestToast());

        // B1901 is not the ear number that belongs to CSV-2019-002, whose ear number B1902 is used
        // elsewhere; the mismatch is refused by `refused`, which waits for the toast.
        fill(form, R.id.blood, "CSV-2019-002", R.id.earid, "B1901");
        ((Spinner) form.findViewById(R.id.mendwhys)).setSelection(1);
        refused(form, R.id.action_add, "血统证书号与耳号不符");

        fill(form, R.id.earid, "B1902");
        ((Spinner) form.findViewById(R.id.mendwhys)).setSelection(0);
        refused(form, R.id.action_add, "请选择补做原因");
        assertEquals(applies, server.records("apply").size());
    }

    @Test
    public void applicationsRefuseOthersDogsBadLettersAndUnknownNewOwner() {
        int applies = server.records("apply").size();
        Activity dna = build(DNAActivity.class);
        fill(dna, R.id.blood, "CSV-2020-005", R.id.earid, "C2005");
        refused(dna, R.id.action_add, "犬只CSV-2020-005不是您的犬只");

        Activity owner = build(QuanzhuBgActivity.class);
        fill(owner, R.id.blood, "CSV-2022-010", R.id.earid, "D2210", R.id.newmember, "CSV99999999");
        refused(owner, R.id.action_add, "新犬主会员号不存在");

        Activity foreign = build(GuowaiZhemgingZHAddActivity.class);
        // A lower-case sire initial is refused with the upper-case prompt, without waiting.
        fill(foreign, R.id.date, "2024-06-01", R.id.fletter, "k", R.id.mletter, "L");
        shadowOf(foreign).clickMenuItem(R.id.action_add);
        assertEquals("请填写父犬英文名第一个字母（大写）", ShadowToast.getTextOfLatestToast());
        assertEquals(applies, server.records("apply").size());
    }

    /** Opens a business from the menu. */
    private static <T extends Activity> T open(String icon, Class<T> screen) {
        // A new menu is built on each call, so earlier clicks in the same test leave no started
        // intents behind on it.
        BreedActivity menu = build(BreedActivity.class);
        Await.until("the icon " + icon, () -> find(root(menu), icon) != null);
        ((View) find(root(menu), icon).getParent()).performClick();
        return next(menu, screen);
    }

    /** The list's add action, once its first page is in. */
    private static <T extends Activity> T add(Activity list, Class<T> form) {
        RecyclerView rows = list.findViewById(R.id.top_list);
        // The add action is clicked only after at least one row is in, so it does not run while
        // the first page is still loading.
        Await.until("the list", () -> rows.getAdapter().getItemCount() > 0);
        shadowOf(list).clickMenuItem(R.id.action_add);
        return next(list, form);
    }

    private static Intent pay(Activity form, int menuItem) {
        shadowOf(form).clickMenuItem(menuItem);
        return started(form, PayConfirmActivity.class);
    }

    private static void refused(Activity form, int menuItem, String message) {
        // Clearing toasts first makes the wait below pass only on a toast that this submission
        // raised.
        ShadowToast.reset();
        shadowOf(form).clickMenuItem(menuItem);
        Await.until(message, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A refused form must not move on to any screen, the payment screen included.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    private static void listed(Class<? extends Activity> list, String text) {
        Activity screen = build(list);
        Await.until(text, () -> Await.shows(root(screen), text));
    }

    /**
     * Arguments alternate a view id (`Integer`) and its text; an odd count makes the `i + 1` read
     * go out of bounds.
     */
    private static void fill(Activity screen, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((TextView) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    /** The list row that shows text, once the list has it. */
    private static View row(Activity list, String text) {
        RecyclerView rows = list.findViewById(R.id.top_list);
        Await.until(text, () -> find(rows, text) != null);
        View v = find(rows, text);
        while (v.getParent() != rows) v = (View) v.getParent();
        return v;
    }
}
