package works.tonny.mobile.common.widget;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.common.Application;

/**
 * RecyclerView holder that caches the item's views by id and sets their text, image, visibility and
 * click listener.
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public RecyclerViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = views.get(viewId);
        // A missing id stores null. SparseArray.get gives null for it too, so such ids are looked
        // up again on each call.
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // The cast is unchecked. Using an id whose view is of another type throws
        // ClassCastException at the caller, e.g. setText on an ImageView.
        return (V) view;
    }

    public RecyclerViewHolder setText(int viewId, CharSequence text) {
        TextView view = getView(viewId);
        if (view != null) view.setText(text);
        return this;
    }

    /**
     * @param visibility View.VISIBLE, View.INVISIBLE or View.GONE
     */
    public RecyclerViewHolder setVisible(int viewId, int visibility) {
        View view = getView(viewId);
        if (view != null) view.setVisibility(visibility);
        return this;
    }

    /**
     * Loads the image of an absolute or server-relative url; the placeholder shows meanwhile, on error
     * and when the url is empty.
     */
    public RecyclerViewHolder setImage(int viewId, String url, int placeholderResId) {
        ImageView view = getView(viewId);
        if (view == null) return this;
        if (StringUtils.isBlank(url)) {
            // Clearing stops a pending load for a recycled row from later replacing the
            // placeholder.
            Glide.with(view).clear(view);
            view.setImageResource(placeholderResId);
        } else {
            Glide.with(view).load(Application.getUrl(url)).placeholder(placeholderResId).error(placeholderResId).into(view);
        }
        return this;
    }

    public RecyclerViewHolder setClickListener(int viewId, View.OnClickListener listener) {
        View view = getView(viewId);
        if (view != null) view.setOnClickListener(listener);
        return this;
    }
}
