/*
 * Stand-in for the Bluetooth piano (no piano is in range of these machines), on Robolectric's
 * Bluetooth shadows: the socket's input feeder and output sink carry the bytes. It reads the
 * app's 3-byte commands and answers the state queries 82 00 <n> in the piano's frames; when the
 * run asks, it sends key frames, button and slider frames and battery changes. During discovery
 * it can announce itself, as the Bluetooth stack would. Tests and the example run with the shadow
 * ShadowPianoBluetoothSocket.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.welranix.piano.utils.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothPiano {
    private static final Map<String, BluetoothPiano> sPianos = new ConcurrentHashMap<>();

    public final BluetoothDevice device;
    /** The piano's state, as its answers give it. */
    public volatile int pitch = 8192;
    public volatile int modulation = 0;
    public volatile int octaves = 5;
    public volatile int battery = 0xB9;
    public volatile boolean charging = false;
    public volatile boolean chargeFull = false;
    public volatile int hardwareVersion = 2;
    public volatile int softwareVersion = 7;
    private volatile boolean mSilent = false;
    private final List<String> mReceived = new ArrayList<>();
    private OutputStream mToApp;

    private BluetoothPiano(BluetoothDevice device) {
        this.device = device;
    }

    /** A piano in range at that address, with that name (null for none); the adapter is on. */
    public static BluetoothPiano install(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothPiano piano = new BluetoothPiano(device);
        sPianos.put(address, piano);
        return piano;
    }

    static BluetoothPiano at(String address) {
        return sPianos.get(address);
    }

    /** During discovery, the stack's ACTION_FOUND for this piano; false when not discovering. */
    public boolean announce() {
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            return false;
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        return true;
    }

    /** The end of discovery, as the Bluetooth stack reports it. */
    public static void finishDiscovery() {
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /** A piano that answers no state query. */
    public void setSilent(boolean silent) {
        mSilent = silent;
    }

    /** The app's 3-byte commands, in hex, e.g. "82 00 04". */
    public synchronized List<String> received() {
        return new ArrayList<>(mReceived);
    }

    /** Serves a connected socket: reads the app's commands until the link ends. */
    void serve(ShadowBluetoothSocket socket) {
        synchronized (this) {
            mToApp = socket.getInputStreamFeeder();
        }
        DataInputStream fromApp = new DataInputStream(socket.getOutputStreamSink());
        Thread thread = new Thread(() -> {
            byte[] command = new byte[3];
            try {
                while (true) {
                    fromApp.readFully(command);
                    onCommand(command);
                }
            } catch (IOException e) {
                // The link ended.
            }
        }, "BluetoothPiano");
        thread.setDaemon(true);
        thread.start();
    }

    private void onCommand(byte[] command) throws IOException {
        synchronized (this) {
            mReceived.add(Utils.toHexString(command, 0, 3));
        }
        if (mSilent || command[0] != (byte) 0x82 || command[1] != 0) {
            return;
        }
        switch (command[2]) {
            case 0:
                send(0xE0, pitch & 0x7F, pitch >> 7);
                break;
            case 1:
                send(0xB0, 0, modulation);
                break;
            case 2:
                send(0x82, 0, octaves);
                break;
            case 3:
                send(0x82, 1, battery);
                break;
            case 4:
                send(0x82, 2, charging ? 1 : 0);
                break;
            case 5:
                send(0x82, 3, chargeFull ? 1 : 0);
                break;
            case 6:
                send(0x82, 4, hardwareVersion);
                break;
            case 7:
                send(0x82, 5, softwareVersion);
                break;
            default:
                break;
        }
    }

    private synchronized void send(int b0, int b1, int b2) throws IOException {
        mToApp.write(new byte[]{(byte) b0, (byte) b1, (byte) b2});
        mToApp.flush();
    }

    /** A key frame: key, velocity, 1 for on and 0 for off. */
    public void key(int key, int velocity, boolean on) throws IOException {
        send(key, velocity, on ? 1 : 0);
    }

    public void modeButton(boolean down) throws IOException {
        send(0xF5, 1, down ? 1 : 0);
    }

    public void selectButton(boolean down) throws IOException {
        send(0xF5, 2, down ? 1 : 0);
    }

    public void movePitch(int value) throws IOException {
        pitch = value;
        send(0xE0, value & 0x7F, value >> 7);
    }

    public void moveModulation(int value) throws IOException {
        modulation = value;
        send(0xB0, 0, value);
    }

    /** A new raw battery reading. */
    public void reportBattery(int raw) throws IOException {
        battery = raw;
        send(0x82, 1, raw);
    }

    public void reportCharging(boolean isCharging) throws IOException {
        charging = isCharging;
        send(0x82, 2, isCharging ? 1 : 0);
    }

    /** The piano closes its end of the link. */
    public synchronized void hangUp() throws IOException {
        mToApp.close();
    }
}
