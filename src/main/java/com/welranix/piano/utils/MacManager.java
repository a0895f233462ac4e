package com.welranix.piano.utils;

import android.bluetooth.BluetoothAdapter;

/**
 * Gives this device's Bluetooth address.
 */
public class MacManager {
    private static MacManager sInstance;

    private MacManager() {

    }

    public static synchronized MacManager self() {
        if (sInstance == null) {
            sInstance = new MacManager();
        }
        return sInstance;
    }

    /** The Bluetooth adapter's address, or null where there is no adapter. */
    public String getMac() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null ? adapter.getAddress() : null;
    }
}
