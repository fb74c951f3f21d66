/*
 * A callback with one method that receives a Bitmap to show.
 */
package works.tonny.mobile.common.widget;

import android.graphics.Bitmap;

public interface ImageAdapter {
	void setImage(Bitmap bitmap);
}
