/*
 * Drives a USB MIDI keyboard through Android's USB host API. open() picks a device type from the
 * vendor and product IDs, claims the first interface that has both an IN and an OUT bulk or
 * interrupt endpoint, and starts a reader thread. The reader forwards each raw packet to
 * PianoManager and splits it into 4-byte USB-MIDI event packets. It feeds their MIDI bytes to
 * UsbMidiDecoder, which reports notes, program changes and recognised system-exclusive replies
 * back to PianoManager. Outgoing notes and commands go through UsbMidiEncoder, which packs them
 * into 4-byte packets and sends them by bulk transfer or a queued UsbRequest; connection state
 * reaches the app as Handler messages.
 */
package com.welranix.piano.usb.midi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welranix.piano.PianoManager;
import com.welranix.piano.common.Decoder;
import com.welranix.piano.common.Encoder;
import com.welranix.piano.common.IDevice;
import com.welranix.piano.utils.Constants;
import com.welranix.piano.utils.Constants.DeviceType;
import com.welranix.piano.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

@SuppressLint("NewApi")
public class UsbMidiDevice implements IDevice<UsbDevice>{
	
	private Context mContext;
	private PianoManager mPianoManager;
	private Handler mMcuMsgHandler;
	private UsbDevice mDevice;
	/**
	 * Set true only after open() has started the reader and false at the start of close(); the
	 * reader leaves its loop when it sees false after a read.
	 */
	private boolean mIsConnected = false;
	private volatile MidiInputThread mInputThread = null;
	/**
	 * Chosen in open(); it decides the handshake, whether output is queued or bulk-transferred,
	 * the acknowledgement after each read, and brightness handling.
	 */
	private DeviceType mDeviceType;
	
	private UsbDeviceConnection mUsbConnection;
	private UsbInterface mUsbInterface;
	private UsbEndpoint mInputEndpoint;
	private UsbEndpoint mOutputEndpoint;
	private UsbRequest mInRequest;
	private UsbRequest mOutRequest;
	private UsbMidiDecoder mUsbMidiDecoder;
	private UsbMidiEncoder mUsbMidiEncoder;
	
	/**
	 * Changed only when the device reports a mode by system exclusive; setParameter sends the
	 * request but leaves this to the reply.
	 */
	private int mCurrentMode;
	
	/**
	 * These three stay 0 until the device's init response is decoded.
	 */
	private int mFirmwareVersion;
	private int mHardwareVersion;
	private int mDeviceID;
	
	private static final String ACTION_USB_PERMISSION = "com.android.welranix.USB_PERMISSION";
	
	@Override
	public boolean isConnected() {
		return mIsConnected;
	}
	
	public UsbMidiDevice(Context context, PianoManager pianoManager, Handler handler, UsbDevice device) {
		mContext = context;
		mPianoManager = pianoManager;
		mMcuMsgHandler = handler;
		mDevice = device;
	}
	
	public void open() {
		// Releases any earlier connection and its input thread so open() can be called again on
		// the same object.
		if (mInputThread != null) {
			mInputThread.close();
			mInputThread = null;
		}
		closeUsb();
		UsbManager usbManager = ((UsbManager) mContext
				.getSystemService(Context.USB_SERVICE));
		mUsbConnection = usbManager.openDevice(mDevice);
		if(mUsbConnection != null) {
			// Vendor and product ID must both match; any other pair becomes UNKNOWN, which skips
			// the init handshake.
			if(mDevice.getProductId() == Constants.PRODUCT_ID_WORLDE && mDevice.getVendorId() == Constants.VENDER_ID_WORLDE) {
				mDeviceType = DeviceType.PIANO_WORLDE;
			} else if(mDevice.getProductId() == Constants.PRODUCT_ID_WELRANIX && mDevice.getVendorId() == Constants.VENDER_ID_WELRANIX) {
				mDeviceType = DeviceType.PIANO_WELRANIX_STICK;
			} else {
				mDeviceType = DeviceType.UNKNOWN;
			}
			UsbInterface usbInterface = null;
			UsbEndpoint inputUsbEndpoint = null;
			UsbEndpoint outputUsbEndpoint = null;
			boolean hasMidiInterface = false;
			// Interfaces are tried in order, and the first one offering both directions is used.
			for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
				usbInterface = mDevice.getInterface(i);
				if (usbInterface != null) {
					// Reset per interface so an IN and OUT pair never comes from two different
					// interfaces.
					inputUsbEndpoint = null;
					outputUsbEndpoint = null;
					for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
						UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);
						// Type bits 3 mean interrupt and 2 mean bulk; a bulk endpoint also needs a
						// positive max packet size that is a multiple of 4, so whole 4-byte event
						// packets fill the encoder's buffer exactly. With several endpoints in one
						// direction, the last one is kept.
						if ((usbEndpoint.getType() & 0x03) == 0x03 ||
							((usbEndpoint.getType() & 0x03) == 0x02 && (usbEndpoint.getMaxPacketSize() & 0x03) == 0 && usbEndpoint.getMaxPacketSize() > 0)) {
							// Bit 0x80 of the direction marks an IN endpoint, device to host.
							if ((usbEndpoint.getDirection() & 0x80) == 0x80) {
								inputUsbEndpoint = usbEndpoint;
							} else {
								outputUsbEndpoint = usbEndpoint;
							}
						}
					}
					if (inputUsbEndpoint != null && outputUsbEndpoint != null) {
						// Passing true lets the connection detach a kernel driver that holds the
						// interface.
						mUsbConnection.claimInterface(usbInterface, true);
						hasMidiInterface = true;
						break;
					}
				}
			}
			// No usable interface: no codec or thread is created, mIsConnected stays false and
			// failure is reported.
			if (!hasMidiInterface) {
				mUsbConnection.close();
				sendConnectStateMessage(Constants.CMD_USB_CONNECTFAILED);
				return;
			}
			mUsbInterface = usbInterface;
			mInputEndpoint = inputUsbEndpoint;
			mOutputEndpoint = outputUsbEndpoint;
			// Built only after the endpoint fields are set, since the encoder and the reader size
			// their buffers from those endpoints' max packet sizes.
			mUsbMidiDecoder = new UsbMidiDecoder();
			mUsbMidiEncoder = new UsbMidiEncoder();
			mInputThread = new MidiInputThread();
			mInputThread.start();
			mIsConnected = true;
			// For known device types, connected is reported only once the device answers the init
			// command.
			sendInitialCommand();
		} else {
			sendConnectStateMessage(Constants.CMD_USB_CONNECTFAILED);
		}
	}
	
	@Override
	public boolean close() {
		mIsConnected = false;
		// Cancels a pending init retry so it cannot report success or failure after the
		// disconnect.
		mMcuMsgHandler.removeCallbacks(mInitRunable);
		// The reader is stopped and joined before closeUsb, so it is no longer reading from the
		// connection being released.
		if (mInputThread != null) {
			mInputThread.close();
			mInputThread = null;
		}
		// Brightness 0 goes out before closeUsb, because writes are dropped once the connection is
		// null. A device closed already, or opened without a MIDI interface, has no encoder.
		if(mUsbMidiEncoder != null
				&& (mDeviceType == DeviceType.PIANO_WORLDE || mDeviceType == DeviceType.UNKNOWN)) {
			byte[] data = new byte[ADJUST_BRIGHTNESS.length + 1];
			data[ADJUST_BRIGHTNESS.length] = 0;
			System.arraycopy(ADJUST_BRIGHTNESS, 0, data, 0,
					ADJUST_BRIGHTNESS.length);
			mUsbMidiEncoder.onSystemMessage(data);
		}
		closeUsb();
		// Reported whenever a handler exists, even if nothing was open.
		sendConnectStateMessage(Constants.CMD_USB_DISCONNECTED);
		return true;
	}
	
	private void closeUsb() {
		// A second call finds the connection null and does nothing.
		if (mUsbConnection != null) {
			if (mUsbInterface != null) {
				mUsbConnection.releaseInterface(mUsbInterface);
				mUsbInterface = null;
				mInputEndpoint = null;
				mOutputEndpoint = null;
			}
			mUsbConnection.close();
			mUsbConnection = null;
			// Requests belong to the old connection; getInRequest and getOutRequest rebuild them
			// lazily on the next open.
			mInRequest = null;
			mOutRequest = null;
			mUsbMidiDecoder = null;
			mUsbMidiEncoder = null;
		}
	}
	
	/**
	 * Sent inside F0 and F7 by the encoder; a valid reply is SYSTEM_INIT_RESP followed by three
	 * more bytes.
	 */
	private static final byte[] SYSTEM_INIT = new byte[]{0x7E, 0x7F, 0x0C, 0x0D};
	private static final byte[] SYSTEM_INIT_RESP = new byte[]{0x7E, 0x7F, 0x01, 0x06};
	/**
	 * Set to 10 by sendInitialCommand and counted down by mInitRunable on the handler's thread.
	 */
	private int mInitTriesLeft = 0;
	// Resends the init command once a second until the device answers or the retries run out
	private Runnable mInitRunable = new Runnable() {
		
		@Override
		public void run() {
			// UNKNOWN devices get no handshake and are reported connected on the first run.
			if(mDeviceType == DeviceType.UNKNOWN) {
				sendConnectStateMessage(Constants.CMD_USB_CONNECTED);
			} else {
				// The decrement comes before the check, so from 10 the command goes out 9 times,
				// one second apart, and the tenth run reports failure.
				mInitTriesLeft--;
				if(mInitTriesLeft > 0) {
					mUsbMidiEncoder.onSystemMessage(SYSTEM_INIT);
					// Re-posts itself; a matching reply in UsbMidiDecoder.onSystemMessage removes
					// the pending run and ends the chain.
					mMcuMsgHandler.postDelayed(this, 1000);
				} else {
					sendConnectStateMessage(Constants.CMD_USB_CONNECTFAILED);
				}
			}
		}
	};
	
	private void sendInitialCommand() {
		mInitTriesLeft = 10;
		// Removing first keeps a reopen from running two retry chains at once.
		mMcuMsgHandler.removeCallbacks(mInitRunable);
		mMcuMsgHandler.post(mInitRunable);
	}
	
	/**
	 * One request for the OUT endpoint is built lazily and reused for every queued write to the
	 * stick; it needs the connection and endpoint set by open().
	 */
	private UsbRequest getOutRequest() {
		if(mOutRequest == null) {
			mOutRequest = new UsbRequest();
			mOutRequest.initialize(mUsbConnection, mOutputEndpoint);
		}
		return mOutRequest;
	}
	
	private UsbRequest getInRequest() {
		if(mInRequest == null) {
			mInRequest = new UsbRequest();
			mInRequest.initialize(mUsbConnection, mInputEndpoint);
		}
		return mInRequest;
	}
	
	/**
	 * Polls the IN endpoint on its own thread, so decoder callbacks into PianoManager arrive off
	 * the handler's thread.
	 */
	private class MidiInputThread extends Thread {
		private byte[] inputBuffer;
		private byte[] tmpBuffer;

		public MidiInputThread() {
			// Each read takes at most one max-size packet; tmpBuffer holds the up to three MIDI
			// bytes of one event.
			inputBuffer = new byte[mInputEndpoint.getMaxPacketSize()];
			tmpBuffer = new byte[3];
		}

		@Override
		public void run() {
			while (!interrupted()) {
				// The 50 ms timeout bounds each blocking read so an interrupt from close() is seen
				// soon; a negative result, timeout or error, skips the handlers and the loop polls
				// again.
				int nRead = mUsbConnection.bulkTransfer(mInputEndpoint, inputBuffer, inputBuffer.length, 50);
				if(nRead >= 0) {
					Log.d("wsd","received:" + Utils.toHexString(inputBuffer, 0, nRead));
					// Trimmed copy, because inputBuffer is overwritten by the next read.
					mPianoManager.onInput(Arrays.copyOf(inputBuffer, nRead));
					if(mDeviceType == DeviceType.PIANO_WELRANIX_STICK) {
						// The stick gets an acknowledgement system-exclusive message after every
						// packet it sends.
						mUsbMidiEncoder.onSystemMessage(RESPONSE_MCU);
					}
				}
				if(!mIsConnected) {
					Log.e("wsd","closed but input thread running...");
					break;
				}
				// USB-MIDI event packets are 4 bytes: header (cable, code index) plus up to 3 MIDI bytes
				for(int offset = 0; offset < nRead; offset += 4) {
					// The low nibble of each packet's header byte is its code index.
					int code = inputBuffer[offset];
					// Example: header 0x09 gives 3, so bytes offset+1 to offset+3 go to the
					// decoder; codes 0 and 1 give -1 and their packets are skipped.
					int size = midiPayloadSize[code & 0xf];
					// Keeps the last payload byte inside what was read: with nRead 4 and size 3,
					// index 3 is the last byte received.
					if(size >= 0 && offset + size < nRead){
						for(int i = 0; i < size; i++) {
							tmpBuffer[i] = inputBuffer[offset + i + 1];
						}
						mUsbMidiDecoder.onBytesReceived(size, tmpBuffer);
					}
				}
				
			}
		}

		/**
		 * interrupt() ends the loop within one read timeout and join() waits for run() to return;
		 * if the caller is interrupted while waiting, its flag is restored.
		 */
		public void close() {
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
				Log.d("wsd","MidiInputThread", e);
				Thread.currentThread().interrupt();
			}
		}
	}
	
	@Override
	public boolean match(UsbDevice otherDevice) {
		return mDevice.equals(otherDevice);
	}
	
	@Override
	public void noteOff(int channel, int note, int velocity) {
		// Needs the encoder, which exists only between a successful open() and close().
		mUsbMidiEncoder.onNoteOff(channel, note, velocity);
	}

	@Override
	public void noteOn(int channel, int note, int velocity) {
		mUsbMidiEncoder.onNoteOn(channel, note, velocity);
	}
	
	/**
	 * Order matters: processByte indexes values() with bits 4 to 6 of a status byte, so entries
	 * follow statuses 0x80 to 0xE0 and NONE sits at index 7 for 0xF0 to 0xFF.
	 */
	enum MidiState {
		NOTE_OFF, 
		NOTE_ON, 
		POLY_TOUCH, 
		CONTROL_CHANGE, 
		PROGRAM_CHANGE, 
		AFTERTOUCH, 
		PITCH_BEND, 
		NONE
	}
	
	/**
	 * Tracks which system message is still waiting for data bytes.
	 */
	enum SysState {
		SYSTEM_EXCLUSIVE, 
		TIME_CODE, 
		SONG_POSITION, 
		SONG_SELECT, 
		NONE
	}
	
	/**
	 * Indexed by a 4-bit code index, from the reader for incoming packets and from processChunk
	 * for outgoing ones; -1 marks codes the reader skips.
	 */
	private static final int[] midiPayloadSize = new int[]{-1, -1, 2, 3, 3, 1, 2, 3, 3, 3, 3, 3, 2, 2, 3, 1};
	
	/**
	 * State survives between calls, so a message split over several packets is still assembled.
	 */
	class UsbMidiDecoder implements Decoder {
		/**
		 * -1 means the next data byte is the first of a two-byte message.
		 */
		private int firstByte;
		private int channel;
		
		private MidiState midiState = MidiState.NONE;
		private SysState sysState = SysState.NONE;
		
		private int sysFirstByte = -1;
		private final ByteArrayOutputStream sysBuffer = new ByteArrayOutputStream();

		@Override
		public void onBytesReceived(int nBytes, byte[] bytes) {
			for(int i=0; i<nBytes; i++) {
				processByte(bytes[i]);
			}
		}
		
		private void processByte(int b) {
			if (b < 0) {
				// Status bytes are negative as Java bytes: 0x90 is -112, -112 >> 4 is -7 and -7 &
				// 7 is 1, giving NOTE_ON on channel 0; any 0xF0 to 0xFF byte gives 7, NONE, and
				// goes to processSysByte.
				midiState = MidiState.values()[(b >> 4) & 7];
				if(midiState != MidiState.NONE) {
					channel = b & 0xf;
					// Each new channel status starts its message from the first data byte.
					firstByte = -1;
					return;
				} else {
					processSysByte((byte) b);
				}
			} else {
				// midiState is kept after a message completes, so further data pairs reuse the
				// last status (running status).
				switch(midiState) {
				case NOTE_OFF:
					if(firstByte < 0) {
						firstByte = b;
					} else {
						mPianoManager.onNoteOff(UsbMidiDevice.this, channel, firstByte, b);
						firstByte = -1;
					}
					break;
				case NOTE_ON:
					if(firstByte < 0) {
						firstByte = b;
					} else {
						// A note-on with velocity 0 is reported as a note-off.
						if(b > 0){
							mPianoManager.onNoteOn(UsbMidiDevice.this, channel, firstByte, b);
						} else {
							mPianoManager.onNoteOff(UsbMidiDevice.this, channel, firstByte, b);
						}
						firstByte = -1;
					}
					break;
				// Poly touch, control change and pitch bend consume two data bytes and report
				// nothing; aftertouch's single byte is dropped.
				case POLY_TOUCH:
					if(firstByte < 0) {
						firstByte = b;
					} else {
						firstByte = -1;
					}
					break;
				case CONTROL_CHANGE:
					if(firstByte < 0) {
						firstByte = b;
					} else {
						firstByte = -1;
					}
					break;
				// Program change has one data byte, so each data byte reports at once.
				case PROGRAM_CHANGE:
					mPianoManager.onProgramChange(UsbMidiDevice.this, channel, b);
					break;
				case AFTERTOUCH:
					break;
				case PITCH_BEND:
					if(firstByte < 0) {
						firstByte = b;
					} else {
						firstByte = -1;
					}
					break;
				// With midiState NONE, data bytes belong to a system message, such as the payload
				// after F0.
				default:
					processSysByte((byte) b);
					break;
				}
			}
		}
		
		/**
		 * Returns false when a data byte arrives with no system message pending or when an
		 * unlisted status byte arrives.
		 */
		private boolean processSysByte(byte code) {
			boolean result = true;
			switch (code) {
			case (byte) 0xf0: // SYS_EXCLUSIVE
				sysState = SysState.SYSTEM_EXCLUSIVE;
				sysBuffer.reset();
				break;
			case (byte) 0xf1:
				sysState = SysState.TIME_CODE;
				break;
			case (byte) 0xf2: // SONG_POS
				sysState = SysState.SONG_POSITION;
				sysFirstByte = -1;
				break;
			case (byte) 0xf3: // SONG_SELECT
				sysState = SysState.SONG_SELECT;
				break;
			case (byte) 0xf6:
				sysState = SysState.NONE;
				break;
			// These single bytes leave sysState as it was, so they can appear inside a
			// system-exclusive message without ending it.
			case (byte) 0xf8:
			case (byte) 0xfa:
			case (byte) 0xfb:
			case (byte) 0xfc:
			case (byte) 0xfe:
			case (byte) 0xff:
				break;
			// Only the bytes between F0 and F7 were buffered, so onSystemMessage sees the payload
			// without its framing.
			case (byte) 0xf7: // EOX
				if(sysState == SysState.SYSTEM_EXCLUSIVE) {
					Log.d("wsd","system exclusive: " + Utils.toHexString(sysBuffer.toByteArray(), 0, sysBuffer.size()));
					onSystemMessage(sysBuffer.toByteArray());
				} 
				sysState = SysState.NONE;
				break;
			default: // DATA
				if(code >= 0) {
					switch (sysState) {
					case SYSTEM_EXCLUSIVE:
						sysBuffer.write(code);
						break;
					case SONG_POSITION:
						// Song position takes two data bytes; song select and time code end after
						// one.
						if(sysFirstByte < 0) { // save first byte
							sysFirstByte = code;
						} else {
							sysState = SysState.NONE;
						}
						break;
					case SONG_SELECT:
						sysState = SysState.NONE;
						break;
					case TIME_CODE:
						sysState = SysState.NONE;
						break;
					default: 
						result = false;
							break;
					}
				} else {
					// A status byte not listed above drops any pending system message.
					sysState = SysState.NONE;
					return false;
				}
				break;
			}
			return result;
		}
		
		/**
		 * Compares a system-exclusive payload with the constants below; mode replies update
		 * mCurrentMode and are forwarded, and unmatched payloads are ignored.
		 */
		private void onSystemMessage(byte[] bytes) {
			if(Arrays.equals(MODE_OFFLINE, bytes)) {
				mCurrentMode = Constants.MODE_OFFLINE;
				mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_MODE, mCurrentMode);
			} else if (Arrays.equals(MODE_ONLINE, bytes)) {
				mCurrentMode = Constants.MODE_AUTO_PLAY;
				mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_MODE, mCurrentMode);
			} else if (Arrays.equals(MODE_LEARNING, bytes)) {
				mCurrentMode = Constants.MODE_FOLLOW_LED;
				mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_MODE, mCurrentMode);
			}  else if (Arrays.equals(MODE_NORMAL_DEBUG, bytes)) {
				mCurrentMode = Constants.MODE_NORMAL_DEBUG;
				mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_MODE, mCurrentMode);
			} else if (Arrays.equals(MODE_RAPID_DEBUG, bytes)) {
				mCurrentMode = Constants.MODE_RAPID_DEBUG;
				mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_MODE, mCurrentMode);
			} else if (Arrays.equals(MODE_UPGRADE, bytes)) {
				mCurrentMode = Constants.MODE_UPGRADE;
				mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_MODE, mCurrentMode);
			} else if (Arrays.equals(MODE_NONSUPPORT, bytes)) {
				// Reported without changing mCurrentMode.
				mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_MODE, Constants.MODE_NONSUPPORT);
			} else if (bytes.length > ADJUST_BRIGHTNESS.length && Arrays.equals(ADJUST_BRIGHTNESS, Arrays.copyOf(bytes, ADJUST_BRIGHTNESS.length))) {
				int value = bytes[ADJUST_BRIGHTNESS.length];
				mPianoManager.onCustomMessage(UsbMidiDevice.this, Constants.TYPE_LED_BRIGHT, value);
			} else if (bytes.length == 7 && Arrays.equals(SYSTEM_INIT_RESP, Arrays.copyOf(bytes, SYSTEM_INIT_RESP.length))) {
				int i = SYSTEM_INIT_RESP.length;
				mFirmwareVersion = bytes[i++];
				mHardwareVersion = bytes[i++];
				mDeviceID = bytes[i++];
				Log.d("wsd", "init tries left: "+mInitTriesLeft);
				mMcuMsgHandler.removeCallbacks(mInitRunable);
				sendConnectStateMessage(Constants.CMD_USB_CONNECTED);
			} 
		}

	}
	
	/**
	 * Payloads without F0 and F7; the encoder adds that framing and the decoder strips it.
	 */
	private static final byte[] MODE_OFFLINE = new byte[]{0x7E, 0x7F, 0x00};
	private static final byte[] MODE_ONLINE = new byte[]{0x7E, 0x7F, 0x01};
	private static final byte[] MODE_LEARNING = new byte[]{0x7E, 0x7F, 0x02};
	private static final byte[] MODE_RAPID_DEBUG = new byte[]{0x7E, 0x7F, 0x03};
	private static final byte[] MODE_UPGRADE = new byte[]{0x7E, 0x7F, 0x04};
	private static final byte[] MODE_NORMAL_DEBUG = new byte[]{0x7E, 0x7F, 0x05};
	private static final byte[] MODE_NONSUPPORT = new byte[]{0x7E, 0x7F, 0x7F};
	private static final byte[] ADJUST_BRIGHTNESS = new byte[]{0x7E, 0x7F, 0x0B};
	private static final byte[] RESPONSE_MCU = new byte[]{0x7E, 0x7F, 0x0D, 0x00};
	
	/**
	 * Packs MIDI bytes into 4-byte USB-MIDI packets in outBuffer, one max packet in size, flushing
	 * whenever it fills and at the end of each writeBytes call.
	 */
	class UsbMidiEncoder implements Encoder {
		private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		/**
		 * Between beginBlock and endBlock, flushes collect in outputStream and go out as one
		 * transfer at endBlock.
		 */
		private boolean inBlock = false;
		private byte[] outBuffer;
		private int writeIndex = 0;

		public UsbMidiEncoder() {
			outBuffer = new byte[mOutputEndpoint.getMaxPacketSize()];
		}

		@Override
		public void onNoteOff(int channel, int note, int velocity) {
			write(Constants.NOTE_OFF, channel, note, velocity);
		}

		@Override
		public void onNoteOn(int channel, int note, int velocity) {
			write(Constants.NOTE_ON, channel, note, velocity);
		}

		@Override
		public void onProgramChange(int channel, int program) {
			write(0xc0, channel, program);
		}

		@Override
		public void onSystemMessage(byte... data) {
			byte[] newData = new byte[data.length + 2];
			newData[0] = (byte) 0xf0;
			newData[newData.length-1] = (byte) 0xf7;
			System.arraycopy(data, 0, newData, 1, data.length);
			writeBytes(newData);
		}
		
		@Override
		public boolean beginBlock() {
			outputStream.reset();
			return inBlock = true;
		}

		@Override
		public void endBlock() {
			if (!inBlock) {
				throw new IllegalStateException("Not in block mode");
			}
			Log.d("wsd","sent:" + Utils.toHexString(outputStream.toByteArray(), 0, outputStream.size()));
			// The stick gets a queued request; other types get a bulk transfer.
			if(mDeviceType == DeviceType.PIANO_WELRANIX_STICK) {
				ByteBuffer reqByteBuffer = ByteBuffer.wrap(outputStream.toByteArray());
		        UsbRequest outRequest = getOutRequest();
		        outRequest.queue(reqByteBuffer, outputStream.size());
			} else {
				mUsbConnection.bulkTransfer(mOutputEndpoint, outputStream.toByteArray(), outputStream.size(), 0);
			}
			inBlock = false;
		}
		
		private void write(int code, int channel, int note) {
			byte b0 = firstByte(code, channel);
			writeBytes(b0, (byte) note);
		}

		private void write(int code, int channel, int note, int velocity) {
			byte b0 = firstByte(code, channel);
			writeBytes(b0, (byte) note, (byte) velocity);
		}
		
		private byte firstByte(int code, int channel) {
			// Example: status 0xC0 with channel 3 gives 0xC3; channel 19 is masked to 3.
			return (byte) ((channel & 0x0f) | code);
		}

		// Synchronized: the input thread answers the stick while the app sends notes.
		private synchronized void writeBytes(byte... bytes) {
			if(mUsbConnection == null) {
				return;
			}
			int len;
			// Each chunk is a status byte followed by its data bytes (and a trailing EOX)
			for (int i = 0, n = bytes.length; i < n; i += len) {
				for (len = 1; i + len < n; ++len) {
					byte b = bytes[i + len];
					if (b != (byte) 0xf7 && b < 0) {
						break;
					}
				}
				processChunk(bytes, i, i + len);
			}
			transfer();
		}

		private void processChunk(byte[] chunk, int begin, int end) {
			int firstByte = chunk[begin];
			int cable = 0;
			// The byte is sign-extended, so 0xF0 becomes -16; -16 >> 4 is -1 and & 0x0f gives 0xf,
			// choosing the system-exclusive branch.
			int code = (firstByte >> 4) & 0x0f;
			if ((code < 0x08) || (code > 0x0e)
					|| (end - begin != midiPayloadSize[code])) {
				// Other statuses, or channel messages of the wrong length, go out one byte per
				// packet with header 0x0F, padded with zeros.
				if (code != 0xf) {
					for (int i = begin; i < end;) {
						outBuffer[writeIndex++] = (byte) 0x0f;
						outBuffer[writeIndex++] = chunk[i++];
						outBuffer[writeIndex++] = 0;
						outBuffer[writeIndex++] = 0;
						transferIfFull();
					}
				} else {
					// System exclusive: 3-byte packets, then a final packet of 1 to 3 bytes
					int cmdLen = end - begin;
					// A one-byte chunk writes nothing.
					if (cmdLen >= 2) {
						if (cmdLen > 3) {
							// Example: 6 bytes give fragLen 3, so one 0x04 packet carries F0 7E 7F
							// and a 0x07 packet carries 0C 0D F7; 7 bytes give two 0x04 packets,
							// then 0x05 with F7.
							int fragLen = cmdLen % 3;
							if (fragLen == 0) {
								fragLen = 3;
							}
							for (int i = begin; i < end - fragLen;) {
								outBuffer[writeIndex++] = 0x04;
								outBuffer[writeIndex++] = chunk[i++];
								outBuffer[writeIndex++] = chunk[i++];
								outBuffer[writeIndex++] = chunk[i++];
								transferIfFull();
							}
							if (fragLen == 1) {
								outBuffer[writeIndex++] = 0x05;
								outBuffer[writeIndex++] = chunk[end - 1];
								outBuffer[writeIndex++] = 0;
								outBuffer[writeIndex++] = 0;
								transferIfFull();
							} else if (fragLen == 2) {
								outBuffer[writeIndex++] = 0x06;
								outBuffer[writeIndex++] = chunk[end - 2];
								outBuffer[writeIndex++] = chunk[end - 1];
								outBuffer[writeIndex++] = 0;
								transferIfFull();
							} else if (fragLen == 3) {
								outBuffer[writeIndex++] = 0x07;
								outBuffer[writeIndex++] = chunk[end - 3];
								outBuffer[writeIndex++] = chunk[end - 2];
								outBuffer[writeIndex++] = chunk[end - 1];
								transferIfFull();
							}
						} else {
							// Two or three bytes fit one packet; a two-byte one is padded with a
							// zero.
							if (cmdLen == 3) {
								code = 0x07;
							} else {
								code = 0x06;
							}
							outBuffer[writeIndex++] = (byte) (cable | code);
							outBuffer[writeIndex++] = chunk[begin];
							outBuffer[writeIndex++] = chunk[begin + 1];
							outBuffer[writeIndex++] = cmdLen == 3 ? chunk[begin + 2] : (byte) 0;
							transferIfFull();
						}
					}
				}
			} else {
				// Example: C3 05 gives header 0x0C, then C3, 05 and one padding zero.
				outBuffer[writeIndex++] = (byte) (cable | code);
				for (int i = begin; i < end;) {
					outBuffer[writeIndex++] = chunk[i++];
				}
				// Works because each packet starts at a multiple of 4, so padding always stops at
				// the packet's end.
				while ((writeIndex & 3) != 0) {
					outBuffer[writeIndex++] = 0;
				}
				transferIfFull();
			}
		}

		/**
		 * Called after each whole packet, so a flush never splits one.
		 */
		private void transferIfFull() {
			if (writeIndex >= outBuffer.length) {
				transfer();
			}
		}

		private void transfer() {
			if (inBlock) {
				// In block mode nothing is sent here; endBlock sends the collected bytes.
				outputStream.write(outBuffer, 0, writeIndex);
			} else {
				Log.d("wsd","sent:" + Utils.toHexString(outBuffer, 0, writeIndex));
				// PianoManager sees every unblocked flush, even for UNKNOWN devices, whose bytes
				// are not written to the endpoint.
				mPianoManager.onOutput(Arrays.copyOf(outBuffer, writeIndex));
				if(mDeviceType != DeviceType.UNKNOWN) {
					if(mDeviceType == DeviceType.PIANO_WELRANIX_STICK) {
						// The whole outBuffer is wrapped and only its first writeIndex bytes are
						// queued.
						ByteBuffer reqByteBuffer = ByteBuffer.wrap(outBuffer);
						UsbRequest outRequest = getOutRequest();
						outRequest.queue(reqByteBuffer, writeIndex);
					} else {
						mUsbConnection.bulkTransfer(mOutputEndpoint, outBuffer, writeIndex, 0);
					}
				}
			}
			// Reset in both paths so the next packet starts at the front of the buffer.
			writeIndex = 0;
		}
	}
	
	/**
	 * Mode requests only send the command, and the device's reply updates mCurrentMode. The two
	 * debug modes are sent only to the stick; other types get MODE_NONSUPPORT reported locally
	 * with nothing sent. Unlisted keys and values are ignored.
	 */
	@Override
	public void setParameter(int key, int value) {
		switch (key) {
		case Constants.TYPE_MODE:
			switch (value) {
			case Constants.MODE_OFFLINE:
				mUsbMidiEncoder.onSystemMessage(MODE_OFFLINE);
				break;
			case Constants.MODE_AUTO_PLAY:
				mUsbMidiEncoder.onSystemMessage(MODE_ONLINE);
				break;
			case Constants.MODE_FOLLOW_LED:
				mUsbMidiEncoder.onSystemMessage(MODE_LEARNING);
				break;
			case Constants.MODE_NORMAL_DEBUG:
				if(mDeviceType == DeviceType.PIANO_WELRANIX_STICK)
					mUsbMidiEncoder.onSystemMessage(MODE_NORMAL_DEBUG);
				else
					mPianoManager.onCustomMessage(this, Constants.TYPE_MODE, Constants.MODE_NONSUPPORT);
				break;
			case Constants.MODE_RAPID_DEBUG:
				if(mDeviceType == DeviceType.PIANO_WELRANIX_STICK)
					mUsbMidiEncoder.onSystemMessage(MODE_RAPID_DEBUG);
				else
					mPianoManager.onCustomMessage(this, Constants.TYPE_MODE, Constants.MODE_NONSUPPORT);
				break;
			case Constants.MODE_UPGRADE:
				mUsbMidiEncoder.onSystemMessage(MODE_UPGRADE);
				break;
			default:
				break;
			}
			break;
		case Constants.TYPE_LED_BRIGHT:
			if(mDeviceType == DeviceType.PIANO_WELRANIX_STICK) {
				// Stick values are clamped to 0 to 5, so 9 becomes 5 and -2 becomes 0; Worlde
				// always gets 0, and UNKNOWN sends the value cast to a byte.
				value = Math.min(5, Math.max(value, 0));
			} else if(mDeviceType == DeviceType.PIANO_WORLDE) {
				value = 0;
			}
			byte[] data = new byte[ADJUST_BRIGHTNESS.length + 1];
			data[ADJUST_BRIGHTNESS.length] = (byte) value;
			System.arraycopy(ADJUST_BRIGHTNESS, 0, data, 0,
					ADJUST_BRIGHTNESS.length);
			mUsbMidiEncoder.onSystemMessage(data);
			break;
		default:
			break;
		}
	}
	
	@Override
	public int getParameter(int key) {
		// Unlisted keys return -1; the key count is fixed at 88.
		int res = -1;
		switch (key) {
		case Constants.TYPE_MODE:
			res = mCurrentMode;
			break;
		case Constants.TYPE_KEYAMOUNT:
			res = 88;
			break;
		case Constants.TYPE_HARDWARE:
			res = mHardwareVersion;
			break;
		case Constants.TYPE_FIRMWARE:
			res = mFirmwareVersion;
			break;
		case Constants.TYPE_DEVICE_ID:
			res = mDeviceID;
			break;
		default:
			break;
		}
		return res;
	}

	@Override
	public String getVersion(int which) {
		return null;
	}
	
	@Override
	public DeviceType getDeviceType() {
		return mDeviceType;
	}
	
	/**
	 * The message's what is the state code and obj is this device, so the receiver can tell which
	 * device changed; delivery is asynchronous on the handler's thread.
	 */
	private void sendConnectStateMessage(int which) {
		if(mMcuMsgHandler != null) {
			Message msg = mMcuMsgHandler.obtainMessage(which);
			msg.obj = this;
			mMcuMsgHandler.sendMessage(msg);
		}
		
	}
}
