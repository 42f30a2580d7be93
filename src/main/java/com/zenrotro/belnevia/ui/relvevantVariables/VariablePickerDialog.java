/*
 * Shows a titled list of RelevantVariable items in an alert dialog and reports the key of the
 * tapped item, with the request code it was created with, to a listener. newInstance stores the
 * list and code in the fragment arguments, and onCreateDialog reads them back each time the dialog
 * is built, so they survive the fragment being recreated. onClick then looks up the item by
 * position in that same adapter and picks which object receives the callback.
 */
package com.zenrotro.belnevia.ui.relvevantVariables;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.zenrotro.belnevia.R;

import java.util.ArrayList;

public class VariablePickerDialog extends DialogFragment implements DialogInterface.OnClickListener {

	public static final String TAG = VariablePickerDialog.class.getName();
	
	/**
	 * Interface indicating that an item was selected
	 */
	public interface OnVariableSelectedListener {
		/**
		 * Called when the user selects a variable
		 * @param requestCode the request code given to the dialog
		 * @param key of the item
		 */
		void onVariableSelected(int requestCode, String key);
	}
	
	/**
	 * The adapter which contains the data source
	 */
	private ArrayAdapter<RelevantVariable> adapter;

	/**
	 * Internal request code used to reference this particular widget
	 */
	private int requestCode;
	
	/**
	 * Create an instance
	 *
	 * @param requestCode to return
	 * @param items to choose
	 */
	public static VariablePickerDialog newInstance(int requestCode, ArrayList<RelevantVariable> items) {
		VariablePickerDialog instance = new VariablePickerDialog();
		Bundle args = new Bundle();
		// The argument keys "vars" and "req" must match the ones read back in onCreateDialog.
		args.putParcelableArrayList("vars", items);
		args.putInt("req", requestCode);
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Called when an item is clicked
	 *
	 * @param dialog that contains the click
	 * @param which item was clicked
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		RelevantVariable selection = adapter.getItem(which);
		
		// Since dialog fragments can also be shown from non-fragment contexts, we need to
		// be clear on where to send the callback
		OnVariableSelectedListener target = (OnVariableSelectedListener) getTargetFragment();
		// The target fragment wins, and the hosting activity is used only when there is none.
		// Whichever is chosen must implement OnVariableSelectedListener, or the cast throws
		// ClassCastException.
		if (target == null) {
			target = (OnVariableSelectedListener) getActivity();
		}
		if (selection != null && target != null) {
			target.onVariableSelected(requestCode, selection.getKey());
		}
	}
	
	/**
	 * Called to create the dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.relevant_variable_title);
		ArrayList<RelevantVariable> items = getArguments().getParcelableArrayList("vars");
		// requestCode is set here rather than in newInstance, so onClick relies on onCreateDialog
		// having run first.
		requestCode = getArguments().getInt("req");
		if (items == null) {
			items = new ArrayList<>(); // be defensive against missing arguments
		}
		// The list shows each item's toString, which is its display name, while onClick hands back
		// its key.
		adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items);
		builder.setAdapter(adapter, this);
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
}
