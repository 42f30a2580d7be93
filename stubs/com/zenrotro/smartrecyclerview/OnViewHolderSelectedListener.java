// Stand-in for the maker's smartrecyclerview library: told when a row's drag handle is touched,
// so that the listener can start dragging that row.
package com.zenrotro.smartrecyclerview;

import androidx.recyclerview.widget.RecyclerView;

public interface OnViewHolderSelectedListener {

    void onViewHolderSelected(RecyclerView.ViewHolder viewHolder);
}
