/*
 * Starts the app from its launcher screen against a StubServer on port 18080 and takes a picture
 * of each screen it reaches. If a consent dialog is showing it is pictured and accepted, then the
 * intent the welcome screen starts is used to build MainActivity, whose three tabs are selected in
 * turn. Each shot lays out the window at 720x1280, writes it as a PNG under target/screens and
 * prints the visible texts found by a recursive walk. The server is stopped in finally, so a
 * failure part-way still frees the port.
 */
package works.tonny.mobile.demo6.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import works.tonny.mobile.demo6.Await;
import works.tonny.mobile.demo6.MainActivity;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.WelcomeActivity;

/**
 * The start command (README), no test: starts the stand-in server, launches the launcher
 * activity under Robolectric, lets it go on to the main screen and writes a PNG and the visible
 * texts of each screen it reaches to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(18080);
        try {
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            shoot(welcome, "1-welcome");
            // The latest dialog may be null or already dismissed, so both are checked before it is
            // pictured and accepted.
            Dialog consent = ShadowDialog.getLatestDialog();
            if (consent != null && consent.isShowing()) {
                shoot("2-consent", consent.getWindow().getDecorView());
                ((AlertDialog) consent).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            // Peek leaves the intent in place, so getNextStartedActivity on the next line still
            // returns it.
            Await.until("the main screen", () -> Shadows.shadowOf(welcome).peekNextStartedActivity() != null);
            Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
            // MainActivity is built with that intent, so it receives whatever extras the welcome
            // screen passed.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            TabLayout tabs = main.findViewById(R.id.main_tabs);
            String[] names = {"3-home", "4-forum", "5-mine"};
            for (int i = 0; i < names.length; i++) {
                tabs.getTabAt(i).select();
                // The wait's only condition is time: 1.5 seconds per tab, giving the tab's server
                // requests time to answer before the shot.
                long end = System.currentTimeMillis() + 1500;
                Await.until("the tab's data", () -> System.currentTimeMillis() > end);
                shoot(main, names[i]);
            }
        } finally {
            server.stop();
        }
    }

    private static void shoot(Activity activity, String name) throws Exception {
        shoot(name, activity.getWindow().getDecorView());
    }

    private static void shoot(String name, View root) throws Exception {
        // 720x1280 px is the 360x640 dp of the configured screen at xhdpi's factor of 2; the exact
        // specs lay out the window at that size whatever its own size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The mkdirs result is not checked; a directory that already exists is fine.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + name + " ==" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Each non-empty text goes on its own indented line, in the order the views are visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
