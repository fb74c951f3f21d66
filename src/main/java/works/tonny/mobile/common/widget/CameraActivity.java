/*
 * An empty AppCompat activity that adds nothing to its base class.
 */
package works.tonny.mobile.common.widget;

import androidx.appcompat.app.AppCompatActivity;

public class CameraActivity extends AppCompatActivity {
}
