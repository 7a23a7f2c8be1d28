/*
 * Connects over BLE to the device picked in the scan screen, polls it with text and byte commands,
 * decodes its notification replies and shows the values. A Timer posts message 105 every 400 ms to
 * mTimerHandler, which runs queryDevAllState on the UI thread; the button handlers send commands
 * the same way through sendCtrlCmd2BleDev, which writes to the fff6 characteristic. Replies arrive
 * as fff7 notifications in mGattCallback, pass through handleRepCmd into parserBleDevDataRepCmd,
 * and update fields that messages 106 and 155 later draw. Connection changes post 108. A scan hit
 * for the auto-lock address, or a 102 message from elsewhere, starts connectBleDev.
 * GlobalVarData.mConnectionState gates every command and is shared with the rest of the app.
 */
package com.example.smartbledevctrlv2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.px.bluetooth.le.BleDevInfo;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MainActivity extends Activity
{
    private final static String TAG = MainActivity.class.getSimpleName();
    
    /**
     * Held around setting the value and issuing the write in both sendCtrlCmd2BleDev overloads, so
     * a string write and a byte write never set the shared characteristic at the same moment. It
     * is static, so every instance of this activity uses the same lock.
     */
    private static Lock sendlock = new ReentrantLock();
    
    private TextView mTitleView;
    private TextView mBatteryVoltageTextView;
    private TextView mSolarVoltageTextView;
    private TextView mTemperatureTextView;
    private TextView mOtherDevInfoTextView;
    private RadioButton mManualRadioButton;
    private RadioButton mModel1RadioButton;
    private RadioButton mModel2RadioButton;
    private RelativeLayout mManualCtrlLayout;
    private ImageView mConnectStateImageView;
    private ImageView mLampCtrlImageView;
    private ImageView mSearchImageView;
    private Handler mHandler;
    /**
     * One background thread drives the polling scheduled in setTimerTask. onDestroy cancels it.
     */
    private final Timer mTimer = new Timer();
    /**
     * True from startLeScan until the delayed stop runnable or scanLeDevice(false) clears it.
     * While set, the search icon does nothing.
     */
    private boolean mScanning = false;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The one open GATT connection. connectBleDev replaces it, and disconnectBleDev closes it and
     * sets it back to null.
     */
    private BluetoothGatt mBluetoothGatt ;
    /**
     * Placeholder shown as -300.0℃ until the first '5' reply sets a real value.
     */
    private float mfTemperature = -300f;
    private float mfVoltage = 0;
    /**
     * Shown as 1.0V until a 'B' reply with sub-type 0x01 arrives.
     */
    private float mfBatteryVoltage = 1.0f;
    private float mfSolarVoltage = 0;
    private int mDevHumidityValue = 0;
    private int mDevLightValue = 0;
    private float mfVocs = 0;
    private int mCurDevType = 0;
    private int mDevRestartCount = 0;
    /**
     * Reference RSSI passed as txPower to calculateAccuracy in onReadRemoteRssi. A '6' reply
     * overwrites it.
     */
    private int mnStandRSSI = GlobalVarData.ONE_MI_RSSI;
    
    /**
     * Set when connectGatt is called. Any reply within 40 ms of it is dropped by
     * parserBleDevDataRepCmd.
     */
    private long mlPrvConnectTime = 0;
    /**
     * Set before every write in both send overloads.
     */
    private long mlPrvPostCmdTime = 0;
    /**
     * Set on each connect attempt and on every "PX-PS#" reply. connectBleDev and getDevService
     * both compare it against a 1500 ms window.
     */
    private long mlPrvRecvCmdTime = 0;
    /**
     * Set only by refreshModelState, from bit 2 of mIoSwitchState. It picks the lamp icon, the
     * background, and the opposite state that a click on the lamp icon requests.
     */
    private boolean mbLampState = false;  
    /**
     * mChannelState and mIoSwitchState hold the two 16-bit words from the latest 'A' reply.
     */
    private int mChannelState = 0;
    private int mIoSwitchState = 0;
    
    private LinearLayout mActivityLayout = null;
    private LinearLayout mOperBarLayout = null;
    private RelativeLayout mDeviceInfoLayout = null;
    private RelativeLayout mScanTipsLayout = null;
    
    /**
     * The first timer tick opens the scan screen instead of polling. After that the flag stays
     * false.
     */
    private boolean mbFirstRun = true;
    
    /**
     * The fff6 characteristic that all commands are written to. Null means not yet found, and each
     * send first tries getDevService. It is cleared on every new connection and on disconnect.
     */
    private BluetoothGattCharacteristic mDevWriteCharacteristic;
    
    /**
     * Counts accepted "PX-PS#" replies. handleRepCmd uses it to refresh the values view only on
     * every tenth reply.
     */
    private int mRunCount = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sunsystem_main);
        
        mTitleView = findViewById(R.id.title_textview); 
        mBatteryVoltageTextView = findViewById(R.id.voltage_textview);
        mSolarVoltageTextView = findViewById(R.id.solor_voltage_textview);
        mTemperatureTextView = findViewById(R.id.bord_temperature_textview);
        mOtherDevInfoTextView = findViewById(R.id.device_info_textview);
        mManualRadioButton = findViewById(R.id.manual_radiobutton);
        mModel1RadioButton = findViewById(R.id.model1_radiobutton);
        mModel2RadioButton = findViewById(R.id.model2_radiobutton);
        mManualCtrlLayout = findViewById(R.id.manual_control_layout);
        mActivityLayout = findViewById(R.id.main_activity_layout);
        mOperBarLayout = findViewById(R.id.oper_bar_layout);
        mDeviceInfoLayout = findViewById(R.id.device_info_layout);
        mScanTipsLayout = findViewById(R.id.scan_tip_layout);
        mConnectStateImageView = findViewById(R.id.dev_state_imageview);
        
        // The device panel stays hidden and the scan hint stays visible until
        // changeDevConnectState sees a connected state.
        mDeviceInfoLayout.setVisibility(View.GONE);
        mScanTipsLayout.setVisibility(View.VISIBLE);
        
        mLampCtrlImageView = findViewById(R.id.on_off_imageview);
        mLampCtrlImageView.setOnClickListener(new View.OnClickListener()
        {
           public void onClick(View v)
           {
               // Asks for the opposite of the state last reported by the device. The icon itself
               // only changes after a later 'A' reply.
               changeLampState(!mbLampState);
           } 
        });
        
        mSearchImageView = findViewById(R.id.menu_imageView);
        mSearchImageView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
               try
               {
                   // Ignores taps while an LE scan is running, so the scan screen is not opened on
                   // top of an active scan.
                   if (mScanning)
                   {
                       return;
                   }
                   // Closes the current connection before opening the scan screen, so the next
                   // selection starts from a closed GATT. Exceptions here are swallowed.
                   disconnectBleDev();
                   Thread.sleep(20);
                   Intent intent = new Intent(MainActivity.this, DevScanActivity.class);
                   startActivity(intent);  
               }
               catch(Exception e)
               {
               }
            }
        });  
        
        
        mManualRadioButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {   
                // Each radio button sends a mode number to setModel: manual sends 2, model 1 sends
                // 0, model 2 sends 1.
                setModel(2); 
            }
        });
        mModel1RadioButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setModel(0); 
            }
        });
        mModel2RadioButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setModel(1); 
            }
        });
        
        Button setModelBtn = findViewById(R.id.set_model_button);
        setModelBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // Each IO flag is 0 when its radio is checked and 1 otherwise. For example, with
                // only manual checked, nIO0=1, nIO1=1 and nIO2=0, so setDefaultModel builds the
                // mask 1*2+1+0*4 = 3.
                int nIO0 = (mModel1RadioButton.isChecked()?0:1);
                int nIO1 = (mModel2RadioButton.isChecked()?0:1);
                int nIO2 = (mManualRadioButton.isChecked()?0:1);
                setDefaultModel(nIO0, nIO1, nIO2);
            }
        });
        
        // initBluetooth may call finish(), but onCreate still creates mHandler and starts the
        // timer after it returns.
        initBluetooth();
        
        mHandler = new Handler();  
        setTimerTask();  
    }  
  
    public void initBluetooth()
    {
        // 检查蓝牙是否被系统支持
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Toast.makeText(this, "BLE is not supported", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
  
        // 获取蓝牙适配器实例
        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, and that case is handled just
        // below.
        mBluetoothAdapter = bluetoothManager.getAdapter();
  
        // 尝试打开蓝牙
        if (mBluetoothAdapter == null)
        {
            Toast.makeText(this, "Bluetooth not supported.", Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            // enable() turns the radio on without asking the user. After that, mTimerHandler is
            // made reachable through GlobalVarData.gBleCtrlHandler so messages can be posted to
            // this activity without a reference to it.
            mBluetoothAdapter.enable();
            GlobalVarData.gBleCtrlHandler = mTimerHandler;
        }
    }
    
    @Override
    protected void onDestroy()
    {
        // Stops the timer before closing the GATT, so no further poll messages are queued against
        // a connection that is already closed.
        mTimer.cancel();
        disconnectBleDev();
        super.onDestroy();
    }
    
    @Override  
    public boolean onCreateOptionsMenu(Menu menu)  
    {  
        getMenuInflater().inflate(R.menu.main, menu);  
        return true;  
    }  
  
    //启动定时任务 做查询任务
    private void setTimerTask()  
    {      
        // Runs on the Timer thread. After 500 ms the first run opens the scan screen. Each later
        // run, every 400 ms, sends message 105 so that queryDevAllState and its writes run on the
        // handler's thread instead of the timer thread.
        mTimer.schedule(new TimerTask()  
        {  
            @Override   
            public void run()  
            {  
                if (mbFirstRun)
                {
                    mbFirstRun = false;
                    Intent intent = new Intent(MainActivity.this, DevScanActivity.class);
                    startActivity(intent);
                    return;
                }
                
                Message message = new Message();  
                message.what = 105;  
                mTimerHandler.sendMessage(message);  
            }  
        }, 500, 400);  
    }
    
    private void scanLeDevice(final boolean enable)
    {
        if (enable)
        {
            // No scan is started while a device is connected.
            if (BluetoothProfile.STATE_CONNECTED == GlobalVarData.mConnectionState)
            {
                return ;
            }
            
            Toast.makeText(this, "Discovering bluetooth devices.", Toast.LENGTH_SHORT).show();
            // isDiscovering reports classic Bluetooth discovery. If it is in progress, the LE scan
            // is skipped.
            if (mBluetoothAdapter.isDiscovering())
            {
                Log.w(TAG, "BluetoothAdapter is discovering , needn't start scaning now.  ");
                return;
            }
            
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    invalidateOptionsMenu();
                }
            }, GlobalVarData.BLUE_TOOTH_SCAN_TIME);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
        else
        {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
    
    private void connectBleDev()
    {
        try
        {
            // A negative index means no device is selected in the scan list. Otherwise the address
            // is read from DevScanActivity's adapter at that index.
            if (GlobalVarData.gCurSelectDevIndex < 0)
            {
                return;
            }
            
            // 连接所选择的设备    
            final LeDeviceListAdapter devListAdapter = DevScanActivity.getDeviceListAdapter();
            String devAddr = devListAdapter.getDevice(GlobalVarData.gCurSelectDevIndex).getAddress();
            
            // disconnectBleDev sets gSelectedDevAddr to an empty string, not null. After a
            // disconnect, this branch is still taken and the address check fails, which leads to
            // one more harmless disconnect before reconnecting.
            if (null != GlobalVarData.gSelectedDevAddr)
            {
                if (devAddr.equalsIgnoreCase(GlobalVarData.gSelectedDevAddr))
                {
                    long lCurTime = System.currentTimeMillis();
                    // If the same device is requested again and a reply or connect attempt
                    // happened within 1500 ms, the link is treated as alive and kept. For example,
                    // with the last reply 1000 ms ago the method returns; at 2000 ms ago it closes
                    // and reconnects.
                    if (1500 >= lCurTime - mlPrvRecvCmdTime)
                    {
                        // 1500ms内连接的是一个设备，不做处理
                        return;
                    }
                    else
                    {
                        disconnectBleDev();
                        Thread.sleep(20);
                    }
                }
                else
                {
                    // 和前面连接设备不相同 要先断开然后重连
                    disconnectBleDev();
                    Thread.sleep(20);
                }
            }
            
            // Stamped before connecting, so a second request for the same address within 1500 ms
            // is ignored by the check above.
            mlPrvRecvCmdTime = System.currentTimeMillis();
            
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(devAddr);
            if (device == null)
            {
                Log.w(TAG, "Device not found.  Unable to connect.");
                return;
            }
            
             // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
            if (mBluetoothGatt != null)
            {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            
            // Devices without a name are never connected.
            if (device.getName() == null || device.getAddress() == null)
            {
                return;
            }
            
            // autoConnect is false, so a direct connection is attempted once. Results arrive in
            // mGattCallback.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            Log.d(TAG, "Trying to create a new connection."); 
            // Cleared so no command goes to a characteristic of the previous connection.
            // onServicesDiscovered or getDevService sets it again.
            mDevWriteCharacteristic = null;
            mlPrvConnectTime = System.currentTimeMillis();
            
            GlobalVarData.gSelectedDevAddr = devAddr;
            mTitleView.setText(device.getName());
            
            Thread.sleep(20);
        }
        catch(Exception e)
        {
            // Any exception, such as an index that no longer exists in the scan list, closes the
            // activity.
            finish();
        }
    }
    
    //LeScanCallback 是扫描蓝牙设备的结果回调，
    private BluetoothAdapter.LeScanCallback mLeScanCallback =  new BluetoothAdapter.LeScanCallback()
    {
        
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                byte[] scanRecord)
        {
            
            // Scan results can arrive off the UI thread, so list and message handling is moved
            // onto it.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final LeDeviceListAdapter devListAdapter = DevScanActivity.getDeviceListAdapter();
                    BleDevInfo devInfo = new BleDevInfo();
                    try
                    {
                        if (device.getName() == null || device.getAddress() == null)
                        {
                            return;
                        }
                        
                        // Only the first two characters of the name are compared with
                        // DEVICE_NAME_TOKEN. A one-character name throws here, and the catch below
                        // logs it.
                        String strHead = device.getName().substring(0, 2);
                        devInfo.setDevName(device.getName());
                        devInfo.setDevAddress(device.getAddress());
                        devInfo.setRssi(rssi);
                        if (GlobalVarData.DEVICE_NAME_TOKEN.equalsIgnoreCase(strHead))
                        {
                            // Auto-connect happens only while the scan screen is not shown and the
                            // address equals gAutoLockDevAddr. It sets the selected address and
                            // posts 102 so connectBleDev runs.
                            if ((false == GlobalVarData.gbScanActivityShow)
                                && ((device.getAddress().equalsIgnoreCase(GlobalVarData.gAutoLockDevAddr))))
                            {
                                GlobalVarData.gbFoundRegDev = true;
                                GlobalVarData.gSelectedDevAddr = GlobalVarData.gAutoLockDevAddr;
                                
                                Message message = new Message();
                                message.what = 102;
                                mTimerHandler.sendMessage(message);
                            }
                        }
                         
                        // Every named device is added to the scan list whatever its prefix. The
                        // adapter is null when the scan screen has not created one.
                        if (null != devListAdapter)
                        {
                            devListAdapter.addDevice(device);
                            devListAdapter.notifyDataSetChanged();
                        }
                    }
                    catch(Exception e)
                    {
                        Log.w(TAG, "Device scan exception.  " + device.getName());
                    }
                }
            });
        }
    };
    
    // 根据信号强度估算距离
    protected static double calculateAccuracy(int txPower, double rssi)
    {
        if (rssi == 0)
        {
            return -1.0;
        }
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0)
        {
            return Math.pow(ratio, 10);
        }
        else
        {
            return (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
        }
    }
    
    //设备连接成功之后，给出提示，并从中读取rssi信号，并得到距离信息。
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // On connect, service discovery starts, the global state becomes connected and the
            // GATT object is published. Message 108 updates the view on the UI thread, because
            // this callback does not run there.
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                Log.e(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.e(TAG, "Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());
                GlobalVarData.mConnectionState = BluetoothProfile.STATE_CONNECTED;
                GlobalVarData.gBuletoothGatt = gatt;
                
                Message message = new Message();  
                message.what = 108;  
                mTimerHandler.sendMessage(message);
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                Log.i(TAG, "Disconnected from GATT server.");
                GlobalVarData.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                
                Message message = new Message();  
                message.what = 108;  
                mTimerHandler.sendMessage(message);
            }
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // Walks every characteristic of every service. fff6 becomes the write target, and fff7
            // is set up for reads and notifications.
            List<BluetoothGattService> serviceList= gatt.getServices();
            for (BluetoothGattService gattService : serviceList)
            {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
                {
                    //这个地方需要对蓝牙设备的每一个操作都进行，获取的是特征值。还要对UUID进行比较
                    //是后面writeCharacteristic函数调用的条件
                    if (gattCharacteristic.getUuid().toString().equals("0000fff6-0000-1000-8000-00805f9b34fb"))
                    {
                        mDevWriteCharacteristic = gattCharacteristic; 
                    }
                    
                    if (gattCharacteristic.getUuid().toString().equals("0000fff7-0000-1000-8000-00805f9b34fb"))
                    {
                        // The read is delayed 500 ms on mHandler. The read result is reported
                        // later in onCharacteristicRead, and the log here shows whatever value the
                        // object holds at that moment.
                        mHandler.postDelayed(new Runnable()
                        { 
                            public void run()
                            {
                                gatt.readCharacteristic(gattCharacteristic);
                                
                                if (gattCharacteristic.getValue() != null)
                                {   
                                    Log.e(TAG, "Read fff7 return :" + System.currentTimeMillis() / 1000 + " data" + new String(gattCharacteristic.getValue()));
                                }
                                else 
                                {
                                    Log.e(TAG, "Read fff7 data error data is null!");
                                }
                            }  
                        }, 500);
                        

                        // Notifications need both the local registration and a write of
                        // ENABLE_NOTIFICATION_VALUE to the standard Client Characteristic
                        // Configuration descriptor 0x2902. Without the descriptor write the device
                        // sends nothing, and onCharacteristicChanged never fires.
                        mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mBluetoothGatt.writeDescriptor(descriptor);
                    }
                }
            }
            
            Log.w(TAG, "onServicesDiscovered received: " + status);
        }
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status)
        {
            // On success, each byte is appended to the log as a signed decimal, so a byte of 0xFF
            // shows as -1.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {              
                String strOutValue = "读取的数据: " +  characteristic.getValue();
                for (int i = 0; i < characteristic.getValue().length; i++)
                {
                    strOutValue = strOutValue + " " + characteristic.getValue()[i];
                }
                Log.e(TAG, strOutValue);
                Log.e(TAG, strOutValue);
            }
        };
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                final BluetoothGattCharacteristic characteristic)
        {                
            // 特征值发生变化时会调用
            handleRepCmd(characteristic.getValue());
        };
        
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            // The distance uses the current mnStandRSSI as the reference level, so a later '6'
            // reply changes the result for the same rssi.
            GlobalVarData.gDevDistance = calculateAccuracy(mnStandRSSI, rssi);
        };
    };
    
    // 处理定时任务和蓝牙回调发来的消息
    Handler mTimerHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                super.handleMessage(msg);
                switch (msg.what)
                {
                    case 106: 
                    {
                        refreshDevStateView();
                        break;
                    }
                    case 107: 
                    {
                        changeActivityBackground();

                        break;
                    }
                    case 108: 
                    {
                        changeDevConnectState();
                        break;
                    }
                    case 101:
                    {
                        scanLeDevice(true);
                        break;
                    }
                    case 102:
                    {
                        connectBleDev();
                        break;
                    }
                    case 105:
                    {
                        queryDevAllState();
                        break;
                    }
                    case 155:
                    {
                        refreshModelState();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
            catch(Exception e)
            {
                finish();
            }              
        }
    };
    
    private boolean handleRepCmd(byte[] repCmdBuf)
    {
        // At least 6 bytes are required so that substring(0, 6) below cannot throw.
        if (null == repCmdBuf || repCmdBuf.length < 6)
        {
            return false;
        }
        
        String strCmdHead = "";
        for (int i = 0; i < repCmdBuf.length; i++)
        {
            // Each byte is cast to char only for the header check. Non-ASCII bytes turn into odd
            // chars, but the six header bytes are ASCII.
            strCmdHead += (char) repCmdBuf[i];
        }
        
        // Only replies starting with "PX-PS#" (case ignored) are used; all others are dropped. The
        // method returns false on every path.
        if ("PX-PS#".equalsIgnoreCase(strCmdHead.substring(0, 6)))
        {
            // 记录收到设备回应的时间
            mlPrvRecvCmdTime = System.currentTimeMillis();
            
            // mRunCount values 0, 10, 20 and so on post 106, so the values view redraws on every
            // tenth reply. 'A' replies also redraw it through refreshModelState.
            if (0 == mRunCount % 10)
            {  
                Message message = new Message();  
                message.what = 106;  
                mTimerHandler.sendMessage(message);
            }
            
            mRunCount++;
            parserBleDevDataRepCmd(repCmdBuf);
        }
        
        return false;
    }
    
    private boolean parserBleDevDataRepCmd(byte[] cmdBuf)
    {
        try
        {
            long lCurTime = System.currentTimeMillis();
            // Replies within 40 ms of the connect attempt are discarded but reported as handled.
            if (40 > (lCurTime - mlPrvConnectTime))
            {
                return true;
            }
            
            if (null == cmdBuf)
            {
                return false;
            }
            
            int nVoltage = 0;
            int nTemperature = 0;
            // Byte 6 is the reply type and the payload starts at byte 7. Multi-byte numbers are
            // little-endian. A 6-byte reply passes handleRepCmd but throws here, and the catch
            // returns false; a short payload in any case below does the same.
            char cType =  (char)cmdBuf[6];
            switch(cType)
            {
                case '5': 
                { 
                    // Byte 7 is a sign flag where 1 means negative, and bytes 8-9 are hundredths
                    // of a degree. For example, bytes 0x34 0x09 give 0x0934 = 2356, so 23.56, or
                    // -23.56 with the flag set.
                    nTemperature = (cmdBuf[8] & 0xff) + (cmdBuf[9] & 0xff) * 256;
                    if (1 == cmdBuf[7])
                    {
                        nTemperature = - nTemperature;
                    }
                    
                    mfTemperature = (float)nTemperature / 100;
                    break;
                }
                case '4': 
                { 
                    // An 11-byte reply carries a 4-byte millivolt value and a 9-byte reply carries
                    // a 2-byte one. Any other length leaves 0, which is stored as 0V. For example,
                    // 0xE4 0x0C gives 3300 mV, stored as 3.3.
                    if (cmdBuf.length == 11)
                    {
                        nVoltage = (cmdBuf[7] & 0xff) + (cmdBuf[8] & 0xff) * 256
                                + (cmdBuf[9] & 0xff) * 256 * 256 +(cmdBuf[10] & 0xff) * 256 * 256 * 256;
                    }
                    else if (cmdBuf.length == 9)
                    {
                        nVoltage = (cmdBuf[7] & 0xff) + (cmdBuf[8] & 0xff) * 256;
                    }
                    
                    mfVoltage = nVoltage / 1000f;
                    break;
                }
                case '6':
                {
                    // Same sign-flag layout as the temperature reply. The result becomes the
                    // reference RSSI for distance estimates.
                    int nRssi = (cmdBuf[8] & 0xff) + (cmdBuf[9] & 0xff) * 256;
                    if (1 == cmdBuf[7])
                    {
                        nRssi = - nRssi;
                    }
                    
                    mnStandRSSI = nRssi;
                    break;
                }
                case '8':
                {
                    GlobalVarData.gCurDevVersion = "";
                    // All bytes from index 7 to the end become the version string, one char per
                    // byte.
                    for(int i = 7; i < cmdBuf.length; i++)
                    {
                        GlobalVarData.gCurDevVersion += (char)cmdBuf[i];
                    }
                    break;
                }
                case '9':
                {
                    GlobalVarData.gCurFirewareVersion = "";
                    for(int i = 7; i < cmdBuf.length; i++)
                    {
                        GlobalVarData.gCurFirewareVersion += (char)cmdBuf[i];
                    }
                    break;
                }
                case 'o':
                {
                    nTemperature = (cmdBuf[9] & 0xff) + (cmdBuf[10] & 0xff) * 256
                            + (cmdBuf[11] & 0xff) * 256 * 256 +(cmdBuf[12] & 0xff) * 256 * 256 * 256;
                    if (1 == cmdBuf[8])
                    {
                        nTemperature = -nTemperature;
                    }
                    break;
                }
                case 'a':
                {
                    // A 4-byte little-endian count taken from bytes 7-10.
                    mDevRestartCount = (cmdBuf[7] & 0xff) + (cmdBuf[8] & 0xff) * 256
                            + (cmdBuf[9] & 0xff) * 256 * 256 + (cmdBuf[10] & 0xff) * 256 * 256 * 256;
                    break;
                }
                case 'B':
                {
                    // Byte 7 selects the source: 0x01 is battery and 0x00 is solar. Bytes 8-9 are
                    // millivolts, so 0x30 0x11 gives 4400, which is 4.4V.
                    if (0x01 == (cmdBuf[7] & 0xff))
                    {
                        mfBatteryVoltage = (cmdBuf[8] & 0xff) + (cmdBuf[9] & 0xff) * 256;
                        mfBatteryVoltage = (float)(mfBatteryVoltage / 1000.00);
                        
                    }
                    if (0x00 == (cmdBuf[7] & 0xff))
                    {
                        mfSolarVoltage = (cmdBuf[8] & 0xff) + (cmdBuf[9] & 0xff) * 256;
                        mfSolarVoltage = (float)(mfSolarVoltage / 1000.00);
                    }
                    break;
                }
                case 'r':
                {
                    // Stored as 0-255, but nothing shown in this class reads it.
                    mCurDevType = cmdBuf[7] & 0xff;
                    break;
                }
                case 's':
                {
                    // Byte 7 selects humidity (0x02), light (0x03) or VOCs (0x04). The value is in
                    // bytes 9-10, and byte 8 is skipped.
                    if (0x02 == (cmdBuf[7] & 0xff))
                    {
                        mDevHumidityValue = (cmdBuf[9] & 0xff) + (cmdBuf[10] & 0xff) * 256;
                    }
                    
                    if (0x03 == (cmdBuf[7] & 0xff))
                    {
                        mDevLightValue = (cmdBuf[9] & 0xff) + (cmdBuf[10] & 0xff) * 256;
                    }
                    
                    if (0x04 == (cmdBuf[7] & 0xff))
                    {
                        mfVocs = (cmdBuf[9] & 0xff) + (cmdBuf[10] & 0xff) * 256;
                    }
                    break;
                }
                // The channel and IO-switch words are only stored here. The radio buttons are
                // updated on the UI thread by refreshModelState through message 155.
                case 'A':
                {
                    // Bytes 7-8 and 9-10 form the two words. Such a reply needs at least 11 bytes;
                    // a shorter one throws and returns false before 155 is posted.
                    mChannelState = (cmdBuf[7] & 0xff) + (cmdBuf[8] & 0xff) * 256;
                    mIoSwitchState = (cmdBuf[9] & 0xff) + (cmdBuf[10] & 0xff) * 256;
                    
                    Message message = new Message();  
                    message.what = 155;  
                    mTimerHandler.sendMessage(message); 
                    break;
                }
                
                default:
                {
                    break;
                }
            }
            
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    private void getDevService()
    {
        try
        {
            long lCurTime = System.currentTimeMillis();
            // Looks up the write characteristic directly when discovery has not set it, but only
            // when no reply has arrived for at least 1500 ms and a GATT object exists. Inside that
            // window, mDevWriteCharacteristic stays as it is.
            if ((1500 <= (lCurTime - mlPrvRecvCmdTime) ) && (null != mBluetoothGatt))
            {
                BluetoothGattService gatts = mBluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                if (null != gatts)
                {
                    mDevWriteCharacteristic = gatts.getCharacteristic(UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"));
                }
            }  
        }
        catch (Exception e)
        {
            // Any failure leaves the characteristic null, so the next send tries this lookup
            // again.
            mDevWriteCharacteristic = null;
        }        
    }
    
    private void sendCtrlCmd2BleDev(String strCmd) throws Exception
    {
        // The lookup runs outside the lock, and getDevService catches its own exceptions.
        if (null == mDevWriteCharacteristic)
        {
            getDevService();
        }
        
        try
        {
            sendlock.lock();
            mlPrvPostCmdTime = System.currentTimeMillis();

            // With no characteristic found, the command is dropped without notice, though the send
            // time is still stamped.
            if (null != mDevWriteCharacteristic)
            {
                mDevWriteCharacteristic.setValue(0,BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                // This replaces the value with the string's bytes, so the byte written just above
                // does not reach the device.
                mDevWriteCharacteristic.setValue(strCmd);
                mBluetoothGatt.writeCharacteristic(mDevWriteCharacteristic);
            }
            
            sendlock.unlock();
        }
        catch (Exception e)
        {
            // A failing write is caught here and the lock released, so callers never see write
            // errors even though the method declares Exception.
            sendlock.unlock();
        }
    }
    
    private void sendCtrlCmd2BleDev(byte[] byteCmd) throws Exception
    {
        if (null == mDevWriteCharacteristic)
        {
            getDevService();
        }
        
        try
        {
            sendlock.lock();
            mlPrvPostCmdTime = System.currentTimeMillis();
            
            if (null != mDevWriteCharacteristic)
            {
                // The array is sent exactly as built. The callers add a 20 ms pause after each
                // send before the next one.
                mDevWriteCharacteristic.setValue(byteCmd);
                mBluetoothGatt.writeCharacteristic(mDevWriteCharacteristic);
            }
            
            sendlock.unlock();
        }
        catch (Exception e)
        {
            sendlock.unlock();
        }
    }
    
    private void disconnectBleDev()
    {
        try
        {
            // close() releases the connection without waiting for a disconnect callback, so the
            // global state and title are set here directly instead of through message 108.
            if (mBluetoothGatt != null)
            {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            
            // Set to an empty string instead of null; connectBleDev's address comparison depends
            // on this.
            GlobalVarData.gSelectedDevAddr = "";
            mDevWriteCharacteristic = null;
            mTitleView.setText("Disconnected");
            GlobalVarData.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        }
        catch (Exception e)
        {
            mDevWriteCharacteristic = null;
            GlobalVarData.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        }
    }
    
    private void setManualCtrlVisable(boolean bVisable)
    {
        if (bVisable)
        {
            mManualCtrlLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mManualCtrlLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Builds "PX-SP#C" followed by 0x0f, 0x00, a mask and 0x00. In the mask, bit 0 is nIO0, bit 1
     * is nIO1 and bit 2 is nIO2. With only model 2 checked, the values 1, 0, 1 give 1 + 0*2 + 1*4
     * = 5.
     */
    private void setDefaultModel(int nIO0, int nIO1, int nIO2)
    {
        try
        {
            if (BluetoothProfile.STATE_CONNECTED != GlobalVarData.mConnectionState)
            {
                Toast.makeText(this, "Device not connected, please reconnet bluetooth device!", Toast.LENGTH_SHORT).show();
                return ;
            }
            
            // "PX-CH#" goes first on every command path in this class, followed by a 20 ms pause
            // before the real command.
            sendCtrlCmd2BleDev("PX-CH#");  //通知移动设备连接成功
            Thread.sleep(20);
            
            int nLen = "PX-SP#C".length();
            byte[] byteCmd = new byte[nLen + 4];
            for (int i = 0; i < "PX-SP#C".length(); i++)
            {
                // getBytes() is taken once per index, but the ASCII command text gives the same
                // bytes whatever the charset.
                byteCmd[i] = ("PX-SP#C".getBytes()[i]);
            }
            byteCmd[nLen] = (byte)0x0f;
            byteCmd[nLen + 1] = (byte)0x00;
            byteCmd[nLen + 2] = (byte)((nIO1) * 2 +  nIO0 + nIO2 * 4);
            byteCmd[nLen + 3] = (byte)0x00;
            
            setManualCtrlVisable(false);
            sendCtrlCmd2BleDev(byteCmd);            
            Thread.sleep(20);
        }
        catch (Exception e)
        {
           Log.e(TAG, "oper buletooth error!" + e.toString());
        }
    }
    
    /**
     * Sends "PX-SP#A" followed by 0x07, 0x00, a mode byte and 0x00. Mode 0 sends 0x00, mode 1
     * sends 0x01 and mode 2 sends 0x02. Only mode 2 shows the manual panel. Any other number sends
     * only "PX-CH#".
     */
    private void setModel(int nModel)
    {
        try
        {
            if (BluetoothProfile.STATE_CONNECTED != GlobalVarData.mConnectionState)
            {
                Toast.makeText(this, "Device not connected, please reconnet bluetooth device!", Toast.LENGTH_SHORT).show();
                return ;
            }
            
            sendCtrlCmd2BleDev("PX-CH#");
            Thread.sleep(20);
            
            int nLen = "PX-SP#A".length();
            byte[] byteCmd = new byte[nLen + 4];
            for (int i = 0; i < "PX-SP#A".length(); i++)
            {
                byteCmd[i] = ("PX-SP#A".getBytes()[i]);
            }
            
            if (0 == nModel)
            {
                byteCmd[nLen] = (byte)0x07;
                byteCmd[nLen + 1] = (byte)0x00;
                byteCmd[nLen + 2] = (byte)0x00;
                byteCmd[nLen + 3] = (byte)0x00;
                
                setManualCtrlVisable(false);
                sendCtrlCmd2BleDev(byteCmd);            
                Thread.sleep(20);
            }
            else if (1 == nModel)
            {
                byteCmd[nLen] = (byte)0x07;
                byteCmd[nLen + 1] = (byte)0x00;
                byteCmd[nLen + 2] = (byte)0x01;
                byteCmd[nLen + 3] = (byte)0x00;
                
                sendCtrlCmd2BleDev(byteCmd);
                setManualCtrlVisable(false);
                Thread.sleep(20);
            }
            else if (2 == nModel)
            {
                byteCmd[nLen] = (byte)0x07;
                byteCmd[nLen + 1] = (byte)0x00;
                byteCmd[nLen + 2] = (byte)0x02;
                byteCmd[nLen + 3] = (byte)0x00;
                
                setManualCtrlVisable(true);
                sendCtrlCmd2BleDev(byteCmd); 
                Thread.sleep(20);
            }
        }
        catch (Exception e)
        {
           Log.e(TAG, "oper buletooth error!" + e.toString());
        }
    }
    
    /**
     * Starts at 4 so that the first poll takes the full branch.
     */
    int nRunCount = 4;
    /**
     * Runs once per 400 ms timer tick through message 105. Tracing nRunCount: 4 takes the full set
     * and resets to 0, then becomes 1; 1 sends "PX-GS#A" and becomes 2; 2 sends "PX-GS#A" plus
     * "PX-GS#a" and becomes 3; 3 sends "PX-GS#A" and becomes 4. So every 4 ticks (1.6 s) there is
     * one full query and three 'A' queries. It returns false on every path.
     */
    private boolean queryDevAllState()
    {
        boolean bHandleOk = false;
        try
        {
            if (BluetoothProfile.STATE_CONNECTED != GlobalVarData.mConnectionState)
            {
                return false;
            }
        
            sendCtrlCmd2BleDev("PX-CH#");  //通知移动设备连接成功
            Thread.sleep(20);
            
           
            int   nLen = "PX-GS#B".length();
            byte[] byteCmd = new byte[nLen + 3];
            if (3 < nRunCount)
            {
                // The type, power-voltage and temperature queries, each followed by a 20 ms pause.
                // The full branch blocks the UI thread for about 120 ms.
                sendCtrlCmd2BleDev("PX-GS#r");
                Thread.sleep(20);
                
                sendCtrlCmd2BleDev("PX-GS#4");
                Thread.sleep(20);
                
                sendCtrlCmd2BleDev("PX-GS#5");
                Thread.sleep(20);
                 
                nLen = "PX-GS#B".length();
                for (int i = 0; i < "PX-GS#B".length(); i++)
                {
                    byteCmd[i] = ("PX-GS#B".getBytes()[i]);
                }
                
                // "PX-GS#B" is sent twice, first with byte 0x00 and then with 0x01. The parser
                // files 'B' replies with 0x00 as solar and 0x01 as battery.
                byteCmd[nLen] = (byte)0x00;
                byteCmd[nLen + 1] = (byte)0x00;
                byteCmd[nLen + 2] = (byte)0x00;
                sendCtrlCmd2BleDev(byteCmd); 
                Thread.sleep(20);
                
                byteCmd[nLen] = (byte)0x01;
                byteCmd[nLen + 1] = (byte)0x00;
                byteCmd[nLen + 2] = (byte)0x00;
                sendCtrlCmd2BleDev(byteCmd); 
                Thread.sleep(20);
                
                nRunCount = 0;
            }
            else
            {
                nLen = "PX-GS#A".length();
                byteCmd = new byte[nLen + 4];
                for (int i = 0; i < "PX-GS#A".length(); i++)
                {
                    byteCmd[i] = ("PX-GS#A".getBytes()[i]);
                }
                
                // The same four-byte tail as setModel, but sent as a query for the 'A' reply that
                // refreshModelState reads.
                byteCmd[nLen] = (byte)0x07;
                byteCmd[nLen + 1] = (byte)0x00;
                byteCmd[nLen + 2] = (byte)0x00;
                byteCmd[nLen + 3] = (byte)0x00;
                
                sendCtrlCmd2BleDev(byteCmd); 
                Thread.sleep(20);
            }
            
           // Runs after the branch above, so the restart-count query goes out on the tick where
           // nRunCount is 2 at this point.
           if (2 == nRunCount)
           {
               sendCtrlCmd2BleDev("PX-GS#a");
               Thread.sleep(10);
           }
                
           nRunCount++;
        }
        catch (Exception e)
        {
           Log.e(TAG, "oper buletooth error!" + e.toString());
        }
        
        return bHandleOk;
    }
    
    /**
     * Sends the password before the switch command. mbLampState is not changed here; it follows
     * the device's next 'A' reply through refreshModelState, so the icon updates only after the
     * device confirms.
     */
    private boolean changeLampState(boolean bOpen)
    {
        boolean bHandleOk = false;
        try
        {
            if (BluetoothProfile.STATE_CONNECTED != GlobalVarData.mConnectionState)
            {
                Toast.makeText(this, "Device not connected, please reconnet bluetooth device!", Toast.LENGTH_SHORT).show();
                return bHandleOk;
            }
            
            sendCtrlCmd2BleDev("PX-CH#");  //通知移动设备连接成功
            Thread.sleep(10);
            
            // The password from GlobalVarData.gCurPassword is sent as text right after the header
            // command and before the switch command.
            String strPwd = "PX-PW#" + GlobalVarData.gCurPassword;
            sendCtrlCmd2BleDev(strPwd);

            Thread.sleep(10);
        
            int nLen = "PX-SP#A".length();
            byte[] byteCmd = new byte[nLen + 4];
            for (int i = 0; i < "PX-SP#A".length(); i++)
            {
                byteCmd[i] = ("PX-SP#A".getBytes()[i]);
            }
            byteCmd[nLen] = (byte)0x07;
            byteCmd[nLen + 1] = (byte)0x00;
            // Opening sends mode byte 0x02 and closing sends 0x06. In refreshModelState, bit 2 set
            // (as in 0x06) means the lamp is off.
            if (bOpen)
            {
                byteCmd[nLen + 2] = (byte)0x02;
                byteCmd[nLen + 3] = (byte)0x00;
            }
            else
            {
                byteCmd[nLen + 2] = (byte)0x06;
                byteCmd[nLen + 3] = (byte)0x00;
            }
            
            sendCtrlCmd2BleDev(byteCmd);
            Thread.sleep(20);
            
        }
        catch (Exception e)
        {
            // The method returns false on every path, including this one.
            Toast.makeText(this, "Control failed, please try again later。", Toast.LENGTH_SHORT).show();
        }
        
        return bHandleOk;
    }
    
    private void refreshDevStateView()
    {
        // Values are shown with one decimal using the default locale, so the decimal separator can
        // differ between devices.
        String sf = String.format("%.1f", mfBatteryVoltage);
        mBatteryVoltageTextView.setText(sf + "V");
        
        sf = String.format("%.1f", mfSolarVoltage);
        mSolarVoltageTextView.setText(sf + "V");
        
        sf = String.format("%.1f", mfTemperature);
        mTemperatureTextView.setText(sf + "℃");
        
        // mfVocs is a float, so it shows with a decimal, for example 12.0. The restart count is
        // appended without a label.
        mOtherDevInfoTextView.setText("Environment：" + mDevHumidityValue
                + "% " + mDevLightValue + "L " + mfVocs + "(Vocs) Power Voltage " + mfVoltage + " " + mDevRestartCount);
        
        if (mbLampState)
        {
            mLampCtrlImageView.setImageResource(R.drawable.checkbox_on);
        }
        else
        {
            mLampCtrlImageView.setImageResource(R.drawable.checkbox_off);
        }
        
        // The latest power voltage and temperature are published to globals here, so other screens
        // see them only as often as this view is redrawn.
        GlobalVarData.gCurVoltage = mfVoltage;
        GlobalVarData.gCurTemperture = mfTemperature;
    }
    
    private void changeActivityBackground()
    {
        // The brighter background and more opaque bar (alpha 0x8f against 0x2f) are used only when
        // manual mode is checked and the lamp is reported on.
        if (mbLampState && mManualRadioButton.isChecked())
        {
            mActivityLayout.setBackgroundResource(R.drawable.sky_night_3);
            mOperBarLayout.setBackgroundColor(0x8fcccccc);
        }
        else
        {
            mActivityLayout.setBackgroundResource(R.drawable.sky_night_2);
            mOperBarLayout.setBackgroundColor(0x2fcccccc);
        }
    }
    
    private void changeDevConnectState()
    {
        // Called for message 108, so every state other than connected, including the first
        // disconnect callback, shows the disconnected toast.
        if (BluetoothProfile.STATE_CONNECTED == GlobalVarData.mConnectionState)
        {
            mConnectStateImageView.setImageResource(R.drawable.ic_n_signal_f);
            mDeviceInfoLayout.setVisibility(View.VISIBLE);
            mScanTipsLayout.setVisibility(View.GONE);
        }
        else 
        {
            Toast.makeText(this, "Buletooth disconnected.", Toast.LENGTH_SHORT).show();
            mConnectStateImageView.setImageResource(R.drawable.ic_n_netopen_f);
            mDeviceInfoLayout.setVisibility(View.GONE);
            mScanTipsLayout.setVisibility(View.VISIBLE);
        }
    }
    
    private int getDevCurTime()
    {
        long lCurTime = System.currentTimeMillis();
        Calendar baseDate = Calendar.getInstance();
        baseDate.set(2010, 1, 1, 0, 0, 0);
        long lBaseTime = baseDate.getTimeInMillis();
        
        // Seconds from the base instant set on the Calendar, in the local time zone, to now, cast
        // to int.
        return (int) ((lCurTime - lBaseTime) / 1000);
    }
    
    private void refreshModelState()
    {
        boolean bIsManual = true;
        if (((mChannelState & 0x01) != 0) && ((mChannelState & 0x0002) != 0))
        {
            
        }
        
        // Checked in order: low two bits both 0 selects model 1, and a whole value of exactly 1
        // selects model 2. Anything else is manual, and there a clear bit 2 means the lamp is on.
        // For example: 0x0000 and 0x0004 give model 1, 0x0001 gives model 2, 0x0003 gives manual
        // with the lamp on, and 0x0007 or 0x0005 give manual with the lamp off.
        if (0 == (mIoSwitchState & 3))
        {
            mModel1RadioButton.setChecked(true);
            bIsManual = false;
            setManualCtrlVisable(false);
        }
        
        if (1 == (mIoSwitchState))
        {
            mModel2RadioButton.setChecked(true);
            bIsManual = false;
            setManualCtrlVisable(false);
        }
        
        if (bIsManual)
        {
            mManualRadioButton.setChecked(true);
            // mbLampState changes only in manual mode. In the other modes it keeps its last value.
            mbLampState = 0 == (mIoSwitchState & 0x0004);
            setManualCtrlVisable(true);
        }
        
        // Because 'A' is polled on most ticks, the background and values follow the device's
        // reported state instead of the last button pressed.
        changeActivityBackground();
        refreshDevStateView();
    }
}
