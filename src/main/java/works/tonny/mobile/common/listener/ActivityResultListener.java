/*
 * Callback for an activity result, with its request code, result code and returned Intent.
 */
package works.tonny.mobile.common.listener;

import android.content.Intent;

public interface ActivityResultListener {
     void onActivityResult(int requestCode, int resultCode, Intent data);
}
