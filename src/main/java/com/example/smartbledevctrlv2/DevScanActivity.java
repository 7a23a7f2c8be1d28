/*
 * Shows the Bluetooth LE device list and passes the user's actions to gBleCtrlHandler in
 * GlobalVarData as Message codes. Code 101 is sent from the search icon and on every resume, and
 * 102 once a device is picked. Each resume builds a fresh LeDeviceListAdapter in a static field
 * that getDeviceListAdapter hands to other classes, and each pause clears it. The flag
 * gbScanActivityShow is raised in onCreate and onResume and lowered by the back icon and
 * onDestroy, so other code can tell whether this screen is open.
 */
package com.example.smartbledevctrlv2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

public class DevScanActivity extends Activity 
{
	private ImageView mBackImageView;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt   mBluetoothGatt;
	private ListView mDevListView;
	/**
	 * Static and returned by getDeviceListAdapter, so it is null until the first onResume and
	 * afterwards points at the adapter built by the latest resume.
	 */
	private static LeDeviceListAdapter mLeDeviceListAdapter=null;
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_dev);
        
        //启动搜索设备
        View scanView=findViewById(R.id.search_imageview1);
        scanView.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				if(GlobalVarData.gBleCtrlHandler!=null)
				{
					Message msg=new Message();
					msg.what=101;
					GlobalVarData.gBleCtrlHandler.sendMessage(msg);
				}
			}
        });
        
        GlobalVarData.gbScanActivityShow=true;
        
        mDevListView=findViewById(R.id.device_listview);
        mDevListView.setOnItemClickListener(mDevListOnItemClick);
        
        mBackImageView=findViewById(R.id.back_search_imageview);
        mBackImageView.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				GlobalVarData.gbScanActivityShow=false;
				finish();
			}	        
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        return true;
    }
    
    //设备列表点击事件
	AdapterView.OnItemClickListener mDevListOnItemClick=new AdapterView.OnItemClickListener()
	{
		@SuppressWarnings("unused")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Any exception thrown in this block is swallowed, so the screen stays open and
			// nothing is reported.
			try
			{

				BluetoothDevice regDev=mLeDeviceListAdapter.getDevice(position);
				// Only names containing "PX" are accepted: "PX-01" goes on, while "Lamp" or a
				// device with a null name falls to the toast branch.
				if(regDev.getName()!=null&&regDev.getName().indexOf("PX")>=0)
				{
					// Index and address are written into GlobalVarData before message 102 is
					// posted, so they are already set by the time the handler processes it.
					GlobalVarData.gCurSelectDevIndex=position;
					GlobalVarData.gSelectedDevAddr=regDev.getAddress();
					if(GlobalVarData.gBleCtrlHandler!=null)
					{
						Message msg=new Message();
						msg.what=102;
						GlobalVarData.gBleCtrlHandler.sendMessage(msg);	
					}

					mLeDeviceListAdapter.setSelected(position);
					mLeDeviceListAdapter.notifyDataSetInvalidated();

					Thread.sleep(20);
					finish();
				}
				else
				{
					Toast.makeText(DevScanActivity.this, "Device can't connect！",Toast.LENGTH_SHORT).show();
				}
			}
			catch(Exception e1)
			{
			}

		}  		
	};
    
    //显示最新的设备列表
    @SuppressWarnings("unused")
	@Override
    protected void onResume() 
    {
        super.onResume();
        GlobalVarData.gbScanActivityShow=true;
        // The previous adapter was cleared in onPause and is replaced here, so entries from before
        // the pause are not carried over.
        mLeDeviceListAdapter = new LeDeviceListAdapter(this);
        mDevListView.setAdapter(mLeDeviceListAdapter);            
        
        if(GlobalVarData.gBleCtrlHandler!=null)
		{
			Message msg=new Message();
			msg.what=101;
			GlobalVarData.gBleCtrlHandler.sendMessage(msg);
		}        
    }
    @Override
    protected void onPause() 
    {
        super.onPause();      
        mLeDeviceListAdapter.clear();
    }
   @Override
	public void onDestroy() 
	{
		super.onDestroy();
		GlobalVarData.gbScanActivityShow=false;
	}	
   public static LeDeviceListAdapter getDeviceListAdapter()
   {
	   return mLeDeviceListAdapter;
   }
}
