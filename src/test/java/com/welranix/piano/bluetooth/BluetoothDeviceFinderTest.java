/*
 * Checks under Robolectric that BluetoothDeviceFinder's getLocalMac gives the default adapter's
 * address, set through the adapter's shadow.
 */
package com.welranix.piano.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceFinderTest {

    @Test
    public void localMacIsTheAdapterAddress() {
        // Set before getInstance, so the test holds whether the finder reads the address when it
        // is created or on each call.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("AA:BB:CC:DD:EE:01");

        BluetoothDeviceFinder finder =
                BluetoothDeviceFinder.getInstance(RuntimeEnvironment.getApplication());

        assertEquals("AA:BB:CC:DD:EE:01", finder.getLocalMac());
    }
}
