/*
 * Holds the name and IP text views of one device row and fills them from the adapter item at the
 * bound position.
 */
package com.zenrotro.belnevia.ui.devicelist;

import android.view.View;
import android.widget.TextView;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.smartrecyclerview.SelectableRecyclerAdapter;
import com.zenrotro.smartrecyclerview.SelectableViewHolder;

public class DeviceViewHolder extends SelectableViewHolder
{
    private TextView nameView;
    private TextView ipView;


    public DeviceViewHolder(SelectableRecyclerAdapter adapter, View itemView)
    {
        // R.id.reorder is passed to the base holder together with the adapter and the row view.
        super(adapter, itemView, R.id.reorder);

        nameView = itemView.findViewById(R.id.textViewName);
        ipView = itemView.findViewById(R.id.textViewIp);
    }

    @Override
    protected void bind(int pos)
    {
        Device device = (Device) adapter.getItem(pos);
        // A null item leaves the views showing whatever text they held from an earlier bind.
        if (device != null)
        {
            nameView.setText(device.getName());
            // That exact address is shown as a dash, and any other IP is shown as stored.
            if (device.getIp().equals("255.255.255.255"))
                ipView.setText("-");
            else
                ipView.setText(device.getIp());
        }
    }

    /**
     * Selecting or clearing the row has no visible effect.
     */
    @Override
    public void onItemSelected()
    {
    }

    @Override
    public void onItemCleared()
    {
    }
}
