/*
 * Holds the app's shared state as public static fields with no accessors or synchronization:
 * message codes, key strings for stored settings, default setting values, and the current device,
 * connection and battery readings. Any class reads and writes these directly, so a value set on
 * one screen, such as gSelectedDevAddr from the scan list, is what every other reader sees next.
 */
package com.example.smartbledevctrlv2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import com.px.bluetooth.le.BleDevInfo;

import java.util.List;

public class GlobalVarData
{
	//ble控制消息
	public static final int MSG_BLE_DEV_CONNECT=200;//连接蓝牙设备
	/**
	 * The scan screen sends the codes 101 and 102 to gBleCtrlHandler, which lie outside this 200
	 * to 205 range.
	 */
	public static final int MSG_BLE_DEV_DISCONNECT=201;//断开蓝牙设备
	public static final int MSG_BLE_DEV_LOCK=202;//锁车操作
	public static final int MSG_BLE_DEV_UNLOCK=203;//解锁操作
	public static final int MSG_BLE_DEV_STATE=204;//当前状态
	public static final int MSG_BLE_DEV_DATA=205;//返回的数据
	
	//基本参数名称
	public static final String BLUE_TOOTH_SCAN_SPAN_NAME="BLUE_TOOTH_SCAN_SPAN";
	/**
	 * Most keys spell the name of the field that holds that setting's default; for example,
	 * BLUE_TOOTH_SCAN_SPAN_NAME pairs with BLUE_TOOTH_SCAN_SPAN.
	 */
	public static final String BLUE_TOOTH_SCAN_TIME_NAME="BLUE_TOOTH_SCAN_TIME";
	public static final String AUTO_CTRL_DEV_NAME="AUTO_CTRL_DEV";
	public static final String REG_OPER_HISTORY_NAME="REG_OPER_HISTORY";
	public static final String AUTO_LOCK_CAR_NAME="AUTO_LOCK_CAR";
	public static final String AUTO_CTRL_DISTANCE_NAME="AUTO_CTRL_DISTANCE";
	public static final String ONE_MI_RSSI_NAME="ONE_MI_RSSI";
	public static final String CONTROL_TIME_OUT_NAME="CONTROL_TIME_OUT";
	public static final String DEVICE_NAME_TOKEN_NAME="DEVICE_NAME_TOKEN";
	public static final String AUTO_LOCK_DELAY_NAME="AUTO_LOCK_DELAY";
	public static final String AUTO_LOCK_DEV_ADDR_NAME="AUTO_LOCK_DEV_ADDR";
	public static final String DEVICE_PASSWORD_TOKEN_NAME="DEVICE_PASSWORD_TOKEN";
	//注册设备参数名称
	public static final String REG_BATTERY_COUNT="BATTERY_COUNT";
	/**
	 * Some key strings differ from their constant names: REG_MAX_DISTANCE is "MAX_MILEAGE" and
	 * REG_PRV_DEV_ADD is "CUR_BLE_DEV_ADDR". Refer to these keys through the constants, not the
	 * names.
	 */
	public static final String REG_BATTERY_VOLTAGE="BATTERY_VOLTAGE";
	public static final String REG_DEV_ADDR="REG_DEV_ADDR";
	public static final String REG_DEV_NAME="REG_DEV_NAME";
	public static final String REG_DEV_PASSWORD="REG_DEV_PASSWORD";
	public static final String REG_DEV_PICTURE="DEV_PICTURE";
	public static final String REG_MAX_DISTANCE="MAX_MILEAGE";
	public static final String REG_PRV_DEV_ADD="CUR_BLE_DEV_ADDR";
	public static final String REG_STANDARD_VOLTAGE="STANDARD_VOLTAGE";
	public static final String REG_VOLTAGE_DEV_ADDR="VOLTAGE_DEV_ADDR";
	/**
	 * These fields start at defaults and are not final, so other code can overwrite them at run
	 * time.
	 */
	public static int BLUE_TOOTH_SCAN_SPAN=20000;//设置默认扫描的刷新时间
	public static int BLUE_TOOTH_SCAN_TIME=10000;//设置默认扫描的更新的时间
	public static boolean AUTO_CTRL_DEV=false;//是否自动连接控制蓝牙
	public static boolean REG_OPER_HISTORY=true;//是否记录操作历史
	public static boolean AUTO_LOCK_CAR=false;//是否自动锁车
	public static int AUTO_CTRL_DISTANCE=10;//自动连接的距离
	public static int ONE_MI_RSSI=70;//一米远信号的强度
	public static int CONTROL_TIME_OUT=30000;//控制自动上锁的时间，单位毫秒
	public static String DEVICE_NAME_TOKEN="PX";//设备的名称标志
	//基本参数定义
	public static final String REG_DEV_COUNT_NAME="REG_DEV_COUNT";//设备数量
	public static int REG_DEV_COUNT=0;//注册设备的数量
	/**
	 * Both device lists start as null rather than empty, so a reader must check for null before
	 * iterating.
	 */
	public static List<BleDevInfo>	gRegDevInfoList=null;//注册设备结构体
	public static double gStandardVoltage=0;//标准电压
	public static double gSingleBatteryVoltage=0;//单节电池电压
	public static int gnBatteryCount=0;//电池数
	public static String gRegVoltageParamDevAddr="";//已经注册的参数设备地址
	
	//设备搜索相关参数
	public static List<BleDevInfo>	gCurDevInfoList=null;//设备表结构
	/**
	 * Starts as BluetoothProfile.STATE_DISCONNECTED, so the stored state reads as disconnected
	 * until code assigns another value.
	 */
	public static int mConnectionState=BluetoothProfile.STATE_DISCONNECTED;//链接状态
	public static double gDevDistance=1.0;//设备距离
	/**
	 * The scan list sets this together with gCurSelectDevIndex, which holds -1 until then, right
	 * before it sends message 102.
	 */
	public static String gSelectedDevAddr=null;//选中的设备地址
	public static String gDevReturnData=null;//返回的设备信息
	public static byte[] gCurCmdBuf=null;//操作的命令
	public static String gPrvOpenDevAddr=null;//操作的设备
	public static boolean gbFoundRegDev=false;//是否已经查找到了需要连接的设备
	public static BleDevInfo gCurDevInfo=null;//当前系统选中的设备
	
	
	//设备的电压电流
	public static float gCurVoltage=0;//当前电压
	public static float gCurTemperture=0;//当前温度
	public static int   gCurEnergyPercent=0;//当前电量百分比
	//当前的选择设备
	public static int gCurSelectDevIndex=-1;//当前选择的操作设备
	//当前设备链接
	public static BluetoothGatt gBuletoothGatt=null;
	/**
	 * Null until assigned elsewhere; the scan screen checks for null and sends no message while it
	 * is unset.
	 */
	public static Handler gBleCtrlHandler=null;//ble连接与断开回调
	public static String gNewDevName=null;//新设置的设备名字
	public static String gCurPassword="12345678";//当前的蓝牙密码
	public static String gNewPassword=null;   //新设置的密码
	public static String gDevPicture=null;//设备图片的文件名
	public static String gCurDevVersion=null;//当前的蓝牙版本
	public static String gCurFirewareVersion=null;//当前的固件版本版本
	//设置最大的里程数
	public static int  gMaxDistance=50;//50公里
	public static int  gPowerCtrlDelay=4;//当前电量控制的延时，1、2、4、8 小时
	//自动锁车的延时
	public static int gnAutoLockDelay=0;//锁车的延时
	//自动锁车的地址
	public static String gAutoLockDevAddr="";//设备锁车的自动关闭时间地址
	//设备连接的变量
	public static boolean gbScanActivityShow=false;//当前设备选择框是否显示


	
}
