/*
 * Part of the USB piano stand-in: a connection's bulk transfers go to the attached piano.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sends bulk transfers to the UsbPiano for the connection's device: IN endpoints read its queued
 * packets, others pass it the bytes.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowPianoUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection mRealConnection;

    UsbPiano piano() {
        return UsbPiano.of((UsbDevice) ReflectionHelpers.getField(mRealConnection, "mDevice"));
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
            int timeout) {
        UsbPiano piano = piano();
        if (piano == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return piano.toApp(buffer, offset, length, timeout);
        }
        piano.fromApp(buffer, offset, length);
        return length;
    }
}
