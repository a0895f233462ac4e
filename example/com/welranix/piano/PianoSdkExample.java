package com.welranix.piano;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welranix.piano.bluetooth.BluetoothDeviceFinder;
import com.welranix.piano.receiver.ConnectionListener;
import com.welranix.piano.receiver.MidiReceiver;
import com.welranix.piano.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.BluetoothPiano;
import standin.ShadowPianoBluetoothSocket;

/**
 * A caller of the piano SDK over Bluetooth: discovers the piano with BluetoothDeviceFinder,
 * connects to the address found, prints the connection states, the receiver's events and the
 * piano's parameters, sends notes, and disconnects. The piano is the stand-in standin.BluetoothPiano.
 *
 * <p>Not a test: run it with {@code mvn -q test -Dtest=PianoSdkExample}. Options (system
 * properties): {@code -Dname=} the name the piano announces (default LeXueQin; empty for none),
 * {@code -Dannounce=false} (the piano stays silent and the caller stops the discovery),
 * {@code -Dcharging=true}, {@code -Dsilent=true} (the piano answers no query),
 * {@code -Dlocal=} the phone's own Bluetooth address (Robolectric's adapter has none), and
 * {@code -Dend=} how the link ends: {@code disconnect} (default), {@code piano} (the piano closes
 * its end), {@code other-app} (another app's ACTION_PIANO_DISCONNECT broadcast) or {@code own-app}
 * (this app's own broadcast, then disconnect).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPianoBluetoothSocket.class})
public class PianoSdkExample {
    private volatile String mFoundAddress;
    private volatile int mChannel = -1;
    private volatile int mLastState;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("name", "LeXueQin");
        BluetoothPiano piano = BluetoothPiano.install("00:11:22:33:44:55",
                name.isEmpty() ? null : name);
        piano.charging = Boolean.getBoolean("charging");
        piano.setSilent(Boolean.getBoolean("silent"));
        if (System.getProperty("local") != null) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(System.getProperty("local"));
        }

        // Discovery
        BluetoothDeviceFinder finder = BluetoothDeviceFinder.getInstance(context);
        System.out.println("Bluetooth available: " + finder.isBluetoothAvailable()
                + ", enabled: " + finder.isBluetoothEnabled() + ", local address: "
                + finder.getLocalMac());
        finder.setDeviceFindListener(new BluetoothDeviceFinder.DeviceFinderListener() {
            public void onDeviceFindStarted() {
                System.out.println("discovery started");
            }

            public void onDeviceFindFinished() {
                System.out.println("discovery finished");
            }

            public void onNewDeviceFound(String deviceName, String deviceAddress) {
                System.out.println("found " + deviceName + " at " + deviceAddress);
                mFoundAddress = deviceAddress;
            }
        });
        finder.startDiscovery();
        idle();
        if (Boolean.parseBoolean(System.getProperty("announce", "true"))) {
            piano.announce();
            idle();
            BluetoothPiano.finishDiscovery();
        } else {
            finder.stopDiscovery();
        }
        idle();
        if (mFoundAddress == null) {
            System.out.println("no piano found");
            return;
        }

        // Connection
        PianoManager manager = PianoManager.getInstance(context);
        manager.setConnectionListener(new ConnectionListener() {
            public void onBluetoothConnectState(int channel, int state) {
                System.out.println("Bluetooth state " + state + " on channel " + channel);
                if (state == Constants.CMD_BLUETOOTH_CONNECTED) {
                    mChannel = channel;
                }
                mLastState = state;
            }

            public void onUsbConnectState(int channel, int state) {
            }
        });
        manager.setMidiReceiver(new MidiReceiver() {
            public void onNoteOn(int channel, int key, int velocity) {
                System.out.println("noteOn channel " + channel + " key " + key + " velocity "
                        + velocity);
            }

            public void onNoteOff(int channel, int key, int velocity) {
                System.out.println("noteOff channel " + channel + " key " + key + " velocity "
                        + velocity);
            }

            public void onProgramChange(int channel, int program) {
            }

            public void onSystemMessage(int type, int value) {
            }

            public void onCustomMessage(int type, int value) {
                System.out.println("custom message type " + type + " value " + value);
            }
        });
        manager.connectViaBT(mFoundAddress);
        await(() -> mLastState == Constants.CMD_BLUETOOTH_CONNECTED
                || mLastState == Constants.CMD_BLUETOOTH_CONNECTFAILED, 8000);
        if (mChannel < 0) {
            return;
        }
        for (int type : new int[]{256, 8, 16, 32, 512, 1024}) {
            System.out.println("getParameter " + type + " = "
                    + manager.getParameter(mChannel, type));
        }

        // Notes both ways, sliders, buttons and battery
        manager.noteOn(mChannel, 0, 60, 100);
        manager.noteOff(mChannel, 0, 60, 0);
        piano.key(64, 90, true);
        piano.key(64, 30, false);
        piano.movePitch(10000);
        piano.moveModulation(64);
        piano.modeButton(true);
        piano.selectButton(false);
        piano.reportBattery(0xC3);
        piano.reportCharging(!piano.charging);
        idle();
        System.out.println("piano received " + piano.received());

        // The end of the link
        String end = System.getProperty("end", "disconnect");
        if (end.equals("piano")) {
            piano.hangUp();
        } else if (end.endsWith("-app")) {
            context.sendBroadcast(new Intent(Constants.ACTION_PIANO_DISCONNECT).putExtra(
                    Constants.PIANO_CONNECT_BROADCAST_SENDER,
                    end.equals("own-app") ? context.getPackageName() : "com.example.other"));
            idle();
            System.out.println("after the broadcast, channel " + mChannel + " state "
                    + mLastState);
        }
        if (mLastState == Constants.CMD_BLUETOOTH_CONNECTED && !end.equals("piano")) {
            manager.disconnect(mChannel);
        }
        await(() -> mLastState == Constants.CMD_BLUETOOTH_DISCONNECTED, 8000);
        System.out.println("getParameter 256 = " + manager.getParameter(mChannel, 256));
    }

    /** Runs the main looper for a moment, while the piano's answers come in. */
    private static void idle() throws InterruptedException {
        await(() -> false, 300);
    }

    /**
     * Runs the main looper until the condition holds, for at most that many ms. Its clock, which
     * the SDK's write thread also keeps, moves on with real time.
     */
    private static void await(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms;
                !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
