/*
 * Drives the dog and match screens under Robolectric against a local server that Await.serveMember
 * starts before each test and that stop shuts down after it. Each test opens an activity with
 * Await.open and acts on its views. It then reads the intent that activity started and opens the
 * target from that intent, so a flow is a chain of open, act, next. The local next helper checks
 * the intent's class; an intent with no component is read raw. Screens fill from server replies
 * after they open, so loaded text is checked through Await.until, while toasts and intents raised
 * at once by a click are asserted directly.
 */
package works.tonny.mobile.demo6.dog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static works.tonny.mobile.demo6.Await.last;
import static works.tonny.mobile.demo6.Await.listView;
import static works.tonny.mobile.demo6.Await.open;
import static works.tonny.mobile.demo6.Await.root;
import static works.tonny.mobile.demo6.Await.tap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import works.tonny.mobile.ImageViewActivity;
import works.tonny.mobile.demo6.Await;
import works.tonny.mobile.demo6.MainActivity;
import works.tonny.mobile.demo6.PqslPHActivity;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.WebActivity;
import works.tonny.mobile.demo6.match.ApplyActivity;
import works.tonny.mobile.demo6.match.DogMatchResultActivity;
import works.tonny.mobile.demo6.match.MatchActivity;
import works.tonny.mobile.demo6.match.MatchApplyActivity;
import works.tonny.mobile.demo6.match.MatchListActivity;
import works.tonny.mobile.demo6.match.MatchResultActivity;
import works.tonny.mobile.demo6.match.MatchResultViewActivity;
import works.tonny.mobile.demo6.match.UserMatchActivity;
import works.tonny.mobile.demo6.query.DogQueryActivity;
import works.tonny.mobile.demo6.query.MnjpActivity;
import works.tonny.mobile.demo6.query.QueryActivity;
import works.tonny.mobile.demo6.user.BaiduMapActivity;
import works.tonny.mobile.demo6.user.DigitalCertificateActivity;

/**
 * Dogs and matches against the stand-in server: the dog hub, my bred dogs, a dog's record with its
 * tabs and hand-ons, the searches, a ranking, match entry, my entries, results and reports.
 */
@RunWith(RobolectricTestRunner.class)
public class DogTest {

    /**
     * Page of one dog's record; tests append a blood certificate number such as CSV-2019-001 to
     * build the url extra the record activities load.
     */
    private static final String RECORD = "/jsp/csvclub/csvclient/search/csvdogprove.jsp?blood=";
    /**
     * A new server for each test from start, stopped in stop; tests also read the records it
     * stored, such as entry and match rows.
     */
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
    public void hubToBredDogToRecordAndEachTab() {
        // Tab index 2 of main_tabs is the one whose page must show the member's name before the
        // hub entry can be tapped.
        MainActivity main = open(MainActivity.class, new Intent());
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(2).select();
        Await.until("the member's page", () -> Await.shows(root(main), "会员：伟哥训犬"));
        tap(root(main), "犬只管理");
        // The hub is opened from the intent main started, which next has already checked is for
        // DogActivity.
        DogActivity hub = open(DogActivity.class, next(main, DogActivity.class));
        assertTrue(Await.shows(root(hub), "会员：伟哥训犬") && Await.shows(root(hub), "犬舍：雷霆犬舍"));
        tap(root(hub), "我繁殖的犬只");
        MineBreedActivity bred = open(MineBreedActivity.class, Await.next(hub));
        // The list is ready only when all four bred dogs are loaded, not just the first reply.
        Await.until("my bred dogs", () -> listView(bred).getCount() == 4 && Await.shows(root(bred), "雷霆"));
        // Row 1 is the second bred dog; its record is checked below by both parents' names and by
        // the fq link.
        clickRow(bred, 1);
        Activity pedigree = open(DogXuetongViewActivity.class, Await.next(bred));
        Await.until("the pedigree", () -> Await.shows(tab(pedigree), "雷神") && Await.shows(tab(pedigree), "雅典娜"));
        assertTrue(Await.shows(root(pedigree), "Blitz vom Leiting"));
        pedigree.findViewById(R.id.fq).performClick();
        // The fq button starts an intent whose url ends with a different blood number,
        // CSV-2015-001, not that of the dog shown.
        assertTrue(Await.next(pedigree).getStringExtra("url").endsWith("blood=CSV-2015-001"));

        // Each row is: the tab button on the record screen, the catalog extra that button must
        // send, and a text the new tab must show, or null when any content will do.
        Object[][] tabs = {{R.id.saishi, "match", null}, {R.id.peiquan, "prove", "PZ2022001"}, {R.id.houdai, "posterity", "小雷"},
                {R.id.tongtai, "tongtai", "雷霆"}, {R.id.xuexi, "xuexi", "Blitz vom Leiting"}, {R.id.jinqin, "jinqin", "小雷"},
                {R.id.tongfu, "tongfu", "黑豹"}, {R.id.tongmu, "tongmu", "雷霆"}, {R.id.tongfm, "tongfm", "雷霆"}};
        // Always the page currently shown; each pass clicks the next tab button on the page the
        // previous pass opened.
        Activity record = pedigree;
        for (Object[] t : tabs) {
            record.findViewById((Integer) t[0]).performClick();
            // A tab button finishes the page it sits on and starts a fresh DogSaishiViewActivity,
            // so pages replace one another rather than stacking.
            assertTrue(record.isFinishing());
            Intent intent = Await.next(record);
            assertEquals(DogSaishiViewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(t[1], intent.getStringExtra("catalog"));
            Activity page = open(DogSaishiViewActivity.class, intent);
            // A child count above zero proves the tab's content was inflated; a null third column
            // asks for nothing more, as for the match tab.
            Await.until("the " + t[1] + " tab", () -> ((ViewGroup) tab(page)).getChildCount() > 0
                    && (t[2] == null || Await.shows(tab(page), (String) t[2])));
            // After the loop this holds the tongfm page, which the final assertion inspects.
            record = page;
        }
        // the same-parents tab leaves out the half-brother of the same-sire tab
        assertFalse(Await.shows(tab(record), "黑豹"));
    }

    @Test
    public void pedigreePageMadeAfterTheUrlsLoadsItsParents() {
        // Opened on CSV-2019-002, so the activity's own pedigree is loaded before a second adapter
        // is made on it.
        DogXuetongViewActivity record = open(DogXuetongViewActivity.class, new Intent().putExtra("url", RECORD + "CSV-2019-002"));
        Await.until("its own pedigree", () -> Await.shows(tab(record), "雅典娜"));
        // A second pager adapter built on the live record, so the fragment it makes has a working
        // context and fragment manager.
        DogViewSectionsPagerAdapter pages = new DogViewSectionsPagerAdapter(record, record.getSupportFragmentManager());
        // Only slot 0 gets a url, the CSV-2019-001 record; setUrls runs after the adapter is
        // built, which is the order this test covers.
        String[] urls = new String[10];
        urls[0] = RECORD + "CSV-2019-001";
        pages.setUrls(urls);
        // getItem(0) makes the pedigree fragment that is fed from urls[0].
        Fragment pedigree = pages.getItem(0);
        // commitNow attaches the fragment synchronously, so getView is non-null once the wait
        // starts; it goes into android.R.id.content, not the record's own fragment_container.
        record.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pedigree).commitNow();
        Await.until("the sire's parents", () -> Await.shows(pedigree.getView(), "雷神"));
    }

    @Test
    public void pedigreeRemovedThenInsetsChangeKeepsTheScreen() {
        DogXuetongViewActivity record = open(DogXuetongViewActivity.class, new Intent().putExtra("url", RECORD + "CSV-2019-001"));
        Await.until("the pedigree", () -> Await.shows(tab(record), "雷神"));
        FragmentManager fm = record.getSupportFragmentManager();
        // Removes the pedigree fragment from fragment_container, leaving the screen without it.
        fm.beginTransaction().remove(fm.findFragmentById(R.id.fragment_container)).commitNow();
        // No assertion follows: the test passes as long as dispatching empty window insets to the
        // root after the removal throws nothing.
        root(record).dispatchApplyWindowInsets(new WindowInsets.Builder().build());
    }

    @Test
    public void hubOpensCertificatesAndMatingQuery() {
        // Opened straight from an empty intent rather than through the main screen.
        DogActivity hub = open(DogActivity.class, new Intent());
        tap(root(hub), "犬只电子证书");
        // The certificate intent is only checked, never opened, so the hub stays the current
        // screen for the next tap.
        next(hub, DigitalCertificateActivity.class);
        tap(root(hub), "配犬查询");
        PeiquanQueryActivity query = open(PeiquanQueryActivity.class, next(hub, PeiquanQueryActivity.class));
        // With the blood field empty the search is refused at once with a toast, so the assertion
        // needs no wait.
        query.findViewById(R.id.bnt_search).performClick();
        assertEquals("请输入血统证书号", ShadowToast.getTextOfLatestToast());
        ((EditText) query.findViewById(R.id.blood)).setText("CSV-2019-002");
        query.findViewById(R.id.bnt_search).performClick();
        // CSV-2019-002 has a mating on record, shown by its number and date.
        Await.until("the matings", () -> Await.shows(root(query), "PZ2022001") && Await.shows(root(query), "2022-08-08"));
        ((EditText) query.findViewById(R.id.blood)).setText("CSV-2019-001");
        query.findViewById(R.id.bnt_search).performClick();
        // CSV-2019-001 has no matings; that toast only appears after the reply, hence the wait.
        Await.until("the empty answer", () -> "未查询到配犬记录".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recordCallsPhotoVideoResultsAndMap() {
        // The url carries catalog=match for the server, while the catalog extra picks the tab; the
        // cur_latitude and cur_longitude strings are the viewer's place, which keeps the map row
        // shown.
        Intent intent = new Intent().putExtra("url", RECORD + "CSV-2019-001&catalog=match").putExtra("catalog", "match")
                .putExtra("cur_latitude", "39.9087").putExtra("cur_longitude", "116.3975");
        DogSaishiViewActivity record = open(DogSaishiViewActivity.class, intent);
        // The wait covers both the tab content and the phone number shown elsewhere on the screen.
        Await.until("the matches", () -> Await.shows(tab(record), "2024全国德牧展（北京站）") && Await.shows(root(record), "13800138000"));

        tab(record).findViewById(R.id.saishi_image).performClick();
        assertTrue(next(record, ImageViewActivity.class).getStringExtra("url").endsWith("/csv/img/result-1.png"));
        tab(record).findViewById(R.id.video_image).performClick();
        // The video intent has the WebActivity.VIEW action and no component, so it is read raw;
        // next would fail on its null component.
        Intent video = Shadows.shadowOf(record).getNextStartedActivity();
        assertEquals(WebActivity.VIEW, video.getAction());
        assertTrue(video.getStringExtra("url").endsWith("/csv/media/result-1.mp4"));

        tab(record).findViewById(R.id.matchResult).performClick();
        DogMatchResultActivity results = open(DogMatchResultActivity.class, next(record, DogMatchResultActivity.class));
        Await.until("the match results", () -> Await.shows(root(results), "工作级"));
        results.findViewById(R.id.saishi_image).performClick();
        assertTrue(next(results, ImageViewActivity.class).getStringExtra("url").endsWith("/csv/img/result-1.png"));

        // The location button is on the activity, not inside the tab.
        record.findViewById(R.id.location).performClick();
        BaiduMapActivity map = open(BaiduMapActivity.class, next(record, BaiduMapActivity.class));
        String place = ((TextView) map.findViewById(R.id.location)).getText().toString();
        // The coordinates shown are not the ones passed in the extras, and a distance label is
        // shown with them; place is the failure message.
        assertTrue(place, place.contains("纬度 39.9966，经度 116.4703") && place.contains("直线距离"));

        // the call waits for the permission: refused, a notice; granted, the call
        tap(root(record), "13800138000");
        // Without CALL_PHONE granted, the first tap only asks for the permission; Robolectric
        // records that request, and the test answers it with a denial.
        ShadowActivity.PermissionsRequest ask = Shadows.shadowOf(record).getLastRequestedPermission();
        record.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("您未授权外呼电话!", ShadowToast.getTextOfLatestToast());
        // Granted for the whole application, so the second tap starts the call directly, with no
        // request.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(root(record), "13800138000");
        // ACTION_CALL carries no component, so it is read raw rather than through next.
        Intent call = Shadows.shadowOf(record).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800138000", call.getDataString());
    }

    @Test
    public void recordWithoutViewerPlaceHidesMapAndUnknownDogCloses() {
        // No cur_latitude or cur_longitude extras are given, so the viewer's place is unknown.
        Activity record = open(DogXuetongViewActivity.class, new Intent().putExtra("url", RECORD + "CSV-2019-001"));
        Await.until("the pedigree", () -> Await.shows(tab(record), "雷神"));
        assertEquals(View.GONE, record.findViewById(R.id.addr).getVisibility());
        record.findViewById(R.id.location).performClick();
        // Null means the location click queued no activity at all.
        assertEquals(null, Shadows.shadowOf(record).getNextStartedActivity());

        // A blood number the server has no dog for.
        Activity unknown = open(DogXuetongViewActivity.class, new Intent().putExtra("url", RECORD + "CSV-1999-999"));
        // The screen closes itself after the reply, and the server's message is shown as a toast.
        Await.until("the server's message", unknown::isFinishing);
        assertEquals("没有找到该犬只", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchByBloodNumberOpensTheRecord() {
        QueryActivity query = open(QueryActivity.class, new Intent());
        ((EditText) query.findViewById(R.id.qzcx)).setText("CSV-2019-001");
        // The qzcx box searches by blood number and lists the matches.
        query.findViewById(R.id.qzcx_search).performClick();
        Intent found = next(query, DogQueryActivity.class);
        // The qzcx search sends checktype "1" to the list screen.
        assertEquals("1", found.getStringExtra("checktype"));
        DogQueryActivity list = open(DogQueryActivity.class, found);
        Await.until("the dog found", () -> Await.shows(root(list), "Donner vom Leiting"));
        clickRow(list, 0);
        Activity record = open(DogXuetongViewActivity.class, next(list, DogXuetongViewActivity.class));
        Await.until("its record", () -> Await.shows(tab(record), "雷神"));

        ((EditText) query.findViewById(R.id.pqcx)).setText("CSV-2019-002");
        // The query screen is still alive; the pqcx box opens a record directly, with no list in
        // between.
        query.findViewById(R.id.pqcx_search).performClick();
        Activity pedigree = open(DogXuetongViewActivity.class, next(query, DogXuetongViewActivity.class));
        Await.until("the pedigree", () -> Await.shows(root(pedigree), "Blitz vom Leiting") && Await.shows(tab(pedigree), "雅典娜"));
    }

    @Test
    public void searchThatFindsNothingOrHasNoTextSaysSo() {
        QueryActivity query = open(QueryActivity.class, new Intent());
        // Both search buttons refuse empty fields with the same toast.
        query.findViewById(R.id.qzcx_search).performClick();
        assertEquals("请输入查询条件", ShadowToast.getTextOfLatestToast());
        query.findViewById(R.id.jp_search).performClick();
        assertEquals("请输入查询条件", ShadowToast.getTextOfLatestToast());
        // Null confirms neither empty search queued an activity.
        assertEquals(null, Shadows.shadowOf(query).getNextStartedActivity());

        ((EditText) query.findViewById(R.id.qzcx)).setText("Nobody");
        // Nothing matches this text, yet the list screen still opens; the toast comes with the
        // reply and the list stays empty.
        query.findViewById(R.id.qzcx_search).performClick();
        DogQueryActivity list = open(DogQueryActivity.class, next(query, DogQueryActivity.class));
        Await.until("the empty answer", () -> "未查询到符合条件的犬只".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, listView(list).getCount());
    }

    @Test
    public void simulatedMatingShowsCommonAncestors() {
        QueryActivity query = open(QueryActivity.class, new Intent());
        ((EditText) query.findViewById(R.id.jpgqzsh)).setText("CSV-2020-005");
        ((EditText) query.findViewById(R.id.jpmqzsh)).setText("CSV-2019-002");
        // Sire and dam numbers were both filled above; the answer is awaited for its coefficient
        // line and a shared ancestor's name.
        query.findViewById(R.id.jp_search).performClick();
        MnjpActivity mnjp = open(MnjpActivity.class, next(query, MnjpActivity.class));
        Await.until("the answer", () -> Await.shows(root(mnjp), "近交系数：12.50%") && Await.shows(root(mnjp), "雷神"));

        ((EditText) query.findViewById(R.id.jpmqzsh)).setText("");
        // With the dam field cleared, MnjpActivity still opens, then finishes after showing the
        // server's message.
        query.findViewById(R.id.jp_search).performClick();
        MnjpActivity sireOnly = open(MnjpActivity.class, next(query, MnjpActivity.class));
        Await.until("the server's message", sireOnly::isFinishing);
        assertEquals("没有找到种母犬", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rankingFromHomeOpensTheDog() {
        MainActivity main = open(MainActivity.class, new Intent());
        tap(root(main), "配犬数量排行");
        PqslPHActivity rank = open(PqslPHActivity.class, next(main, PqslPHActivity.class));
        Await.until("the ranking", () -> Await.shows(root(rank), "黑豹 CSV-2020-005") && Await.shows(root(rank), "配犬数量：3"));
        // Row 0 is the top of the ranking, and its intent must carry that dog's blood number in
        // the url.
        clickRow(rank, 0);
        assertTrue(next(rank, DogXuetongViewActivity.class).getStringExtra("url").endsWith("blood=CSV-2020-005"));
    }

    @Test
    public void entryFromTheMatchHubIsStoredAndGoesToPayment() {
        MainActivity main = open(MainActivity.class, new Intent());
        tap(root(main), "赛事");
        MatchActivity hub = open(MatchActivity.class, next(main, MatchActivity.class));
        Await.until("the matches", () -> Await.shows(root(hub), "德国SV世界德牧展"));
        tap(root(hub), "申请参赛");
        MatchApplyActivity entries = open(MatchApplyActivity.class, next(hub, MatchApplyActivity.class));
        Await.until("the open matches", () -> Await.shows(root(entries), "2025华北地区德牧展"));
        clickRow(entries, 0);
        ApplyActivity apply = open(ApplyActivity.class, next(entries, ApplyActivity.class));
        assertTrue(Await.shows(root(apply), "报名费：200.00"));
        ((EditText) apply.findViewById(R.id.blood)).setText("CSV-2019-001");
        ((Spinner) apply.findViewById(R.id.zubie)).setSelection(3);
        // The spinner was set to index 3; the group stored for the entry, asserted below, is the
        // one at that index.
        apply.findViewById(R.id.button_submit).performClick();

        // The payment step shows up as an AlertDialog once the entry is accepted.
        Await.until("the payment", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("报名已提交，请尽快完成支付.", ShadowToast.getTextOfLatestToast());
        // last returns the newest entry record stored by the server.
        Map<String, String> entry = last(server, "entry");
        assertEquals("test/CSV-2019-001/成年公犬组/待支付", entry.get("member") + "/" + entry.get("blood") + "/" + entry.get("zubie") + "/" + entry.get("states"));
        // The entry and the newest order share one alipayId, which ties the entry to its payment.
        assertEquals(entry.get("alipayId"), last(server, "order").get("alipayId"));
    }

    @Test
    public void entryRefusedWithoutDogGroupOrForOthersDog() {
        // Extras as a row of MatchApplyActivity would pass them; groups is a comma-separated list
        // that fills the group spinner.
        Intent row = new Intent().putExtra("id", "m2").putExtra("title", "2025华北地区德牧展").putExtra("groups", "幼犬组,青年公犬组");
        ApplyActivity apply = open(ApplyActivity.class, row);
        // An empty blood field is refused locally with a toast, so no wait is needed.
        apply.findViewById(R.id.button_submit).performClick();
        assertEquals("请输入参赛犬血统证书号", ShadowToast.getTextOfLatestToast());

        ((EditText) apply.findViewById(R.id.blood)).setText("CSV-2020-005");
        // The server refuses a dog that isn't the member's own.
        apply.findViewById(R.id.button_submit).performClick();
        Await.until("the server's refusal", () -> "犬只CSV-2020-005不是您的犬只".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) apply.findViewById(R.id.blood)).setText("CSV-2022-010");
        // The server refuses a dog that is already entered.
        apply.findViewById(R.id.button_submit).performClick();
        Await.until("the server's refusal", () -> "该犬已报名".equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the submit button stays visible, so the form can be sent again.
        assertEquals(View.VISIBLE, apply.findViewById(R.id.button_submit).getVisibility());
        // Exactly one entry record is expected, so neither refused submission was stored.
        assertEquals(1, server.records("entry").size());

        // Without a groups extra the spinner is empty, and submitting is refused locally before
        // any request.
        ApplyActivity noGroups = open(ApplyActivity.class, new Intent().putExtra("id", "m2"));
        ((EditText) noGroups.findViewById(R.id.blood)).setText("CSV-2019-001");
        noGroups.findViewById(R.id.button_submit).performClick();
        assertEquals("该赛事暂无可报名的组别", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myEntriesAreListed() {
        DogActivity hub = open(DogActivity.class, new Intent());
        tap(root(hub), "我的参赛");
        UserMatchActivity mine = open(UserMatchActivity.class, next(hub, UserMatchActivity.class));
        Await.until("my entry", () -> Await.shows(root(mine), "2025华北地区德牧展") && Await.shows(root(mine), "已支付，待审核"));
    }

    @Test
    public void resultsShowEachRingAndItsPhoto() {
        DogActivity hub = open(DogActivity.class, new Intent());
        tap(root(hub), "比赛成绩");
        MatchResultActivity results = open(MatchResultActivity.class, next(hub, MatchResultActivity.class));
        // listView is null until the list exists, so that is checked before the count of two rows.
        Await.until("the results", () -> listView(results) != null && listView(results).getCount() == 2);

        // Row 0 has two rings, each with its own place.
        clickRow(results, 0);
        MatchResultViewActivity two = open(MatchResultViewActivity.class, next(results, MatchResultViewActivity.class));
        Await.until("both rings", () -> Await.shows(root(two), "第3名") && Await.shows(root(two), "第5名"));
        // The image inside the result container belongs to the first ring shown.
        two.findViewById(R.id.result).findViewById(R.id.image).performClick();
        assertTrue(next(two, ImageViewActivity.class).getStringExtra("url").endsWith("/csv/img/result-1.png"));

        // The results screen is still alive, so row 1 can be opened from it after row 0.
        clickRow(results, 1);
        MatchResultViewActivity one = open(MatchResultViewActivity.class, next(results, MatchResultViewActivity.class));
        Await.until("the one ring", () -> Await.shows(root(one), "D2210") && Await.shows(root(one), "第1名"));
    }

    @Test
    public void resultWithoutScoresShowsNoError() {
        // The group extra has only a title and no scores; it is wrapped in a HashMap so the
        // putExtra(String, Serializable) overload applies.
        Intent row = new Intent().putExtra("title", "2024全国德牧展（北京站）").putExtra("blood", "CSV-2022-010").putExtra("earid", "D2210")
                .putExtra("group", new HashMap<>(Map.of("title", "幼年公犬组")));
        MatchResultViewActivity result = open(MatchResultViewActivity.class, row);
        assertTrue(Await.shows(root(result), "D2210"));
        // A null latest toast means showing the result raised no error message.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportsOpenInTheWebView() {
        MatchActivity hub = open(MatchActivity.class, new Intent());
        hub.findViewById(R.id.ssbd).performClick();
        MatchListActivity reports = open(MatchListActivity.class, next(hub, MatchListActivity.class));
        Await.until("the reports", () -> Await.shows(root(reports), "2024全国德牧展（北京站）"));
        clickRow(reports, 0);
        Intent page = Await.next(reports);
        assertEquals(WebActivity.VIEW, page.getAction());
        assertEquals("赛事报道", page.getStringExtra("title"));
        // Row 0 must open the article for the first match record, whose id ends the url.
        assertTrue(page.getStringExtra("url").endsWith("/csv/article?no=" + server.records("match").get(0).get("id")));
    }

    /**
     * The container the current tab's fragment fills; tab texts are searched only inside it, so
     * header text on the same screen does not count.
     */
    private static View tab(Activity record) {
        return record.findViewById(R.id.fragment_container);
    }

    /** The intent a started last, checked to be for expected; no waiting, unlike Await.started. */
    private static Intent next(Activity a, Class<?> expected) {
        // Await.next gives the intent the activity started; getComponent is null for intents with
        // no component, so use this helper only for intents that name a class.
        Intent intent = Await.next(a);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Clicks the clickable view around the shown text. */
    private static void clickRow(Activity a, int position) {
        // Works on the first ListView that listView finds on the screen.
        ListView list = listView(a);
        // The position is passed as both position and id, and the item-click listener gets a null
        // view, so the code under test must work from the position alone.
        list.performItemClick(null, position, position);
    }
}
