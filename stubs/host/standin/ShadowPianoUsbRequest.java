/*
 * Part of the USB piano stand-in: a request queued on the OUT endpoint is written to the
 * attached piano at once.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

/**
 * Hands each OUT-endpoint request straight to the attached UsbPiano.
 */
@Implements(UsbRequest.class)
public class ShadowPianoUsbRequest {
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mEndpoint;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        mConnection = connection;
        mEndpoint = endpoint;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        if (mEndpoint == null || mEndpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
            return false;
        }
        UsbPiano piano = ((ShadowPianoUsbDeviceConnection) Shadow.extract(mConnection)).piano();
        if (piano == null) {
            return false;
        }
        byte[] data = new byte[length];
        buffer.duplicate().get(data, 0, length);
        piano.fromApp(data, 0, length);
        return true;
    }

    /**
     * Empty here; Android's close frees the request's resources.
     */
    @Implementation
    protected void close() {
    }
}
