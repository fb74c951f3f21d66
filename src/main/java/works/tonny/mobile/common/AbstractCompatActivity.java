package works.tonny.mobile.common;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import works.tonny.mobile.common.listener.ActivityResultListener;

/**
 * An AppCompatActivity that hands activity results to listeners registered for them.
 */
public abstract class AbstractCompatActivity extends AppCompatActivity {

    private final Map<Integer, ActivityResultListener> resultListeners = new HashMap<>();
    private ActivityResultListener lastResultListener;
    /**
     * The first code handed out is 1001. Codes grow by one and are not reused.
     */
    private int nextRequestCode = 1000;

    /**
     * Registers the listener and returns a fresh request code for it; it answers every result
     * with that code. A result whose request code has no listener of its own goes to the listener
     * registered last.
     */
    public int setActivityResultListener(ActivityResultListener listener) {
        int code = ++nextRequestCode;
        // Listeners are never removed.
        resultListeners.put(code, listener);
        // The newest listener becomes the fallback.
        lastResultListener = listener;
        return code;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultListener listener = resultListeners.get(requestCode);
        // Results with unregistered codes go to the fallback listener.
        if (listener == null) listener = lastResultListener;
        if (listener != null) listener.onActivityResult(requestCode, resultCode, data);
    }
}
