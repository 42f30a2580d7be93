/*
 * Feeds Device rows to a selectable RecyclerView, inflating row_device_list for each holder. It
 * also supplies the diff callback the base adapter asks for, so that list updates are worked out
 * item by item.
 */
package com.zenrotro.belnevia.ui.devicelist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.smartrecyclerview.SelectableRecyclerAdapter;

import java.util.List;

public class DeviceListAdapter extends SelectableRecyclerAdapter<Device, DeviceViewHolder>
{
    private class DeviceDiffCallback extends SelectableRecyclerAdapter<Device, DeviceViewHolder>.ListDiffCallback
    {
        public DeviceDiffCallback(List<Device> oldItems, List<Device> newItems)
        {
            super(oldItems, newItems);
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
        {
            // Two entries count as the same item when their IP strings are equal, so a device
            // whose IP changes is treated as one removed and one added.
            return oldItems.get(oldItemPosition).getIp().equals(newItems.get(newItemPosition).getIp());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
        {
            // Only the name is compared, so a new name makes the row rebind, while a change to any
            // other field is not detected here.
            return oldItems.get(oldItemPosition).getName().equals(newItems.get(newItemPosition).getName());
        }
    }

    public DeviceListAdapter(Context context)
    {
        super(context);
    }

    @Override
    protected DiffUtil.Callback createDiffCallback(List<Device> oldItems, List<Device> newItems)
    {
        return new DeviceDiffCallback(oldItems, newItems);
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = View.inflate(getContext(), R.layout.row_device_list, null);
        return new DeviceViewHolder(this, v);
    }
}
