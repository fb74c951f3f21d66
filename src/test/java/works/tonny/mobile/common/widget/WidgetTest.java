/*
 * Robolectric tests for the shared widgets. Each test builds its views either in a fresh Activity
 * through frame() or in real screens through Await. Tests that load images or forum data start the
 * StubServer with Await.serve, and stop() shuts it down after each test. Remote images use
 * nanoTime-based URLs, so nothing cached by an earlier test can stand in for a download. Several
 * checks read private widget fields through ReflectionHelpers, so they depend on those field
 * names.
 */
package works.tonny.mobile.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import works.tonny.mobile.common.utils.Cache;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.demo6.Await;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.bbs.PlaceholderFragment;
import works.tonny.mobile.demo6.bbs.SectionsPagerAdapter;
import works.tonny.mobile.demo6.user.SettingActivity;

/** The shared widgets: pickers, image pagers, the zoom view, list adapters, pull to refresh and the action bar. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Set only by tests that need server data, and null otherwise; stop() allows for the null.
     */
    private StubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** The app with no custom title layout. */
    public static class PlainTitleApp extends CSVApplication {
        @Override
        protected int customActionBarTitle() {
            // Returning 0 here is what sends the activity down the plain action bar path that this
            // test checks.
            return 0;
        }
    }

    @Test
    @Config(application = PlainTitleApp.class)
    public void plainActionBarShowsTheTitle() {
        SettingActivity settings = Await.build(SettingActivity.class);
        assertEquals("设置", settings.getSupportActionBar().getTitle().toString());
        // In this mode the wrapper must report the same height as the real support action bar.
        assertEquals(settings.getSupportActionBar().getHeight(), settings.getActionBarWrapper().getHeight());
    }

    @Test
    public void folderPickerListsTheStorageFolders() {
        // DCIM is created first, so the picker is sure to have a known folder to list.
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
        FolderPickerActivity picker = Await.build(FolderPickerActivity.class);
        BaseRecyclerAdapter<?> folders = (BaseRecyclerAdapter<?>) ((RecyclerView) picker.findViewById(R.id.recyclerView)).getAdapter();
        List<String> names = new ArrayList<>();
        // Names are read from the adapter's items, so the list does not need to be laid out.
        for (int i = 0; i < folders.getItemCount(); i++) names.add(((FolderPickerActivity.Item) folders.getItem(i)).name);
        assertTrue(names.toString(), names.contains("DCIM"));
    }

    private static List<ImageEntity> pages(String... paths) {
        List<ImageEntity> pages = new ArrayList<>();
        // Only the path is set; the other four constructor arguments are null.
        for (String path : paths) pages.add(new ImageEntity(path, null, null, null, null));
        return pages;
    }

    private static FrameLayout frame() {
        // setup() takes the activity through create, start and resume, so the frame is attached to
        // a live window.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(a);
        a.setContentView(frame);
        return frame;
    }

    /** The drawable resource the pager's first dot was made from. */
    private static int firstDot(FrameLayout pager) {
        // dotLayout is a private field, so reading it by name ties the test to that name.
        LinearLayout dots = ReflectionHelpers.getField(pager, "dotLayout");
        // getCreatedFromResId reports which drawable resource the dot's image was built from.
        return shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void imagePagerLoadsShowsAndKeepsItsPages() {
        server = Await.serve();
        FrameLayout frame = frame();
        ImagePagerView pager = new ImagePagerView(frame.getContext());
        pager.setContext(frame.getContext());
        pager.setDotFImageId(R.drawable.empty);
        frame.addView(pager);
        // Only the first entry points at the stub server. Its nanoTime suffix keeps the URL new,
        // so the image must really be loaded; "b" and "c" are plain strings.
        List<ImageEntity> three = pages("http://localhost:18080/csv/img/p" + System.nanoTime() + ".png", "b", "c");
        pager.setEntity(three, ImageView.ScaleType.FIT_XY, false, false);
        Await.until("the first page's image", () -> three.get(0).isLoaded());
        // After loading, the first dot uses the drawable that was given to setDotFImageId.
        assertEquals(R.drawable.empty, firstDot(pager));

        // Two steps forward leave the pager on its third page before it is handed a shorter list.
        pager.next();
        pager.next();
        // The bitmap is cached under "cached", which is the first new page's path, so that page
        // can be shown from the cache.
        Cache.getExtInstance().cache("cached", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        List<ImageEntity> two = pages("cached", "e");
        pager.setEntity(two, ImageView.ScaleType.FIT_XY, false, false);
        LinearLayout first = ReflectionHelpers.<LinearLayout[]>getField(pager, "imageView")[0];
        // Exactly one child in the first page holder shows that the old page's view was not left
        // beside the new one.
        assertEquals(1, first.getChildCount());
        pager.next();
        // One next() after the swap must land on index 1 of the two-page list, not on a position
        // carried over from the three-page list.
        assertEquals(1, pager.getPosition());

        // Detaching and reattaching the pager must leave the caller's list unchanged, still with
        // two entries.
        frame.removeView(pager);
        frame.addView(pager);
        assertEquals(2, two.size());
    }

    @Test
    public void imagePager2KeepsItsDotsPositionAndPages() {
        FrameLayout frame = frame();
        // Built with null attributes and, unlike the first pager, without a setContext call.
        ImagePagerView2 pager = new ImagePagerView2(frame.getContext(), null, 0, 0);
        pager.setDotFImageId(R.drawable.empty);
        frame.addView(pager);
        pager.setEntity(pages("a", "b", "c"), ImageView.ScaleType.FIT_CENTER, true, false);
        assertEquals(R.drawable.empty, firstDot(pager));

        pager.next();
        pager.next();
        List<ImageEntity> two = pages("d", "e");
        pager.setEntity(two, ImageView.ScaleType.FIT_CENTER, true, false);
        pager.next();
        assertEquals(1, pager.getPosition());

        frame.removeView(pager);
        frame.addView(pager);
        assertEquals(2, two.size());
    }

    private static MotionEvent touch(int action, float... xys) {
        // n rounds down, so a trailing unpaired value is ignored; pointer ids start at 1.
        int n = xys.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i + 1;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xys[2 * i];
            at[i].y = xys[2 * i + 1];
        }
        // Down time and event time are 0, x and y precision are 1, and every other field is 0.
        return MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomViewTapsClickAndPinchesZoom() {
        FrameLayout frame = frame();
        ImageZoomView zoom = new ImageZoomView(frame.getContext());
        frame.addView(zoom);
        zoom.setZoomable(true);
        AtomicInteger clicks = new AtomicInteger();
        zoom.setOnClickListener(v -> clicks.incrementAndGet());
        // A down and an up at the same point with no move in between count as a tap, which must
        // reach the click listener once.
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        assertEquals(1, clicks.get());

        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // The distance between the two fingers grows from about 14 px, from (10,10) to (20,20), to
        // about 113 px, from (10,10) to (90,90), so the zoom factor must rise above 1.
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10, 20, 20));
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10, 90, 90));
        assertTrue((float) ReflectionHelpers.getField(zoom, "zoom") > 1f);
    }

    private static IDLinkedHashMap row(Object... keysAndValues) {
        IDLinkedHashMap row = new IDLinkedHashMap();
        // Keys and values alternate. Each key must be a String and the count must be even, or the
        // cast or the index fails.
        for (int i = 0; i < keysAndValues.length; i += 2) row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return row;
    }

    @Test
    public void listAdapterBindsRecycledRowsAndFiltersOnce() {
        FrameLayout frame = frame();
        Map<String, Integer> mapping = new LinkedHashMap<>();
        mapping.put("name", R.id.zwm);
        mapping.put("no", R.id.eh);
        // The adapter writes the row position into the _index view, which is why row 1 shows "1".
        mapping.put("_index", R.id.mc);
        mapping.put("add", R.id.add);
        List<IDLinkedHashMap> rows = new ArrayList<>(List.of(row("name", "ab", "no", "abc"), row("name", "x")));
        MultiViewAdapter adapter = new MultiViewAdapter(frame.getContext(), rows, R.layout.item_dogadd_result, mapping);
        assertTrue(adapter.getChecked().isEmpty());

        // Row 0's view is passed back as convertView for row 1, so binding must overwrite
        // everything in the recycled row.
        View view = adapter.getView(1, adapter.getView(0, null, frame), frame);
        assertEquals("1", Await.text(view, R.id.mc));
        assertEquals("x", Await.text(view, R.id.zwm));
        // Clicking the add view checks the row: its index goes into getChecked, and check=true
        // goes into the row map.
        view.findViewById(R.id.add).performClick();
        assertEquals(List.of(1), adapter.getChecked());
        assertEquals(true, rows.get(1).get("check"));

        AtomicBoolean filtered = new AtomicBoolean();
        // Filtering on "ab" keeps only the first row. The filter runs asynchronously, hence the
        // wait for its callback.
        adapter.getFilter().filter("ab", count -> filtered.set(true));
        Await.until("the filter", filtered::get);
        assertEquals(1, adapter.getCount());

        adapter.setViewClickListener(Map.of(R.id.cart_add, (v, data, index) -> { }));
        // Once a listener is registered for cart_add, binding a row is expected to throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> adapter.getView(0, null, frame));
    }

    @Test
    public void listAdapterKeepsALateImageOffAReusedRow() {
        server = Await.serve();
        FrameLayout frame = frame();
        Map<String, Integer> mapping = Map.of("image", R.id.ic_zt);
        List<IDLinkedHashMap> rows = List.of(row("image", "http://localhost:18080/csv/img/r" + System.nanoTime() + ".png"),
                row("image", R.drawable.empty));
        MultiViewAdapter adapter = new MultiViewAdapter(frame.getContext(), rows, R.layout.item_dogadd_result, mapping);
        // Binding row 0 starts its download, and the same ImageView is then rebound to row 1.
        View view = adapter.getView(1, adapter.getView(0, null, frame), frame);
        ImageView image = view.findViewById(R.id.ic_zt);
        Drawable shown = image.getDrawable();
        Await.until("the download", () -> Cache.getExtInstance().getBitmap((String) rows.get(0).get("image")) != null);
        // The drawable set for row 1 must still be there after row 0's download finishes, so the
        // late image is kept out of the reused view.
        assertSame(shown, image.getDrawable());
    }

    @Test
    public void dataViewTakesChildListenersBeforeItsView() {
        DataViewV4 list = DataViewV4.newInstance(new ArrayList<>(), R.layout.fragment_item_grid);
        list.refresh(List.of(row("title", "one")));
        AtomicInteger clicks = new AtomicInteger();
        // The child listener is set before the fragment is added, so the data view must keep it
        // until its view exists.
        list.setItemChildClickListener(R.id.list_item_title, (v, position) -> clicks.incrementAndGet());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        // Taps the view that shows the text "one".
        Await.tap(list.getView(), "one");
        assertEquals(1, clicks.get());
    }

    @Test
    public void forumTapWhileRefreshingStartsNoOtherRefresh() {
        server = Await.serve();
        Await.forum();
        // Await.forum prepares the forum screens, and the first column fragment is then taken from
        // the pager adapter singleton.
        PlaceholderFragment column = SectionsPagerAdapter.getInstance().getSubFragment(0);
        PullToRefreshView pull = ReflectionHelpers.getField(column, "pullToRefreshView");
        OnLoadListener screenLoad = ReflectionHelpers.getField(pull, "onloadListener");
        AtomicInteger loads = new AtomicInteger();
        // The screen's own listener is wrapped, so each load is counted and still carried out.
        pull.setOnloadListener(() -> {
            loads.incrementAndGet();
            screenLoad.load();
        });
        ScrollView scroll = column.getView().findViewById(R.id.scrollView);
        View.OnTouchListener listener = shadowOf(scroll).getOnTouchListener();
        // A 600 px pull and its release start a refresh. The tap that follows arrives while that
        // refresh runs and must not start another.
        for (MotionEvent e : new MotionEvent[]{touch(MotionEvent.ACTION_DOWN, 0, 0), touch(MotionEvent.ACTION_MOVE, 0, 600),
                touch(MotionEvent.ACTION_UP, 0, 600), touch(MotionEvent.ACTION_DOWN, 0, 0), touch(MotionEvent.ACTION_UP, 0, 0)}) {
            listener.onTouch(scroll, e);
        }
        AtomicBoolean drained = new AtomicBoolean();
        // A marker queued on the serial executor runs only after the tasks queued there before it,
        // so its flag shows that those tasks have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        Await.until("the header tasks", drained::get);
        Await.until("the refreshed column", () -> loads.get() > 0 && !pull.isRefreshing());
        // Once refreshing has ended, exactly one load must have taken place.
        assertEquals(1, loads.get());
    }
}
