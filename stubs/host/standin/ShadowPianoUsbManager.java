/*
 * Part of the USB piano stand-in: Robolectric's UsbManager, which also keeps the app's permission
 * request, as the system's permission dialog would, until the run grants it.
 */
package standin;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowPianoUsbManager extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        UsbPiano piano = UsbPiano.of(device);
        if (piano != null) {
            piano.requestPermission(pendingIntent);
        }
    }
}
