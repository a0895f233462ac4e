/*
 * Keeps one shared manager that connects piano devices over Bluetooth or USB, sends commands to
 * them by channel number, and passes their MIDI events on to registered receivers. A channel
 * number is a device's position in mChannels. Devices get this manager and mInnerHandler when they
 * are created, but they join mChannels only when a connected message reaches the handler, and they
 * leave it on a disconnected message. USB attach, detach and permission broadcasts reach the
 * manager only between start() and stop(). When a device is removed from the list, every device
 * after it moves down one channel.
 */
package com.welranix.piano;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welranix.piano.bluetooth.custom.BTPianoDevice;
import com.welranix.piano.common.IDevice;
import com.welranix.piano.receiver.ConnectionListener;
import com.welranix.piano.receiver.MidiReceiver;
import com.welranix.piano.usb.midi.UsbMidiDevice;
import com.welranix.piano.utils.Constants;
import com.welranix.piano.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PianoManager {
    /**
     * Created by the first getInstance call; nothing in this class clears it.
     */
    private static PianoManager sSdkManager = null;

    private UsbManager mUsbManager;
    private BroadcastReceiver mUsbReceiver;
    /**
     * Position here is the channel number used by every public per-channel method and by the keys
     * of mMidiReceivers; entries are appended on a connected message and removed on a disconnected
     * one.
     */
    private ArrayList<IDevice> mChannels;
    private Context mContext;
    /**
     * Keys are channel positions, plus -1 for a receiver that hears every device;
     * ConcurrentHashMap rejects null values, which is why a null receiver is removed rather than
     * stored.
     */
    private ConcurrentMap<Integer, MidiReceiver> mMidiReceivers;
    private OnIOListener mIOListener;


    private PianoManager(Context context) {
        this.mContext = context;
        mChannels = new ArrayList<IDevice>();
        mMidiReceivers = new ConcurrentHashMap<Integer, MidiReceiver>();

        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Only the context from the first call is kept; later calls return the existing manager and
     * ignore their argument.
     */
    public static PianoManager getInstance(Context context) {
        if (sSdkManager == null) {
            sSdkManager = new PianoManager(context);
        }
        return sSdkManager;
    }
    /* Dispatches Bluetooth (1001-1004) and USB (1011-1013) connection state changes */
    private Handler mInnerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The USB cases have no break of their own, so they continue into default, which only
            // breaks; the result is the same as breaking right away.
            switch (msg.what) {
                case Constants.CMD_BLUETOOTH_CONNECTED:
                case Constants.CMD_BLUETOOTH_DISCONNECTED:
                case Constants.CMD_BLUETOOTH_CONNECTFAILED:
                case Constants.CMD_BLUETOOTH_CONNECTING:
                    // msg.obj is cast to IDevice, so each state message must carry the device it
                    // concerns.
                    handleBTStateChanged(msg.what, (IDevice) msg.obj);
                    break;
                case Constants.CMD_USB_CONNECTED:
                case Constants.CMD_USB_DISCONNECTED:
                case Constants.CMD_USB_CONNECTFAILED:
                    handleUsbStateChanged(msg.what, (IDevice) msg.obj);
                default:
                    break;
            }
        }
    };

    private ConnectionListener mConnectionListener;

    /**
     * Both IDs must match within the same pair; a vendor ID from one pair with a product ID from
     * the other is rejected.
     */
    private boolean isSupported(UsbDevice device) {
        if ((device.getProductId() == Constants.PRODUCT_ID_WORLDE
                && device.getVendorId() == Constants.VENDER_ID_WORLDE)
                || (device.getProductId() == Constants.PRODUCT_ID_WELRANIX
                && device.getVendorId() == Constants.VENDER_ID_WELRANIX)) {
            return true;
        }
        return false;
    }

    /**
     * Scans the attached devices. If a supported device already has permission, it is opened at
     * once; otherwise the system's answer comes back as an ACTION_USB_PERMISSION broadcast, which
     * is handled only by the receiver that start() registers.
     */
    private void requestPermission() {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (isSupported(device)) {
                if (mUsbManager.hasPermission(device)) {
                    openUsbDevice(device);
                } else {
                    // Mutable, so the system can add the device and the answer; explicit, as
                    // Android 14 requires of a mutable one.
                    PendingIntent intent = PendingIntent.getBroadcast(mContext, 0,
                            new Intent(Constants.ACTION_USB_PERMISSION)
                                    .setPackage(mContext.getPackageName()),
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    ? PendingIntent.FLAG_MUTABLE : 0);
                    mUsbManager.requestPermission(device, intent);
                }
                // Stops at the first supported device, so a second supported piano is not handled
                // in the same pass.
                break;
            }
        }
    }

    /**
     * Reuses a matching UsbMidiDevice already in mChannels. A newly built one is not added here;
     * it joins the list only when its CMD_USB_CONNECTED message is handled. Skipping open when the
     * device is already connected keeps a repeat attach or grant from reopening it.
     */
    private void openUsbDevice(UsbDevice usbDevice) {
        UsbMidiDevice midiDevice = null;
        for (IDevice device : mChannels) {
            if (device instanceof  UsbMidiDevice && device.match(usbDevice)) {
                midiDevice = (UsbMidiDevice) device;
                break;
            }
        }
        if (midiDevice == null) {
            midiDevice = new UsbMidiDevice(mContext, this, mInnerHandler, usbDevice);
        }
        if (!midiDevice.isConnected()) {
            midiDevice.open();
        }
    }

    /**
     * Only the first matching device is closed; the entry is removed from mChannels only in
     * handleUsbStateChanged on CMD_USB_DISCONNECTED.
     */
    private void closeUsbDevice(UsbDevice usbDevice) {
        for (IDevice device : mChannels) {
            if (!(device instanceof UsbMidiDevice)) {
                continue;
            }
            UsbMidiDevice midiDevice = (UsbMidiDevice) device;
            if (midiDevice.match(usbDevice)) {
                midiDevice.close();
                break;
            }
        }
    }

    private void registerUsbReceiver() {
        // The null check keeps repeated start() calls from registering a second receiver.
        if (mUsbReceiver == null) {
            mUsbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Broadcasts that carry no device, or an unsupported one, are ignored whatever
                    // their action.
                    if (device != null && isSupported(device)) {
                        String action = intent.getAction();
                        if (Constants.ACTION_USB_PERMISSION.equals(action)) {
                            Log.d("wsd", "granted permission...");
                            // If permission is denied, nothing is opened and no state message is
                            // sent from here.
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                openUsbDevice(device);
                            }
                        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                            // An attach event starts a fresh scan of all attached devices, not
                            // only the one just attached.
                            requestPermission();
                        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                            closeUsbDevice(device);
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Constants.ACTION_USB_PERMISSION);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            mContext.registerReceiver(mUsbReceiver, intentFilter);
            Log.d("wsd","registerUsbReceiver...");
        }
    }

    private void unregisterUsbReceiver() {
        if (mUsbReceiver != null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
            Log.d("wsd","unregisterUsbReceiver...");
        }
    }

    /**
     * Each call builds a new BTPianoDevice and gives it the handler before connecting; it takes a
     * channel only once CMD_BLUETOOTH_CONNECTED is handled.
     */
    public void connectViaBT(String deviceAddress) {
        BTPianoDevice btDevice = new BTPianoDevice(mContext, this);
        btDevice.start(mInnerHandler);
        btDevice.connectDevice(deviceAddress);
    }

    public void connectViaUSB() {
        requestPermission();
    }

    /**
     * A channel at or beyond the list size is ignored; closing does not remove the entry itself.
     */
    public void disconnect(int channel) {
        if (mChannels.size() > channel) {
            IDevice device = mChannels.get(channel);
            if (device != null) {
                device.close();
            }
        }
    }

    public void disconnectAll() {
        for (IDevice device : mChannels) {
            if (device != null) {
                device.close();
            }
        }
    }

    public void start() {
        registerUsbReceiver();
    }

    public void stop() {
        unregisterUsbReceiver();
    }

    /**
     * Channel -1 registers the catch-all receiver; passing null removes whatever receiver that
     * channel had.
     */
    public void setMidiReceiver(int channel, MidiReceiver receiver) {
        if (receiver != null) {
            mMidiReceivers.put(channel, receiver);
        } else {
            mMidiReceivers.remove(channel);
        }
    }

    public void setMidiReceiver(MidiReceiver receiver) {
        setMidiReceiver(-1, receiver);
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.mConnectionListener = listener;
    }

    /**
     * Notes for a channel that is out of range or not connected are dropped without any signal;
     * noteOff and setParameter use the same guard.
     */
    public void noteOn(int channel, int track, int key, int strength) {
        if (mChannels.size() > channel) {
            IDevice device = mChannels.get(channel);
            if (device != null && device.isConnected()) {
                device.noteOn(track, key, strength);
            }
        }
    }

    public void noteOff(int channel, int track, int key, int velocity) {
        if (mChannels.size() > channel) {
            IDevice device = mChannels.get(channel);
            if (device != null && device.isConnected()) {
                device.noteOff(track, key, velocity);
            }
        }
    }

    public void setParameter(int channel, int param, int value) {
        if (mChannels.size() > channel) {
            IDevice device = mChannels.get(channel);
            if (device != null && device.isConnected()) {
                device.setParameter(param, value);
            }
        }
    }

    /**
     * Returns -1 when there is no connected device on the channel, so a device that reports -1
     * itself looks the same to the caller.
     */
    public int getParameter(int channel, int param) {
        if (mChannels.size() > channel) {
            IDevice device = mChannels.get(channel);
            if (device != null && device.isConnected()) {
                return device.getParameter(param);
            } else return -1;
        }
        return -1;
    }

    /**
     * Returns "unknown" for a channel that is out of range or not connected.
     */
    public String getVersion(int channel, int mode) {
        if (mChannels.size() > channel) {
            IDevice device = mChannels.get(channel);
            if (device != null && device.isConnected()) {
                return device.getVersion(mode);
            } else return "unknown";
        }
        return "unknown";
    }

    /**
     * A listed but disconnected device also reports UNKNOWN, not its real type.
     */
    public Constants.DeviceType getDeviceType(int channel) {
        Constants.DeviceType type = Constants.DeviceType.UNKNOWN;
        if (channel < mChannels.size()) {
            IDevice device = mChannels.get(channel);
            if (device != null && device.isConnected()) {
                type = device.getDeviceType();
            }
        }
        return type;
    }

    /* Connection state handling */
    private void handleUsbStateChanged(int state, IDevice device) {
        // The listener gets the position after the add when connected, for example 2 when two
        // devices were already listed. When disconnected it gets the position before removal, so
        // for [A, B], removing A reports 0 and B becomes channel 0. For a failed connection it
        // gets -1 and the list is unchanged.
        Logger.d("handleUsbStateChanged:" + state);
        int channel = -1;
        if (state == Constants.CMD_USB_CONNECTED) {
            mChannels.add(device);
            channel = mChannels.indexOf(device);
        } else if (state == Constants.CMD_USB_DISCONNECTED) {
            channel = mChannels.indexOf(device);
            mChannels.remove(device);
        }
        if (mConnectionListener != null) {
            mConnectionListener.onUsbConnectState(channel, state);
        }
    }

    private void handleBTStateChanged(int state, IDevice device) {
        // CONNECTING and CONNECTFAILED leave mChannels unchanged and report channel -1 to the
        // listener.
        int channel = -1;
        if (state == Constants.CMD_BLUETOOTH_CONNECTED) {
            mChannels.add(device);
            channel = mChannels.indexOf(device);
        } else if (state == Constants.CMD_BLUETOOTH_DISCONNECTED) {
            channel = mChannels.indexOf(device);
            mChannels.remove(device);
        }
        if (mConnectionListener != null) {
            mConnectionListener.onBluetoothConnectState(channel, state);
        }
    }

    public void onNoteOff(IDevice device, int channel, int key, int velocity) {
        // A device not in mChannels gives index -1, which has no channel receiver; -1 is the
        // catch-all's key.
        int index = mChannels.indexOf(device);
        // The per-channel receiver is called before the catch-all one, so when both are set each
        // event is delivered twice. The channel argument is the device's MIDI channel, not its
        // list position.
        MidiReceiver receiver = index < 0 ? null : mMidiReceivers.get(index);
        if (receiver != null) {
            receiver.onNoteOff(channel, key, velocity);
        }
        MidiReceiver fullReceiver = mMidiReceivers.get(-1);
        if (fullReceiver != null) {
            fullReceiver.onNoteOff(channel, key, velocity);
        }
    }

    public void onNoteOn(IDevice device, int channel, int key, int velocity) {
        int index = mChannels.indexOf(device);
        // Uses the same lookup as onNoteOff: the device's position finds its receiver, and the
        // catch-all receiver is always tried afterwards.
        MidiReceiver receiver = index < 0 ? null : mMidiReceivers.get(index);
        if (receiver != null) {
            receiver.onNoteOn(channel, key, velocity);
        }
        MidiReceiver fullReceiver = mMidiReceivers.get(-1);
        if (fullReceiver != null) {
            fullReceiver.onNoteOn(channel, key, velocity);
        }
    }

    public void onProgramChange(IDevice device, int channel, int program) {
        int index = mChannels.indexOf(device);
        // A device that is not yet listed, or already removed, reaches only the catch-all
        // receiver.
        MidiReceiver receiver = index < 0 ? null : mMidiReceivers.get(index);
        if (receiver != null) {
            receiver.onProgramChange(channel, program);
        }
        MidiReceiver fullReceiver = mMidiReceivers.get(-1);
        if (fullReceiver != null) {
            fullReceiver.onProgramChange(channel, program);
        }
    }

    public void onSystemMessage(IDevice device, int msg, int data) {
        int index = mChannels.indexOf(device);
        // System messages follow the same two-step delivery, passing only msg and data without any
        // MIDI channel.
        MidiReceiver receiver = index < 0 ? null : mMidiReceivers.get(index);
        if (receiver != null) {
            receiver.onSystemMessage(msg, data);
        }
        MidiReceiver fullReceiver = mMidiReceivers.get(-1);
        if (fullReceiver != null) {
            fullReceiver.onSystemMessage(msg, data);
        }
    }

    public void onCustomMessage(IDevice device, int msg, int data) {
        int index = mChannels.indexOf(device);
        // Custom messages are delivered the same way; the meaning of msg and data is left to the
        // receiver.
        MidiReceiver receiver = index < 0 ? null : mMidiReceivers.get(index);
        if (receiver != null) {
            receiver.onCustomMessage(msg, data);
        }
        MidiReceiver fullReceiver = mMidiReceivers.get(-1);
        if (fullReceiver != null) {
            fullReceiver.onCustomMessage(msg, data);
        }
    }

    /**
     * Only one IO listener is held; setting another replaces it, and null turns forwarding off.
     */
    public void setIOListener(OnIOListener listener) {
        mIOListener = listener;
    }

    /**
     * Raw bytes are passed on unchanged and only when a listener is set; otherwise they are
     * dropped.
     */
    public void onInput(byte[] data) {
        if (mIOListener != null) {
            mIOListener.onInput(data);
        }
    }

    public void onOutput(byte[] data) {
        if (mIOListener != null) {
            mIOListener.onOutput(data);
        }
    }

    /**
     * Gets the raw bytes seen in each direction, separately from the parsed events sent to
     * MidiReceiver.
     */
    public static interface OnIOListener {
        void onInput(byte[] data);
        void onOutput(byte[] data);
    }
}
