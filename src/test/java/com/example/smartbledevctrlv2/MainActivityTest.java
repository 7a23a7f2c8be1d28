package com.example.smartbledevctrlv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void launchShowsScanTipsAndOpensScanScreen() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_tip_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.device_info_layout).getVisibility());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        Intent started = null;
        for (int i = 0; i < 40 && started == null; i++)
        {
            Thread.sleep(50);
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(DevScanActivity.class.getName(), started.getComponent().getClassName());
    }
}
