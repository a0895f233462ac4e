package com.welranix.piano.receiver;

public interface ConnectionListener {
    /**
     * Called when bluetooth device connect state changed.
     */
    public void onBluetoothConnectState(int channelId, int connectState);

    /**
     * Called when usb connect state changed.
     */
    public void onUsbConnectState(int channelId, int connectState);
}
