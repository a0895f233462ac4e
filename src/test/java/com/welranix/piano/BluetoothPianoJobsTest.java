/*
 * Exercises the SDK's Bluetooth piano path: discovery through the device finder, connection
 * through the manager, and traffic both ways with a piano object behind a shadowed Bluetooth
 * socket. Each test resets the manager and finder singletons, records connection states and MIDI
 * callbacks as strings in one shared list, and polls with a looper whose clock moves in step with
 * real time, so timeouts and delayed steps run as they would on a device. Events read "state
 * <state> <channel>" or "<receiver> <kind> <channel> <values>".
 */
package com.welranix.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.welranix.piano.bluetooth.BluetoothDeviceFinder;
import com.welranix.piano.bluetooth.custom.BTPianoDevice;
import com.welranix.piano.receiver.ConnectionListener;
import com.welranix.piano.receiver.MidiReceiver;
import com.welranix.piano.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.BluetoothPiano;
import standin.ShadowPianoBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPianoBluetoothSocket.class})
public class BluetoothPianoJobsTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String ADDRESS_2 = "00:11:22:33:44:66";

    private final Context mContext = RuntimeEnvironment.getApplication();
    // Copy-on-write, since callbacks arrive from the SDK's connection threads while the test
    // thread reads and compares the list.
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private PianoManager mManager;

    @Before
    public void setUp() {
        // Both singletons are cleared so channels, listeners and discovery from earlier tests do
        // not carry over.
        ReflectionHelpers.setStaticField(PianoManager.class, "sSdkManager", null);
        ReflectionHelpers.setStaticField(BluetoothDeviceFinder.class, "sInstance", null);
        mManager = PianoManager.getInstance(mContext);
        mManager.setConnectionListener(new ConnectionListener() {
            public void onBluetoothConnectState(int channel, int state) {
                mEvents.add("state " + state + " " + channel);
            }

            public void onUsbConnectState(int channel, int state) {
            }
        });
    }

    @After
    public void tearDown() {
        // Drops every channel so the next test starts with no link open.
        mManager.disconnectAll();
    }

    /** Runs the main looper, its clock in step with real time, until the condition holds. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(condition, 8000);
    }

    private static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            // idleFor advances the paused clock by 10 ms per pass while the thread sleeps 10 ms,
            // keeping looper time near real time; the two-second connect timeout depends on this.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    private boolean seen(String event) throws InterruptedException {
        return await(() -> mEvents.contains(event));
    }

    private MidiReceiver recorder(String name) {
        return new MidiReceiver() {
            public void onNoteOn(int channel, int key, int velocity) {
                mEvents.add(name + " on " + channel + " " + key + " " + velocity);
            }

            public void onNoteOff(int channel, int key, int velocity) {
                mEvents.add(name + " off " + channel + " " + key + " " + velocity);
            }

            public void onProgramChange(int channel, int program) {
            }

            public void onSystemMessage(int type, int value) {
            }

            public void onCustomMessage(int type, int value) {
                mEvents.add(name + " custom " + type + " " + value);
            }
        };
    }

    private BluetoothPiano connect() throws InterruptedException {
        // The piano uses the name the finder accepts, and connectViaBT puts it on channel 0.
        BluetoothPiano piano = BluetoothPiano.install(ADDRESS, "LeXueQin");
        mManager.connectViaBT(ADDRESS);
        assertTrue(seen("state 1001 0"));
        return piano;
    }

    @Test
    public void discoveryReportsOnlyThePiano() throws Exception {
        BluetoothPiano piano = BluetoothPiano.install(ADDRESS, "LeXueQin");
        BluetoothPiano unnamed = BluetoothPiano.install("00:11:22:33:44:56", null);
        BluetoothPiano none = BluetoothPiano.install("00:11:22:33:44:57", "none");
        BluetoothPiano other = BluetoothPiano.install("00:11:22:33:44:58", "Headset");
        BluetoothDeviceFinder finder = BluetoothDeviceFinder.getInstance(mContext);
        assertTrue(finder.isBluetoothAvailable() && finder.isBluetoothEnabled());
        finder.setDeviceFindListener(new BluetoothDeviceFinder.DeviceFinderListener() {
            public void onDeviceFindStarted() {
                mEvents.add("started");
            }

            public void onDeviceFindFinished() {
                mEvents.add("finished");
            }

            public void onNewDeviceFound(String deviceName, String deviceAddress) {
                mEvents.add(deviceName + " " + deviceAddress);
            }
        });

        finder.startDiscovery();
        // Each announce reports the device to the running discovery; only the named piano passes,
        // while a null name, "none" and any other name are dropped.
        for (BluetoothPiano each : Arrays.asList(piano, unnamed, none, other)) {
            assertTrue(each.announce());
        }
        BluetoothPiano.finishDiscovery();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("started", "LeXueQin 00:11:22:33:44:55", "finished"), mEvents);
    }

    @Test
    public void stopDiscoveryCancels() {
        BluetoothDeviceFinder finder = BluetoothDeviceFinder.getInstance(mContext);
        BluetoothPiano piano = BluetoothPiano.install(ADDRESS, "LeXueQin");
        finder.startDiscovery();

        // Once stopped the adapter is no longer discovering, so a later announce is not delivered.
        finder.stopDiscovery();

        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertFalse(piano.announce());
    }

    @Test
    public void connectReadsTheStateThenListsTheChannel() throws Exception {
        BluetoothPiano piano = BluetoothPiano.install(ADDRESS, "LeXueQin");
        // Before any connection the channel has no parameters and reads -1.
        assertEquals(-1, mManager.getParameter(0, 256));

        mManager.connectViaBT(ADDRESS);

        assertTrue(seen("state 1001 0"));
        // State 1004 is reported with channel -1, before 1001 arrives on channel 0.
        assertEquals("state 1004 -1", mEvents.get(0));
        // Connecting sends these seven queries in this order, and the answers fill the parameters
        // read below.
        assertEquals(Arrays.asList("82 00 00", "82 00 01", "82 00 02", "82 00 06", "82 00 07",
                "82 00 04", "82 00 03"), piano.received());
        assertEquals(60, mManager.getParameter(0, 256));
        assertEquals(50, mManager.getParameter(0, 8));
        assertEquals(8192, mManager.getParameter(0, 16));
        assertEquals(0, mManager.getParameter(0, 32));
        assertEquals(2, mManager.getParameter(0, 512));
        assertEquals(7, mManager.getParameter(0, 1024));
    }

    @Test
    public void chargingPianoIsAskedWhetherFull() throws Exception {
        BluetoothPiano piano = BluetoothPiano.install(ADDRESS, "LeXueQin");
        piano.charging = true;
        piano.chargeFull = true;

        mManager.connectViaBT(ADDRESS);

        assertTrue(seen("state 1001 0"));
        // A charging piano is asked 82 00 05 in place of 82 00 03, and since it reports itself
        // full, parameter 8 reads 100.
        assertTrue(piano.received().contains("82 00 05"));
        assertFalse(piano.received().contains("82 00 03"));
        assertEquals(100, mManager.getParameter(0, 8));
    }

    @Test
    public void silentPianoFailsAfterAboutTwoSeconds() throws Exception {
        BluetoothPiano.install(ADDRESS, "LeXueQin").setSilent(true);
        long start = System.currentTimeMillis();

        mManager.connectViaBT(ADDRESS);

        assertTrue(seen("state 1003 -1"));
        // With no answers the connect gives up with state 1003 no sooner than two seconds after it
        // began, and no parameters are kept.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertFalse(mEvents.contains("state 1001 0"));
        assertEquals(-1, mManager.getParameter(0, 256));
    }

    @Test
    public void keysReachTheChannelAndCatchAllReceivers() throws Exception {
        mManager.setMidiReceiver(0, recorder("channel"));
        mManager.setMidiReceiver(recorder("all"));
        BluetoothPiano piano = connect();

        piano.key(60, 100, true);
        piano.key(60, 20, false);

        // The note off comes last, so once the catch-all receiver has it the other three events
        // are in; both receivers are called with channel 1 although the link is channel 0.
        assertTrue(seen("all off 1 60 20"));
        assertTrue(mEvents.containsAll(Arrays.asList("channel on 1 60 100", "all on 1 60 100",
                "channel off 1 60 20")));
    }

    @Test
    public void slidersButtonsAndBatteryAfterConnect() throws Exception {
        mManager.setMidiReceiver(recorder("all"));
        BluetoothPiano piano = connect();

        piano.movePitch(10000);
        piano.moveModulation(64);
        piano.modeButton(true);
        piano.selectButton(false);
        piano.reportBattery(0xC3);
        piano.reportCharging(true);

        // The charging report comes last, so waiting for it means every earlier event has arrived;
        // after state 1001 they follow call order: pitch on type 16, modulation 32, mode button
        // 128, select button 64, then battery and charging both on type 8.
        assertTrue(seen("all custom 8 -1"));
        assertEquals(Arrays.asList("all custom 16 10000", "all custom 32 64",
                "all custom 128 1", "all custom 64 0", "all custom 8 75", "all custom 8 -1"),
                mEvents.subList(mEvents.indexOf("state 1001 0") + 1, mEvents.size()));
        assertEquals(10000, mManager.getParameter(0, 16));
    }

    @Test
    public void notesReachThePiano() throws Exception {
        BluetoothPiano piano = connect();

        // The piano gets key, velocity and a last byte of 01 for on or 00 for off: 60 at 100 as 3c
        // 64 01, and the note off as 3c 00 00.
        mManager.noteOn(0, 2, 60, 100);
        mManager.noteOff(0, 2, 60, 0);

        assertTrue(await(() -> piano.received().contains("3c 00 00")));
        assertTrue(piano.received().contains("3c 64 01"));
    }

    @Test
    public void disconnectDropsTheChannel() throws Exception {
        connect();

        mManager.disconnect(0);

        // Disconnecting reports 1002 on channel 0 and the parameters read -1 again.
        assertTrue(seen("state 1002 0"));
        assertEquals(-1, mManager.getParameter(0, 256));
    }

    @Test
    public void pianoClosingItsEndDisconnects() throws Exception {
        // The piano ending its own side is enough for state 1002.
        connect().hangUp();

        assertTrue(seen("state 1002 0"));
    }

    @Test
    public void aSecondPianoLeavesTheFirstConnected() throws Exception {
        connect();
        BluetoothPiano.install(ADDRESS_2, "LeXueQin");

        mManager.connectViaBT(ADDRESS_2);

        // The second link gets channel 1 and the first is never reported as disconnected.
        assertTrue(seen("state 1001 1"));
        assertFalse(mEvents.contains("state 1002 0"));
    }

    @Test
    public void aDeviceMovedToAnotherPianoEndsOnlyTheOldLink() throws Exception {
        BluetoothPiano first = BluetoothPiano.install(ADDRESS, "LeXueQin");
        BluetoothPiano.install(ADDRESS_2, "LeXueQin").octaves = 7;
        // A device used directly, with its own handler, reports each state as the message's what
        // value.
        BTPianoDevice device = new BTPianoDevice(mContext, mManager);
        device.start(new Handler(Looper.getMainLooper(), msg -> mEvents.add("device " + msg.what)));
        device.connectDevice(ADDRESS);
        assertTrue(seen("device 1001"));
        // A receiver that takes its time holds the old link's read thread when the link ends
        mManager.setMidiReceiver(new MidiReceiver() {
            public void onNoteOn(int channel, int key, int velocity) {
                mEvents.add("key");
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            public void onNoteOff(int channel, int key, int velocity) {
            }

            public void onProgramChange(int channel, int program) {
            }

            public void onSystemMessage(int type, int value) {
            }

            public void onCustomMessage(int type, int value) {
            }
        });
        first.key(60, 100, true);
        assertTrue(seen("key"));

        // Moving to the second piano ends the old link with 1002, then connects anew with 1004 and
        // 1001.
        device.connectDevice(ADDRESS_2);

        assertTrue(await(() -> mEvents.stream().filter("device 1001"::equals).count() == 2));
        // Half a second more lets any late state from the old link show up before the full list is
        // compared.
        await(() -> false, 500);
        assertEquals(Arrays.asList("device 1004", "device 1001", "key", "device 1002",
                "device 1004", "device 1001"), mEvents);
        assertTrue(device.isConnected());
        // 84 comes from the second piano, set up with seven octaves, so the parameters belong to
        // the new link.
        assertEquals(84, device.getParameter(256));
        device.close();
    }

    @Test
    public void onlyAnotherAppsBroadcastDisconnects() throws Exception {
        connect();

        // A disconnect broadcast naming this app as its sender is ignored; one naming another
        // package disconnects.
        mContext.sendBroadcast(new Intent(Constants.ACTION_PIANO_DISCONNECT)
                .putExtra(Constants.PIANO_CONNECT_BROADCAST_SENDER, mContext.getPackageName()));
        await(() -> false, 500);
        assertFalse(mEvents.contains("state 1002 0"));

        mContext.sendBroadcast(new Intent(Constants.ACTION_PIANO_DISCONNECT)
                .putExtra(Constants.PIANO_CONNECT_BROADCAST_SENDER, "com.example.other"));
        assertTrue(seen("state 1002 0"));
    }
}
