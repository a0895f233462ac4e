/*
 * Runs the activity's USB piano commands against a piano object attached through shadowed USB
 * manager, connection and request classes, and checks both the bytes the piano receives, written
 * as hex, and the messages sent to Unity. Each test resets the SDK singleton and builds a fresh
 * activity, connects through Connect, then drives notes, modes, lights or lifecycle and polls
 * until the expected traffic appears. Tests that destroy the activity themselves are left alone by
 * tearDown.
 */
package com.welranix.outsidepiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.welranix.outsidepiano.MainActivityTest.await;
import static com.welranix.outsidepiano.MainActivityTest.unitySent;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.os.Handler;
import android.os.Looper;

import com.welranix.piano.PianoManager;
import com.welranix.piano.receiver.MidiReceiver;
import com.welranix.piano.usb.midi.UsbMidiDevice;
import com.welranix.piano.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ShadowPianoUsbDeviceConnection;
import standin.ShadowPianoUsbManager;
import standin.ShadowPianoUsbRequest;
import standin.UsbPiano;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPianoUsbManager.class, ShadowPianoUsbDeviceConnection.class,
        ShadowPianoUsbRequest.class})
public class UsbPianoJobsTest {
    // The handshake message, received first on every open and received again while the piano stays
    // silent.
    private static final String INIT = "f0 7e 7f 0c 0d f7";

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // Clears the SDK singleton so no connection or listener from an earlier test carries into
        // this one.
        ReflectionHelpers.setStaticField(PianoManager.class, "sSdkManager", null);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        // Skipped when a test has already destroyed the activity itself.
        if (!mActivity.isDestroyed()) {
            mController.pause().stop().destroy();
        }
    }

    private UsbPiano connect(UsbPiano.Kind kind) throws InterruptedException {
        // Permission is granted up front; the numbers 3, 2 and 7 come back after the handshake
        // through GetVersion, GetDeviceType and GetDeviceId.
        UsbPiano piano = UsbPiano.attach(kind, true, 3, 2, 7);
        mActivity.Connect();
        assertTrue(unitySent("SDK.OnSDKConnect: 0"));
        return piano;
    }

    private static String lastReceived(UsbPiano piano, String prefix) throws Exception {
        assertTrue(await(() -> piano.received().stream().anyMatch(m -> m.startsWith(prefix))));
        List<String> received = piano.received();
        // Scans from the end so the newest message with that prefix wins over earlier ones such as
        // the handshake.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).startsWith(prefix)) {
                return received.get(i);
            }
        }
        return null;
    }

    @Test
    public void connectWithPermissionRunsTheHandshake() throws Exception {
        UsbPiano piano = connect(UsbPiano.Kind.STICK);

        assertEquals(INIT, piano.received().get(0));
    }

    @Test
    public void connectWithoutPermissionOpensOnceGranted() throws Exception {
        UsbPiano piano = UsbPiano.attach(UsbPiano.Kind.WORLDE, false, 3, 2, 7);

        mActivity.Connect();
        // Without permission nothing is opened yet, so the piano has received nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(piano.received().isEmpty());
        // Mutable, for the system's answer, and explicit, as Android 12 and 14 require
        PendingIntent request = ReflectionHelpers.getField(piano, "mPermissionRequest");
        assertTrue((shadowOf(request).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        assertEquals(mActivity.getPackageName(), shadowOf(request).getSavedIntent().getPackage());

        // Granting answers the pending request, after which the handshake runs and Unity hears of
        // the connection.
        assertTrue(piano.grantPermission());
        assertTrue(unitySent("SDK.OnSDKConnect: 0"));
    }

    @Test
    public void attachBroadcastConnects() throws Exception {
        // The attach broadcast alone starts the connection, with no Connect call.
        UsbPiano.attach(UsbPiano.Kind.STICK, true, 3, 2, 7).announce();

        assertTrue(unitySent("SDK.OnSDKConnect: 0"));
    }

    @Test
    public void silentPianoEndsInConnectFailed() throws Exception {
        UsbPiano piano = UsbPiano.attach(UsbPiano.Kind.STICK, true, 3, 2, 7);
        piano.setSilent(true);

        mActivity.Connect();
        // After nine unanswered handshakes the SDK logs state 1013 and never reports a connection
        // to Unity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertTrue(ShadowLog.getLogsForTag("WelraNixPianoSdk").stream()
                .anyMatch(item -> item.msg.equals("handleUsbStateChanged:1013")));
        assertEquals(9, piano.received().stream().filter(INIT::equals).count());
        assertFalse(MainActivityTest.unityMessages().contains("SDK.OnSDKConnect: 0"));
    }

    @Test
    public void closingDuringTheHandshakeEndsItsRetries() throws Exception {
        UsbPiano piano = UsbPiano.attach(UsbPiano.Kind.STICK, true, 3, 2, 7);
        piano.setSilent(true);
        // Opens a device directly, without the activity, so the test can close it in the middle of
        // the handshake.
        UsbMidiDevice device = new UsbMidiDevice(mActivity, PianoManager.getInstance(mActivity),
                new Handler(Looper.getMainLooper()), piano.device);
        device.open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        // Closing after 1.5 s of looper time leaves the two attempts already made and stops every
        // later one, though ten more seconds pass.
        device.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(2, piano.received().stream().filter(INIT::equals).count());
    }

    @Test
    public void keysFromThePianoReachUnity() throws Exception {
        UsbPiano piano = connect(UsbPiano.Kind.STICK);

        piano.press(60, 100);
        assertTrue(unitySent("SDK.OnNoteOn: 60,100"));
        piano.release(60);
        assertTrue(unitySent("SDK.OnNoteOff: 60"));
        // A press with velocity 0 reaches Unity as a note off, as MIDI treats it.
        piano.press(62, 0);
        assertTrue(unitySent("SDK.OnNoteOff: 62"));
    }

    @Test
    public void notesFromUnityReachThePianoOnTheirTrack() throws Exception {
        UsbPiano piano = connect(UsbPiano.Kind.WORLDE);

        // Status 0x90 plus track 3 gives 0x93, key 60 is 0x3c and velocity 100 is 0x64.
        mActivity.NoteOn(60, 100, 3);
        assertEquals("93 3c 64", lastReceived(piano, "93"));
        // NoteOff takes no track and goes out on 0x80, with key 0x3c and velocity 64 as 0x40.
        mActivity.NoteOff(60, 64);
        assertEquals("80 3c 40", lastReceived(piano, "80"));
    }

    @Test
    public void answersToKeysAndNotesFromUnityDoNotMix() throws Exception {
        UsbPiano piano = connect(UsbPiano.Kind.STICK);
        // Key presses come from a second thread while the main thread sends notes, so whatever the
        // SDK sends back for the keys competes with the notes for the output.
        Thread keys = new Thread(() -> {
            for (int i = 0; i < 500; i++) {
                piano.press(60, 100);
                Thread.yield();
            }
        });

        keys.start();
        for (int i = 0; i < 500; i++) {
            mActivity.NoteOn(62, 90, 0);
        }
        keys.join();

        assertTrue(unitySent("SDK.OnNoteOn: 60,100"));
        List<String> received = piano.received();
        // 62 is 0x3e and 90 is 0x5a; all 500 notes must arrive whole and every other message must
        // be a complete one starting f0 7e 7f, so no two writes interleaved.
        assertEquals(500, received.stream().filter("90 3e 5a"::equals).count());
        assertTrue(received.stream().allMatch(m -> m.equals("90 3e 5a") || m.startsWith("f0 7e 7f")));
    }

    @Test
    public void modeIsSentAndConfirmed() throws Exception {
        UsbPiano piano = connect(UsbPiano.Kind.STICK);

        mActivity.SetMode(3);
        // Mode 3 goes out as this message, and Unity is then told mode 3.
        assertEquals("f0 7e 7f 02 f7", lastReceived(piano, "f0 7e 7f 02"));
        assertTrue(unitySent("SDK.OnMode: 3"));
    }

    @Test
    public void debugModeOnWorldeIsUnsupported() throws Exception {
        UsbPiano piano = connect(UsbPiano.Kind.WORLDE);
        int before = piano.received().size();

        mActivity.SetMode(5);

        // Mode 5 is refused on this kind of piano: nothing is sent and Unity gets OnMode 16
        // instead.
        assertTrue(unitySent("SDK.OnMode: 16"));
        assertEquals(before, piano.received().size());
    }

    @Test
    public void brightnessIsClampedOnTheStickAndAllLightsGoOff() throws Exception {
        UsbPiano piano = connect(UsbPiano.Kind.STICK);

        // Brightness 9 is clamped to 5 on the stick; CloseAllLED then sends brightness 0.
        mActivity.SetLedBright(9);
        assertEquals("f0 7e 7f 0b 05 f7", lastReceived(piano, "f0 7e 7f 0b"));
        mActivity.CloseAllLED();
        assertTrue(await(() -> piano.received().contains("f0 7e 7f 0b 00 f7")));
    }

    @Test
    public void brightnessIsAlwaysZeroOnWorlde() throws Exception {
        UsbPiano piano = connect(UsbPiano.Kind.WORLDE);

        // On this kind the brightness byte is 0 whatever value is asked for.
        mActivity.SetLedBright(4);

        assertEquals("f0 7e 7f 0b 00 f7", lastReceived(piano, "f0 7e 7f 0b"));
    }

    @Test
    public void deviceInfoComesFromTheHandshake() throws Exception {
        connect(UsbPiano.Kind.STICK);

        assertEquals("3.2", mActivity.GetVersion());
        assertEquals(7, mActivity.GetDeviceId());
        assertEquals(2, mActivity.GetDeviceType());
    }

    @Test
    public void disconnectClosesAndTellsUnity() throws Exception {
        connect(UsbPiano.Kind.WORLDE);

        mActivity.Disconnect();

        assertTrue(unitySent("SDK.OnSDKDisconnect: 0"));
        // After disconnecting, the device type reads 4 rather than the piano's 2.
        assertEquals(4, mActivity.GetDeviceType());
    }

    @Test
    public void quittingRightAfterDisconnectClosesOnce() throws Exception {
        UsbPiano piano = connect(UsbPiano.Kind.WORLDE);

        mActivity.Disconnect();
        // Destroying right after Disconnect must not close the device a second time: the
        // lights-off message appears exactly once.
        mController.pause().stop().destroy();

        assertTrue(unitySent("SDK.OnSDKDisconnect: 0"));
        assertEquals(1, piano.received().stream().filter("f0 7e 7f 0b 00 f7"::equals).count());
    }

    @Test
    public void detachBroadcastDisconnects() throws Exception {
        connect(UsbPiano.Kind.STICK).unplug();

        assertTrue(unitySent("SDK.OnSDKDisconnect: 0"));
    }

    @Test
    public void destroyClosesAllAndStopsListening() throws Exception {
        UsbPiano piano = connect(UsbPiano.Kind.STICK);

        mController.pause().stop().destroy();
        assertTrue(unitySent("SDK.OnSDKDisconnect: 0"));

        // After destroy the attach broadcast finds no receiver, so the piano gets nothing new.
        int before = piano.received().size();
        piano.announce();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, piano.received().size());
    }

    @Test
    public void catchAllReceiverAndIoListenerSeeTheSdkTraffic() throws Exception {
        // Copy-on-write because the listeners may be called from the SDK's USB threads while the
        // test thread reads.
        List<String> events = new CopyOnWriteArrayList<>();
        PianoManager manager = PianoManager.getInstance(mActivity);
        manager.setMidiReceiver(new MidiReceiver() {
            public void onNoteOn(int channel, int key, int velocity) {
                events.add("noteOn " + key + " " + velocity);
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
        manager.setIOListener(new PianoManager.OnIOListener() {
            public void onInput(byte[] data) {
                events.add("in " + Utils.toHexString(data, 0, data.length));
            }

            public void onOutput(byte[] data) {
                events.add("out " + Utils.toHexString(data, 0, data.length));
            }
        });
        UsbPiano piano = connect(UsbPiano.Kind.WORLDE);

        piano.press(64, 80);

        assertTrue(await(() -> events.contains("noteOn 64 80")));
        // The IO listener sees raw packets with a leading byte before the MIDI bytes: the
        // handshake going out, and key 64 at velocity 80, as 0x40 and 0x50, coming in.
        assertTrue(events.contains("out 04 f0 7e 7f 07 0c 0d f7"));
        assertTrue(events.contains("in 09 90 40 50"));
    }
}
