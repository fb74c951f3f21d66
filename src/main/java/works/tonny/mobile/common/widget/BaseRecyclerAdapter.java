package works.tonny.mobile.common.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of T: a subclass names the item layout and binds each item to
 * its RecyclerViewHolder; item clicks and long clicks go to the optional listeners.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {
    private final Context context;
    private List<T> data;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    /**
     * @param data the first items; null means none
     */
    public BaseRecyclerAdapter(Context context, List<T> data) {
        this.context = context;
        // A copy, so later changes to the caller's list cannot change the count behind the
        // RecyclerView's back.
        this.data = data == null ? new ArrayList<>() : new ArrayList<>(data);
    }

    public abstract int getItemLayoutId(int viewType);

    public abstract void bindData(RecyclerViewHolder holder, int position, T item);

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false: the RecyclerView adds the item view itself.
        View view = LayoutInflater.from(context).inflate(getItemLayoutId(viewType), parent, false);
        RecyclerViewHolder holder = new RecyclerViewHolder(view);
        view.setOnClickListener(v -> {
            // The position is read at click time, since items move after a delete; it is
            // NO_POSITION while a removal waits for layout.
            int position = holder.getAdapterPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(v, position);
            }
        });
        view.setOnLongClickListener(v -> {
            int position = holder.getAdapterPosition();
            // false without a listener, so the long click is not consumed.
            return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClick(v, position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        bindData(holder, position, data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public T getItem(int position) {
        // Throws IndexOutOfBoundsException outside 0 to getItemCount() - 1.
        return data.get(position);
    }

    /**
     * Replaces all items with a copy of the list (null clears them).
     */
    public void setData(List<T> list) {
        // A copy, for the same reason as in the constructor.
        data = list == null ? new ArrayList<>() : new ArrayList<>(list);
        notifyDataSetChanged();
    }

    /**
     * Adds the items at the end. A full change is announced, so that a list that says its size is
     * fixed (setHasFixedSize, inside a scroll view) is measured again and shows them.
     */
    public void append(List<T> list) {
        // Nothing to add: no refresh.
        if (list == null || list.isEmpty()) return;
        data.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Removes the item; the items after it are bound again, as their positions changed.
     */
    public void delete(int position) {
        // Out-of-range positions are ignored.
        if (position < 0 || position >= data.size()) return;
        data.remove(position);
        notifyItemRemoved(position);
        // With 5 items, deleting position 1 leaves 4 and rebinds positions 1 to 3, a count of 4 -
        // 1 = 3.
        notifyItemRangeChanged(position, data.size() - position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View itemView, int position);
    }
}
