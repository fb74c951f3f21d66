/*
 * Clips the image to a rounded rectangle at draw time. The setters store the mode or radius and
 * invalidate. onDraw rebuilds the shared path for the current size, clips the canvas to it, lets
 * the normal ImageView drawing run inside the clip, and then restores the canvas.
 */
package works.tonny.mobile.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView with rounded corners: mode "all" rounds every corner, "left" and "right" only that side;
 * the radius is in dp (10 by default, 0 for square corners).
 */
public class RadiusImageView extends AppCompatImageView {
    private String mode = "all";
    private int mDrawableRadius = 10;
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public RadiusImageView(Context context) {
        super(context);
    }

    public RadiusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadiusImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMode(String mode) {
        this.mode = mode;
        invalidate();
    }

    public void setmDrawableRadius(int radius) {
        this.mDrawableRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is converted from dp to px, so 10 dp at density 3.0 gives 30 px; a radius of
        // 0 or below skips clipping and draws plainly.
        float r = mDrawableRadius * getResources().getDisplayMetrics().density;
        if (r <= 0) {
            super.onDraw(canvas);
            return;
        }
        // Any mode other than "left" or "right", null included, rounds all four corners; "left"
        // zeroes the right-hand radius and "right" the left-hand one.
        float left = "right".equals(mode) ? 0 : r;
        float right = "left".equals(mode) ? 0 : r;
        path.reset();
        rect.set(0, 0, getWidth(), getHeight());
        // The radii are x,y pairs going clockwise from the top-left, so the top-left and
        // bottom-left corners take left, and the top-right and bottom-right corners take right.
        path.addRoundRect(rect, new float[]{left, left, right, right, right, right, left, left}, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
