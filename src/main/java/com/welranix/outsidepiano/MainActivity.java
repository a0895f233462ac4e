/*
 * Hosts the Unity player and bridges it to a piano controller, a background game-package
 * downloader and cloud speech dictation, with every result sent to Unity through UnitySendMessage
 * to the "SDK" or "mainGame" objects. onCreate starts the PianoManager singleton, installs
 * connection and MIDI callbacks that push key events to Unity, initializes speech, and registers a
 * receiver that caches battery and Wi-Fi state for polling. Device calls from Unity all target
 * mCurrentChannelId, the channel of the latest connect event. Downloads run on a worker thread
 * that reports through a main-thread Handler and then launch installation. Speech records PCM,
 * converts it to AMR for playback and sends the recognized text.
 */
package com.welranix.outsidepiano;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AmrInputStream;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.welranix.piano.PianoManager;
import com.welranix.piano.receiver.ConnectionListener;
import com.welranix.piano.receiver.MidiReceiver;
import com.welranix.piano.utils.Constants;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCompletionListener so byte-based playback in PlayMusicBytes can report completion
 * to Unity.
 */
public class MainActivity extends UnityPlayerActivity implements MediaPlayer.OnCompletionListener
{
    private Context mContext = null;
    private PianoManager mManager;
    /**
     * Set by the latest USB or Bluetooth connect and not cleared on disconnect, so device calls
     * keep targeting the last channel; it is 0 before any connect arrives.
     */
    private int mCurrentChannelId;
    /**
     * Starts at 0, so the first back press is always more than 2000 ms later and shows the exit
     * toast.
     */
    private long _exitTime  = 0;
    private MediaPlayer _mediaPlayer;
    private SharedPreferences mSharedPreferences;//语音识别
    private Toast mToast;//语音识别
    public static final String PREFER_NAME = "com.iflytek.setting";//语音识别
    public static boolean isReconnect = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Piano
        mManager = PianoManager.getInstance(this);
        mManager.start();
        // On connect the shared mMidiReceiver is attached to that channel so key events reach
        // Unity; on disconnect the receiver is detached by passing null. Only USB changes are
        // reported to Unity, while Bluetooth changes just swap the receiver and log.
        mManager.setConnectionListener(new ConnectionListener(){
            @Override
            public void onUsbConnectState(int channelId, int connectState) {
                if(connectState == Constants.CMD_USB_CONNECTED) {  // USB已连接
                    mCurrentChannelId = channelId;
                    mManager.setMidiReceiver(channelId, mMidiReceiver);
                    // UnitySendMessage carries a single string, so the channel id is sent in
                    // decimal text form.
                    UnityPlayer.UnitySendMessage("SDK","OnSDKConnect",channelId+"");
                    Log.d("Unity","USB连接");
                } else if(connectState == Constants.CMD_USB_DISCONNECTED) {  // USB已断开
                    mManager.setMidiReceiver(channelId, null);
                    UnityPlayer.UnitySendMessage("SDK","OnSDKDisconnect",channelId+"");
                    Log.d("Unity","USB断开");
                }
            }
            @Override
            public void onBluetoothConnectState(int channelId, int connectState) {
                if(connectState == Constants.CMD_BLUETOOTH_CONNECTED) {  // 蓝牙已连接
                    mCurrentChannelId = channelId;
                    mManager.setMidiReceiver(channelId, mMidiReceiver);
                    Log.d("Unity","蓝牙连接");
                } else if(connectState == Constants.CMD_BLUETOOTH_DISCONNECTED) {  // 蓝牙已断开
                    mManager.setMidiReceiver(channelId, null);
                    Log.d("Unity","蓝牙断开");
                }
            }
        });

        // 讯飞语音
        InitPNSDK();

        // 电量和Wifi状态
        IntentFilter statusFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A single receiver handles battery changes and both Wi-Fi actions. The battery broadcast
        // is sticky, so registering delivers the current level at once and _battery is filled
        // before Unity first polls it.
        statusFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        statusFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mStatusReceiver, statusFilter);
    }

    /*
     * 打开网络设置界面
     */
    public void openNetWorkSetting(){
        // Opens the top-level system Settings screen rather than a network-specific page.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivity(intent);
    }

    /*
     * 预留供Unity调用的展示提示
     */
    public void showTips(String pTips) {
        // Builds a new toast on every call, unlike showTip, which reuses mToast.
        Toast.makeText(MainActivity.this, pTips, Toast.LENGTH_SHORT).show();
    }

    /*
     * 按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("Unity", "按键down：" + keyCode);
        // Each key, including back, is forwarded to Unity before the back key is handled here.
        UnityPlayer.UnitySendMessage("mainGame", "onKeyDown", ""+keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Double-press exit: a back press more than 2000 ms after the last toast shows the
            // toast and records the time, and a second press within 2000 ms asks Unity to exit
            // through onExit instead of finishing here. For example, a press at 10000 ms shows the
            // toast, and a press at 11500 ms (a 1500 ms gap) sends onExit; a press at 12500 ms
            // would show the toast again.
            if ((System.currentTimeMillis() - _exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                _exitTime = System.currentTimeMillis();
            } else {
                UnityPlayer.UnitySendMessage("mainGame", "onExit", "");
            }
            // Consuming the back key keeps the default handling from finishing the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("Unity", "按键up：" + keyCode);
        UnityPlayer.UnitySendMessage("mainGame","onKeyUp",""+keyCode);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 获取设备信息
     *
     * @return Wifi网卡的MAC地址
     */
    public String getDeviceDetail() {
        // Reads the MAC address from the current Wi-Fi connection info on every call, without
        // caching.
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * 获取Wifi状态
     *
     * @return
     */
    private String _wifi = "";// 显示Wifi状态
    /**
     * Returns the value cached by mStatusReceiver: "0" when not connected, otherwise a signal
     * level from 0 to 4. It is an empty string until the first Wi-Fi broadcast arrives.
     */
    public String GetWifiState() {
        return _wifi;
    }

    /**
     * 获取电量
     */
    private String _battery = "";
    private String _isCharging = "";
    /**
     * Format is "percent,charging", for example "85,1". Before the first battery broadcast both
     * parts are empty, which gives ",".
     */
    public String GetBatteryState() {
        return _battery + "," + _isCharging;
    }

    /**
     * 更新电量和Wifi状态
     */
    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                // Integer percentage of level over scale: level 42 with scale 50 gives 4200/50 =
                // 84. When extras are missing, the defaults 0 and 100 apply.
                _battery = level * 100 / scale + "";
                // A full battery is reported as charging ("1") along with one that is actively
                // charging.
                _isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL) ? "1" : "0";
            } else {
                // Any action other than the battery one (an RSSI or network-state change) re-reads
                // the live connection info instead of reading intent extras.
                WifiInfo info = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                // A network id of -1 means the device is not associated with a configured network.
                boolean connected = info != null && info.getNetworkId() != -1;
                // Maps RSSI into 5 buckets, so the level ranges from 0 to 4.
                _wifi = connected ? WifiManager.calculateSignalLevel(info.getRssi(), 5) + "" : "0";
            }
        }
    };

    /**
     * 重启app
     */
    public void restart() {
        // Schedules the launch intent 200 ms ahead with AlarmManager, then finishes and kills the
        // process, so the app comes back in a fresh process. The RTC alarm type does not wake a
        // sleeping device.
        Log.d("Unity", "========restart ");
        Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
        int mPendingIntentId = 0;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, mPendingIntent);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    /**
     * 设置模式
     */
    public void SetMode(int pMode) {
        // SetMode and the other device methods below act on mCurrentChannelId only.
        mManager.setParameter(mCurrentChannelId,Constants.TYPE_MODE,pMode);
    }
    public void NoteOn(int key, int velocity, int track) {
        // The track is passed through from Unity, while NoteOff always uses track 0.
        PianoManager.getInstance(this).noteOn(mCurrentChannelId,track,key, velocity);
    }
    public void NoteOff(int key,int velocity) {
        PianoManager.getInstance(this).noteOff(mCurrentChannelId,0,key, velocity);
    }
    public void SetLedBright(int pBrightness){
        mManager.setParameter(mCurrentChannelId,Constants.TYPE_LED_BRIGHT,pBrightness);
    }
    public void Connect() {
        mManager.connectViaUSB();
    }
    public void Disconnect() {
        // Disconnects only the current channel; onDestroy uses disconnectAll instead.
        mManager.disconnect(mCurrentChannelId);
    }
    public String GetVersion() {  //获取版本
        int firmwareVer    = mManager.getParameter(mCurrentChannelId, Constants.TYPE_FIRMWARE);
        int hardwareConfig = mManager.getParameter(mCurrentChannelId, Constants.TYPE_HARDWARE);
        // Joins the two parameters with a dot: firmware 3 and hardware 1 give "3.1".
        return firmwareVer + "." + hardwareConfig;
    }
    public int GetDeviceId() {  //设备ID
        return mManager.getParameter(mCurrentChannelId,Constants.TYPE_DEVICE_ID);
    }
    /**
     * Has the same effect as SetLedBright(0).
     */
    public void CloseAllLED() {
        mManager.setParameter(mCurrentChannelId, Constants.TYPE_LED_BRIGHT, 0);
    }
    public int GetDeviceType() {
        // Maps the device-type enum to 1–4 for Unity; any constant not listed leaves the result at
        // 0.
        int result=0;
        Constants.DeviceType deviceType = mManager.getDeviceType(mCurrentChannelId);
        switch(deviceType) {
            case PIANO_WORLDE:
                result=1;
                break;
            case PIANO_WELRANIX_STICK:
                result=2;
                break;
            case PIANO_MIDI:
                result=3;
                break;
            case UNKNOWN:
                result=4;
                break;
        }
        return result;
    }

    /*
     * MIDI数据回调
     */
    private MidiReceiver mMidiReceiver = new MidiReceiver(){
        @Override
        public void onProgramChange(int track, int program) {
        }
        @Override
        public void onNoteOff(int channel, int note, int velocity) {
            Log.d("Unity","onNoteOff:"+note+", "+velocity);
            // Note-off sends only the note, while note-on sends "key,velocity", for example
            // "60,100".
            UnityPlayer.UnitySendMessage("SDK","OnNoteOff",note+"");
        }
        @Override
        public void onNoteOn(int channel, int key, int velocity) {
            Log.d("Unity","onNoteOn:"+key+", "+velocity);
            UnityPlayer.UnitySendMessage("SDK","OnNoteOn",key+","+velocity);
        }
        @Override
        public void onSystemMessage(int type, int value) {
        }
        @Override
        public void onCustomMessage(final int type, final int value) {
            // Custom messages are handled on the UI thread, and only TYPE_MODE is acted on. The
            // mode value is sent to Unity through OnMode whether or not it matched a logged case.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    switch(type) {
                        case Constants.TYPE_MODE:  // 工作模式更新
                            switch(value) {
                                case Constants.MODE_OFFLINE:
                                    Log.d("Unity", "单机模式");
                                    break;
                                case Constants.MODE_AUTO_PLAY:
                                    Log.d("Unity", "切换成自动弹奏模式");
                                    break;
                                case Constants.MODE_FOLLOW_LED:
                                    Log.d("Unity", "切换成跟灯弹奏模式");
                                    break;
                                case Constants.MODE_RAPID_DEBUG:
                                    Log.d("Unity", "一键调试模式");
                                    break;
                                case Constants.MODE_NORMAL_DEBUG:
                                    Log.d("Unity", "一般调试模式");
                                    break;
                                case Constants.MODE_UPGRADE:
                                    Log.d("Unity", "切换成固件升级模式");
                                    break;
                                case Constants.MODE_NONSUPPORT:
                                    Log.d("Unity", "该模式不支持！！！");
                                    break;
                            }
                            UnityPlayer.UnitySendMessage("SDK","OnMode",""+value);
                            break;
                    }
                }
            });
        }
    };

    /*
     * UNITY相关 SDK
     */
    @Override
    protected void onDestroy() {
        // Undoes onCreate and the later setup: unregisters the status receiver, disconnects every
        // piano channel, stops the manager, then releases the player and the recognizer if they
        // were created.
        Log.d("Unity", "onDestroy");
        super.onDestroy();
        unregisterReceiver(mStatusReceiver);
        mManager.disconnectAll();
        mManager.stop();
        if (_mediaPlayer != null) _mediaPlayer.release();
        if (mIat != null) mIat.destroy();
    }

    /*
     * Download Game
     */
    private String m_url;
    /**
     * Download state is shared by the methods Unity calls, the UI-thread handler and the worker
     * thread; the worker writes m_count and m_length, and the handler reads them.
     */
    private String m_saveName;
    private int m_progress;
    /**
     * The worker loop continues only while this field still refers to itself, so clearing it or
     * assigning a new thread stops the old loop.
     */
    private volatile Thread downloadApkThread;
    private Handler m_downloadHandler;
    /**
     * Keeps a second download thread from starting; it is set when a thread starts and cleared by
     * cancel, fail or finish messages.
     */
    private volatile boolean isthreadWorking = false;  //下载程序是否正在进行
    /**
     * The negative codes match the strings sent to Unity: "-1" for failure, "-2" for cancel, and
     * InstallApk sends "0".
     */
    private static final int DOWNLOAD_FAIL = -1; //下载失败
    private static final int DOWNLOAD_CANCEL = -2; //下载取消
    private static final int DOWNLOAD = 1; //下载进度更新
    private static final int DOWNLOAD_FINISH = 2; //下载结束
    private int m_count;
    private int m_length;
    /**
     * Stores the request, then builds the handler on the UI thread; the no-argument Handler binds
     * to the current thread's looper, so its callbacks run on the main thread.
     */
    public void DownLoadGame(String url,String saveName) {
        m_url = url;
        m_saveName = saveName;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RunDownLoadGame();
            }
        });

    }
    public void StopDownLoadGame() {
        Log.d("Unity", "开始停止下载");
        // Clearing the flag and the thread reference makes the running loop exit at its next
        // check, and the worker then sends no finish or fail message; the cancel message tells
        // Unity "-2".
        isthreadWorking = false;  //停止下载线程
        downloadApkThread =  null;

        // The handler is null until the first download has been requested.
        if(m_downloadHandler != null) {
            m_downloadHandler.sendEmptyMessage(DOWNLOAD_CANCEL);
        }
    }
    private void RunDownLoadGame() {
        // A new handler replaces the previous one on every request, and the worker sends to
        // whatever handler the field holds when it sends.
        m_downloadHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what) {
                    case DOWNLOAD_CANCEL:  //下载取消
                        Log.d("Unity","取消下载派发");
                        isthreadWorking  = false;
                        UnityPlayer.UnitySendMessage("mainGame", "DownLoadGameCallback", "-2");
                        break;
                    case DOWNLOAD_FAIL:  //下载失败
                        Log.d("Unity","下载失败派发");
                        isthreadWorking  = false;
                        UnityPlayer.UnitySendMessage("mainGame", "DownLoadGameCallback", "-1");
                        break;
                    case DOWNLOAD:  //下载进度更新
                        Log.d("Unity", "下载进度");
                        // Progress goes to Unity as "bytes/total", for example "51200/1024000".
                        UnityPlayer.UnitySendMessage("mainGame", "DownLoadGameProgressCallback", m_count+"/"+m_length);
                        break;
                    case DOWNLOAD_FINISH:  //下载完成
                        Log.d("Unity", "下载完成");
                        isthreadWorking  = false;
                        // Completion leads straight to the installer for the file named
                        // m_saveName.
                        InstallApk(m_saveName);
                        break;
                    default:
                        break;
                }
            };
        };
        // A request made while a download is running replaces the handler but starts no new
        // thread.
        if (!isthreadWorking)  //检测是否已经启动过线程
        {
            downloadApkThread = new DownloadApkThread();
            isthreadWorking = true;
            downloadApkThread.start();
        }
    }
    /*
     * 下载apk
     */
    private String m_savePath;
    /**
     * Resumable download: bytes go to "<name>.tmp" in the Download folder of the external cache, a
     * Range request starts from the current temp size, and the temp file is renamed to the final
     * name when done.
     */
    private class DownloadApkThread extends Thread {
        private HttpURLConnection conn;
        private InputStream is;
        private FileOutputStream fos;
        @Override
        public void run() {
            //判断SD卡是否挂载
            try {
                String storageState = Environment.getExternalStorageState();
                if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                    // Same folder as GetApkPath, so InstallApk, DeleteApk and IsExistApk find the
                    // file written here.
                    String sdpath = getExternalCacheDir().getPath() + "/";
                    m_savePath = sdpath+"Download";
                    // 判断文件夹是否存在，如果不存在则创建文件夹
                    File file = new File(m_savePath);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    // 判断此时目录是否存在此apk
                    File apkFile = new File(m_savePath, m_saveName);
                    // Both the final name and the temp name must resolve inside the folder, so a
                    // name such as "../x" raises an IOException, which is reported as a failure.
                    if (!isInDir(m_savePath, apkFile) || !isInDir(m_savePath, new File(m_savePath, m_saveName + ".tmp"))) {
                        throw new IOException("Invalid file name: " + m_saveName);
                    }
                    // An existing final file counts as already downloaded and goes straight to
                    // FINISH without any network access.
                    if (!apkFile.exists()) { //判断apk是否下载完成
                        //进入断点续传
                        File tmpFile = new File(m_savePath, m_saveName + ".tmp");
                        // A missing temp file has length 0, so a fresh download requests
                        // "bytes=0-".
                        int loadedLength = (int) tmpFile.length();  //得到已下载大小
                        URL url = new URL(m_url);  //开始联网得到最新文件大小
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("range", "bytes=" + loadedLength + "-");  //设置续传
                        conn.connect();
                        // Any status other than 206, including 200, means the full body is coming,
                        // so the offset is reset and the temp file is overwritten from the start.
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                            loadedLength = 0;  //服务器不支持续传，从头下载
                        }
                        int length = conn.getContentLength();  //未下载大小，未知时为-1
                        // On a 206 response, Content-Length is only the remaining part, so the
                        // total adds the loaded bytes: 400000 on disk plus 600000 remaining gives
                        // 1000000. An unknown length stays -1.
                        if (length >= 0) length = length + loadedLength;  //当前最新总大小
                        is = conn.getInputStream();
                        // Appends only when resuming; otherwise the file is truncated.
                        fos = new FileOutputStream(tmpFile, loadedLength > 0);
                        int count = loadedLength;  //下载时已下载大小
                        byte buf[] = new byte[1024];
                        int numread;

                        m_progress = 0;
                        // A first progress message is sent before any bytes are read.
                        m_downloadHandler.sendEmptyMessage(DOWNLOAD);
                        // Runs until the download is cancelled, this thread is replaced, or the
                        // stream ends.
                        while (isthreadWorking && downloadApkThread == this) {
                            numread = is.read(buf);
                            count += numread;
                            // Progress is in hundredths of a percent (0–10000), and a message is
                            // sent only when it grows: 250000 of 1000000 bytes gives 2500.
                            int newProgress = (int) (((float) count / length) * 10000);
                            if (newProgress > m_progress) {
                                m_progress = newProgress;
                                m_count = count;
                                m_length = length;
                                m_downloadHandler.sendEmptyMessage(DOWNLOAD);  //发送下载进度更新
                            }
                            // A read returning -1, or 0, ends the transfer.
                            if (numread <= 0) {
                                break;
                            } else {
                                fos.write(buf, 0, numread);  //写入文件
                            }
                        }
                        fos.close();
                        is.close();
                        if(conn != null) conn.disconnect();
                        // A cancelled or replaced download skips this step, and its temp file
                        // stays on disk for a later resume.
                        if (isthreadWorking && downloadApkThread == this){
                            //做最后大小判断
                            if(length >= 0 && (int)tmpFile.length() > length){//说明文件错误过大
                                tmpFile.delete();  //删除文件
                                //提示重新下载
                                m_downloadHandler.sendEmptyMessage(DOWNLOAD_FAIL);
                            }else{
                                // The FINISH message makes the handler call InstallApk on the UI
                                // thread.
                                tmpFile.renameTo(apkFile);  //tmp文件重命名
                                m_downloadHandler.sendEmptyMessage(DOWNLOAD_FINISH);  //下载完成
                            }
                        }
                    } else {  //已经下载过了这个版本，没必要再下了
                        m_downloadHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                    }
                } else {  //内存卡不存在
                    m_downloadHandler.sendEmptyMessage(DOWNLOAD_FAIL);
                }
            } catch (Exception e) {
                e.printStackTrace();
                m_downloadHandler.sendEmptyMessage(DOWNLOAD_FAIL);
            } finally {
                // Releases the streams and the connection on every path, including exceptions
                // thrown mid-transfer.
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) conn.disconnect();
            }
        }
    }
    /*
     * 安装APK
     */
    public void InstallApk(String pGameName) {
        // Returns without any Unity callback unless the file lies inside the download folder and
        // exists. The content URI uses the package name plus ".apk" as authority, with the file
        // name URI-encoded. "0" goes to Unity as soon as the installer screen starts, not when
        // installation completes.
        String savePath = GetApkPath();
        File apkfile = new File(savePath,pGameName);
        if (!isInDir(savePath, apkfile) || !apkfile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setDataAndType(Uri.parse("content://" + getPackageName() + ".apk/" + Uri.encode(pGameName)), "application/vnd.android.package-archive");
        startActivity(i);
        UnityPlayer.UnitySendMessage("mainGame", "DownLoadGameCallback", "0");
    }
    /**
     * 删除APK
     */
    public int DeleteApk(String pGameName){
        // Returns 1 once deletion has been attempted on an existing file inside the folder, and 0
        // otherwise, including on exceptions.
        int res = 0;
        try {
            String savePath =GetApkPath();
            File apkFile = new File(savePath, pGameName);
            if(isInDir(savePath, apkFile) && apkFile.exists()){
                apkFile.delete();
                res = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    /**
     * Returns 1 only for an existing file whose canonical path lies inside the download folder.
     */
    public int IsExistApk(String pGameName){
        int res = 0;
        try {
            String savePath =GetApkPath();
            File apkFile = new File(savePath, pGameName);
            if(isInDir(savePath, apkFile) && apkFile.exists()){
                res = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;

    }
    /*
     * 判断文件是否位于指定目录内
     */
    static boolean isInDir(String dir, File file) {
        try {
            String base = new File(dir, "").getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    /*
     * 获取apk文件路径
     */
    private String GetApkPath() {
        // Stays an empty string when external storage is not mounted.
        String savePath = "";
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            String sdpath = getExternalCacheDir().getPath() + "/";
            savePath = sdpath+"Download";
        }
        Log.d("Unity","获取apk路径:"+savePath);
        return savePath;
    }
    /*
     * 获取APK文件大小，联网
     */
    public int GetApkSize(String pUrl) {
        int length = 0;
        try {
            URL url = new URL(pUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10 * 1000);//设置超时
            conn.connect();
            length = conn.getContentLength();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
    }
    /*
     * 重启应用
     */
    public void RestartApp() {
        // Relaunches the launch activity with CLEAR_TOP in the same process, unlike restart, which
        // kills the process.
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }



    /////////////////////////语音识别部分代码开始//////////////////////////////////////////////////////////////////////////////
    // 语音听写对象
    private SpeechRecognizer mIat;
    // 用HashMap存储听写结果
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();

    // 引擎类型
    private String mEngineType = "cloud";

    /**
     * Shared log tag for the speech and playback code, the same tag the rest of the class logs
     * under.
     */
    private static String TAG = "Unity";

    /**
     * 初始化
     *
     */
    public void InitPNSDK() {

        // Runs entirely on the UI thread. The speech utility is created before the recognizer, the
        // recognizer is created only once (later calls report that it already exists), and each
        // step is reported to Unity through SpeechInitCallBack. Finally the media player is
        // recreated, so each call replaces the player.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                mToast = Toast.makeText(MainActivity.this, "", Toast.LENGTH_SHORT);
                mSharedPreferences = getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);

                SpeechUtility.createUtility(MainActivity.this, "appid=YOUR_IFLYTEK_APPID");

                try {
                    if (mIat == null) {
                        UnityPlayer.UnitySendMessage("SDK", "SpeechInitCallBack", "mIat创建中");
                        // 初始化识别对象
                        mIat = SpeechRecognizer.createRecognizer(MainActivity.this, mInitListener);
                        if (mIat != null) {
                            UnityPlayer.UnitySendMessage("SDK", "SpeechInitCallBack", "mIat创建成功");
                        }
                    } else {
                        UnityPlayer.UnitySendMessage("SDK", "SpeechInitCallBack", "mIat已存在");
                    }
                } catch (Exception e) {
                    UnityPlayer.UnitySendMessage("SDK", "SpeechInitCallBack", "Activity" + e.getMessage());
                }

                InitMediaPlayer();
            }
        });

    }

    /**
     * 初始化mediaPlayer
     */
    private void InitMediaPlayer() {
        // Releases any existing player first so its native resources are freed before the
        // replacement is created.
        if (_mediaPlayer != null) {
            _mediaPlayer.reset();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        _mediaPlayer = new MediaPlayer();
    }

    /**
     * Only logs the asynchronous init result; Unity is not told of it.
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "SpeechRecognizer init() code = " + code);
            if (code != ErrorCode.SUCCESS) {
                Log.d(TAG, "初始化失败，错误码：" + code);
            } else {
                Log.d(TAG, "初始化成功");
            }
        }
    };

    /*
    *开始语音识别
     */
    private String _amrPath;
    /**
     * The path is a prefix joined directly to file names, so it needs a trailing separator:
     * "/data/x/" gives "/data/x/mAudio.pcm". Results from the previous run are cleared before the
     * new parameters apply, and a start failure is only logged. The recognizer must already exist
     * from InitPNSDK.
     */
    public void StartSpeech(String pAmrPath) {
        _amrPath = pAmrPath;

        mIatResults.clear();
        // 设置参数
        SetParam();
        // 不显示听写对话框
        int ret = mIat.startListening(mRecognizerListener);
        if (ret != ErrorCode.SUCCESS) {
            Log.d(TAG, "听写失败,错误码：" + ret);
        } else {
            Log.d(TAG, "开始听写");
        }

    }
    /*
    *取消语音识别
     */
    public void CancelSpeech() {
        // Acts only while listening; cancel and stop likewise do nothing once recording has ended.
        if (mIat.isListening()) {
            mIat.cancel();
            Log.d(TAG, "取消听写");
        }
    }
    /*
    *结束语音识别
     */
    public void StopSpeech() {
        if (mIat.isListening()) {
            mIat.stopListening();
            Log.d(TAG, "停止听写");
        }
    }

    /**
     * 讯飞参数设置
     */
    private void SetParam() {

        // 清空参数
        mIat.setParameter("params", null);
        // 设置听写引擎
        mIat.setParameter("engine_type", mEngineType);
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");
        // 设置语言
        String language = mSharedPreferences.getString("iat_language_preference", "mandarin");
        // "en_us" selects English; any other preference selects Chinese and is passed as the
        // accent, which defaults to "mandarin".
        if (language.equals("en_us")) {
            // 设置语言
            mIat.setParameter("language", "en_us");
        } else {
            // 设置语言
            mIat.setParameter("language", "zh_cn");
            // 设置语言区域
            mIat.setParameter("accent", language);
        }
        // 设置采样率
        mIat.setParameter("sample_rate", "8000");
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter("vad_bos", mSharedPreferences.getString("iat_vadbos_preference", "20000"));

        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter("vad_eos", mSharedPreferences.getString("iat_vadeos_preference", "20000"));
        // 设置录音超时时间
        mIat.setParameter("speech_timeout", "20000");

        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", mSharedPreferences.getString("iat_punc_preference", "1"));
        // 设置音频保存格式和路径
        mIat.setParameter("audio_format", "pcm");
        // The recording is saved as PCM at prefix + "mAudio.pcm", the exact file that pcm2amr
        // reads; the 8000 Hz sample rate set above is the rate AMR narrowband encoding works on.
        mIat.setParameter("asr_audio_path",_amrPath+"mAudio.pcm");
    }

    /**
     * 通知Unity语音识别状态
     *
     * pParames 0:开始录音，1：识别完成，2：录音结束，-1：识别出错
     */
    protected void EndTalk(int pParames) {
        UnityPlayer.UnitySendMessage("SDK", "SpeechStatus", pParames + "");
    }

    /**
     * 识别完成后把录音和识别文字发送给Unity
     */
    protected void SendTalk() {
        //取音频信息
        String voice = "";
        // If conversion throws, voice stays "" and is still sent. Unity receives only the file
        // name, not the full path.
        try {
            Log.d(TAG, "PCM转AMR");
            voice = pcm2amr();
            if(voice!= null) {
                Log.d(TAG, "voice2String:"+voice);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "报错");
        }
        UnityPlayer.UnitySendMessage("SDK", "AddVoice", voice);//调用语音

        //取用户文本信息内容
        StringBuffer resultBuffer = new StringBuffer();
        // Segments are joined in map order, which is the order of their first arrival.
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }
        UnityPlayer.UnitySendMessage("SDK", "SpeechResult", resultBuffer.toString()); //识别文字
    }

    /**
     * 将pcm音频格式转为amr
     *
     * @return 生成的amr文件名
     * @throws IOException
     */
    public String pcm2amr() throws IOException {
        // Reads the recorded PCM, writes an AMR header followed by encoded frames in chunks of up
        // to 1024 bytes until end of stream, and returns the bare name that Play later appends to
        // its path prefix.
        InputStream inStream = new FileInputStream(_amrPath+"mAudio.pcm");
        AmrInputStream aStream = new AmrInputStream(inStream);
        OutputStream out = null;
        try {
            File file = new File(_amrPath+"mAudio1.amr");
            // Has no effect when the file exists, but the stream opened next truncates it, so each
            // recording overwrites the previous one.
            file.createNewFile();
            out = new FileOutputStream(file);
            byte[] x = new byte[1024];
            // 写入AMR文件头 "#!AMR\n"
            out.write(0x23);
            out.write(0x21);
            out.write(0x41);
            out.write(0x4D);
            out.write(0x52);
            out.write(0x0A);
            while (true) {
                int len = aStream.read(x);
                if (len < 0) {
                    break;
                }
                out.write(x, 0, len);
            }
        } finally {
            if (out != null) out.close();
            aStream.close();
        }

        return "mAudio1.amr";
    }

    /**
     * 听写监听器
     */
    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        // Maps recognizer events to the SpeechStatus codes: begin 0, error -1, end of speech 2,
        // and final result 1 followed by SendTalk.
        public void onBeginOfSpeech() {
            // 录音机已准备好，用户可以开始语音输入
            EndTalk(0);
        }

        public void onError(SpeechError error) {
            Log.d(TAG, error.toString());
            EndTalk(-1);
        }

        public void onEndOfSpeech() {
            // 检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            EndTalk(2);
        }

        // Each partial result is stored by printResult; only the last one triggers the status and
        // result callbacks.
        public void onResult(RecognizerResult results, boolean isLast) {
            Log.d(TAG, results.getResultString());
            printResult(results);
            if (isLast) {
                EndTalk(1); // 识别完成
                SendTalk();
            }
        }

        // Sends each volume level to Unity as text.
        public void onVolumeChanged(int volume, byte[] data) {
            Log.d(TAG, "返回音频数据：" + data.length);
            UnityPlayer.UnitySendMessage("SDK", "OnSpeechVolumeChange", "" + volume);
        }

        // 扩展用接口
        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * Stores each segment's text under its "sn" field from the JSON result. A repeated sn replaces
     * the earlier text, and a JSON parse failure stores the text under a null key, which
     * LinkedHashMap allows.
     */
    private void printResult(RecognizerResult results) {
        String text = JsonParser.parseIatResult(results.getResultString());

        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mIatResults.put(sn, text);

        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }
        Log.d(TAG, "------result:" + resultBuffer.toString());
    }

    /////////////////////////语音识别部分代码结束//////////////////////////////////////////////////////////////////////////////

    /**
     * 播放聊天语音，本地播放
     */
    public void StopMusic() {
        // Stops whichever source was last started by Play.
        _mediaPlayer.stop();
    }

    /**
     * A non-null path prefix takes precedence over the bytes. Adding "mAudio1.amr" matches
     * pcm2amr's output, so passing the prefix used for StartSpeech replays the latest recording.
     */
    public void Play(byte[] pByte, String pAudio) {
        if (pAudio != null) {
            PlayMusic(pAudio+"mAudio1.amr");
        } else {
            PlayMusicBytes(pByte);
        }
    }

    /**
     * reset returns the player to its idle state from any state so a new source can be set;
     * prepare runs synchronously before start.
     */
    private void PlayMusic(String pAudioFilePath) {
        try {
            _mediaPlayer.reset();
            _mediaPlayer.setDataSource(pAudioFilePath);
            _mediaPlayer.prepare();
            _mediaPlayer.start();
            _mediaPlayer.setLooping(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void PlayMusicBytes(byte[] data) {
        try {
            // setDataSource needs a path or a descriptor, so the bytes are first written to a temp
            // file in the cache directory.
            File temp = File.createTempFile("KenTo", "amr", getCacheDir());
            temp.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(data);
            fos.close();
            FileInputStream fis = new FileInputStream(temp);
            temp.delete();  // 已打开的文件仍可读取
            try {
                _mediaPlayer.reset();
                // Registered here, so Unity receives mediaComplete when byte-based playback ends.
                _mediaPlayer.setOnCompletionListener(this); // 播放完成事件回调
                _mediaPlayer.setDataSource(fis.getFD());

                _mediaPlayer.prepare();
                _mediaPlayer.start();
                _mediaPlayer.setLooping(false);
            } finally {
                // MediaPlayer keeps its own reference to the descriptor, so closing the stream
                // after setDataSource does not stop playback.
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "报错");
        }
    }

    /**
     * Both lifecycle overrides only delegate to the Unity activity's handling.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Tells Unity that playback has finished, with an empty argument.
        UnityPlayer.UnitySendMessage("mainGame", "mediaComplete", "");

    }

    /**
     * Reuses the single mToast, so rapid messages replace its text instead of queueing. It does
     * nothing until InitPNSDK has created the toast, and posting to the UI thread lets any thread
     * call it.
     */
    private void showTip(String str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToast != null) {
                    mToast.setText(str);
                    mToast.show();
                }
            }
        });
    }
}
