package com.welranix.piano.receiver;

public interface ConnectionListener {
    /**
     * Called when bluetooth device connect state changed.
     */
    public void onBluetoothConnectState(int cmd, int connectState);

    /**
     * Called when usb connect state changed.
     */
    public void onUsbConnectState(int cmd, int connectState);
}
