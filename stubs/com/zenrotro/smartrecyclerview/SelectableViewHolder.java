// Stand-in for the maker's smartrecyclerview library: a row of a SelectableRecyclerAdapter. A touch
// on the row's drag handle reports the row to the adapter's OnViewHolderSelectedListener.
package com.zenrotro.smartrecyclerview;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SelectableViewHolder extends RecyclerView.ViewHolder {
    protected SelectableRecyclerAdapter adapter;

    public SelectableViewHolder(SelectableRecyclerAdapter adapter, View itemView, int dragHandleId) {
        super(itemView);
        this.adapter = adapter;

        View dragHandle = itemView.findViewById(dragHandleId);
        if (dragHandle != null) {
            dragHandle.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    this.adapter.onViewHolderSelected(this);
                }
                return false;
            });
        }
    }

    protected abstract void bind(int position);

    /**
     * Called when the row is picked up for a drag.
     */
    public abstract void onItemSelected();

    /**
     * Called when the drag of the row is over.
     */
    public abstract void onItemCleared();
}
