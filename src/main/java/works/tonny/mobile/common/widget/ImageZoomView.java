/*
 * Draws one bitmap scaled to the view, with one-finger panning and two-finger zoom when zoomable.
 * setImage resets zoom and pan and triggers a draw; reDraw derives a base scale that fits an
 * oversized bitmap to the view, multiplies it by zoom, clamps the pan so no gap opens at an edge,
 * and fills the destination rectangle by scale type. onTouch changes panX, panY and zoom and calls
 * update, which clamps zoom and invalidates; the left and right flags set by reDraw let horizontal
 * drags pass to the parent once an edge is reached.
 */
package works.tonny.mobile.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView.ScaleType;

public class ImageZoomView extends View implements View.OnTouchListener, ImageAdapter{
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mRectSrc = new Rect();
	private final Rect mRectDst = new Rect();
	private Canvas canvas;
	private Bitmap bitmap;
	private boolean zoomable;
	private ScaleType scaleType = ScaleType.CENTER_INSIDE;
	/**
	 * Scale type set by the caller; setImage restores it because fitCenter switches scaleType to
	 * CENTER_INSIDE after its first draw.
	 */
	private ScaleType initScaleType = null;
	/**
	 * Multiplier on the base fit scale, kept between 0.7 and 16 by limit.
	 */
	private float zoom = 1.0f;
	/**
	 * Offset of the image centre from the view centre in pixels, clamped in reDraw.
	 */
	private int panX = 0;
	private int panY = 0;
	private int imageWidth, imageHeight;
	private int viewWidth, viewHeight;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Reference point for the first pointer; fixed during a one-finger drag and moved on every
	 * two-finger move.
	 */
	private float mFirstX = -1;
	private float mFirstY = -1;
	/**
	 * Down point, kept unchanged for the tap test on ACTION_UP.
	 */
	private float dFirstX = -1;
	private float dFirstY = -1;
	private float mSecondX = -1;
	private float mSecondY = -1;
	/**
	 * 1 after a down or one-finger move, then the pointer count once two fingers are down, telling
	 * the zoom branch whether a previous finger pair exists.
	 */
	private int mOldCounts = 0;
	/**
	 * Pan at the moment of the down event; a drag adds its offset to it.
	 */
	private int px = 0 ;
	private int py = 0 ;
	
	/**
	 * Whether the image's left edge sits at or right of 0 and its right edge at or left of the
	 * view width, after the last draw.
	 */
	private boolean left,right;

	/**
	 * Touch handling is attached only while zoomable; otherwise this listener is removed.
	 */
	public void setZoomable(boolean zoomable) {
		this.zoomable = zoomable;
		if (!zoomable) {
			this.setOnTouchListener(null);
		} else {
			this.setOnTouchListener(this);
		}
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
		this.initScaleType = scaleType; 
	}

	public ImageZoomView(Context context) {
		super(context);
		init();
	}

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageZoomView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public ImageZoomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * zoomable is still false during construction, so this attaches nothing; setZoomable(true)
	 * turns touch handling on.
	 */
	void init() {
		if(this.zoomable) {
			this.setOnTouchListener(this);
		}
	}

	/**
	 * Each new bitmap starts at zoom 1 with no pan. A draw happens now if onDraw has already
	 * stored a canvas, else delay polls every 200 ms until one exists.
	 */
	@Override
	public void setImage(Bitmap bitmap){
		this.bitmap = bitmap;
		zoom = 1 ;
		panX = 0 ;
		panY = 0 ;
		update();
		if (initScaleType != null)
			scaleType = initScaleType;

		if (canvas != null) {
			reDraw();
		} else delay();
	}

	/**
	 * Posts itself again every 200 ms until onDraw has run once.
	 */
	private void delay() {
		new Handler().postDelayed(new Runnable()
		{
			public void run(){
				if(canvas != null){
					reDraw();
				}
				else delay();
			}
		}, 200);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		this.canvas = canvas;
		if(this.bitmap != null){
			reDraw();
		}
	}

	/**
	 * The base scale fits the bitmap to the view only when it overflows, using the side that
	 * overflows most; a smaller bitmap stays at scale 1. Example: a 2000x1000 bitmap in a
	 * 1000x1000 view gives ratios 2 and 1, so scale is 0.5 and the image is 1000x500 at zoom 1; a
	 * 500x400 bitmap keeps scale 1.
	 */
	private void reDraw(){
		final int width = bitmap.getWidth() ;
		final int height = bitmap.getHeight() ;
		float scale = 1f;
		final float viewWidth = 1f * width / getWidth();
		final float viewHeight = 1f * height / getHeight();
		this.viewWidth = getWidth();
		this.viewHeight = getHeight();
		if (viewWidth >= 1f && viewWidth >= viewHeight)
			scale = this.viewWidth * 1f / width;
		else if (viewHeight >= 1f && viewHeight > viewWidth)
			scale = this.viewHeight * 1f / height;
		int imageWidth = (int) (width * zoom * scale);
		int imageHeight =(int) (height * zoom * scale);
		mRectSrc.left = 0 ;
		mRectSrc.top = 0 ;
		mRectSrc.right = width ;
		mRectSrc.bottom = height ;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		// An image narrower than the view is centred; a wider one has panX clamped so no edge
		// moves inside the view. With view 1000 and image 1600 the left edge is panX - 300, so
		// panX stays between -300 and 300.
		if (imageWidth <= this.viewWidth) {
			this.panX = 0;
		} else if (this.panX + this.viewWidth / 2 - imageWidth / 2 >= 0) {
			this.panX = imageWidth / 2 - this.viewWidth / 2;
		} else if (this.panX + this.viewWidth / 2 + imageWidth / 2 <= this.viewWidth) {
			this.panX = this.viewWidth - this.viewWidth / 2 - imageWidth / 2;
		}
		if (imageHeight <= this.viewHeight) {
			panY = 0;
		} else if (this.panY + this.viewHeight / 2 - imageHeight / 2 >= 0) {
			this.panY = imageHeight / 2 - this.viewHeight / 2;
		} else if (this.panY + this.viewHeight / 2 + imageHeight / 2 <= this.viewHeight) {
			this.panY = this.viewHeight - this.viewHeight / 2 - imageHeight / 2;
		}
		switch (this.scaleType) {
		case FIT_XY:
			fitXY();
			break;
		case FIT_CENTER:
			fitCenter();
			break;
		default:
			centerInside();
			break;
		}

		canvas.drawBitmap(this.bitmap, mRectSrc, mRectDst, paint);
		// These flags tell onTouch whether a drag can be handed to the parent.
		this.right = this.mRectDst.right <= this.viewWidth ;
		this.left = this.mRectDst.left >= 0 ;
	}

	void centerInside() {
		//水平中间显示
		this.mRectDst.left = this.panX + this.viewWidth / 2 - this.imageWidth / 2;
		//垂直中间显示
		this.mRectDst.top = this.panY + this.viewHeight / 2 - this.imageHeight / 2;
		this.mRectDst.right = this.mRectDst.left + this.imageWidth;
		this.mRectDst.bottom = this.mRectDst.top + this.imageHeight;
	}

	/**
	 * Stretches the whole bitmap over a view-sized rectangle shifted by the pan, ignoring zoom.
	 */
	void fitXY() {
		this.mRectDst.left = this.panX;
		this.mRectDst.top = this.panY;
		this.mRectDst.right = this.mRectDst.left + this.viewWidth;
		this.mRectDst.bottom = this.mRectDst.top + this.viewHeight;
	}

	/**
	 * Fills the view height when the image is relatively narrower than the view, otherwise the
	 * width, centring the other side. It writes the matching zoom and switches to CENTER_INSIDE,
	 * so later draws go through centerInside.
	 */
	void fitCenter() {
		float r1, r2;
		r1 = 1f * this.imageWidth / this.imageHeight;
		r2 = 1f * this.viewWidth / this.viewHeight;
		// 图片的宽高比
		if (r1 < r2) {
			//水平中间显示
			this.mRectDst.top = this.panY;
			this.mRectDst.left = this.panX + (int) (this.viewWidth / 2 - this.imageWidth * (this.viewHeight / (float) this.imageHeight) / 2f);
			this.mRectDst.bottom = this.mRectDst.top + this.viewHeight;
			this.mRectDst.right = this.panX + (int) (this.viewWidth / 2 + this.imageWidth * (this.viewHeight / (float) this.imageHeight) / 2f);
			zoom = this.viewHeight / (float) this.imageHeight;
		} else {
			//垂直中间显示
			this.mRectDst.left = this.panX;
			this.mRectDst.top =  this.panY + (int) (this.viewHeight / 2 - this.imageHeight * (this.viewWidth / (float) this.imageWidth) / 2f);
			this.mRectDst.right = this.mRectDst.left + this.viewWidth;
			this.mRectDst.bottom = this.panY + (int) (this.viewHeight / 2 + this.imageHeight * (this.viewWidth / (float) this.imageWidth) / 2f);
			zoom = this.viewWidth / (float) this.imageWidth;
		}
		scaleType = ScaleType.CENTER_INSIDE;
	}

	void update() {
		limit();
		invalidate();
	}

	/**
	 * 限制放大缩小倍数
	 */
	private void limit() {
		if (zoom > 16.0f) {
			zoom = 16.0f;
		} else if (zoom < 0.7f) {
			zoom = 0.7f;
		}
	}

	/**
	 * Returns true for every event so the whole gesture stays here; the parent only takes over
	 * after requestDisallowInterceptTouchEvent(false).
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = 0;
		float y = 0;
		int pointerCount;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			x = event.getX();
			y = event.getY();
			this.mOldCounts = 1;
			this.mFirstX = x;
			this.mFirstY = y;
			this.dFirstX = x;
			this.dFirstY = y;
			// Keeps the parent from intercepting the gesture while it may still be a pan or a
			// zoom.
			getParent().requestDisallowInterceptTouchEvent(true);
			this.px = this.panX;
			this.py = this.panY;
			break;
		case MotionEvent.ACTION_MOVE:
			x = event.getX();
			y = event.getY();
			pointerCount = event.getPointerCount();
			if (1 == pointerCount) {
				//移动图片
				this.mOldCounts = 1;
				final int dx = (int) (x - this.mFirstX);
				final int dy = (int) (y - this.mFirstY);
				this.panX = (this.px + dx);
				this.panY = (this.py + dy);
				this.update();
				//左右滑动可交给父view处理
				if (x < mFirstX) {
					if (this.right) {
						getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
				if (x > mFirstX) {
					if (this.left) {
						getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
			
			} else {
				float xx, yy, len1, len2, scale;
				// The first two-finger move only records the second pointer; later moves compare
				// finger distances.
				if (1 == mOldCounts) {
					xx = event.getX(pointerCount - 1);
					yy = event.getY(pointerCount - 1);
					mSecondX = xx;
					mSecondY = yy;
					mOldCounts = pointerCount;
				} else {
					xx = event.getX(pointerCount - 1);
					yy = event.getY(pointerCount - 1);
					len1 = (float) getLength(mFirstX, mFirstY, mSecondX, mSecondY);
					len2 = (float) getLength(x, y, xx, yy);
					// The distance change relative to view width becomes an exponent of 20:
					// spreading the fingers by 100 px in a 1000 px view gives scale 0.1 and
					// multiplies zoom by about 1.35.
					scale = (float) ((len2 - len1) / v.getWidth());
					//图片缩小与放大
					zoom *=  (float) Math.pow(20d, scale);
					update();
					mSecondX = xx;
					mSecondY = yy;
				}
				
				this.mFirstX = x;
				this.mFirstY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			x = event.getX();
			y = event.getY();
			// Movement is measured from the original down point; the down was consumed here, so a
			// tap with no movement performs the click itself.
			final int dx = (int) (x - this.dFirstX);
			final int dy = (int) (y - this.dFirstY);
			//没有移动时交给点击处理
			if (dx == 0 && dy == 0) {
				return performClick();
			}
			break;
		}
		
		return true;
	}

	/**
	 * 两点之间的距离
	 */
	private double getLength(float x1, float y1, float x2, float y2) {
		return Math.sqrt(Math.pow(x1 - x2, 2f) + Math.pow(y1 - y2, 2f));
	}

}
