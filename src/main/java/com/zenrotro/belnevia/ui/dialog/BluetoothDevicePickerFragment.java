/*
 * Shows a list of the paired Bluetooth devices and passes the chosen name and address to the
 * target fragment, which must implement OnDeviceSelectedListener. Names and addresses are kept in
 * two parallel arrays indexed by list position. Both arrays are saved in the instance state and
 * reused when the dialog is re-created, instead of querying the adapter again.
 */
package com.zenrotro.belnevia.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrotro.belnevia.R;

import java.util.Set;

public class BluetoothDevicePickerFragment extends DialogFragment implements DialogInterface.OnClickListener
{
    private CharSequence[] names;
    private String[] addresses;

    public interface OnDeviceSelectedListener
    {
        void onDeviceSelected(String name, String address);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        OnDeviceSelectedListener deviceSelectedListener;
        try
        {
            // If the target is not a listener the cast fails and the click is ignored, and the
            // dialog stays open.
            deviceSelectedListener = (OnDeviceSelectedListener) getTargetFragment();
        }
        catch (ClassCastException e)
        {
            return;
        }

        // which is the list position, and it indexes both arrays because they were filled in the
        // same loop order.
        deviceSelectedListener.onDeviceSelected(names[which].toString(), addresses[which]);

        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.autodetect_devices);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dismiss();
            }
        });

        // After re-creation the saved arrays are used as they are, so the list does not reflect
        // pairings that changed in the meantime.
        if (savedInstanceState != null)
        {
            names  = savedInstanceState.getCharSequenceArray("names");
            addresses = savedInstanceState.getStringArray("addresses");
            builder.setItems(names, this);

            return builder.create();
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
        {
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            // With no adapter or no paired devices no items are set, and only the title and the
            // Cancel button are shown.
            if (pairedDevices != null && pairedDevices.size() > 0)
            {
                names = new CharSequence[pairedDevices.size()];
                addresses = new String[pairedDevices.size()];
                int n = 0;
                for (BluetoothDevice bt : pairedDevices)
                {
                    // A device whose name is unknown is listed by its address.
                    names[n] = bt.getName() != null ? bt.getName() : bt.getAddress();
                    addresses[n] = bt.getAddress();
                    n++;
                }
                builder.setItems(names, this);
            }
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // Arrays are saved only after they have been built; otherwise nothing is stored and the
        // next creation queries the adapter again.
        if (names != null && addresses != null)
        {
            state.putCharSequenceArray("names", names);
            state.putStringArray("addresses", addresses);
        }

        super.onSaveInstanceState(state);
    }

    public static final String TAG = BluetoothDevicePickerFragment.class.getName();
}
