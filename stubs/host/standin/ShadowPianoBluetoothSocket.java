/*
 * Part of the Bluetooth piano stand-in: Robolectric's socket, whose connect reaches the piano at
 * the remote address, and whose close ends the link for both sides, as a real RFCOMM link does.
 */
package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class ShadowPianoBluetoothSocket extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket mRealSocket;

    @Implementation
    @Override
    protected void connect() throws IOException {
        BluetoothPiano piano = BluetoothPiano.at(mRealSocket.getRemoteDevice().getAddress());
        if (piano == null) {
            throw new IOException("no piano at " + mRealSocket.getRemoteDevice().getAddress());
        }
        super.connect();
        piano.serve(this);
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        getInputStreamFeeder().close();
        getOutputStream().close();
    }
}
