/*
 * Drives the home tab's magazine, news, videos and Nearby screens under Robolectric, with a
 * StubServer that Await.serveMember starts before each test and stop shuts down after it. Each
 * test opens a screen through the Await helpers and waits with Await.until for server-fed text. It
 * then checks either the intent the screen starts next or the records the server now holds.
 * Location permissions and an enabled network provider let locate feed fixes to the Nearby, kennel
 * and map screens. Tests that add a kennel first log out and sign in a given member, so kennelOf
 * can find that member's record afterwards.
 */
package works.tonny.mobile.demo6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static works.tonny.mobile.demo6.Await.click;
import static works.tonny.mobile.demo6.Await.find;
import static works.tonny.mobile.demo6.Await.listView;
import static works.tonny.mobile.demo6.Await.next;
import static works.tonny.mobile.demo6.Await.open;
import static works.tonny.mobile.demo6.Await.root;
import static works.tonny.mobile.demo6.Await.signIn;
import static works.tonny.mobile.demo6.Await.toast;
import static works.tonny.mobile.demo6.Await.type;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.location.*;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.viewpager.widget.ViewPager;

import java.io.*;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import stubserver.StubServer;
import works.tonny.mobile.demo6.magazine.*;
import works.tonny.mobile.demo6.nearby.*;
import works.tonny.mobile.demo6.dog.DogXuetongViewActivity;
import works.tonny.mobile.demo6.news.NewsActivity;
import works.tonny.mobile.demo6.user.BaiduMapActivity;

/** The home tab's magazine, news and videos, and Nearby with the member's kennel, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Assigned anew in start for every test; kennelOf and the kenneldog assertions read its
     * records.
     */
    private StubServer server;

    @Before
    public void start() {
        // The edit-mode kennel test signs no one in itself, so it relies on the state this call
        // sets up.
        server = Await.serveMember();
        // Granted up front so the screens' location, camera and storage checks pass without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // locate builds its fixes on NETWORK_PROVIDER, so that provider has to be enabled for
        // simulated fixes to reach the screens.
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void magazineYearOpensAtItsPages() {
        var magazine = open(Magazine.class, fromHome("会刊", Magazine.class));
        // The grid opens on the newest year; the menu is then expected to offer the year before as
        // its first item.
        Await.until("the latest year's covers", () -> Await.shows(root(magazine), "德牧之窗 2024年第1期"));
        RoboMenu menu = new RoboMenu(magazine);
        magazine.onCreateOptionsMenu(menu);
        MenuItem year = menu.getItem(0);
        assertEquals("2023", year.getTitle().toString());
        // Selecting the item reloads the grid, so the wait is for an issue of that year.
        magazine.onOptionsItemSelected(year);
        Await.until("2023's covers", () -> Await.shows(root(magazine), "德牧之窗 2023年第1期"));

        ((GridView) magazine.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        // next hands back the intent the cover click started, and open builds the page viewer from
        // it.
        var pages = open(MagazineViewActivity.class, next(magazine));
        // The ViewPager is added to the magzine container only after the pages load, so the wait
        // must come before child 0 is cast.
        Await.until("the pages", () -> ((ViewGroup) pages.findViewById(R.id.magzine)).getChildCount() > 0);
        ViewPager pager = (ViewPager) ((ViewGroup) pages.findViewById(R.id.magzine)).getChildAt(0);
        // The first 2023 issue on the server is expected to have four pages.
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void newsListedAndOpened() {
        var news = open(NewsActivity.class, fromHome("新闻公告", NewsActivity.class));
        Await.until("the notices", () -> Await.shows(root(news), "关于2025年度会员年审的通知"));
        assertTrue(Await.shows(root(news), "2025-01-06"));
        // performItemClick passes no view, so the list's listener has to work from the position
        // alone.
        listView(news).performItemClick(null, 0, 0);
        Intent page = next(news);
        assertEquals(WebActivity.VIEW, page.getAction());
        // The article link is built from the row's number, here n1 for the first notice.
        assertTrue(page.getStringExtra("url").endsWith("/csv/article?no=n1"));
    }

    @Test
    public void videoRowOpensItsUrl() {
        var videos = open(VideoListActivity.class, fromHome("精彩视频", VideoListActivity.class));
        Await.until("the videos", () -> Await.shows(root(videos), "IPO工作犬训练示范"));
        // Position 1 is the second row, so its URL is expected to name the second video.
        listView(videos).performItemClick(null, 1, 1);
        Intent play = next(videos);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getDataString().contains("v2.mp4"));
    }

    @Test
    public void nearbyListsWhatIsNearTheMember() {
        // Nearby is reached by opening IndexActivity directly with an empty intent.
        var nearby = open(IndexActivity.class, new Intent());
        // The fix is sent after open, so the screen's location listener is already registered when
        // it arrives.
        locate(39.9966, 116.4703);
        // Waiting for the place expected last, not just any row, makes sure the full list has
        // arrived before its order is checked.
        Await.until("the places near", () -> names(nearby, "name").contains("石家庄德牧俱乐部"));
        assertTrue(Await.shows(root(nearby), "您的位置：纬度 39.9966，经度 116.4703"));
        List<String> names = names(nearby, "name");
        assertEquals("雷霆犬舍", names.get(0));
        assertEquals("石家庄德牧俱乐部", names.get(names.size() - 1));
        listView(nearby).performItemClick(null, 0, 0);
        Intent place = next(nearby);
        // A place row opens the map and passes the fix's latitude as a string extra.
        assertEquals(BaiduMapActivity.class.getName(), place.getComponent().getClassName());
        assertEquals("39.9966", place.getStringExtra("cur_latitude"));

        ((Spinner) nearby.findViewById(R.id.nearby_type)).setSelection(3);
        // Spinner position 3 switches the list to one kind of entry; the reload is asynchronous,
        // hence the wait for exactly one row.
        Await.until("the stud dogs", () -> names(nearby, "name").size() == 1);
        // The row text joins the kind, the blood number and a price with two decimals.
        assertTrue(Await.shows(root(nearby), "种公犬 CSV-2019-001 售价￥8000.00"));
        listView(nearby).performItemClick(null, 0, 0);
        // This overload of next opens the started screen as an activity of the given class.
        Activity record = Await.next(nearby, DogXuetongViewActivity.class);
        Await.until("the record", () -> Await.shows(root(record), "Donner vom Leiting"));
        click(record, R.id.location);
        Intent map = next(record);
        // Both latitudes equal the fix here, so one assertion checks the current and the dog's
        // position together.
        assertEquals("39.9966 39.9966", map.getStringExtra("cur_latitude") + " " + map.getStringExtra("latitude"));

        click(nearby, R.id.my_kennel);
        // The kennel screen may start after asynchronous work, so the test peeks until it does
        // before consuming the intent.
        Await.until("my kennel", () -> shadowOf(nearby).peekNextStartedActivity() != null);
        assertEquals("edit", next(nearby).getStringExtra("mode"));
    }

    @Test
    public void kennelSavedWithAPhotoAndTwoDogsOneForSale() throws Exception {
        // The kennel to add belongs to the member signed in here, and kennelOf looks it up by that
        // member.
        CSVApplication.logout();
        signIn("zhangsan", "123456");
        var kennel = open(QuansheAddActivity.class, new Intent().putExtra("mode", "add"));
        fillKennel(kennel);
        click(kennel, R.id.location);
        locate(38.05, 114.52);
        // The wait covers the map being started for a result only after the click and the fix.
        Await.until("the map", () -> shadowOf(kennel).peekNextStartedActivityForResult() != null);
        var asked = shadowOf(kennel).getNextStartedActivityForResult();
        // The map is opened from the requested intent so it receives the extras the kennel screen
        // passed.
        var map = open(BaiduMapActivity.class, asked.intent);
        type(map, R.id.address, "长安区中山路8号");
        type(map, R.id.province, "河北省");
        type(map, R.id.city, "石家庄市");
        click(map, R.id.button_submit);
        // This returns the map's result code and intent to the kennel screen, as the system does
        // when the map finishes.
        shadowOf(kennel).receiveResult(asked.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        photo(kennel);
        submit(kennel);
        Await.until("the saved kennel", () -> "添加成功".equals(toast()));
        var saved = kennelOf("zhangsan");
        assertEquals("114.52", saved.get("longitude"));
        // The stored image name ends in .jpg even though the cropped file handed back was a PNG.
        assertTrue(saved.get("img").endsWith(".jpg"));

        click(kennel, R.id.add_dog);
        // add_dog starts the dog picker for a result with no wait, so that start is expected to
        // happen at once.
        asked = shadowOf(kennel).getNextStartedActivityForResult();
        var dogs = open(DogAddActivity.class, asked.intent);
        Await.until("my dogs", () -> Await.shows(root(dogs), "黑豹") && Await.shows(root(dogs), "小闪"));
        // The second dog is only added; the first is marked for sale and gets a price.
        row(dogs, "小闪").findViewById(R.id.add).performClick();
        View stud = row(dogs, "黑豹");
        stud.findViewById(R.id.sale).performClick();
        assertEquals(View.VISIBLE, stud.findViewById(R.id.pricec).getVisibility());
        stud.findViewById(R.id.price).performClick();
        // The price dialog's custom view is the EditText itself, so the cast on the next line
        // depends on that layout.
        AlertDialog price = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(price).getView()).setText("6000");
        price.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the updates posted by the dialog before the rows are
        // redrawn.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = listView(dogs);
        // the stud's row view reused for the other dog, as a scroll does
        list.getAdapter().getView(names(dogs, "cname").indexOf("小闪"), stud, list);
        // A fresh row for the stud must still show its price after its old view went to the other
        // dog, so the sale state has to come from the item, not from leftovers in a recycled view.
        View redrawn = list.getAdapter().getView(names(dogs, "cname").indexOf("黑豹"), null, list);
        assertEquals(View.VISIBLE, redrawn.findViewById(R.id.pricec).getVisibility());
        submit(dogs);
        Await.until("the dogs added", dogs::isFinishing);
        String id = saved.get("id");
        // toMap keys by blood number and throws on a duplicate key, so each dog must be stored
        // once; the sold dog maps to 6000.00 and the merely added one to 0.00.
        var money = server.records("kenneldog").stream().filter(d -> id.equals(d.get("kennel")))
                .collect(Collectors.toMap(d -> d.get("blood"), d -> d.get("money")));
        assertEquals(Map.of("CSV-2020-005", "6000.00", "CSV-2022-011", "0.00"), money);

        // RESULT_OK tells the kennel screen the dogs changed; it reloads them and shows the price
        // with one decimal, ￥6000.0.
        shadowOf(kennel).receiveResult(asked.intent, Activity.RESULT_OK, null);
        Await.until("the kennel's dogs", () -> Await.shows(root(kennel), "￥6000.0") && Await.shows(root(kennel), "小闪"));
    }

    @Test
    public void editedKennelOpensItsPlaceAndDeletesADog() {
        // In edit mode the screen loads the signed-in member's kennel from the server rather than
        // starting empty.
        var kennel = open(QuansheAddActivity.class, new Intent().putExtra("mode", "edit"));
        Await.until("the kennel", () -> Await.shows(root(kennel), "雷霆") && Await.shows(root(kennel), "小雷"));
        assertEquals("雷霆犬舍", ((TextView) kennel.findViewById(R.id.zwm)).getText().toString());

        click(kennel, R.id.location);
        // In edit mode the map starts with the stored longitude, so no fix is needed and the
        // intent is available at once.
        Intent map = shadowOf(kennel).getNextStartedActivityForResult().intent;
        assertEquals(BaiduMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("116.4703", map.getStringExtra("longitude"));

        // tap climbs from the dog's name to its clickable ancestor, which asks for confirmation in
        // a dialog.
        tap(root(kennel), "小雷");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the deletion", () -> "已删除".equals(toast()));
        Await.until("the list redrawn", () -> !Await.shows(root(kennel), "小雷"));
        // Of kennel k1's dogs, only CSV-2019-001 may remain after the deletion.
        assertEquals(List.of("CSV-2019-001"), server.records("kenneldog").stream().filter(d -> "k1".equals(d.get("kennel")))
                .map(d -> d.get("blood")).collect(Collectors.toList()));
    }

    @Test
    public void kennelWithoutNameOrPlaceRefused() throws Exception {
        CSVApplication.logout();
        signIn("zhangsan", "123456");
        var kennel = open(QuansheAddActivity.class, new Intent().putExtra("mode", "add"));
        // An empty form is refused on the name before anything else, and the toast is checked with
        // no wait, so validation is synchronous.
        submit(kennel);
        assertEquals("请填写犬舍名", toast());
        fillKennel(kennel);
        submit(kennel);
        // With every field filled but no map position, the place check refuses next.
        assertEquals("请在地图上选择位置", toast());
        // Neither refused submit may leave a kennel for this member on the server.
        assertNull(kennelOf("zhangsan"));
    }

    /** The intent the home tab's icon starts. */
    private static Intent fromHome(String label, Class<?> expected) {
        // Each call builds a fresh main screen, so fromHome can be used at the start of any test.
        var main = open(MainActivity.class, new Intent());
        tap(root(main), label);
        Intent intent = next(main);
        // A tapped label that starts the wrong screen fails here, not later when the intent is
        // opened.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void locate(double latitude, double longitude) {
        // The fix uses NETWORK_PROVIDER, the provider enabled in start.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(locations()).simulateLocation(fix);
    }

    /**
     * Fills every required text field but sets no location or photo, so a submit right after still
     * fails the place check.
     */
    private static void fillKennel(Activity kennel) {
        type(kennel, R.id.zwm, "黑豹犬舍");
        type(kennel, R.id.linkman, "张三");
        type(kennel, R.id.phone, "13900139000");
        type(kennel, R.id.address, "长安区中山路8号");
    }

    /** Picks a picture in the album and hands back its crop. */
    private static void photo(Activity kennel) throws Exception {
        click(kennel, R.id.album);
        var pick = shadowOf(kennel).getNextStartedActivityForResult();
        // A 30 by 30 PNG is written to the cache directory and handed back as both the album pick
        // and the crop.
        File picture = new File(kennel.getCacheDir(), "crop.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The album result comes first; the screen is expected to answer it by starting a crop for
        // a result, which the next line takes.
        shadowOf(kennel).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        var crop = shadowOf(kennel).getNextStartedActivityForResult();
        shadowOf(kennel).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private static void submit(Activity a) {
        // Submitting goes through the options menu item, as the screen offers no button for it.
        shadowOf(a).clickMenuItem(R.id.action_submit);
    }

    private Map<String, String> kennelOf(String member) {
        // Returns the first kennel whose member field matches, or null when there is none, which
        // the refused-kennel test asserts.
        return server.records("kennel").stream().filter(k -> member.equals(k.get("member"))).findFirst().orElse(null);
    }

    /** The list rows' values under key. */
    private static List<String> names(Activity a, String key) {
        ListView list = listView(a);
        List<String> names = new ArrayList<>();
        // Each adapter item is cast to a Map, and String.valueOf turns an absent key into the text
        // "null" instead of throwing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get(key)));
        return names;
    }

    /** The shown list row with this text. */
    private static View row(Activity a, String text) {
        View v = find(listView(a), text);
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }

    /** Clicks the nearest view with a click listener around the text. */
    private static void tap(View root, String text) {
        View v = find(root, text);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        // Fails with the label named when nothing clickable encloses the text or the click is not
        // handled.
        assertTrue("nothing to tap at " + text, v != null && v.performClick());
    }
}
