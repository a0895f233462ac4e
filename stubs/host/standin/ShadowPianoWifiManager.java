/*
 * Host stand-in: Robolectric's WifiManager, except that the signal level is the platform's own
 * WifiManager.calculateSignalLevel (Robolectric's gives a fixed level whatever the signal).
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(WifiManager.class)
public class ShadowPianoWifiManager extends ShadowWifiManager {

    @Implementation
    protected static int calculateSignalLevel(int rssi, int numLevels) {
        return reflector(WifiManagerReflector.class).calculateSignalLevel(rssi, numLevels);
    }

    @ForType(WifiManager.class)
    interface WifiManagerReflector {
        @Static
        @Direct
        int calculateSignalLevel(int rssi, int numLevels);
    }
}
