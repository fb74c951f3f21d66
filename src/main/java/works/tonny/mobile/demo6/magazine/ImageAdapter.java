/*
 * Shows a grid of magazine covers, each cell holding an image and a name taken from a list of maps
 * with the keys "img" and "name". The adapter registers itself as the grid's scroll listener.
 * onScroll records the visible range, and onScrollStateChanged starts downloads for that range
 * only once scrolling stops. The first non-empty onScroll also starts them, because no idle event
 * arrives before the user scrolls. getView fills cells from the download cache or a placeholder.
 * Each ImageView is tagged with its URL, which lets showImage find the view and lets a download
 * callback skip a cell that has since been reused for another item.
 */
package works.tonny.mobile.demo6.magazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import works.tonny.mobile.common.http.ImageDownLoader;
import works.tonny.mobile.common.utils.ImageTools;
import works.tonny.mobile.demo6.R;

public class ImageAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    /**
     * 图片URL列表
     */
    private List<Map<String, String>> imageThumbUrls = new ArrayList<Map<String, String>>();
    /**
     * 第一张可见图片的下标
     */
    private int mFirstVisibleItem;
    /**
     * 一屏有多少张图片可见
     */
    private int mVisibleItemCount;
    /**
     * 记录是否刚打开程序，用于解决进入程序不滚动屏幕，不会下载图片的问题。
     */
    private boolean isFirstEnter = true;

    /**
     * Used for inflating nothing; only for building views and reading resources and screen
     * metrics.
     */
    private Context context;

    /**
     * Searched by URL tag in showImage to reach the ImageView of a visible item.
     */
    private GridView mGridView;

    /**
     * Replaces any scroll and item-click listener already set on the grid. The adapter is not
     * attached here, so the caller must still call setAdapter. The list starts empty, so getCount
     * is 0 until setData is called.
     */
    public ImageAdapter(Context context, GridView mGridView, AdapterView.OnItemClickListener mOnItemClickListener) {
        this.context = context;
        this.mGridView = mGridView;
        this.mGridView.setOnScrollListener(this);
        this.mGridView.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * 仅当GridView静止时才去下载图片
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the idle state triggers loading, so flinging through many rows starts no downloads
        // for cells that merely pass by.
        if (scrollState == SCROLL_STATE_IDLE) {
            showImage(mFirstVisibleItem, mVisibleItemCount);
        }
    }

    /**
     * @param data 设置图片URL
     */
    public void setData(List<Map<String, String>> data) {
        // Entries are copied into the adapter's own list, so later changes to the caller's list
        // are not seen; a null argument just empties the grid.
        imageThumbUrls.clear();
        if (data != null) {
            imageThumbUrls.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * 记录第一张图片和一屏图片数，并调用showImage()方法
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Kept so that onScrollStateChanged, which gets no range of its own, can load exactly the
        // cells on screen when scrolling stops.
        mFirstVisibleItem = firstVisibleItem;
        mVisibleItemCount = visibleItemCount;
        // 下载的任务应该由onScrollStateChanged里调用，但首次进入程序时onScrollStateChanged并不会调用，
        // 因此在这里为首次进入程序开启下载任务。
        if (isFirstEnter && visibleItemCount > 0) {
            // The visibleItemCount > 0 check matters because onScroll can fire while the list is
            // still empty; the flag is cleared only after a real range has been handed to
            // showImage.
            showImage(mFirstVisibleItem, mVisibleItemCount);
            isFirstEnter = false;
        }
    }

    @Override
    public int getCount() {
        return imageThumbUrls.size();
    }

    @Override
    public Object getItem(int i) {
        return imageThumbUrls.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id because items have no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TextView tv;
        ImageView imgView;
        // May be null when an item has no "img" key; such a cell gets its text but no image call.
        String url = imageThumbUrls.get(position).get("img");
        if (convertView == null) {
            // Cells are half the screen width and 1.325 times as tall, less 40 px; for a 1080 px
            // screen: width 540, height (int)(715.5 - 40) = 675, image 440 by (int)(715.5 - 130) =
            // 585.
            int width = context.getResources().getDisplayMetrics().widthPixels;

            width = width / 2;

            RelativeLayout cell = new RelativeLayout(context);
            cell.setLayoutParams(new RelativeLayout.LayoutParams(width, (int) (width * 1.325 - 40)));

            tv = new TextView(context);
            imgView = new ImageView(context);

            int imgWidth = width - 100;
            int imgHeight = (int) (width * 1.325 - 130);
            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
            lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The image is added before the text, so it is child 0 and the text is child 1; the
            // reuse branch below relies on this order.
            cell.addView(imgView, lparams);
            imgView.setId(position);
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams lparams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lparams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lparams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 20);
            cell.addView(tv, lparams2);
            view = cell;
        } else {
            view = convertView;
            // Child indexes follow the order the views were added when the cell was built.
            tv = (TextView) ((RelativeLayout) view).getChildAt(1);
            imgView = (ImageView) ((RelativeLayout) view).getChildAt(0);
        }
        tv.setText(imageThumbUrls.get(position).get("name"));
        // The tag is reset on every bind, including reused cells, so it always names the URL of
        // the item now shown.
        imgView.setTag(url);
        // 给ImageView设置一个Tag，保证异步加载图片时不会乱序
        if (url == null) {
            return view;
        }
        // When no cached bitmap is returned, the placeholder logo is shown until a download
        // started by showImage replaces it.
        Bitmap bitmap = ImageTools.showCacheBitmap(url);
        if (bitmap != null) {
            imgView.setImageBitmap(bitmap);
        } else {
            imgView.setImageDrawable(context.getResources().getDrawable(R.drawable.logo3, null));
        }
        return view;
    }

    /**
     * 为可见项下载并显示图片
     */
    private void showImage(int firstVisibleItem, int visibleItemCount) {
        // The range comes from the last onScroll call, so it covers the cells on screen at that
        // moment.
        for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
            String url = imageThumbUrls.get(i).get("img");
            if (url != null) {
                // Found by URL tag, so two visible items with the same URL resolve to the same
                // view, and a cell not yet bound yields null; its image is still downloaded and
                // cached for getView.
                final ImageView imageView = (ImageView) mGridView.findViewWithTag(url);
                if (imageView != null)
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.logo3));
                // The callback captures this particular view and sets the image only while the
                // view's tag still names this URL, so a cell recycled for another item meanwhile
                // keeps that item's image.
                ImageDownLoader.downloadImage(url, (bitmap, imageUrl) -> {
                    if (imageView != null && bitmap != null && url.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }
    }

}
