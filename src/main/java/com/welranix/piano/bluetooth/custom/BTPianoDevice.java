/*
 * Drives a keyboard linked over a Bluetooth RFCOMM socket. A connect thread opens the socket,
 * starts a write thread and a read thread, sends attribute queries, and waits about two seconds
 * for the replies before it reports the link as connected. Incoming bytes are cut into three-byte
 * frames by the inner decoder. Key and button frames go straight to the PianoManager, while
 * slider, key-count, battery and version values go into an attribute set whose bit mask tracks
 * initialization. Outgoing frames are queued on a handler thread and flushed in batches.
 * Connection state changes are posted to the handler given to start.
 */
package com.welranix.piano.bluetooth.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.welranix.piano.PianoManager;
import com.welranix.piano.common.Decoder;
import com.welranix.piano.common.IDevice;
import com.welranix.piano.utils.Constants;
import com.welranix.piano.utils.Logger;
import com.welranix.piano.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@SuppressLint("NewApi")
public class BTPianoDevice implements IDevice<BluetoothDevice> {
	/**
	 * Connection states held in mState. write, upgrade and isConnected compare against
	 * STATE_CONNECTED.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	/**
	 * Service record UUID used to create the RFCOMM socket in ConnectThread.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9b34FB");
	/**
	 * Passed to ConnectThread as false, so the insecure RFCOMM socket variant is created.
	 */
	private static final boolean Secure = false;

	private BluetoothAdapter mBtAdapter;
	private PianoConnectObserver mObserver;
	private PianoManager mPianoManager;
	/**
	 * Receives connect-state messages. It stays null until start is called, and
	 * sendConnectStateMessage drops messages while it is null.
	 */
	private Handler mMcuMsgHandler;
	private CustomBTDecoder mDecoder;
	private ConnectThread mConnectThread;
	private ReadThread mReadThread;
	private WriteThread mWriteThread;
	private PianoAttrSet mPianoAttrSet = new PianoAttrSet();
	/**
	 * Written only through the synchronized setState.
	 */
	private int mState;
	/**
	 * ConnectThread waits on this monitor after its broadcast, and the ordered broadcast's result
	 * receiver calls notify on it to end the wait early.
	 */
	private final Object mHoldLock = new Object();
	/**
	 * Uses the default adapter. start must be called before connecting, or no state messages reach
	 * the caller.
	 */
	public BTPianoDevice(Context context, PianoManager pianoMgr) {
		mObserver = new PianoConnectObserver(context);
		mBtAdapter=BluetoothAdapter.getDefaultAdapter();
		mDecoder = new CustomBTDecoder();
		mPianoManager = pianoMgr;
	}

	public void start(Handler handler) {
		mMcuMsgHandler = handler;
	}

	/**
	 * Blocks the calling thread until the old read thread has exited. An interrupt is only logged,
	 * and the connection attempt still goes ahead.
	 */
	public void connectDevice(String newDeviceMac) {
		// Any previous link is torn down before a new device is looked up. Its read thread
		// reports the loss and resets the attributes before the new link starts.
		ReadThread readThread = mReadThread;
		disconnectInternal();
		if (readThread != null) {
			try {
				readThread.join();
			} catch (InterruptedException e) {
				Logger.e(e.toString());
			}
		}
		
		// getRemoteDevice rejects a malformed address with IllegalArgumentException, which this
		// method does not catch.
		BluetoothDevice device=mBtAdapter.getRemoteDevice(newDeviceMac);
		if (device!=null) {
			mBtAdapter.cancelDiscovery();
			connectDevice(device, Secure);
		}
	}

	/**
	 * Returns at once. The socket connect, setup and result messages all happen on the new
	 * ConnectThread.
	 */
	private void connectDevice(BluetoothDevice device, boolean Secure) {
		mConnectThread = new ConnectThread(device, Secure);
		mConnectThread.start();
		sendConnectStateMessage(Constants.CMD_BLUETOOTH_CONNECTING, device);
		setState(STATE_CONNECTING);
	}

	/**
	 * Synchronized on this, the same monitor that write, upgrade and setState use. It is called by
	 * close and by the broadcast receiver when another package asks for the device.
	 */
	synchronized void disconnect() {
		disconnectInternal();
		setState(STATE_NONE);
	}

	/**
	 * Status 1 means charging. Before initialization completes, charging asks whether the charge
	 * is full, and not charging asks for the level. Either reply sets the battery bit. After
	 * initialization, only a change to not charging triggers a fresh level read, whose reply then
	 * notifies the manager.
	 */
	void setBatteryStatus(int status) {
		boolean isCharging = (status == 1);

		mPianoAttrSet.setBatteryStatus(isCharging);

		if (!mPianoAttrSet.isPianoInitialized()) {
			if (isCharging) {
				readPianoIsChargeFull();
			} else {
				readPianoBatteryValue();
			}
		} else if (!isCharging) {
			readPianoBatteryValue(); // 拔掉充电器后重新读取电量
		}
	}

	/**
	 * A value of 1 means fully charged and sets the stored level to 100. Any other value leaves
	 * the level unchanged.
	 */
	void setBatteryFull(int value) {
		mPianoAttrSet.setBatteryFull(value == 1);
	}

	/**
	 * The raw value is converted by Utils.getRate before it is stored or reported.
	 */
	void setBatteryLevel(int rate) {
		rate = Utils.getRate(rate);
		mPianoAttrSet.setBatteryLevel(rate);
	}

	private void resetPianoState() {
		mPianoAttrSet.resetAttrSet();
	}

	@Override
	public boolean close() {
		disconnect();
		return true;
	}

	/**
	 * Reassembles three-byte frames that can be split across socket reads. pos counts the leftover
	 * bytes kept at the start of buffer from the previous read.
	 */
	private class CustomBTDecoder implements Decoder {
		byte[] buffer = new byte[1024];
		int pos = 0;
		
		/**
		 * Called by ConnectThread before each socket connect, so bytes left from an earlier link
		 * are not joined to the new stream.
		 */
		public void prepareDataDecode() {
			pos = 0;
			
			Arrays.fill(buffer, (byte)0);
		}
		
		@Override
		public void onBytesReceived(int nBytes, byte[] buf) {
			if (buf == null || nBytes <= 0) {
				return;
			}
			nBytes = Math.min(nBytes, buf.length);
			// Grows the buffer when leftover bytes plus the new chunk would not fit. For example,
			// pos 2 plus a 1024-byte read grows it to 1026. It never shrinks again.
			if (pos + nBytes > buffer.length) {
				buffer = Arrays.copyOf(buffer, pos + nBytes);
			}
			byte[] packetBuf = buffer;
			System.arraycopy(buf, 0, packetBuf, pos, nBytes);
			
			int size = nBytes + pos;
			// Only logs. Decoding continues normally for large sizes.
			if(size >= 1024) {
				Logger.e("size" + size);
			}
			
			int offset = 0;
			while (offset < size) {
				byte[] data = new byte[3];
				// A partial frame at the end is moved to the front and kept for the next read.
				// Example: size 7 decodes frames at offsets 0 and 3, then at offset 6 the one
				// remaining byte is copied to index 0 and pos becomes 1.
				if (offset + data.length > size) {
					System.arraycopy(packetBuf, offset, packetBuf, 0, size - offset);
					pos = size - offset;
					return;
				}
				
				System.arraycopy(packetBuf, offset, data, 0, data.length);
				// The branches below match bytes by their hex text, so any byte value not listed
				// falls through and is skipped.
				String s0 = Utils.toHexString(data[0]);
				String s1 = Utils.toHexString(data[1]);
				String s2 = Utils.toHexString(data[2]);
				
				// data[0] is a signed byte, so this branch takes values 1 to 127 as the note.
				// Velocity is parsed from hex, giving its unsigned value, and a non-zero third
				// byte means key down.
				if (data[0] > 0 && data[0] <= 128) { // 键盘
					mPianoAttrSet.onKeyEvent(data[0], Integer.parseInt(s1, 16),
							data[2] != 0);
				} else if (s0.equalsIgnoreCase("f5")) {
					if (s1.equalsIgnoreCase("01")) { // mode建
						mPianoAttrSet.setModeButtonStatus(s2.equalsIgnoreCase("01"));
					} else if (s1.equalsIgnoreCase("02")) { // 确定建
						mPianoAttrSet.setSelectButtonStatus(s2.equalsIgnoreCase("01"));
					}
				} else if (s0.equalsIgnoreCase("B0")) { // modulation
					mPianoAttrSet.setModulationSliderValue(data[2]);
				} else if (s0.equalsIgnoreCase("E0")) { // pitch
					// Combines two 7-bit values into 14 bits with byte 2 as the high part.
					// Example: data[1]=0x00 and data[2]=0x40 give 64*128+0 = 8192.
					int value = data[2] * 128 + data[1];
					mPianoAttrSet.setPitchSliderValue(value);
				} else if (s0.equalsIgnoreCase("82")) { // piano info
					if (s1.equalsIgnoreCase("00")) { // piano key amount
						// Example: a third byte of 5 stores 60 keys.
						mPianoAttrSet.setKeyAmount(data[2] * 12);
					} else if (s1.equalsIgnoreCase("01")) { // battery level
						// Parsing the hex text gives the unsigned byte value, so readings above
						// 127 stay positive.
						setBatteryLevel(Integer.parseInt(s2, 16));
					} else if (s1.equalsIgnoreCase("02")) { // charge
						setBatteryStatus(data[2]);
					} else if(s1.equalsIgnoreCase("03")){ // charge complete
						setBatteryFull(data[2]);
					} else if(s1.equalsIgnoreCase("04")) { // hardware version
						mPianoAttrSet.setHardwareVersion(data[2]);
					} else if (s1.equalsIgnoreCase("05")) { // software version
						mPianoAttrSet.setSoftwareVersion(data[2]);
					}
				} else if(data[0] == 131 || data[0] == (byte)0x83) { // start upgrade respond, ignored
				} else if(s0.equalsIgnoreCase("83")) { // upgrade packet respond, ignored
				}
				
				offset += data.length;
			}

			// Reached only when the data ends on a frame boundary, where offset equals size, so
			// pos becomes 0.
			pos = size - offset;
		}
	}

	/**
	 * Stores the last reported values, with -1 meaning not yet reported. mmInitializedStatus
	 * collects one bit per attribute. Until all seven bits are set, slider and battery updates are
	 * only stored. After that they are forwarded to the manager. Key events and button events are
	 * forwarded in either case.
	 */
	private class PianoAttrSet {
		static final int PITCH_INITIALIZED = 0x1;
		static final int MODULATION_INITIALIZED = 0x2;
		static final int OCTAVE_COUNT_INITIALIZED = 0x4;
		static final int BATTERY_STATUS_INITIALIZED = 0x8;
		static final int CHARGE_STATUS_INITIALIZED = 0x10;
		static final int HARDWARE_VERSION_INITIALIZED = 0x20;
		static final int SOFTWARE_VERSION_INITIALIZED = 0x40;
		/**
		 * The OR of the seven flags 0x1 through 0x40. ConnectThread polls for this value before it
		 * reports a successful connection.
		 */
		static final int ALL_INITIALIZED = 0x7F;
		
		private int mmPitchValue;
		private int mmModulationValue;
		private int mmKeyAmount; // 实际是琴键最大个数
		private int mmBatteryLevel;
		private int mmHardwareVersion;
		private int mmSoftwareVersion;
		private boolean mmIsCharging;
		
		int mmInitializedStatus;

		public PianoAttrSet() {
			resetAttrSet();
		}

		/**
		 * Called on construction and on connection loss. The -1 values are what getParameter
		 * returns until the piano answers.
		 */
		private void resetAttrSet() {
			mmPitchValue = -1;
			mmModulationValue = -1;
			mmKeyAmount = -1;
			mmSoftwareVersion = -1;
			mmHardwareVersion = -1;
			mmBatteryLevel = -1;
			mmIsCharging = false;

			mmInitializedStatus = 0;
		}

		private boolean isPianoInitialized() {
			return mmInitializedStatus == ALL_INITIALIZED;
		}
		/**
		 * Always reports on channel 1, whatever channel the frame came from.
		 */
		private void onKeyEvent(int note, int velocity, boolean isOn) {
			if (isOn) {
				mPianoManager.onNoteOn(BTPianoDevice.this, 1,
						note, velocity);
			} else {
				mPianoManager.onNoteOff(BTPianoDevice.this, 1,
						note, velocity);
			}
		}

		private void setModeButtonStatus(boolean isDown) {
			mPianoManager.onCustomMessage(BTPianoDevice.this,
					Constants.TYPE_MODE_BTN, isDown ? 1 : 0);
		}

		private void setSelectButtonStatus(boolean isDown) {
			mPianoManager.onCustomMessage(BTPianoDevice.this,
					Constants.TYPE_SELECT_BTN, isDown ? 1 : 0);
		}

		/**
		 * During initialization, the first pitch frame only sets its bit. Later frames are also
		 * sent as TYPE_PITCH messages.
		 */
		private void setPitchSliderValue(int value) {
			this.mmPitchValue = value;
			if (!isPianoInitialized()) {
				mmInitializedStatus |= PITCH_INITIALIZED;
			} else {
				mPianoManager.onCustomMessage(BTPianoDevice.this,
						Constants.TYPE_PITCH, value);
			}
		}

		private void setModulationSliderValue(int value) {
			this.mmModulationValue = value;
			if (!isPianoInitialized()) {
				mmInitializedStatus |= MODULATION_INITIALIZED;
			} else {
				mPianoManager.onCustomMessage(BTPianoDevice.this,
						Constants.TYPE_MODULATION, value);
			}
		}

		private void setKeyAmount(int amount) {
			this.mmKeyAmount = amount;

			mmInitializedStatus |= OCTAVE_COUNT_INITIALIZED;
		}

		/**
		 * This bit is shared with setBatteryFull, so either reply completes the battery part of
		 * initialization.
		 */
		private void setBatteryLevel(int level) {
			this.mmBatteryLevel = level;
			if (!isPianoInitialized()) {
				mmInitializedStatus |= BATTERY_STATUS_INITIALIZED;

			} else {
				notifyBatteryStatusChanged();
			}
		}

		/**
		 * After initialization, only the start of charging is reported here. Unplugging is
		 * reported when the level reply requested by setBatteryStatus arrives.
		 */
		private void setBatteryStatus(boolean isCharging) {
			this.mmIsCharging = isCharging;
			this.mmBatteryLevel = -1; // 充电时置为－1，防止显示电量
			if (!isPianoInitialized()) {
				mmInitializedStatus |= CHARGE_STATUS_INITIALIZED;
			} else {
				if(mmIsCharging) {
					notifyBatteryStatusChanged();	
				}
			}
		}
		
		/**
		 * When not full, the level keeps its current value, which is -1 right after
		 * setBatteryStatus.
		 */
		private void setBatteryFull(boolean full) {
			if (full) {
				this.mmBatteryLevel = 100;
			}
			if (!isPianoInitialized()) {
				mmInitializedStatus |= BATTERY_STATUS_INITIALIZED;
			} else {
				notifyBatteryStatusChanged();
			}
		}
		
		private void setSoftwareVersion(int version) {
			mmInitializedStatus |= SOFTWARE_VERSION_INITIALIZED;
			this.mmSoftwareVersion = version;
		}
		
		private void setHardwareVersion(int version) {
			mmInitializedStatus |= HARDWARE_VERSION_INITIALIZED;
			this.mmHardwareVersion = version;
		}
		
		/**
		 * Reports -1 while charging, otherwise the stored level, which may itself be -1 if no
		 * level has arrived.
		 */
		private void notifyBatteryStatusChanged() {
			mPianoManager.onCustomMessage(BTPianoDevice.this,
					Constants.TYPE_POWER, mmIsCharging ? -1 : mmBatteryLevel);
		}
	}

	/**
	 * Sends the frame 0x81, 0, status. Only the low 8 bits of status are kept.
	 */
	void sendDataToLED(int status) {
		byte[] data = new byte[3];
		data[0] = (byte) 0x81;
		data[1] = 0;
		data[2] = (byte) status;
		write(data);
	}

	// 发送LED灯控指令，group为写入高4位的分组号，ledColor为各灯状态的位串
	void sendGeneralDataToLED(int group, String ledColor) {
		// A null or empty string is also rejected here, and nothing is sent.
		if (TextUtils.isEmpty(ledColor)) {
			Logger.e("empty str");
			return;
		}
		StringBuffer sb = new StringBuffer();
		int countNum;
		// led灯只有前12个灯可以显示颜色
		if (ledColor.length() - 12 > 0) {
			countNum = ledColor.length() - 12;
			sb.append(ledColor, 0, 12);
		} else {
			countNum = 12 - ledColor.length();
			sb.append(ledColor);
			for(int a = 0; a < countNum; a++) {
				sb.append("0");
			}
		}
		String leds12 = sb.reverse().toString();
		// Padded or cut to exactly 12 characters, then reversed. The first 4 characters go to the
		// low nibble of byte 1, the low 4 bits of group go to its high nibble, and the other 8
		// characters go to byte 2. Example: "1" becomes "100000000000", reversed to
		// "000000000001", split as "0000" and "00000001".
		String firstLeds = leds12.substring(0, 4);
		// The cast keeps the low 8 bits of group, and the shift and the 0xf0 mask keep only its
		// low 4 bits as the high nibble. Example: group 2 with a first-LED value of 0x5 gives byte
		// 1 = 0x25.
		int groupAndFirstLeds = Utils.BitToByte(firstLeds) & 0x0f
				| (((byte) group << 4 & 0xf0));
		byte[] datas = new byte[3];
		datas[0] = (byte) 0x81;
		datas[1] = (byte) groupAndFirstLeds;
		String otherLeds = leds12.substring(4, leds12.length());
		datas[2] = Utils.BitToByte(otherLeds);
		write(datas);
	}

	/**
	 * Each query below is a frame 0x82, 0, n. Like every write, it is dropped unless the state is
	 * connected. The decoder handles incoming frames that start with 0x82 as attribute data.
	 */
	void readAudioAttributes() { // 0x82&0x00
		byte[] data = new byte[3];
		data[0] = (byte) 0x82;
		data[1] = 0;
		data[2] = 0;
		write(data);
	}

	void readModAttributes() { // 0x82&0x01
		byte[] data = new byte[3];
		data[0] = (byte) 0x82;
		data[1] = 0;
		data[2] = 1;
		write(data);
	}

	void readPianoAmount() { // 0x82&0x02
		byte[] data = new byte[3];
		data[0] = (byte) 0x82;
		data[1] = 0;
		data[2] = 2;
		write(data);
	}

	void readPianoIsCharging() { // 0x82&0x04
		byte[] data = new byte[3];
		data[0] = (byte) 0x82;
		data[1] = 0;
		data[2] = 4;
		write(data);
	}
	
	void readPianoIsChargeFull() { // 0x82&0x05
		byte[] data = new byte[3];
		data[0] = (byte) 0x82;
		data[1] = 0;
		data[2] = 5;
		write(data);
	}

	void readPianoBatteryValue() { // 0x82&0x03
		byte[] data = new byte[3];
		data[0] = (byte) 0x82;
		data[1] = 0;
		data[2] = 3;
		write(data);
	}

	void readHardwareVer() { // 0x82&0x06
		byte[] data = new byte[3];
		data[0] = (byte) 0x82;
		data[1] = 0;
		data[2] = 6;
		write(data);
	}

	void readSoftwareVer() { // 0x82&0x07
		byte[] data = new byte[3];
		data[0] = (byte) 0x82;
		data[1] = 0;
		data[2] = 7;
		write(data);
	}

	/**
	 * Holds this lock so a frame cannot be queued while disconnect is swapping threads. Frames
	 * sent before the connection is up are silently dropped.
	 */
	private void write(byte[] out) {
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			if(mWriteThread != null) {
				mWriteThread.write(out);
			}
		}
	}
	
	/**
	 * Takes the thread reference under the lock but calls it outside the lock. Upgrade frames skip
	 * the batching buffer and go straight to the stream on the write thread.
	 */
	void upgrade(final byte[] out) {
		WriteThread writeThread;
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			writeThread = mWriteThread;
		}
		if (writeThread != null) {
			writeThread.upgrade(out);
		}
	}

	/**
	 * Unregisters the receiver first, then closes the pending connect socket, then quits the write
	 * looper, then closes the read socket. Closing the read socket makes its blocked read fail, so
	 * the read thread calls connectionLost.
	 */
	private void disconnectInternal() {
		mObserver.stopObserver();

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mWriteThread != null) {
			mWriteThread.cancel();
			mWriteThread = null;
		}
		
		if (mReadThread != null) {
			mReadThread.cancel();
			mReadThread = null;
		}
	}

	/**
	 * The message code is the state constant, and msg.obj is this device instance rather than the
	 * Bluetooth device.
	 */
	private void sendConnectStateMessage(int state, BluetoothDevice device) {
		if (mMcuMsgHandler != null) {
			Message msg = mMcuMsgHandler.obtainMessage(state);
			msg.obj = this;
			mMcuMsgHandler.sendMessage(msg);
		}
	}

	private class ConnectThread extends Thread {
		private BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;
		private boolean mIsSecureSocket;

		public ConnectThread(BluetoothDevice device, boolean secure) {
			this.mmDevice = device;
			this.mIsSecureSocket = secure;
			setName(mmDevice.getName() + "PianoConnectThread" + mIsSecureSocket);
			
			Logger.d("device name: " + mmDevice.getName());
		}
         
		/**
		 * Creates the socket, asks other listeners to release the device, connects, starts the I/O
		 * threads, then queries the piano. Every path except a completed initialization ends in
		 * connectionFailed.
		 */
		public void run() {
			try {
				if (mIsSecureSocket) {
					mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				} else {
					mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				}
				// Sends the ordered broadcast, then waits up to 5 seconds for its result receiver
				// to notify mHoldLock before connecting.
				mObserver.notifyObserver();
				synchronized (mHoldLock) {
					try {
						mHoldLock.wait(5000);
					} catch (InterruptedException e) {
						Logger.e("piano connect broadcast error! please check!");
					}
				}
				mDecoder.prepareDataDecode();

				try {
					// Blocks until the link is up. cancel closes the socket, which makes this call
					// throw.
					mmSocket.connect();
					Logger.d("socket connect success.");

					synchronized (BTPianoDevice.this) {
						mConnectThread = null;
					}
					
					OutputStream outputStream = mmSocket.getOutputStream();
					InputStream inputStream = mmSocket.getInputStream();
					mWriteThread = new WriteThread(outputStream);
					mWriteThread.start();
					mReadThread = new ReadThread(mmDevice, mmSocket, inputStream);
					mReadThread.start();
					// The state must be connected before the queries below, because write drops
					// frames in any other state.
					setState(STATE_CONNECTED);
					mObserver.startObserver();
					
					long curTime = System.currentTimeMillis();
					
					readAudioAttributes();
					readModAttributes();
					readPianoAmount();
					readHardwareVer();
					readSoftwareVer();
					readPianoIsCharging();

					long costTime;
					// Polls every 10 ms for up to about 2000 ms for all seven initialization bits.
					do {
						try {
							sleep(10);
						} catch (InterruptedException e) {
							Logger.e(e.toString());
						}

						costTime = System.currentTimeMillis() - curTime;
						if(mPianoAttrSet.isPianoInitialized()) {
							Logger.d("init piano data cost: " + costTime + "ms.");
							sendConnectStateMessage(Constants.CMD_BLUETOOTH_CONNECTED, mmDevice);
							// Returning here is the only way to skip connectionFailed.
							return;
						}
					} while (costTime <= 2000);

					Logger.e("init piano data fail! cost:" + costTime + ", " 
							+ mPianoAttrSet.mmInitializedStatus);
					// On timeout the link is torn down, and control then falls through to
					// connectionFailed.
					disconnectInternal();
				} catch (IOException connectException) {
					try {
						Logger.e("connect error:" + connectException);
						mmSocket.close();
					} catch (IOException e2) {
						Logger.e("mmSocket close error:" + e2);
					}
				}
			} catch (IOException e) {
				Logger.e(" create socket error: " + e);
			}

			connectionFailed(mmDevice);
		}

		public void cancel() {
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
				Logger.e("connect cancle:"+e);
			}
		}
	}

	/**
	 * Shares the monitor with disconnect, write and upgrade.
	 */
	private synchronized void setState(int state) {
		mState = state;
	}

	private void connectionFailed(BluetoothDevice device) {
		sendConnectStateMessage(Constants.CMD_BLUETOOTH_CONNECTFAILED, device);
		
        setState(STATE_NONE);
	}

	/**
	 * Runs on the read thread when the stream ends or fails. It also resets the attributes, so
	 * getParameter returns -1 values afterwards.
	 */
	private void connectionLost(BluetoothDevice device) {
		disconnectInternal();
		resetPianoState();
		
		sendConnectStateMessage(Constants.CMD_BLUETOOTH_DISCONNECTED, device);
		setState(STATE_NONE);
	}
	
	/**
	 * read appends frames and write flushes them to a stream. Appends take the read lock and
	 * flushes take the write lock, so a flush never overlaps an append.
	 */
	class ReadWriterBuffer {
		private int bufSize = 3 * 1024;
		private byte[] mBuffer = new byte[bufSize];
		private int mPos;

		private ReadWriteLock lock = new ReentrantReadWriteLock();

		public void read(byte[] res, int len) {
			lock.readLock().lock();

			// Appends only while mPos is below 3042, which leaves at least 30 bytes free. At 3042
			// or above, the frame is dropped and logged.
			if (mPos < bufSize - 30) {
				System.arraycopy(res, 0, mBuffer, mPos, len);
				mPos = mPos + len;
			} else {
				Logger.e("write buffer is full! mPos: " + mPos);
			}

			lock.readLock().unlock();
		}

		public void write(OutputStream os) {
			lock.writeLock().lock();
			
			if (mPos != 0) {
				try {
					os.write(mBuffer, 0, mPos);
					os.flush();

				} catch (IOException e) {
					Logger.e("write error: " + e.toString());
				}
			}

			// Reset even when the write fails, so a failed batch is discarded rather than retried.
			mPos = 0;

			lock.writeLock().unlock();
		}
	}

	/**
	 * A looper thread that serializes all output. Data messages are appended to the buffer, sync
	 * messages flush it and reschedule themselves, and upgrade messages write directly.
	 */
	private class WriteThread extends HandlerThread {
		private ReadWriterBuffer mBuffer;
		private Handler mmWriteHandler;
		private final OutputStream mmOutStream;
		private static final int MESSAGE_DATA_WRITE = 6;
		private static final int MESSAGE_DATA_UPGRADE = 7;
		private static final int MESSAGE_DATA_SYNC = 8;

		public WriteThread(OutputStream outputStream) {
			super("WriteThread");
			
			mmOutStream = outputStream;
			mBuffer = new ReadWriterBuffer();
		}

		public void start() {
			super.start();

			// Created after super.start because getLooper needs the running thread's looper.
			mmWriteHandler = new Handler(this.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MESSAGE_DATA_WRITE) {
						byte[] data = (byte[]) msg.obj;
						mBuffer.read(data, data.length);
					} else if (msg.what == MESSAGE_DATA_SYNC) {
						mBuffer.write(mmOutStream);
						
						// Rescheduling every Constants.INTERVEL_TIME makes queued frames go out in
						// batches instead of one write per frame.
						mmWriteHandler.sendEmptyMessageDelayed(MESSAGE_DATA_SYNC, Constants.INTERVEL_TIME);
					} else if (msg.what ==  MESSAGE_DATA_UPGRADE ) {
						byte[] data = (byte[]) msg.obj;
						try {
							if (mmOutStream != null) {
								mmOutStream.write(data);
								mmOutStream.flush();
							}
						} catch (IOException e) {
							Logger.e(e.toString());
						}
					}
				}
			};
			mmWriteHandler.sendEmptyMessage(MESSAGE_DATA_SYNC);
		}
		
		private boolean mIsUpdateFirmware = false;

		/**
		 * Frames are dropped while mIsUpdateFirmware is true.
		 */
		public void write(byte[] out) {
			if(!mIsUpdateFirmware && mmWriteHandler != null) {
				Message.obtain(mmWriteHandler, MESSAGE_DATA_WRITE, out).sendToTarget();
			}
		}
		
		public void upgrade(byte[] out) {
			if(mmWriteHandler != null){
				Message.obtain(mmWriteHandler, MESSAGE_DATA_UPGRADE, out).sendToTarget();
			}
		}

		/**
		 * Quitting the looper discards pending messages, so frames still in the buffer or the
		 * queue are not sent.
		 */
		public void cancel() {
			quit();
		}
	}

	private class ReadThread extends Thread {
		private final BluetoothDevice mmDevice;
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;

		public ReadThread(BluetoothDevice device, BluetoothSocket socket, InputStream inputStream) {
			this.mmDevice=device;
			this.mmSocket=socket;
			this.mmInStream=inputStream;
		}

		/**
		 * Loops on blocking reads. End of stream or an IOException reports the loss once and ends
		 * the thread.
		 */
		public void run() {
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int bytes = mmInStream.read(buffer);
					if (bytes < 0) {
						Logger.e("read error: end of stream");
						connectionLost(mmDevice);

						break;
					}
					// The decoder copies the bytes into its own buffer before returning, so
					// reusing this buffer on the next read is fine.
					mDecoder.onBytesReceived(bytes, buffer);

				} catch (IOException e) {
					Logger.e("read error: " + e.toString());
					connectionLost(mmDevice);
					
					break;
				}
			}
		}

		public void cancel() {
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
				Logger.e("read cancel"+e);
			}
		}
	}

	/**
	 * Registers a receiver for the disconnect action while connected, and sends that action as an
	 * ordered broadcast before each connect.
	 */
	private class PianoConnectObserver {
		private PianoConnectReceiver mReceiver;
		private Context mContext;

		public PianoConnectObserver(Context context) {
			this.mContext = context;
		}

		/**
		 * Registers at most one receiver. Repeated calls do nothing while one is registered.
		 */
		private void startObserver() {
			if (mReceiver == null) {
				mReceiver = new PianoConnectReceiver(false);
				IntentFilter filter = new IntentFilter(
						Constants.ACTION_PIANO_DISCONNECT);
				mContext.registerReceiver(mReceiver, filter);
			}
		}

		private void stopObserver() {
			if (mReceiver != null) {
				mContext.unregisterReceiver(mReceiver);
				mReceiver = null;
			}
		}

		/**
		 * The extra carries this package name, so the package's own registered receiver ignores
		 * the request. The result receiver, marked true, runs last and wakes the waiting
		 * ConnectThread.
		 */
		private void notifyObserver() {
			mContext.sendOrderedBroadcast(new Intent(
							Constants.ACTION_PIANO_DISCONNECT)
							.putExtra(Constants.PIANO_CONNECT_BROADCAST_SENDER, mContext.getPackageName()), null,
					new PianoConnectReceiver(true), null, Activity.RESULT_OK,
					null, null);
		}

		private class PianoConnectReceiver extends BroadcastReceiver {
			private boolean mResultReceiver;

			public PianoConnectReceiver(boolean resultReceiver) {
				this.mResultReceiver = resultReceiver;
			}

			@Override
			public void onReceive(Context context, Intent intent) {
				String senderName = intent
						.getStringExtra(Constants.PIANO_CONNECT_BROADCAST_SENDER);
				
				Logger.e("sender: " + senderName + ", mResultReceiver: " + 
				mResultReceiver + ", curPackageName: " + mContext.getPackageName());
				// Broadcasts tagged with this package as sender are ignored, so this app does not
				// react to its own requests. The result receiver only ends the wait.
				if (!mResultReceiver && mContext.getPackageName().equals(senderName)) {
					return;
				}
				// Only the result receiver wakes the connect thread. A registered receiver
				// disconnects when a request comes from another package.
				if (mResultReceiver) {
					synchronized (mHoldLock) {
						mHoldLock.notify();
					}
				} else {
					disconnect();
				}
			}
		}
	}

	@Override
	public void setParameter(int type, int arg) {
		switch (type) {
		default:
			break;
		}
	}

	@Override
	public int getParameter(int type) {
		int ret = -1;
		switch (type) {
		case Constants.TYPE_KEYAMOUNT:
			ret = mPianoAttrSet.mmKeyAmount;
			break;
		case Constants.TYPE_POWER: // battery level
			ret = mPianoAttrSet.mmBatteryLevel;
			break;
		case Constants.TYPE_PITCH:
			ret = mPianoAttrSet.mmPitchValue;
			break;
		case Constants.TYPE_MODULATION:
			ret = mPianoAttrSet.mmModulationValue;
			break;
		case Constants.TYPE_FIRMWARE: // software version
			ret = mPianoAttrSet.mmSoftwareVersion;
			break;
		case Constants.TYPE_HARDWARE:
			ret = mPianoAttrSet.mmHardwareVersion;
			break;
		default:
			break;
		}
		return ret;
	}

	@Override
	public void noteOn(int channel, int note, int velocity) {
		byte[] msg = new byte[3];
		msg[0] = (byte) (note & 0x7f);
		msg[1] = (byte) (velocity & 0x7f);
		msg[2] = 1;
		write(msg);
	}

	@Override
	public void noteOff(int channel, int note, int velocity) {
		byte[] msg = new byte[3];
		msg[0] = (byte) (note & 0x7f);
		msg[1] = (byte) (velocity & 0x7f);
		msg[2] = 0;
		write(msg);
	}
	
	@Override
	public boolean isConnected() {
		return (mState == STATE_CONNECTED);
	}

	@Override
	public boolean match(BluetoothDevice device) {
		return true;
	}

	@Override
	public Constants.DeviceType getDeviceType() {
		return Constants.DeviceType.PIANO_WELRANIX_STICK;
	}

	@Override
	public String getVersion(int type) {
		return null;
	}
}
