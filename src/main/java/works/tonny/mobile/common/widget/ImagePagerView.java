/*
 * Shows a list of images as swipeable pages, with a row of dot indicators along the bottom and an
 * optional five-second auto-advance. setEntity builds one empty LinearLayout per entry as a page
 * and one dot per entry, then init wires the adapter and page listener. Only three ImageZoomView
 * instances exist; they are handed out to pages by index mod 3 and moved from page to page as the
 * user swipes. The field last holds the selected index and is shared by the page listener, the
 * auto-scroll runnable, next, previous and getPosition. Bitmaps come from Cache or a Glide
 * preload, are kept on each ImageEntity, and are released on detach.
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

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import works.tonny.mobile.common.R;
import works.tonny.mobile.common.utils.Cache;
import works.tonny.mobile.common.utils.ImageTools;

/**
 * 图像切换view
 */
public class ImagePagerView extends FrameLayout {
    private ViewPaper viewPager;
    private Context context;
    /**
     * Page containers, one per entry; each holds at most one of the three zoom views at a time.
     */
    private LinearLayout[] imageView;
    private ImageZoomView zoomImageView;
    private OnChangeListener onChangeListener;
    private List<ImageEntity> entity;
    private PageChangeListener listener;
    private ImageZoomView prev, next;
    /**
     * Rotation order used by next(int): index 0 maps to zoomImageView, 1 to next, 2 to prev, 3
     * back to zoomImageView.
     */
    private ImageZoomView[] views;
    private String title;
    private View view;
    private boolean zoomable;
    private boolean autoScroll;
    private Handler handler;
    private Runnable autoScrollRunnable;
    private LinearLayout dotLayout;
    /**
     * Drawable ids for the selected and unselected dots; 0 means unset, and setEntity then
     * substitutes the white and gray circle defaults.
     */
    private int dotFImageId;
    private int dotBImageId;

    public int getGravityHorizontal() {
        return gravityHorizontal;
    }

    public void setGravityHorizontal(int gravityHorizontal) {
        this.gravityHorizontal = gravityHorizontal;
    }

    /**
     * Combined with BOTTOM for the dot row, but read only inside setEntity, so it must be set
     * before that call.
     */
    private int gravityHorizontal;

    public ImagePagerView(Context context) {
        super(context);
    }

    public ImagePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ImagePagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImagePagerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * html数组适配器
     */
    public void setWebviewEntity(ArrayList<Map<String, Object>> imageEntites, ImageView.ScaleType scaleType, boolean zoomable, boolean autoScroll) {
        // Each map must hold non-null "image", "url" and "title" values, since toString is called
        // on each. The intent data takes the title from setTitle, so setTitle should come first.
        ArrayList<ImageEntity> entities = new ArrayList<>();

        for (int i = 0; imageEntites != null && i < imageEntites.size(); i++) {
            String image = imageEntites.get(i).get("image").toString();
            String url = imageEntites.get(i).get("url").toString();
            Map<String, String> intentData = new HashMap<>();
            intentData.put("url", url);
            intentData.put("title", this.title);
            ImageEntity imageEntity = new ImageEntity(image, imageEntites.get(i).get("title").toString(), null, WebViewActivity.VIEW, intentData);
            entities.add(imageEntity);
        }
        // Whatever scale type and flags were passed, the pages use FIT_XY, no zooming and
        // auto-scroll.
        setEntity(entities, ImageView.ScaleType.FIT_XY, false, true);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the URL of the entry at the current position, read from last at click
                // time.
                ImageEntity entity = entities.get(getPosition());
                WebViewActivity.startActivity(context, entity.getIntentData().get("url"), title);
            }
        });
    }

    /**
     * 实体适配器
     */
    public void setEntity(List<ImageEntity> entity, ImageView.ScaleType scaleType, boolean zoomable, boolean autoScroll) {
        this.entity = entity;
        // A new list starts on its first page, so no page of an earlier list stays selected.
        last = -1;
        // Drops the pager and dot row of any earlier list before new ones are added.
        this.removeAllViews();
        imageView = new LinearLayout[entity.size()];
        // The three zoom views are created only once, so a later setEntity keeps the zoomable flag
        // and scale type from the first call.
        if (zoomImageView == null) {
            zoomImageView = new ImageZoomView(getContext());
            zoomImageView.setZoomable(zoomable);
            zoomImageView.setScaleType(scaleType);
        }
        if (prev == null) {
            prev = new ImageZoomView(getContext());
            prev.setZoomable(zoomable);
            prev.setScaleType(scaleType);
        }
        if (next == null) {
            next = new ImageZoomView(getContext());
            next.setZoomable(zoomable);
            next.setScaleType(scaleType);
        }
        this.views = new ImageZoomView[]{zoomImageView, next, prev};
        this.zoomable = zoomable;
        viewPager = new ViewPaper(getContext());
        // Index 0 keeps the pager beneath the dot row added next.
        this.addView(viewPager, 0);
        dotLayout = new LinearLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | gravityHorizontal;
        params.setMargins(10, 10, 10, 10);
        this.addView(dotLayout, params);

        dotFImageId = dotFImageId != 0 ? dotFImageId : R.drawable.ic_circle_white;
        dotBImageId = dotBImageId != 0 ? dotBImageId : R.drawable.ic_circle_gray;
        for (int i = 0; i < entity.size(); i++) {
            imageView[i] = new LinearLayout(this.getContext());
            ImageView point = new ImageView(getContext());
            // Dot 0 starts selected, matching the page that init loads first.
            if (i == 0) {
                point.setImageResource(dotFImageId);
            } else {
                point.setImageResource(dotBImageId);
            }
            LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            par.setMargins(5, 2, 5, 2);
            dotLayout.addView(point, par);
        }
        if (entity == null) {
            return;
        }
        init();
        if (autoScroll) {
            this.autoScroll = autoScroll;
            handler = new Handler();
            autoScrollRunnable = new Runnable() {
                @Override
                public void run() {
                    // Wraps to the first page after the last; with 4 entries, last 3 goes to 0,
                    // otherwise last 1 goes to 2.
                    if (last >= entity.size() - 1) {
                        viewPager.setCurrentItem(0);
                    } else {
                        viewPager.setCurrentItem(last + 1);
                    }
                }
            };
            // Posted once here; the cycle continues only because onPageSelected reposts it after
            // each page change.
            handler.postDelayed(autoScrollRunnable, 5000);
        }
    }

    /**
     * Keeps only pages near currentItem populated, loads the selected page, then fills the
     * neighbour in the direction of travel. Example with 10 entries, last 3, currentItem 4: page 6
     * is cleared, page 4 is filled if empty, and since 3 < 4 page 5 is filled with views[2]. Three
     * zoom views are enough because pages i-1, i and i+1 always fall on different mod-3 slots.
     */
    void initImage(final int currentItem) {
        if (entity != null && entity.size() > currentItem) {
            ImageEntity imageEntity = entity.get(currentItem);
            // Page 2 does not clear page 0; clearing starts from currentItem 3.
            if (currentItem > 2) {
                if (imageView[currentItem - 2].getChildCount() > 0) {
                    imageView[currentItem - 2].removeAllViews();
                }
            }
            if (currentItem < entity.size() - 2) {
                if (imageView[currentItem + 2].getChildCount() > 0) {
                    imageView[currentItem + 2].removeAllViews();
                }
            }
            if (imageView[currentItem].getChildCount() == 0) {
                setImageResource(imageEntity, imageView[currentItem], next(currentItem), currentItem);
            }
            // Must run before the caller updates last, since comparing with the old last is what
            // tells forward from backward. On the first call last is -1, so page 1 is filled.
            if (last < currentItem) {
                if (currentItem < entity.size() - 1) {
                    setImageResource(entity.get(currentItem + 1), imageView[currentItem + 1], next(currentItem + 1), currentItem + 1);
                }
            } else {
                if (currentItem > 0) {
                    setImageResource(entity.get(currentItem - 1), imageView[currentItem - 1], next(currentItem - 1), currentItem - 1);
                }
            }
            // Marks page 0 as selected after the first load, which also makes getPosition return
            // 0.
            if (last < 0) {
                last = 0;
            }
            if (this.onChangeListener != null) {
                this.onChangeListener.onChange(imageEntity);
            }
        }
    }

    /**
     * Selected page index; -1 before any list is loaded and stays -1 for an empty list.
     */
    int last = -1;

    public interface OnChangeListener {
        void onChange(ImageEntity index);
    }

    /**
     * Picks the shared zoom view for a page by index mod 3; page 5 gets views[2], which is prev.
     */
    public ImageZoomView next(int currentItem) {
        return views[currentItem % 3];
    }

    private void setImageResource(final ImageEntity imageEntity, LinearLayout imageView, final ImageZoomView imageZoomView, final int currentItem) {
        Resources res = getResources();
        // The empty drawable is shown first, so a page never keeps the previous entry's image
        // while loading.
        if (!imageEntity.isLoaded()) {
            imageZoomView.setImage(BitmapFactory.decodeResource(res,
                    R.drawable.empty));
            Bitmap bitmap = Cache.getExtInstance().getBitmap(imageEntity.getPath());
            if (bitmap != null) {
                // A cache hit stores the bitmap but leaves the loaded flag unset, so this path
                // goes through Cache again each time.
                imageEntity.setBitmap(bitmap);
                imageZoomView.setImage(bitmap);
            } else {
                // Glide uses the Context given to setContext, not the view's own Context.
                Glide.with(context).load(imageEntity.getPath())
                        .error(R.drawable.empty)
                        .placeholder(R.drawable.empty)
                        .fallback(R.drawable.empty)
                        .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide apply its error drawable itself.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        Cache.getExtInstance().cache(imageEntity.getPath(), resource);
                        Bitmap bitmap = ImageTools.drawableToBitmap(resource);
                        imageZoomView.setImage(bitmap);
                        imageEntity.setBitmap(bitmap);
                        imageEntity.setLoaded(true);
                        // Returning true means the listener has consumed the resource, and the
                        // image reaches the page only through setImage here.
                        return true;
                    }
                }).preload();
            }
        } else {
            imageZoomView.setImage(imageEntity.getBitmap());
        }
        // The zoom view may still sit in another page's container; that container holds only this
        // view, so clearing it detaches the view and empties that page.
        ViewGroup parent = (ViewGroup) imageZoomView.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        imageView.addView(imageZoomView, 0,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        System.gc();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.entity == null) {
            return;
        }
        // Releases the bitmaps and marks each entry unloaded; the list itself, the caller's own
        // list passed to setEntity, is kept for when the view is attached again.
        for (ImageEntity entity : this.entity) {
            // Entries with no bitmap keep their loaded flag as it was.
            if (entity.getBitmap() != null) {
                entity.setBitmap(null);
                entity.setLoaded(false);
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Hiding the window stops the pending advance; showing it again restarts the five-second
        // delay. handler is null unless auto-scroll was turned on.
        if (visibility == GONE || visibility == INVISIBLE) {
            if (handler != null) {
                handler.removeCallbacks(autoScrollRunnable);
                return;
            }
        }
        if (handler != null) {
            handler.postDelayed(autoScrollRunnable, 5000);
        }
    }

    private void init() {
        this.listener = new PageChangeListener(viewPager, this.entity);
        // Page 0 is filled before the adapter is set, so its container already holds a zoom view
        // when the pager first asks for it.
        initImage(0);
        ImageViewPaperAdapter adapter = new ImageViewPaperAdapter(imageView);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(listener);
    }


    /**
     * 下一个
     */
    public void next() {
        // Stops at the last page, unlike auto-scroll, which wraps around.
        if (last < this.entity.size() - 1) {
            viewPager.setCurrentItem(last + 1);
        }
    }

    /**
     * 上一个
     */
    public void previous() {
        // Does nothing on the first page or before any list is loaded, when last is -1 or 0.
        if (last > 0) {
            viewPager.setCurrentItem(last - 1);
        }
    }

    public void initView() {

    }

    /**
     * viewpaper适配器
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
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // Removing the container lets instantiateItem add the same LinearLayout again when the
            // page comes back.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A container that still has a parent is returned as is, so it is never added twice.
            if (imageView[position] != null && imageView[position].getParent() == null) {
                container.addView(imageView[position], new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            return imageView[position];
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The page key is the container view itself, so identity is the whole test.
            return arg0 == arg1;
        }

    }

    /**
     * 当前显示的位置
     */
    public int getPosition() {
        return last;
    }

    /**
     * 设置加载图片和打开网页所用的Context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        private List<ImageEntity> entity;
        private TextView textView;
        private ViewPager viewPager;

        public PageChangeListener(ViewPager viewPager, List<ImageEntity> entity) {
            this.viewPager = viewPager;
            this.entity = entity;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // Forces a redraw of the pager on every scroll step.
            viewPager.invalidate();
        }

        @Override
        public void onPageSelected(int arg0) {
            // Greys the dot of the previously selected page, then whitens the new one, before last
            // is updated.
            ImageView point = (ImageView) dotLayout.getChildAt(last);
            point.setImageResource(dotBImageId);
            point = (ImageView) dotLayout.getChildAt(arg0);
            point.setImageResource(dotFImageId);
            // Called while last still holds the old index, which initImage needs to pick the
            // direction; last is set only afterwards.
            initImage(arg0);
            last = arg0;
            if (autoScroll) {
                // Restarts the five-second wait after every page change, manual swipes included.
                handler.removeCallbacks(autoScrollRunnable);
                handler.postDelayed(autoScrollRunnable, 5000);
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Forwards the listener to the three zoom views, not to this frame. views is set only in
        // setEntity, so this must be called after it.
        for (ImageZoomView view : this.views) {
            view.setOnClickListener(listener);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // No position is saved, so the pager state is not restored from here.
        return super.onSaveInstanceState();
    }

    public int getDotFImageId() {
        return dotFImageId;
    }

    public void setDotFImageId(int dotFImageId) {
        // Takes effect for dots only on the next setEntity and the next page selection; passing 0
        // falls back to the default at setEntity.
        this.dotFImageId = dotFImageId;
    }

    public int getDotBImageId() {
        return dotBImageId;
    }

    public void setDotBImageId(int dotBImageId) {
        this.dotBImageId = dotBImageId;
    }

}
