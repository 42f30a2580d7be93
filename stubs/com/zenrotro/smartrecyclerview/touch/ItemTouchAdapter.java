// Stand-in for the maker's smartrecyclerview library: the adapter side of a drag, moving one item.
package com.zenrotro.smartrecyclerview.touch;

public interface ItemTouchAdapter {

    void onItemMove(int fromPosition, int toPosition);
}
