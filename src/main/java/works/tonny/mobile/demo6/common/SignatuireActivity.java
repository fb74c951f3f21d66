/*
 * Lets the member draw a signature on a pad and saves it as a PNG in the external cache. create
 * adds a SignView to the sign_pad frame and wires the clear and save buttons to it. save refuses
 * an empty pad, writes SignView's bitmap to a timestamped file and returns that file's absolute
 * path as the result before finishing. SignView gathers every stroke into one Path plus an empty
 * flag; save reads the flag and clear resets it.
 */
package works.tonny.mobile.demo6.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.ImageTools;
import works.tonny.mobile.demo6.R;

/**
 * Captures a hand-drawn signature and returns the path of its PNG file in the "signature" extra;
 * leaving without saving returns no data.
 */
public class SignatuireActivity extends AbstractActivity {

    private SignView signView;

    @Override
    protected void create() {
        setContentView(R.layout.activity_signature);
        getActionBarWrapper().setTitle("签名").setDisplayHomeAsUpEnabled(true);

        signView = new SignView(this);
        ((FrameLayout) findViewById(R.id.sign_pad)).addView(signView);

        activityHelper.setOnClickHandler(R.id.button_clear, v -> signView.clear());
        activityHelper.setOnClickHandler(R.id.button_save, v -> save());
    }

    private void save() {
        if (signView.isEmpty()) {
            Toast.makeText(this, "请先签名", Toast.LENGTH_SHORT).show();
            return;
        }
        // A millisecond timestamp gives saves made at different moments different file names, so
        // an earlier signature file is not overwritten.
        File file = FileUtils.getExternalCacheDir("signature/" + System.currentTimeMillis() + ".png");
        ImageTools.savePhoto(signView.toBitmap(), file);
        // Whether the PNG was written is judged only by the file existing afterwards; a missing
        // file keeps the screen open with a toast and no result.
        if (!file.exists()) {
            Toast.makeText(this, "签名保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("signature", file.getAbsolutePath()));
        finish();
    }

    /**
     * Records each touch stroke as a path and draws the strokes in black.
     */
    static class SignView extends View {
        /**
         * All strokes share this single path; each ACTION_DOWN starts a new sub-path inside it, so
         * strokes are not joined to each other.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean empty = true;

        SignView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            // The width is 6 dp converted to pixels, e.g. 18 px on a screen of density 3.
            paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // getAction is not masked, so secondary-pointer events of a multi-touch gesture fall
            // to the default branch and are ignored.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                // A plain tap draws a zero-length segment from DOWN to UP, which the round cap
                // shows as a dot, and it still marks the pad as signed.
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    empty = false;
                    break;
                default:
                    // Other actions, such as ACTION_CANCEL, are left unconsumed and cause no
                    // redraw.
                    return false;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        /** The signature on a white ground, the size of the pad. */
        Bitmap toBitmap() {
            // Sizes below 1 are raised to 1 because createBitmap rejects zero width or height, as
            // a view that has not been laid out yet would report.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The view's white background is not part of the path, so the bitmap is filled white
            // first; otherwise the PNG would keep transparent pixels around the strokes.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
