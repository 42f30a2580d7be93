// Stand-in for the maker's smartrecyclerview library: a RecyclerView adapter over a list of items,
// updated with DiffUtil, whose rows can be dragged to a new place.
package com.zenrotro.smartrecyclerview;

import android.content.Context;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrotro.smartrecyclerview.touch.ItemTouchAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableRecyclerAdapter<T, VH extends SelectableViewHolder> extends RecyclerView.Adapter<VH>
        implements ItemTouchAdapter {

    /**
     * Base of the DiffUtil callbacks of createDiffCallback: the two lists and their sizes.
     */
    public abstract class ListDiffCallback extends DiffUtil.Callback {
        protected final List<T> oldItems;
        protected final List<T> newItems;

        public ListDiffCallback(List<T> oldItems, List<T> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }
    }

    private final Context context;
    private final List<T> items = new ArrayList<>();
    private OnViewHolderSelectedListener clickListener;

    public SelectableRecyclerAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The item at the position, or null outside the list.
     */
    public T getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    /**
     * Replaces the items and tells the observers what changed, as createDiffCallback decides.
     */
    public void updateItems(List<T> newItems) {
        List<T> oldItems = new ArrayList<>(items);
        List<T> updated = new ArrayList<>(newItems);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(createDiffCallback(oldItems, updated));
        items.clear();
        items.addAll(updated);
        result.dispatchUpdatesTo(this);
    }

    public void clearItems() {
        int count = items.size();
        items.clear();
        notifyItemRangeRemoved(0, count);
    }

    public void setClickListener(OnViewHolderSelectedListener listener) {
        clickListener = listener;
    }

    public void registerObserver(RecyclerView.AdapterDataObserver observer) {
        registerAdapterDataObserver(observer);
    }

    public void unregisterObserver(RecyclerView.AdapterDataObserver observer) {
        unregisterAdapterDataObserver(observer);
    }

    protected abstract DiffUtil.Callback createDiffCallback(List<T> oldItems, List<T> newItems);

    // A touch on a row's drag handle.
    void onViewHolderSelected(RecyclerView.ViewHolder viewHolder) {
        if (clickListener != null) {
            clickListener.onViewHolderSelected(viewHolder);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Moves the item to its new place in the list and tells the observers.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }
}
