package works.tonny.mobile.demo6;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/**
 * Runs the main looper, moving its clock on in small steps, until a condition holds: server
 * answers arrive on the main thread after an io thread, so tests wait for them here, at most ten
 * seconds.
 */
public final class Await {

    private Await() {
    }

    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether a shown TextView under root has exactly this text. */
    public static boolean shows(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
