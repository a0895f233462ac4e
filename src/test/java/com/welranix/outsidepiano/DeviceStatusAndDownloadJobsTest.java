/*
 * Checks the MainActivity calls that Unity makes for device status and game downloads, each on a
 * freshly set up activity. The battery, Wi-Fi and key tests feed Robolectric broadcasts or key
 * events and then read the answer strings or the messages sent to Unity. The download tests start
 * a local GameServer per test and compare the saved file, the server's recorded requests and the
 * started install intent with the served game. A test that starts a server stores it in mServer,
 * so that tearDown can stop it.
 */
package com.welranix.outsidepiano;

import static com.welranix.outsidepiano.MainActivityTest.await;
import static com.welranix.outsidepiano.MainActivityTest.unityMessages;
import static com.welranix.outsidepiano.MainActivityTest.unitySent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import standin.GameServer;
import standin.ShadowPianoWifiManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPianoWifiManager.class)
public class DeviceStatusAndDownloadJobsTest {
    /**
     * A new activity per test, built and brought to the resumed state by setUp.
     */
    private MainActivity mActivity;
    /**
     * Set only by the download tests, and stopped after each test.
     */
    private GameServer mServer;

    @Before
    public void setUp() {
        // External storage must count as mounted before the activity starts, because the downloads
        // and the apk checks use getExternalCacheDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * The path a download of that name is saved to; saved("") is the Download folder itself.
     */
    private File saved(String name) {
        return new File(new File(mActivity.getExternalCacheDir(), "Download"), name);
    }

    /**
     * The scale is fixed at 100, so the level is the percentage; idling the main looper lets the
     * activity's receiver take the sticky broadcast before the test reads the state.
     */
    private void battery(int level, int status) {
        mActivity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A network id of -1 stands for no connection here; the RSSI_CHANGED broadcast and the idle
     * make the activity read the new connection info.
     */
    private void wifi(int networkId, int rssi, String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
        mActivity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The answer is "level,charging": 57 charging gives "57,1", discharging gives "57,0", and a
     * full battery also counts as 1.
     */
    @Test
    public void batteryStateFollowsTheBattery() {
        battery(57, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("57,1", mActivity.GetBatteryState());
        battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("57,0", mActivity.GetBatteryState());
        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        assertEquals("100,1", mActivity.GetBatteryState());
    }

    /**
     * A connection at -90 dBm gives level 0 and one at -60 gives 3, but a network id of -1 gives 0
     * even with the strong signal.
     */
    @Test
    public void wifiStateIsTheConnectedSignalLevel() {
        wifi(1, -90, "02:00:00:00:00:01");
        assertEquals("0", mActivity.GetWifiState());
        wifi(1, -60, "02:00:00:00:00:01");
        assertEquals("3", mActivity.GetWifiState());
        wifi(-1, -60, "02:00:00:00:00:01");
        assertEquals("0", mActivity.GetWifiState());
    }

    @Test
    public void deviceDetailIsTheWifiMacAddress() {
        wifi(1, -50, "02:00:00:aa:bb:cc");

        assertEquals("02:00:00:aa:bb:cc", mActivity.getDeviceDetail());
    }

    /**
     * Volume up (key code 24) goes to Unity as a down and an up message. A first Back only shows
     * the toast; the second Back sends onExit to Unity, yet the activity is not finishing.
     */
    @Test
    public void keysGoToUnityAndBackTwiceExits() {
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(unityMessages().containsAll(Arrays.asList("mainGame.onKeyDown: 24",
                "mainGame.onKeyUp: 24")));

        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(unityMessages().contains("mainGame.onExit: "));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(unityMessages().contains("mainGame.onExit: "));
        assertFalse(mActivity.isFinishing());
    }

    /**
     * A tip is shown as a toast, and the network settings open through the general settings
     * action.
     */
    @Test
    public void tipsAndNetworkSettings() {
        mActivity.showTips("网络已断开");
        assertEquals("网络已断开", ShadowToast.getTextOfLatestToast());

        mActivity.openNetWorkSetting();
        assertEquals(Settings.ACTION_SETTINGS,
                shadowOf(mActivity).getNextStartedActivity().getAction());
    }

    /**
     * The restart is an alarm whose saved intent starts MainActivity again, and the current
     * activity finishes.
     */
    @Test
    public void restartSetsAnAlarmForTheLauncherAndFinishes() {
        mActivity.restart();

        AlarmManager alarms = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }

    /**
     * RestartApp starts MainActivity directly, with CLEAR_TOP so the activities above it are
     * dropped.
     */
    @Test
    public void restartAppStartsTheLauncherOnTop() {
        mActivity.RestartApp();

        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * A 5000-byte game is expected to end in callback 0 and a last progress report of 5000/5000.
     * The file must match byte for byte, and a VIEW intent with a content URI and read permission
     * must follow. Reading that URI through the content resolver returns the same bytes, which
     * exercises ApkProvider.
     */
    @Test
    public void downloadSavesReportsAndInstalls() throws Exception {
        mServer = GameServer.start(5000, 0);

        mActivity.DownLoadGame(mServer.url("/game.apk"), "game.apk");

        assertTrue(unitySent("mainGame.DownLoadGameCallback: 0"));
        assertTrue(unityMessages().contains("mainGame.DownLoadGameProgressCallback: 5000/5000"));
        assertArrayEquals(mServer.game, Files.readAllBytes(saved("game.apk").toPath()));
        Intent install = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream apk = mActivity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(mServer.game, apk.readAllBytes());
        }
    }

    /**
     * A leftover game.apk.tmp of 1500 bytes makes the one request carry a Range of bytes=1500-,
     * and the finished file still equals the whole 5000-byte game.
     */
    @Test
    public void brokenDownloadIsResumedWithARange() throws Exception {
        mServer = GameServer.start(5000, 0);
        saved("").mkdirs();
        Files.write(saved("game.apk.tmp").toPath(), Arrays.copyOf(mServer.game, 1500));

        mActivity.DownLoadGame(mServer.url("/game.apk"), "game.apk");

        assertTrue(unitySent("mainGame.DownLoadGameCallback: 0"));
        assertEquals(Arrays.asList("GET /game.apk bytes=1500-"), mServer.requests);
        assertArrayEquals(mServer.game, Files.readAllBytes(saved("game.apk").toPath()));
    }

    /**
     * "../x.apk" fails with -1 before any request reaches the server. The /fail download fails
     * later, so the test waits until -1 has been sent twice, then checks that no file and no
     * install intent remain.
     */
    @Test
    public void nameOutsideTheFolderOrAFailingServerFails() throws Exception {
        mServer = GameServer.start(100, 0);

        mActivity.DownLoadGame(mServer.url("/game.apk"), "../x.apk");
        assertTrue(unitySent("mainGame.DownLoadGameCallback: -1"));
        assertTrue(mServer.requests.isEmpty());

        mActivity.DownLoadGame(mServer.url("/fail"), "y.apk");
        assertTrue(await(() -> unityMessages().stream()
                .filter("mainGame.DownLoadGameCallback: -1"::equals).count() == 2));
        assertFalse(saved("y.apk").exists());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    /**
     * At 100 ms per KB the 20000-byte game takes far longer than the test, so the stop comes
     * mid-transfer. After the -2 callback, the sleep and the idle give the download thread time to
     * end, and then neither the saved file nor a success callback may appear.
     */
    @Test
    public void stopCancelsTheDownload() throws Exception {
        mServer = GameServer.start(20000, 100);
        mActivity.DownLoadGame(mServer.url("/game.apk"), "slow.apk");
        assertTrue(await(() -> !mServer.requests.isEmpty()));

        mActivity.StopDownLoadGame();

        assertTrue(unitySent("mainGame.DownLoadGameCallback: -2"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saved("slow.apk").exists());
        assertFalse(unityMessages().contains("mainGame.DownLoadGameCallback: 0"));
    }

    /**
     * IsExistApk and DeleteApk answer 1 or 0. "../b.apk" gives 0 to both although b.apk exists one
     * folder up, a second delete of a.apk gives 0, and GetApkSize reports the 1234 bytes the
     * server offers.
     */
    @Test
    public void savedGamesAreFoundDeletedAndSized() throws Exception {
        mServer = GameServer.start(1234, 0);
        saved("").mkdirs();
        Files.write(saved("a.apk").toPath(), new byte[]{1});
        Files.write(new File(mActivity.getExternalCacheDir(), "b.apk").toPath(), new byte[]{1});

        assertEquals(1, mActivity.IsExistApk("a.apk"));
        assertEquals(0, mActivity.IsExistApk("c.apk"));
        assertEquals(0, mActivity.IsExistApk("../b.apk"));
        assertEquals(0, mActivity.DeleteApk("../b.apk"));
        assertEquals(1, mActivity.DeleteApk("a.apk"));
        assertEquals(0, mActivity.IsExistApk("a.apk"));
        assertEquals(0, mActivity.DeleteApk("a.apk"));
        assertEquals(1234, mActivity.GetApkSize(mServer.url("/game.apk")));
    }
}
