package works.tonny.mobile.demo6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import works.tonny.mobile.common.User;
import works.tonny.mobile.demo6.bbs.PlaceholderFragment;
import works.tonny.mobile.demo6.bbs.SectionsPagerAdapter;
import works.tonny.mobile.demo6.pay.PayActivity;

/**
 * Runs the main looper, moving its clock on in small steps, until a condition holds: server
 * answers arrive on the main thread after an io thread, so tests wait for them here, at most ten
 * seconds. Also holds the small helpers the screen tests share.
 */
public final class Await {

    private Await() {
    }

    /**
     * Each round runs the main looper for 10 ms of looper time, then tests the condition, then
     * checks a real-time deadline. Callbacks posted with a delay fall due as rounds pass, whatever
     * the wall clock does.
     */
    public static void until(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time. It bounds how long io threads get to
        // answer.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The condition is tested before the deadline, so a condition met in the last round
            // still passes.
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // Looper time does not move other threads, so a short real sleep lets the io
                // thread make progress between rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as an unchecked error, so callers need no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether a shown TextView under root has exactly this text. */
    public static boolean shows(View root, String text) {
        // A hidden or absent view hides its whole subtree: no child below it counts, even if that
        // child is itself visible.
        if (root == null || root.getVisibility() != View.VISIBLE) return false;
        // This is an exact, whole-text match, not a contains test.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Starts the stand-in server on 18080 with nobody signed in. */
    public static StubServer serve() {
        // Port 18080 is fixed, so only one such server can run at a time. Logging out after the
        // start means every test begins with no member stored.
        StubServer server = StubServer.start(18080);
        CSVApplication.logout();
        return server;
    }

    /** Starts the stand-in server on 18080 with member test (password 123456) signed in. */
    public static StubServer serveMember() {
        // The sign-in must come after serve(), because serve() logs out.
        StubServer server = serve();
        signIn("test", "123456");
        return server;
    }

    /** Stores the member as the signed-in one, without asking the server. */
    public static void signIn(String username, String password) {
        User user = new User();
        user.setUsername(username);
        user.setPassword(password);
        CSVApplication.saveUser(user);
    }

    /** Builds the screen with this intent (null: a plain one) and sets it up. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start, resume and visible, so views and
        // listeners exist on return.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Builds the screen with a plain intent and sets it up. */
    public static <T extends Activity> T build(Class<T> screen) {
        return open(screen, null);
    }

    /** Builds the screen the intent names and sets it up. */
    @SuppressWarnings("unchecked")
    public static Activity build(Intent intent) {
        try {
            // The intent must carry an explicit component, and the class it names must be an
            // Activity.
            return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The intent of the screen a started last; there must be one. */
    public static Intent next(Activity a) {
        // getNextStartedActivity removes the intent it returns, so the next call sees the screen
        // started after it.
        Intent intent = Shadows.shadowOf(a).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return intent;
    }

    /** The intent from starts next, once it is there, checked to be for screen. */
    public static Intent started(Activity from, Class<?> screen) {
        // Peeking waits without consuming; the get that follows then takes that same intent.
        until(screen.getSimpleName(), () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        // Full class names are compared, so a same-named class in another package does not pass.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The screen from starts next, once it is there, built and set up. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        return open(screen, started(from, screen));
    }

    /** The screen's decor view, the root of all it shows. */
    public static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Clicks the view with this id. */
    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Types the text into the TextView (an EditText or a plain one) with this id. */
    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The text of the screen's TextView with this id. */
    public static String text(Activity a, int id) {
        return text(root(a), id);
    }

    /** The text of the TextView with this id under v. */
    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The first view under v, v itself first, that is what. */
    public static View find(View v, Predicate<View> what) {
        // The search is depth-first in child order, testing the parent before its children. Hidden
        // views are searched too.
        if (what.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), what);
            if (f != null) return f;
        }
        return null;
    }

    /** The first TextView under v with exactly this text, shown or not. */
    public static TextView find(View v, String text) {
        return (TextView) find(v, t -> t instanceof TextView && text.equals(((TextView) t).getText().toString()));
    }

    /** Clicks the first view under root with this text, or the clickable view that holds it. */
    public static void tap(View root, String text) {
        // If the label itself is not clickable, the nearest clickable ancestor gets the click.
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** The screen's first ListView. */
    public static ListView listView(Activity a) {
        return (ListView) find(root(a), v -> v instanceof ListView);
    }

    /** The text of the latest toast. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a toast with this text. */
    public static void awaitToast(String text) {
        // Only the latest toast is compared, so a matching toast followed by another one is
        // missed.
        until("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks the latest dialog's positive button; its listener runs on the main looper. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks the screen for an SMS code to phone and types the one the server sent. */
    public static void enterCode(StubServer server, Activity screen, String phone) {
        click(screen, R.id.user_reg_getcode);
        // The screen's private field code being set marks that the server answered the code
        // request; only then does the server hold the code to type.
        until("the code", () -> ReflectionHelpers.getField(screen, "code") != null);
        type(screen, R.id.code, server.lastSmsCode(phone));
    }

    /** Answers the picker the screen started last with a small picture. */
    public static void answerWithPicture(Activity a) throws Exception {
        // Every call writes a fresh 40×30 PNG over the same cache file.
        File file = new File(a.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This takes and removes the latest for-result start, so a second call answers the next
        // screen started for a result.
        Intent picker = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Whether the server holds a record in collection with these keys and values (key, value, ...). */
    public static boolean has(StubServer server, String collection, String... keysAndValues) {
        // Keys and values alternate. An odd count fails on the missing value, and no pairs at all
        // match every record.
        return server.records(collection).stream().anyMatch(r -> matches(r, keysAndValues));
    }

    /** The server's first record in collection with these keys and values; there must be one. */
    public static Map<String, String> record(StubServer server, String collection, String... keysAndValues) {
        // With no match, orElseThrow throws NoSuchElementException.
        return server.records(collection).stream().filter(r -> matches(r, keysAndValues)).findFirst().orElseThrow();
    }

    /** The server's latest record in collection. */
    public static Map<String, String> last(StubServer server, String collection) {
        List<Map<String, String>> records = server.records(collection);
        // An empty collection throws IndexOutOfBoundsException.
        return records.get(records.size() - 1);
    }

    /** Whether the record has these keys and values (key, value, ...). */
    private static boolean matches(Map<String, String> record, String... keysAndValues) {
        // A key the record lacks gives null, which never equals the wanted value.
        for (int i = 0; i < keysAndValues.length; i += 2) if (!keysAndValues[i + 1].equals(record.get(keysAndValues[i]))) return false;
        return true;
    }

    /** Clicks button (0: none), picks a payment type and opens the pay screen that follows. */
    public static PayActivity choose(Activity screen, int button, int which) {
        // Passing 0 assumes the payment dialog is already showing.
        if (button != 0) screen.findViewById(button).performClick();
        // which is the item's position in the dialog list, starting at 0.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        until("the pay screen", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        return next(screen, PayActivity.class);
    }

    /** The main screen on its forum tab, once the first column's topics are in. */
    public static MainActivity forum() {
        MainActivity main = open(MainActivity.class, null);
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).select();
        // This waits until a topic title served for the first column is shown, so the forum's
        // first page has loaded.
        until("the first column", () -> shows(root(main), "德牧幼犬的饲养要点"));
        return main;
    }

    /** The topic list of the forum tab's page, or null before it is there. */
    public static RecyclerView topicList(int page) {
        PlaceholderFragment f = SectionsPagerAdapter.getInstance().getSubFragment(page);
        // The result is null while the page fragment is not created, or has no view yet.
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.top_list);
    }
}
