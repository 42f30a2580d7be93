// Stand-in for the maker's smartrecyclerview library: an ItemTouchHelper callback that hands moves
// to an ItemTouchAdapter and selection/clearing to the SelectableViewHolder being dragged. Drags
// start from the row's drag handle, not from a long press.
package com.zenrotro.smartrecyclerview.touch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrotro.smartrecyclerview.SelectableViewHolder;

public class ItemTouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchAdapter adapter;
    private final int dragDirs;
    private final int swipeDirs;
    private boolean dragEnabled = true;

    public ItemTouchCallback(ItemTouchAdapter adapter, int dragDirs, int swipeDirs) {
        this.adapter = adapter;
        this.dragDirs = dragDirs;
        this.swipeDirs = swipeDirs;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(dragEnabled ? dragDirs : 0, swipeDirs);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof SelectableViewHolder) {
            ((SelectableViewHolder) viewHolder).onItemSelected();
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof SelectableViewHolder) {
            ((SelectableViewHolder) viewHolder).onItemCleared();
        }
    }
}
