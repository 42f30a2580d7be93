// Stand-in for the maker's smartrecyclerview library: the action mode callback of a
// SmartRecycleView in ListView.CHOICE_MODE_MULTIPLE_MODAL, told of every row checked or unchecked.
package com.zenrotro.smartrecyclerview;

import android.view.ActionMode;

public interface MultiChoiceModeListener extends ActionMode.Callback {

    void onItemStateChanged(ActionMode mode, int position, long id, boolean checked);
}
