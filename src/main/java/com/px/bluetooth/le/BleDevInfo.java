/*
 * Holds a device name, address and RSSI that callers fill in through three setters; it has no
 * getters, and mRssi stays 0 until setRssi runs.
 */
package com.px.bluetooth.le;

/**
 * What a scan learned of one BLE device: its name, address and signal strength.
 */
public class BleDevInfo
{
    private String mDevName;
    private String mDevAddress;
    private int mRssi;
    
    public void setDevName(String devName)
    {
        mDevName = devName;
    }
    
    public void setDevAddress(String devAddress)
    {
        mDevAddress = devAddress;
    }
    
    public void setRssi(int rssi)
    {
        mRssi = rssi;
    }
}
