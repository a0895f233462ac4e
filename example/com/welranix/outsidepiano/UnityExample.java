package com.welranix.outsidepiano;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.util.Log;

import com.iflytek.cloud.SpeechRecognizer;
import com.unity3d.player.UnityPlayer;
import com.welranix.piano.PianoManager;
import com.welranix.piano.receiver.MidiReceiver;
import com.welranix.piano.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import standin.GameServer;
import standin.HostMedia;
import standin.ShadowPianoUsbDeviceConnection;
import standin.ShadowPianoUsbManager;
import standin.ShadowPianoUsbRequest;
import standin.ShadowPianoWifiManager;
import standin.UsbPiano;

/**
 * The app as Unity hosts it: Android (Robolectric here) starts MainActivity, then Unity's part is
 * played from the calls given in the system property "calls", e.g.
 * {@code NoteOn 60 100 0;GetVersion}. Each call is a public method of MainActivity and its
 * arguments; the main looper runs after each. Every return value and every message sent to Unity
 * is printed.
 *
 * <p>The run's own part, the stand-in piano (standin.UsbPiano) and the user, are calls of this
 * class: {@code attachPiano stick|worlde granted|denied <firmware> <hardware> <device id>},
 * {@code grantUsbPermission}, {@code announcePiano}, {@code unplugPiano}, {@code silentPiano},
 * {@code pressKey <key> <velocity>}, {@code releaseKey <key>}, {@code pianoReceived} (what the
 * piano received since the last time), {@code watchSdk} (prints the SDK's catch-all receiver and
 * raw IO), {@code advance <ms>} (runs the main looper that long on its clock), {@code destroy},
 * {@code speak <ms> <words separated by commas>} (what the user says next),
 * {@code battery <level> <scale> charging|full|unplugged}, {@code wifi <rssi>|none <mac>},
 * {@code pressDeviceKey <key code>}, {@code serveGame <size> <ms per KB>} (starts the game server
 * on 127.0.0.1; $server stands for its address in the calls after it),
 * {@code brokenDownload <name> <bytes>} and {@code gameServed <name>}. A byte[] argument is the path of a file holding the bytes. Toasts,
 * activities started and alarms set are printed too.
 *
 * <p>Not a test: run it with {@code mvn -q test -Dtest=UnityExample -Dcalls="..."}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPianoUsbManager.class, ShadowPianoUsbDeviceConnection.class,
        ShadowPianoUsbRequest.class, ShadowPianoWifiManager.class})
public class UnityExample {
    private int mPrinted = 0;
    private int mSdkLogsPrinted = 0;
    private ActivityController<MainActivity> mController;
    private UsbPiano mPiano;
    private int mPianoPrinted = 0;
    private final Queue<String> mSdkEvents = new ConcurrentLinkedQueue<>();
    private int mToastsPrinted = 0;
    private int mAlarmsPrinted = 0;
    private GameServer mGameServer;

    @Test
    public void run() throws Exception {
        HostMedia.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mController.get();
        System.out.println("started " + activity.getClass().getName());
        printUnityMessages();
        for (String call : System.getProperty("calls", "").split(";")) {
            if (mGameServer != null) {
                call = call.replace("$server", mGameServer.url(""));
            }
            String[] parts = call.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            Object result;
            try {
                result = invoke(hasMethod(this, parts) ? this : activity, parts);
            } catch (InvocationTargetException e) {
                result = "threw " + e.getCause();
            }
            settle();
            System.out.println(call.trim() + " -> " + result);
            printUnityMessages();
            printHost(activity);
        }
        if (mGameServer != null) {
            mGameServer.stop();
        }
    }

    /** What the user would see: toasts, activities started, alarms set, the activity finishing. */
    private void printHost(MainActivity activity) {
        if (mToastsPrinted < ShadowToast.shownToastCount()) {
            mToastsPrinted = ShadowToast.shownToastCount();
            System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
                started = shadowOf(activity).getNextStartedActivity()) {
            System.out.println("  started activity: " + started + " " + started.getData());
        }
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        for (; mAlarmsPrinted < scheduled.size(); mAlarmsPrinted++) {
            System.out.println("  alarm: " + shadowOf(scheduled.get(mAlarmsPrinted).operation)
                    .getSavedIntent());
        }
        if (activity.isFinishing()) {
            System.out.println("  activity finishing");
        }
    }

    /**
     * Runs the main looper for 300 ms while answers from other threads come in, its clock in step
     * with real time.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static boolean hasMethod(Object target, String[] parts) {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(parts[0]) && Modifier.isPublic(method.getModifiers())
                    && method.getParameterTypes().length == parts.length - 1) {
                return true;
            }
        }
        return false;
    }

    private static Object invoke(Object target, String[] parts) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(parts[0]) && types.length == parts.length - 1) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = argument(types[i], parts[i + 1]);
                }
                Object result = method.invoke(target, args);
                return method.getReturnType() == void.class ? "(void)" : result;
            }
        }
        throw new IllegalArgumentException("no call " + parts[0] + " with " + (parts.length - 1)
                + " arguments");
    }

    private static Object argument(Class<?> type, String text) throws IOException {
        if ("null".equals(text)) {
            return null;
        } else if (type == int.class) {
            return Integer.parseInt(text);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(text);
        } else if (type == byte[].class) {
            return Files.readAllBytes(Paths.get(text));
        }
        return text;
    }

    private void printUnityMessages() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; mPrinted < items.size(); mPrinted++) {
            System.out.println("  Unity <- " + items.get(mPrinted).msg);
        }
        List<ShadowLog.LogItem> sdkLogs = ShadowLog.getLogsForTag("WelraNixPianoSdk");
        for (; mSdkLogsPrinted < sdkLogs.size(); mSdkLogsPrinted++) {
            System.out.println("  SDK log: " + sdkLogs.get(mSdkLogsPrinted).msg);
        }
        for (String event = mSdkEvents.poll(); event != null; event = mSdkEvents.poll()) {
            System.out.println("  SDK: " + event);
        }
    }

    public String attachPiano(String kind, String permission, int firmware, int hardware,
            int deviceId) {
        mPiano = UsbPiano.attach(UsbPiano.Kind.valueOf(kind.toUpperCase()),
                "granted".equals(permission), firmware, hardware, deviceId);
        return mPiano.device.getDeviceName();
    }

    public boolean grantUsbPermission() throws Exception {
        return mPiano.grantPermission();
    }

    public void announcePiano() {
        mPiano.announce();
    }

    public void unplugPiano() {
        mPiano.unplug();
    }

    public void silentPiano() {
        mPiano.setSilent(true);
    }

    public void pressKey(int key, int velocity) {
        mPiano.press(key, velocity);
    }

    public void releaseKey(int key) {
        mPiano.release(key);
    }

    public List<String> pianoReceived() {
        List<String> received = mPiano.received();
        List<String> news = received.subList(mPianoPrinted, received.size());
        mPianoPrinted = received.size();
        return news;
    }

    public void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * What the user says next: a tone of that many ms (16-bit mono PCM at 8000 Hz) and the words,
     * separated by commas, that the speech service recognizes in it.
     */
    public int speak(int ms, String words) {
        byte[] pcm = new byte[ms * 16];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        SpeechRecognizer.setSpeech(pcm, words.split(","));
        return pcm.length;
    }

    /** The battery reports level of scale: charging, full or unplugged. */
    public void battery(int level, int scale, String state) {
        int status = state.equals("charging") ? BatteryManager.BATTERY_STATUS_CHARGING
                : state.equals("full") ? BatteryManager.BATTERY_STATUS_FULL
                : BatteryManager.BATTERY_STATUS_DISCHARGING;
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                        .putExtra(BatteryManager.EXTRA_SCALE, scale)
                        .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /** Wi-Fi connected with that signal (or "none": not connected), with that MAC address. */
    public void wifi(String rssi, String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf(info).setNetworkId(rssi.equals("none") ? -1 : 1);
        shadowOf(info).setRssi(rssi.equals("none") ? -127 : Integer.parseInt(rssi));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.RSSI_CHANGED_ACTION));
    }

    /** The user presses and releases a key of the device. */
    public void pressDeviceKey(int code) {
        mController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        mController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * Starts the game server on 127.0.0.1 with a game of that size, sent slowly (ms per KB). In
     * the calls after it, $server stands for its address: $server/game.apk is the game and
     * $server/fail fails.
     */
    public String serveGame(int size, int delayPerKb) throws IOException {
        mGameServer = GameServer.start(size, delayPerKb);
        return mGameServer.url("");
    }

    /** A download of the game broken after that many bytes, left as name + ".tmp". */
    public String brokenDownload(String name, int bytes) throws IOException {
        File dir = new File(mController.get().getExternalCacheDir(), "Download");
        dir.mkdirs();
        File tmp = new File(dir, name + ".tmp");
        Files.write(tmp.toPath(), java.util.Arrays.copyOf(mGameServer.game, bytes));
        return tmp.getPath();
    }

    /** The requests the game server got, and whether the file saved under name is the game. */
    public String gameServed(String name) throws IOException {
        File saved = new File(new File(mController.get().getExternalCacheDir(), "Download"), name);
        return mGameServer.requests + (saved.exists() ? ", saved " + saved.length() + " bytes, "
                + (java.util.Arrays.equals(Files.readAllBytes(saved.toPath()), mGameServer.game)
                ? "the game" : "not the game") : ", nothing saved");
    }

    public void destroy() {
        mController.pause().stop().destroy();
    }

    /** The SDK's own calls: a catch-all receiver and a listener of the raw packets. */
    public void watchSdk() {
        PianoManager manager = PianoManager.getInstance(mController.get());
        manager.setMidiReceiver(new MidiReceiver() {
            public void onNoteOn(int channel, int key, int velocity) {
                mSdkEvents.add("all channels noteOn " + channel + " " + key + " " + velocity);
            }

            public void onNoteOff(int channel, int key, int velocity) {
                mSdkEvents.add("all channels noteOff " + channel + " " + key + " " + velocity);
            }

            public void onProgramChange(int channel, int program) {
            }

            public void onSystemMessage(int type, int value) {
            }

            public void onCustomMessage(int type, int value) {
                mSdkEvents.add("all channels custom " + type + " " + value);
            }
        });
        manager.setIOListener(new PianoManager.OnIOListener() {
            public void onInput(byte[] data) {
                mSdkEvents.add("in " + Utils.toHexString(data, 0, data.length));
            }

            public void onOutput(byte[] data) {
                mSdkEvents.add("out " + Utils.toHexString(data, 0, data.length));
            }
        });
    }
}
