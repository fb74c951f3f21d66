/*
 * Adds pinch zoom and one-finger pan to an ImageView by switching it to MATRIX scale type while
 * zoomed. The first pinch records the current scale type and builds a base matrix that reproduces
 * it. From then on the drawn matrix is that base followed by a zoom matrix, which gathers scaling
 * and panning. Scaling back to 1 restores the recorded type, and setScaleType and setImageDrawable
 * also end the zoom. onTouchEvent feeds the scale detector first, then pans, and once a pinch or
 * pan has happened it hands the ImageView a cancel, so no click fires.
 */
package works.tonny.mobile.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that, once enable() is called, zooms with a pinch and pans with one finger while zoomed.
 * Back at the original size it shows the image with its own scale type again; taps still click.
 */
public class ZoomableImageView extends AppCompatImageView {
    /**
     * Upper bound of the total zoom; the lower bound is 1, the unzoomed size.
     */
    private static final float MAX_SCALE = 4f;
    private ScaleGestureDetector scaleDetector;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Non-null only while zoomed, so it also marks that the view is in MATRIX mode.
     */
    private ScaleType originalScaleType;
    /**
     * Total zoom relative to baseMatrix, kept between 1 and MAX_SCALE.
     */
    private float scale = 1f;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    /**
     * Set once the current touch sequence turns into a pinch or a pan; the events are then handed
     * to the ImageView as cancels.
     */
    private boolean gesture;

    public ZoomableImageView(Context context) {
        super(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Until this is called, scaleDetector stays null and touches go straight to the ImageView;
     * calling it again replaces the detector.
     */
    public void enable() {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    private void zoom(float factor, float focusX, float focusY) {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        // First step out of the unzoomed state. originalScaleType must be set before fitMatrix,
        // which switches on it, and the base is taken before switching to MATRIX so that it
        // matches what was on screen.
        if (originalScaleType == null) {
            originalScaleType = getScaleType();
            baseMatrix.set(fitMatrix(drawable));
            zoomMatrix.reset();
            super.setScaleType(ScaleType.MATRIX);
        }
        // Clamps the new total and scales by its ratio to the old total about the focus point; at
        // scale 3.5 with factor 1.5 the total is capped at 4, so the step is 4/3.5 ≈ 1.14.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        zoomMatrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
        scale = newScale;
        // Shrinking to 1 throws away any pan and returns to the recorded scale type.
        if (scale <= 1f) {
            reset();
        } else {
            apply();
        }
    }

    /**
     * The matrix that shows the drawable as the original scale type does.
     */
    private Matrix fitMatrix(Drawable drawable) {
        Matrix m = new Matrix();
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        switch (originalScaleType) {
            case FIT_XY:
                m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
                break;
            case FIT_START:
                m.setRectToRect(src, dst, Matrix.ScaleToFit.START);
                break;
            case FIT_END:
                m.setRectToRect(src, dst, Matrix.ScaleToFit.END);
                break;
            case FIT_CENTER:
                m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                break;
            default:
                // CENTER, CENTER_CROP, CENTER_INSIDE and MATRIX reuse the matrix the ImageView is
                // already drawing with.
                m.set(getImageMatrix());
        }
        return m;
    }

    private void apply() {
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(zoomMatrix);
        setImageMatrix(m);
    }

    private void reset() {
        scale = 1f;
        zoomMatrix.reset();
        if (originalScaleType != null) super.setScaleType(originalScaleType);
        originalScaleType = null;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // A scale type set from outside drops the zoom state without restoring anything, so the
        // next pinch starts from the new type.
        originalScaleType = null;
        scale = 1f;
        super.setScaleType(scaleType);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A new drawable ends any zoom first, so it is shown with the recorded scale type and not
        // with the old matrix.
        if (originalScaleType != null) reset();
        super.setImageDrawable(drawable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleDetector == null) return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        boolean zoomed = scale > 1f;
        if ((zoomed || event.getPointerCount() > 1) && getParent() != null) {
            // Keeps a pager from turning the page while the image is pinched or panned.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                gesture = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                gesture = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Panning goes on with the finger that stays.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Pans only with a single finger while zoomed and no pinch is in progress, moving
                // by the distance since the previous event; lastX and lastY are refreshed below
                // for every event.
                if (zoomed && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    apply();
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // Movement within the touch slop, measured as the sum of the x and y distances
                    // from the down point, still counts as a tap.
                    if (Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) > slop) gesture = true;
                }
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        if (gesture) {
            // A pinch or a pan is no click.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        } else {
            super.onTouchEvent(event);
        }
        // The event is always consumed, so the rest of the gesture keeps arriving here.
        return true;
    }
}
