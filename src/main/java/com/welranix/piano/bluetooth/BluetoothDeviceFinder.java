/*
 * Runs Bluetooth discovery on the default adapter through one shared instance, and tells a single
 * DeviceFinderListener only about devices whose name matches DEVICE_NAME. startDiscovery sends an
 * ordered broadcast, registers the receiver, restarts any scan already running and then reports
 * the start. Matches arrive later from found and name-changed broadcasts. mForceCanceled is shared
 * by startDiscovery and the receiver, so a cancel made only to restart is not reported as the end
 * of the search.
 */
package com.welranix.piano.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.welranix.piano.utils.Constants;
import com.welranix.piano.utils.Logger;
import com.welranix.piano.utils.MacManager;

/**
 * Discovers nearby Bluetooth devices and reports only the specified
 * device (LeXueQin in this case).
 *
 */
public class BluetoothDeviceFinder {

    /**
     * Matched with equalsIgnoreCase, so any letter case of this name is reported.
     */
    public static final String DEVICE_NAME = "LeXueQin";

    /**
     * The Context from the first getInstance call, kept for the instance's life for receiver
     * registration and broadcasts.
     */
    private Context mContext;
    private BluetoothAdapter mBtAdapter;
    private DeviceFinderListener mFindListener = null;

    /**
     * Keeps registration and unregistration paired; Context.unregisterReceiver throws for a
     * receiver that is not registered.
     */
    private boolean mReceiverRegisted = false;
    private boolean mForceCanceled = false;

    private static BluetoothDeviceFinder sInstance;

    // The BroadcastReceiver we used to handle bluetooth related intents.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();

                // A device reported without a usable name is only logged; it is reported if its
                // name arrives later (ACTION_NAME_CHANGED)
                 if (TextUtils.isEmpty(deviceName)
                         || "none".equalsIgnoreCase(deviceName)) {
                    Logger.e("device name: " + deviceName + ", address: " + deviceAddress);
                 }

                // equalsIgnoreCase returns false for a null name, so unnamed devices never reach
                // the listener from this branch.
                if (mFindListener != null && DEVICE_NAME.equalsIgnoreCase(deviceName)) {
                    mFindListener.onNewDeviceFound(deviceName, deviceAddress);
                }

                // When discovery is finished
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                // Trace: a scan is running and startDiscovery is called, so the flag is set and
                // the scan cancelled; the FINISHED that follows is skipped here, the new scan's
                // STARTED clears the flag, and its later FINISHED is reported.
                if (mForceCanceled) { // Canceled to restart discovery
                    Logger.d(" invoke cancelDiscovery in discovering.");

                } else { // Searching finished successfully
                    if (mFindListener != null) {
                        mFindListener.onDeviceFindFinished();
                    }

                }
            } else if (BluetoothDevice.ACTION_NAME_CHANGED
                    .equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();

                Logger.d("name changed bluetooth: " + deviceName);
                // No address is remembered, so a device matched on both ACTION_FOUND and this
                // event is reported twice.
                if (mFindListener != null && DEVICE_NAME.equalsIgnoreCase(deviceName)) {
                    mFindListener.onNewDeviceFound(deviceName, deviceAddress);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                mForceCanceled = false;
            }
        }
    };

    /**
     * Later calls ignore ctx and return the instance built with the first one.
     */
    public static BluetoothDeviceFinder getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new BluetoothDeviceFinder(ctx);
        }

        return sInstance;
    }

    private BluetoothDeviceFinder(Context ctx) {
        mContext = ctx;

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public String getLocalMac() {
        return MacManager.self().getMac();
    }

    public boolean isBluetoothAvailable() {
        return mBtAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return mBtAdapter != null ? mBtAdapter.isEnabled() : false;
    }

    /**
     * Only one listener is kept and a new one replaces it; null is allowed since every callback is
     * null-checked.
     */
    public void setDeviceFindListener(DeviceFinderListener l) {
        mFindListener = l;
    }

    /**
     * Sends an ordered ACTION_PIANO_DISCONNECT broadcast tagged with this app's package name, with
     * no result receiver, so nothing comes back to this class.
     */
    private void confirmPianoReady() {
        Intent intent = new Intent(Constants.ACTION_PIANO_DISCONNECT);
        intent.putExtra(Constants.PIANO_CONNECT_BROADCAST_SENDER, mContext.getPackageName());
        mContext.sendOrderedBroadcast(intent,
                null,  //receiverPermission
                null,  //receiver
                null,  //scheduler
                -1,  //initialCode
                null,  //initialData
                null);  //initialExtras
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    public void startDiscovery() {
        // mBtAdapter is used unchecked below, so isBluetoothAvailable must be true before calling.
        Logger.d();

        confirmPianoReady();

        // Registered before the scan starts so its STARTED and FOUND broadcasts are received.
        registerReceiver();

        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            // Set before cancelling so the receiver skips the FINISHED broadcast caused by this
            // cancel.
            mForceCanceled = true;
            mBtAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();

        if (mFindListener != null) {
            mFindListener.onDeviceFindStarted();
        }
    }

    public void stopDiscovery() {
        // Unregistering first means the FINISHED broadcast from this cancel never reaches the
        // receiver, so the finish is reported directly below, once.
        unregisterReceiver();

        if (mBtAdapter.isDiscovering()) {
            mForceCanceled = false;
            mBtAdapter.cancelDiscovery();

            if (mFindListener != null) {
                mFindListener.onDeviceFindFinished();
            }
        }
    }

    private void registerReceiver() {
        // Register for broadcasts when a device is discovered
        if (!mReceiverRegisted && (mContext != null)) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            mContext.registerReceiver(mReceiver, filter);
            mReceiverRegisted = true;
        }
    }

    private void unregisterReceiver() {
        if (mReceiverRegisted && (mContext != null)) {
            mContext.unregisterReceiver(mReceiver);
            mReceiverRegisted = false;
        }
    }

    public static interface DeviceFinderListener {
        public void onDeviceFindStarted();

        public void onDeviceFindFinished();

        public void onNewDeviceFound(String deviceName, String deviceAddress);
    }

}
