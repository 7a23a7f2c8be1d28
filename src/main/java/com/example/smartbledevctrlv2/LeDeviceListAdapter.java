/*
 * Keeps scanned BluetoothDevice objects in the order they arrive and builds one list row per
 * entry, so a position means the same entry in getDevice, getItem, getItemId and getView.
 * setSelected only stores a position that getView compares while building rows. None of the
 * methods calls notifyDataSetChanged, so the list redraws only when something else asks it to.
 */
package com.example.smartbledevctrlv2;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The devices found by the scan, one row each with name and address. The row picked by the user
 * gets the selected background.
 */
public class LeDeviceListAdapter extends BaseAdapter
{
    private final ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();
    private final LayoutInflater mInflater;
    /**
     * -1 matches no row index, so no row is highlighted until setSelected is called.
     */
    private int mSelectedPosition = -1;
    
    public LeDeviceListAdapter(Activity context)
    {
        mInflater = context.getLayoutInflater();
    }
    
    /**
     * A device already listed (same address) is not added again.
     */
    public void addDevice(BluetoothDevice device)
    {
        if (!mLeDevices.contains(device))
        {
            mLeDevices.add(device);
        }
    }
    
    public BluetoothDevice getDevice(int position)
    {
        // A position outside 0 to getCount()-1 throws IndexOutOfBoundsException, as it does in
        // getItem.
        return mLeDevices.get(position);
    }
    
    public void clear()
    {
        mLeDevices.clear();
    }
    
    public void setSelected(int position)
    {
        mSelectedPosition = position;
    }
    
    @Override
    public int getCount()
    {
        return mLeDevices.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return mLeDevices.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        // The id is the position itself, so ids are reused after clear.
        return position;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        if (view == null)
        {
            // A row is inflated only when the list has none to recycle; false leaves attaching it
            // to the ListView.
            view = mInflater.inflate(R.layout.listitem_device, viewGroup, false);
        }
        
        BluetoothDevice device = mLeDevices.get(position);
        ((TextView) view.findViewById(R.id.device_name)).setText(device.getName());
        ((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
        // Resource 0 removes the background, which a recycled row may still carry from the
        // previously selected position.
        view.setBackgroundResource(position == mSelectedPosition ? R.drawable.selected : 0);
        return view;
    }
}
