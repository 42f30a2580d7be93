// Stand-in for the maker's smartrecyclerview library: a RecyclerView with item click listeners
// and ListView's CHOICE_MODE_MULTIPLE_MODAL: a long press starts an action mode and checks the
// row, taps then toggle rows, and the mode ending clears them. Checked rows are shown activated.
package com.zenrotro.smartrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

public class SmartRecycleView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView view, View clickedView, int position);

        void onItemLongClick(RecyclerView view, View clickedView, int position);
    }

    /**
     * Passes the action mode calls on to the MultiChoiceModeListener and clears the checked rows
     * when the mode ends.
     */
    private class ChoiceModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return multiChoiceModeListener != null && multiChoiceModeListener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return multiChoiceModeListener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return multiChoiceModeListener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            multiChoiceModeListener.onDestroyActionMode(mode);
            actionMode = null;
            checkedItems.clear();
            updateActivated();
        }
    }

    private final SparseBooleanArray checkedItems = new SparseBooleanArray();
    private int choiceMode = ListView.CHOICE_MODE_NONE;
    private MultiChoiceModeListener multiChoiceModeListener;
    private OnItemClickListener onItemClickListener;
    private ActionMode actionMode;

    public SmartRecycleView(Context context) {
        super(context);
        init();
    }

    public SmartRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmartRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // Every row gets the click listeners while it is attached.
    private void init() {
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(SmartRecycleView.this::onRowClick);
                view.setOnLongClickListener(SmartRecycleView.this::onRowLongClick);
                int position = getChildAdapterPosition(view);
                view.setActivated(position != NO_POSITION && checkedItems.get(position));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
            }
        });
    }

    public void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;
    }

    public void setMultiChoiceModeListener(MultiChoiceModeListener listener) {
        multiChoiceModeListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public SparseBooleanArray getCheckedItemPositions() {
        return checkedItems;
    }

    private void onRowClick(View view) {
        int position = getChildAdapterPosition(view);
        if (position == NO_POSITION) {
            return;
        }
        if (actionMode != null) {
            setItemChecked(position, !checkedItems.get(position));
            // As in a ListView, unchecking the last row ends the mode.
            if (actionMode != null && checkedItems.size() == 0) {
                actionMode.finish();
            }
        } else if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, view, position);
        }
    }

    private boolean onRowLongClick(View view) {
        int position = getChildAdapterPosition(view);
        if (position == NO_POSITION) {
            return false;
        }
        if (choiceMode == ListView.CHOICE_MODE_MULTIPLE_MODAL && actionMode == null) {
            actionMode = startActionMode(new ChoiceModeCallback());
            if (actionMode != null) {
                setItemChecked(position, true);
                return true;
            }
        }
        if (onItemClickListener != null) {
            onItemClickListener.onItemLongClick(this, view, position);
            return true;
        }
        return false;
    }

    private void setItemChecked(int position, boolean checked) {
        if (checked) {
            checkedItems.put(position, true);
        } else {
            checkedItems.delete(position);
        }
        updateActivated();
        if (actionMode != null && multiChoiceModeListener != null) {
            long id = getAdapter() != null ? getAdapter().getItemId(position) : NO_ID;
            multiChoiceModeListener.onItemStateChanged(actionMode, position, id, checked);
        }
    }

    // Shows the checked rows as activated.
    private void updateActivated() {
        for (int index = 0; index < getChildCount(); ++index) {
            View child = getChildAt(index);
            int position = getChildAdapterPosition(child);
            child.setActivated(position != NO_POSITION && checkedItems.get(position));
        }
    }
}
