package com.example.smartbledevctrlv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's Bluetooth features, with Robolectric's Bluetooth shadows as the host. The test plays
 * the PX controller: it is found by the LE scan, offers service fff0 and sends its replies on fff7.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String ADDR = "00:11:22:33:44:55";
    private static final String NOT_CONNECTED = "Device not connected, please reconnet bluetooth device!";

    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private BluetoothGattDescriptor config;
    /** Each command the app writes to fff6, as ISO-8859-1 text. */
    private final List<String> sent = new ArrayList<String>();

    @Before
    public void setUp()
    {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @After
    public void tearDown()
    {
        if (!main.isDestroyed())
        {
            mainController.destroy();
        }
        GlobalVarData.gBleCtrlHandler = null;
        GlobalVarData.gbScanActivityShow = false;
        GlobalVarData.gCurSelectDevIndex = -1;
        GlobalVarData.gSelectedDevAddr = null;
        GlobalVarData.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        GlobalVarData.gBuletoothGatt = null;
        GlobalVarData.gDevDistance = 1.0;
        GlobalVarData.gCurVoltage = 0;
        GlobalVarData.gCurTemperture = 0;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the running LE scan reach its end. */
    private static void endScan()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GlobalVarData.BLUE_TOOTH_SCAN_TIME));
    }

    private ActivityController<DevScanActivity> openScan()
    {
        ActivityController<DevScanActivity> scan = Robolectric.buildActivity(DevScanActivity.class).setup();
        idle();
        return scan;
    }

    private BluetoothDevice found(String name, String address)
    {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        return device;
    }

    private Intent awaitStartedActivity() throws InterruptedException
    {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++)
        {
            Thread.sleep(50);
            started = shadowOf(main).getNextStartedActivity();
        }
        return started;
    }

    private DevScanActivity connect() throws Exception
    {
        return connect(false);
    }

    /**
     * Scans, picks the PX device in the list and answers the connection as the controller; with
     * scanEnded the LE scan runs out before the answer.
     */
    private DevScanActivity connect(boolean scanEnded) throws Exception
    {
        DevScanActivity scan = openScan().get();
        BluetoothDevice device = found("PX-Solar", ADDR);
        ((ListView) scan.findViewById(R.id.device_listview)).performItemClick(null, 0, 0);
        idle();
        if (scanEnded)
        {
            endScan();
        }
        gatt = shadowOf(device).getBluetoothGatts().get(0);

        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff6"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        {
            @Override
            public boolean setValue(byte[] value)
            {
                sent.add(new String(value, StandardCharsets.ISO_8859_1));
                return super.setValue(value);
            }

            @Override
            public boolean setValue(String value)
            {
                sent.add(value);
                return super.setValue(value);
            }
        });
        notify = new BluetoothGattCharacteristic(uuid("fff7"), BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        config = new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE);
        notify.addDescriptor(config);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);

        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        idle();
        // The app drops replies that come within 40 ms of connecting.
        Thread.sleep(50);
        sent.clear();
        return scan;
    }

    private static UUID uuid(String shortId)
    {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** The controller notifies "PX-PS#" followed by the given bytes. */
    private void reply(int... payload)
    {
        byte[] value = new byte[6 + payload.length];
        System.arraycopy("PX-PS#".getBytes(), 0, value, 0, 6);
        for (int i = 0; i < payload.length; i++)
        {
            value[6 + i] = (byte) payload[i];
        }
        notifyRaw(value);
    }

    private void notifyRaw(byte[] value)
    {
        notify.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    private String text(int id)
    {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int imageOf(int id)
    {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id)
    {
        main.findViewById(id).performClick();
    }

    private String last()
    {
        return sent.get(sent.size() - 1);
    }

    @Test
    public void launchShowsScanTipsAndOpensScanScreen() throws Exception
    {
        assertEquals(View.VISIBLE, main.findViewById(R.id.scan_tip_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.device_info_layout).getVisibility());
        assertTrue(adapter.isEnabled());

        Intent started = awaitStartedActivity();
        assertNotNull(started);
        assertEquals(DevScanActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void scanStartsOnSearchAndResumeAndListsEachNamedDeviceOnce()
    {
        ActivityController<DevScanActivity> scan = openScan();
        assertEquals("Discovering bluetooth devices.", ShadowToast.getTextOfLatestToast());
        found("PX-Solar", ADDR);
        found("PX-Solar", ADDR);
        found("Lamp", "00:11:22:33:44:66");
        found(null, "00:11:22:33:44:77");

        LeDeviceListAdapter list = DevScanActivity.getDeviceListAdapter();
        assertEquals(2, list.getCount());
        View row = list.getView(0, null, null);
        assertEquals("PX-Solar", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals(ADDR, ((TextView) row.findViewById(R.id.device_address)).getText().toString());

        endScan();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        scan.get().findViewById(R.id.search_imageview1).performClick();
        idle();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        endScan();
        scan.pause().resume();
        idle();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        assertEquals(0, DevScanActivity.getDeviceListAdapter().getCount());
    }

    @Test
    public void pickingPxDeviceConnectsAndClosesScanScreen() throws Exception
    {
        DevScanActivity scan = connect();
        assertEquals("PX-Solar", text(R.id.title_textview));
        assertTrue(scan.isFinishing());
        View row = DevScanActivity.getDeviceListAdapter().getView(0, null, null);
        assertEquals(R.drawable.selected, shadowOf(row.getBackground()).getCreatedFromResId());
    }

    @Test
    public void pickingOtherDeviceIsRefused()
    {
        DevScanActivity scan = openScan().get();
        BluetoothDevice device = found("Lamp", ADDR);
        ((ListView) scan.findViewById(R.id.device_listview)).performItemClick(null, 0, 0);
        idle();
        assertEquals("Device can't connect！", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void backButtonClosesScanScreen()
    {
        DevScanActivity scan = openScan().get();
        scan.findViewById(R.id.back_search_imageview).performClick();
        assertTrue(scan.isFinishing());
        assertFalse(GlobalVarData.gbScanActivityShow);
    }

    @Test
    public void connectionStateShowsInfoPanelOrScanTips() throws Exception
    {
        connect();
        assertEquals(View.VISIBLE, main.findViewById(R.id.device_info_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.scan_tip_layout).getVisibility());
        assertEquals(R.drawable.ic_n_signal_f, imageOf(R.id.dev_state_imageview));

        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals("Buletooth disconnected.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.device_info_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.scan_tip_layout).getVisibility());
        assertEquals(R.drawable.ic_n_netopen_f, imageOf(R.id.dev_state_imageview));
    }

    @Test
    public void serviceDiscoveryTakesFff6AndEnablesFff7Notifications() throws Exception
    {
        connect();
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        click(R.id.manual_radiobutton);
        assertEquals(last(), new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void statusQueryRunsOnlyWhileConnected() throws Exception
    {
        connect();
        for (int i = 0; i < 5; i++)
        {
            GlobalVarData.gBleCtrlHandler.sendEmptyMessage(105);
        }
        idle();
        for (String command : new String[] {"PX-CH#", "PX-GS#r", "PX-GS#4", "PX-GS#5", "PX-GS#B\0\0\0",
                "PX-GS#B\1\0\0", "PX-GS#A\7\0\0\0", "PX-GS#a"})
        {
            assertTrue(command, sent.contains(command));
        }

        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
        idle();
        sent.clear();
        GlobalVarData.gBleCtrlHandler.sendEmptyMessage(105);
        idle();
        assertTrue(sent.isEmpty());
    }

    @Test
    public void repliesAreDecodedAndShown() throws Exception
    {
        connect();
        reply('B', 0x01, 0xE8, 0x30);
        reply('B', 0x00, 0x10, 0x27);
        reply('5', 0x00, 0xC4, 0x09);
        reply('s', 0x02, 0x00, 55, 0);
        reply('s', 0x03, 0x00, 0xF4, 0x01);
        reply('s', 0x04, 0x00, 12, 0);
        reply('4', 0x34, 0x12);
        reply('a', 3, 0, 0, 0);
        reply('A', 0x03, 0x00, 0x02, 0x00);
        idle();
        assertEquals("12.5V", text(R.id.voltage_textview));
        assertEquals("10.0V", text(R.id.solor_voltage_textview));
        assertEquals("25.0℃", text(R.id.bord_temperature_textview));
        assertEquals("Environment：55% 500L 12.0(Vocs) Power Voltage 4.66 3", text(R.id.device_info_textview));
        assertTrue(((RadioButton) main.findViewById(R.id.manual_radiobutton)).isChecked());
        assertEquals(R.drawable.checkbox_on, imageOf(R.id.on_off_imageview));
        assertEquals(R.drawable.sky_night_3,
                shadowOf(main.findViewById(R.id.main_activity_layout).getBackground()).getCreatedFromResId());
    }

    @Test
    public void replyDecodingRules() throws Exception
    {
        connect();
        // Without the header, or too short for its type, a reply changes nothing.
        notifyRaw("XX-PS#5\0\u00c4\u0009".getBytes(StandardCharsets.ISO_8859_1));
        reply('5', 0x00, 0xC4);
        reply('A', 0x03, 0x00, 0x02, 0x00);
        idle();
        assertEquals("-300.0℃", text(R.id.bord_temperature_textview));

        reply('5', 0x01, 0xC4, 0x09);
        reply('4', 0x40, 0x42, 0x0F, 0x00);
        reply('A', 0x03, 0x00, 0x06, 0x00);
        idle();
        assertEquals("-25.0℃", text(R.id.bord_temperature_textview));
        assertEquals(1000f, GlobalVarData.gCurVoltage, 0.001f);
        // Manual with bit 2 set: lamp off, on the darker background.
        assertEquals(R.drawable.checkbox_off, imageOf(R.id.on_off_imageview));
        assertEquals(R.drawable.sky_night_2,
                shadowOf(main.findViewById(R.id.main_activity_layout).getBackground()).getCreatedFromResId());

        reply('A', 0x03, 0x00, 0x00, 0x00);
        idle();
        assertTrue(((RadioButton) main.findViewById(R.id.model1_radiobutton)).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.manual_control_layout).getVisibility());
        reply('A', 0x03, 0x00, 0x01, 0x00);
        idle();
        assertTrue(((RadioButton) main.findViewById(R.id.model2_radiobutton)).isChecked());

        // A '6' reply replaces the reference power that RSSI reads are measured against.
        reply('6', 0x00, 0x2C, 0x01);
        shadowOf(gatt).getGattCallback().onReadRemoteRssi(gatt, 300, BluetoothGatt.GATT_SUCCESS);
        assertEquals(0.89976 + 0.111, GlobalVarData.gDevDistance, 1e-9);
    }

    @Test
    public void calculateAccuracyBranches()
    {
        assertEquals(-1.0, MainActivity.calculateAccuracy(70, 0), 0);
        assertEquals(Math.pow(0.5, 10), MainActivity.calculateAccuracy(70, 35), 1e-12);
        assertEquals(0.89976 * Math.pow(2, 7.7095) + 0.111, MainActivity.calculateAccuracy(70, 140), 1e-9);
    }

    @Test
    public void modeButtonsAndSetDefaultSendTheirCommands() throws Exception
    {
        connect();
        click(R.id.manual_radiobutton);
        assertEquals("PX-SP#A\7\0\2\0", last());
        assertEquals(View.VISIBLE, main.findViewById(R.id.manual_control_layout).getVisibility());
        click(R.id.model2_radiobutton);
        assertEquals("PX-SP#A\7\0\1\0", last());
        click(R.id.model1_radiobutton);
        assertEquals("PX-SP#A\7\0\0\0", last());
        assertEquals(View.GONE, main.findViewById(R.id.manual_control_layout).getVisibility());

        // Model 1 checked: IO0 0, IO1 1, IO2 1.
        click(R.id.set_model_button);
        assertEquals("PX-SP#C\u000f\0\6\0", last());
    }

    @Test
    public void lampSwitchSendsPasswordThenOnOrOff() throws Exception
    {
        connect();
        click(R.id.on_off_imageview);
        assertEquals(List.of("PX-CH#", "PX-PW#12345678", "PX-SP#A\7\0\2\0"), sent);

        reply('A', 0x03, 0x00, 0x02, 0x00);
        idle();
        click(R.id.on_off_imageview);
        assertEquals("PX-SP#A\7\0\6\0", last());
    }

    @Test
    public void controlsRefuseWhenNotConnected()
    {
        for (int id : new int[] {R.id.manual_radiobutton, R.id.set_model_button, R.id.on_off_imageview})
        {
            ShadowToast.reset();
            click(id);
            assertEquals(NOT_CONNECTED, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void searchButtonDropsLinkAndOpensScanScreenUnlessScanning() throws Exception
    {
        assertNotNull(awaitStartedActivity());
        connect();
        click(R.id.menu_imageView);
        assertFalse(shadowOf(gatt).isClosed());
        assertNull(shadowOf(main).getNextStartedActivity());

        endScan();
        click(R.id.menu_imageView);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("Disconnected", text(R.id.title_textview));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, GlobalVarData.mConnectionState);
        assertEquals(DevScanActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchSoonAfterDiscoveryDropsLinkWithoutCrash() throws Exception
    {
        connect(true);
        click(R.id.menu_imageView);
        assertTrue(shadowOf(gatt).isClosed());
        // The fff7 read that discovery put off by 500 ms still runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(main.isFinishing());
    }

    @Test
    public void destroyStopsQueriesAndClosesLink() throws Exception
    {
        connect();
        mainController.destroy();
        assertTrue(shadowOf(gatt).isClosed());
        Thread.sleep(100);
        idle();
        Thread.sleep(900);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void optionsMenuShowsSettings()
    {
        RoboMenu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
    }
}
