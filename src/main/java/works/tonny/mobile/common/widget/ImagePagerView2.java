/*
 * Shows a list of ImageEntity images as swipeable pages in a ViewPager subclass, with a row of dot
 * indicators along the bottom and optional auto-scrolling. setEntity builds one LinearLayout
 * container and one dot per entry, then init wires the adapter and the page listener and loads
 * page 0. Only three ZoomableImageView instances exist; initImage moves them between containers by
 * page index modulo 3, loads the current page and one neighbour, and empties containers two pages
 * away. The field last holds the selected page and is shared by the page listener, the auto-scroll
 * runnable, next, previous and getPosition.
 */
package works.tonny.mobile.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.R;
import works.tonny.mobile.common.utils.Cache;
import works.tonny.mobile.common.utils.ImageTools;

public class ImagePagerView2 extends FrameLayout {
    private OnChangeListener onChangeListener;
    private String title;
    private Handler handler;
    private Runnable scrollRunnable;
    private boolean autoScroll;

    /**
     * Replaces the context used for Glide loads and for starting WebViewActivity; the constructors
     * set it to the view's own context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    private Context context;

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Each map must hold non-null image, title and url values, since each is read with toString.
     * The title field is copied into each entry's params when this runs, so setTitle has to come
     * first. setEntity is then called with FIT_XY, zoom off and auto-scroll on.
     */
    public void setWebviewEntity(ArrayList<Map<String, Object>> list, ImageView.ScaleType scaleType, boolean
            autoScale, boolean autoScroll) {
        List<ImageEntity> dataList = new ArrayList<>();
        for (int i = 0; list != null && i < list.size(); i++) {
            String path = list.get(i).get("image").toString();
            String url = list.get(i).get("url").toString();
            final Map<String, String> params = new HashMap<>();
            params.put("url", url);
            params.put("title", title);
            dataList.add(new ImageEntity(path, list.get(i).get("title").toString(), null, WebViewActivity.VIEW, params));
        }
        setEntity(dataList, ImageView.ScaleType.FIT_XY, false, true);

        // A click on any page opens WebViewActivity with the url of the page at getPosition and
        // the title field as it is at click time.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startActivity(context, dataList.get(getPosition()).getIntentData().get
                        ("url"), title);
            }
        });
    }

    /**
     * An index in this list matches the page index, the container index in imageView and the dot
     * index in dotLayout.
     */
    private List<ImageEntity> entity;

    public ImagePagerView2(Context context) {
        super(context);
        this.context = context;
    }

    public ImagePagerView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ImagePagerView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public ImagePagerView2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    /**
     * Must run before setOnClickListener, next or previous, which use the views, pager and list
     * created here. Dot images and gravityHorizontal are read here, so their setters only take
     * effect on a later call.
     */
    public void setEntity(List<ImageEntity> entity, ImageView.ScaleType scaleType, boolean autoScale, boolean
            autoScroll) {
        this.entity = entity;
        // A new list starts on its first page, so no page of an earlier list stays selected.
        last = -1;
        removeAllViews();
        imageView = new LinearLayout[entity.size()];
        // The three page views are created once and reused on later calls, so scaleType and
        // autoScale only take effect the first time.
        if (this.zoomImageView == null) {
            this.zoomImageView = new ZoomableImageView(getContext());
            if (autoScale) this.zoomImageView.enable();
            this.zoomImageView.setScaleType(scaleType);
        }
        if (this.prev == null) {
            this.prev = new ZoomableImageView(getContext());
            if (autoScale) this.prev.enable();
            this.prev.setScaleType(scaleType);
        }
        if (this.next == null) {
            this.next = new ZoomableImageView(getContext());
            if (autoScale) this.next.enable();
            this.next.setScaleType(scaleType);
        }

        // The order sets which view next(i) hands out: page 0 gets zoomImageView, page 1 next,
        // page 2 prev, and page 3 zoomImageView again.
        this.views = new ZoomableImageView[]{this.zoomImageView, this.next, this.prev};
        this.zoomable = autoScale;
        this.viewPaper = new ViewPaper(getContext());
        // Index 0 keeps the pager beneath the dot row that is added after it.
        addView(this.viewPaper, 0);

        dotLayout = new LinearLayout(getContext());
        LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.BOTTOM | gravityHorizontal;
        p.setMargins(10, 10, 10, 10);
        addView(dotLayout, p);
        // Zero means unset, so the white and gray circles are used unless the setters chose other
        // drawables.
        dotFImageId = dotFImageId != 0 ? dotFImageId : R.drawable.ic_circle_white;
        dotBImageId = dotBImageId != 0 ? dotBImageId : R.drawable.ic_circle_gray;
        // Dot i stands for page i; the first starts highlighted because the pager starts on page
        // 0.
        for (int i = 0; i < entity.size(); i++) {
            imageView[i] = new LinearLayout(getContext());
            ImageView img = new ImageView(getContext());
            if (i == 0) img.setImageResource(dotFImageId);
            else img.setImageResource(dotBImageId);
            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            p2.setMargins(5, 2, 5, 2);
            dotLayout.addView(img, p2);
        }
        if (entity == null) return;
        init();

        if (autoScroll) {
            this.autoScroll = autoScroll;
            handler = new Handler();
            // Advances one page and wraps to 0 after the last one. The runnable does not post
            // itself again; the next post comes from onPageSelected, which runs when
            // setCurrentItem changes the page.
            scrollRunnable = new Runnable() {
                @Override
                public void run() {
                    if (last >= entity.size() - 1)
                        viewPaper.setCurrentItem(0);
                    else viewPaper.setCurrentItem(last + 1);
                }
            };
            // The first automatic move comes after 5 s; later ones come 8 s after each page
            // selection.
            handler.postDelayed(scrollRunnable, 5000);
        }

    }

    public void initView() {

    }

    private PageChangeListener listener;
    private ViewPaper viewPaper;
    /**
     * One container per page, handed to the adapter; a container is empty unless it currently
     * holds one of the three shared views.
     */
    private LinearLayout[] imageView;
    /**
     * Shared page views, picked by page index modulo 3 in next(int).
     */
    private ZoomableImageView[] views;
    private int dotFImageId;
    private int dotBImageId;
    private int gravityHorizontal;
    private LinearLayout dotLayout;
    private ZoomableImageView zoomImageView;
    private ZoomableImageView prev;
    private ZoomableImageView next;
    private boolean zoomable;
    private View view;

    /**
     * Keeps a small window of pages around position filled. Containers two pages back and two
     * ahead are emptied so their shared view can be reused. The page itself is then filled if it
     * is empty, and one neighbour is preloaded in the direction of travel, judged by comparing
     * position with last, which callers update only afterwards. Example with five pages on first
     * load: last is -1, container 2 is emptied, page 0 gets views[0], page 1 gets views[1], and
     * last becomes 0.
     */
    void initImage(int position) {
        if (this.entity == null) return;
        if (this.entity.size() - 1 < position) return;

        ImageEntity imageEntity = this.entity.get(position);
        if (position > 2) {
            if (this.imageView[position - 2].getChildCount() > 0)
                this.imageView[position - 2].removeAllViews();
        }
        if (position < this.entity.size() - 2) {
            if (this.imageView[position + 2].getChildCount() > 0)
                this.imageView[position + 2].removeAllViews();
        }
        if (this.imageView[position].getChildCount() == 0)
            setImageResource(imageEntity, this.imageView[position], next(position), position);
        // last below position covers both forward moves and the first load, when last is -1.
        if (last < position) {
            if (position < this.entity.size() - 1) {
                setImageResource(this.entity.get(position + 1), this.imageView[position + 1], next(position + 1), position + 1);
            }
        } else {
            if (position > 0) {
                setImageResource(this.entity.get(position - 1), this.imageView[position - 1], next(position - 1),
                        position - 1);
            }
        }
        // On the first load nothing else sets last, so it becomes 0 here and the dot swap in
        // onPageSelected has a valid old index.
        if (last < 0)
            last = 0;
        if (this.onChangeListener != null)
            this.onChangeListener.onChange(imageEntity);
    }

    /**
     * Three views are enough because initImage empties containers two pages away before a view is
     * reused; for page 7 this returns views[1].
     */
    public ZoomableImageView next(int i) {
        return this.views[i % 3];
    }

    /**
     * Puts v into container and shows the entry's image. An entry not yet loaded first shows the
     * empty drawable, then the ext cache bitmap if there is one, otherwise a Glide load whose
     * listener caches the drawable, converts it to a bitmap, stores it on the entry and marks the
     * entry loaded.
     */
    private void setImageResource(final ImageEntity imageEntity, LinearLayout container, final ZoomableImageView v,
                                  final int i) {
        Resources r = getResources();
        Bitmap bmp;

        Log.info("111111111111111; " + imageEntity.getPath() + " " + imageEntity.isLoaded());
        // 移除已有的view
        ViewGroup vg = (ViewGroup) v.getParent();
        // A view can have only one parent, so v is taken out of the container it held before; that
        // container shows nothing until initImage fills it again.
        if (vg != null) vg.removeAllViews();

        container.addView(v, 0, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (!imageEntity.isLoaded()) {
            v.setImageBitmap(BitmapFactory.decodeResource(r, R.drawable.empty));
            bmp = Cache.getExtInstance().getBitmap(imageEntity.getPath());
            if (bmp != null) {
                imageEntity.setBitmap(bmp);
                v.setImageBitmap(bmp);
                // This path returns before System.gc and leaves the entry's loaded flag as it was.
                return;
            } else {
                RequestOptions requestOptions = new RequestOptions().
                        error(R.drawable.empty).
                        placeholder(R.drawable.empty).
                        fallback(R.drawable.empty);
                Glide.with(context).load(imageEntity.getPath()).apply(requestOptions).addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        // Returning false lets Glide put the error drawable into the view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource
                            dataSource, boolean isFirstResource) {
                        Cache.getExtInstance().cache(imageEntity.getPath(), resource);
                        Bitmap b = ImageTools.drawableToBitmap(resource);
                        v.setImageBitmap(b);
                        imageEntity.setBitmap(b);
                        imageEntity.setLoaded(true);
                        // Returning true keeps Glide from setting the drawable on the target
                        // itself, since the bitmap was already set above.
                        return true;
                    }
                }).into(v);
            }
        } else {
            v.setImageBitmap(imageEntity.getBitmap());
        }
        System.gc();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Cached bitmaps are dropped and entities marked unloaded on detach; the list passed to
     * setEntity is kept, so the pages and their clicks still work when the view is attached again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (entity == null) return;
        for (ImageEntity entity : this.entity) {
            if (entity.getBitmap() != null) {
                entity.setBitmap(null);
                entity.setLoaded(false);
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Auto-scroll stops while the window is hidden and restarts 5 s after it is shown again;
        // handler exists only after setEntity ran with auto-scroll on.
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            if (handler != null) {
                handler.removeCallbacks(scrollRunnable);
            }
        } else {
            if (handler != null) {
                handler.postDelayed(scrollRunnable, 5000);
            }
        }
    }

    /**
     * The first image is loaded before the adapter is set, so page 0's container already holds its
     * view when the adapter first adds it.
     */
    private void init() {
        this.listener = new PageChangeListener(viewPaper, this.entity);
        initImage(0);
        this.viewPaper.setAdapter(new ImageViewPaperAdapter(this.imageView));
        this.viewPaper.addOnPageChangeListener(listener);
    }

    /**
     * Moves one page forward from last without wrapping; the page change then runs onPageSelected.
     */
    public void next() {
        if (last < (entity.size() - 1))
            this.viewPaper.setCurrentItem(last + 1);
    }

    /**
     * Moves one page back from last and does nothing on page 0.
     */
    public void previous() {
        if (last > 0)
            this.viewPaper.setCurrentItem(last - 1);
    }

    /**
     * Serves the fixed container array: page i is imageView[i], which is also its own key object,
     * so isViewFromObject compares by identity.
     */
    static class ImageViewPaperAdapter extends PagerAdapter {
        private LinearLayout[] imageView;

        public ImageViewPaperAdapter(LinearLayout[] imageView) {
            this.imageView = imageView;
        }

        @Override
        public int getCount() {
            return imageView.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A container that already has a parent is not added again, since addView rejects a
            // child that has one.
            if (imageView[position] != null) {
                if (imageView[position].getParent() == null) {
                    container.addView(imageView[position], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
                            .MATCH_PARENT));
                }
            }
            return imageView[position];
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * 页面切换监听类
     *
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        private ViewPager viewPager;
        private TextView textView;
        private List<ImageEntity> entity;

        public PageChangeListener(ViewPager viewPager, List<ImageEntity> entity) {
            this.viewPager = viewPager;
            this.entity = entity;

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // Redraws the pager on each scroll step.
            this.viewPager.invalidate();
        }

        /**
         * Moves the highlight from dot last to dot i, reloads around page i, then restarts the
         * auto-scroll delay so the next automatic move comes 8 s after any page change.
         */
        @Override
        public void onPageSelected(int i) {
            ((ImageView) dotLayout.getChildAt(last)).setImageResource(dotBImageId);
            ((ImageView) dotLayout.getChildAt(i)).setImageResource(dotFImageId);
            // initImage runs before last is updated so it can compare the new page with the old
            // one to pick which neighbour to preload.
            initImage(i);
            last = i;
            if (autoScroll) {
                handler.removeCallbacks(scrollRunnable);
                handler.postDelayed(scrollRunnable, 8000);
            }
        }

    }

    /**
     * Selected page index, -1 before the first load of a list; read by the auto-scroll runnable,
     * next, previous and the click handling.
     */
    int last = -1;

    public int getPosition() {
        return this.last;
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Clicks go to the three shared page views, not to this layout; views exists only after
     * setEntity, so this has to be called afterwards.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        for (ZoomableImageView v : this.views) {
            v.setOnClickListener(l);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    public int getDotFImageId() {
        return dotFImageId;
    }

    public void setDotFImageId(int dotFImageId) {
        this.dotFImageId = dotFImageId;
    }

    public int getDotBImageId() {
        return dotBImageId;
    }

    public void setDotBImageId(int dotBImageId) {
        this.dotBImageId = dotBImageId;
    }

    public int getGravityHorizontal() {
        return gravityHorizontal;
    }

    /**
     * Combined with Gravity.BOTTOM for the dot row when setEntity runs.
     */
    public void setGravityHorizontal(int gravityHorizontal) {
        this.gravityHorizontal = gravityHorizontal;
    }

    /**
     * Receives the entry of each page that initImage loads as the current page.
     */
    public interface OnChangeListener {
        void onChange(ImageEntity entity);
    }
}
