/*
 * Drives a USB keyboard on Android: open() claims the first interface that has both an interrupt
 * IN and an interrupt OUT endpoint, starts a reader thread and sends an init system-exclusive
 * message. The reader polls the IN endpoint and forwards raw packets to PianoManager.onInput. It
 * also unpacks each 4-byte USB-MIDI packet into MIDI bytes for the decoder, which rebuilds note,
 * program-change and system-exclusive messages and reports them to PianoManager. Outgoing notes,
 * mode and brightness commands go through the encoder, which packs MIDI bytes into 4-byte USB-MIDI
 * packets and sends them by bulk transfer. Connection state changes are posted to the handler
 * given to the constructor. The encoder, decoder and reader share the connection and endpoints
 * chosen in open(), so they are created only after those are set, and the reader is stopped before
 * the connection is closed.
 */
package com.welranix.piano.usb.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbConstants;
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
import com.welranix.piano.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

@SuppressLint("NewApi")
public class UsbPianoDevice implements IDevice<UsbDevice> {

    /**
     * Payloads of system-exclusive messages. The encoder adds the 0xF0/0xF7 framing, and the
     * decoder compares payloads with that framing already removed.
     */
    private static final byte[] SYSTEM_INIT = { 0x7e, 0x7f, 0x0c, 0x0d };
    private static final byte[] SYSTEM_INIT_RESP = { 0x7e, 0x7f, 0x01, 0x06 };

    /**
     * Mode payloads are matched exactly by the decoder when the device reports a mode, and are
     * sent by setParameter to request one.
     */
    private static final byte[] MODE_OFFLINE = { 0x7e, 0x7f };
    private static final byte[] MODE_ONLINE = { 0x7e, 0x7f, 0x01 };
    private static final byte[] MODE_LEARNING = { 0x7e, 0x7f, 0x02 };
    private static final byte[] MODE_RAPID_DEBUG = { 0x7e, 0x7f, 0x03 };
    private static final byte[] MODE_UPGRADE = { 0x7e, 0x7f, 0x04 };

    private static final byte[] MODE_NORMAL_DEBUG = { 0x7e, 0x7f, 0x05 };
    private static final byte[] MODE_NONSUPPORT = { 0x7e, 0x7f, 0x7f };

    /**
     * Prefix of the brightness message; one level byte follows it in both directions.
     */
    private static final byte[] ADJUST_BRIGHTNESS = { 0x7e, 0x7f, 0x0b };

    private Context mContext;
    /**
     * Set true only at the end of a successful open() and cleared by close().
     */
    private boolean mIsConnected = false;

    /**
     * Order matters: for a status byte the ordinal is (status >> 4) & 7, so 0x8n maps to NOTE_OFF
     * through 0xEn to PITCH_BEND, and 0xFn maps to NONE, which routes the byte to the system
     * parser.
     */
    enum MidiState {
        NOTE_OFF, NOTE_ON, POLY_TOUCH, CONTROL_CHANGE, PROGRAM_CHANGE, AFTERTOUCH, PITCH_BEND, NONE
    }

    /**
     * Which system message's data bytes the system parser expects next; NONE means it expects
     * none.
     */
    enum SysState {
        SYSTEM_EXCLUSIVE, TIME_CODE, SONG_POSITION, SONG_SELECT, NONE
    }

    /**
     * Filled from the seven-byte init reply; they stay 0 until that reply arrives.
     */
    private int mDeviceID;
    private int mHardwareVersion;
    private int mFirmwareVersion;
    /**
     * Changes only when the device reports a mode; setParameter sends a request but does not set
     * it.
     */
    private int mCurrentMode;

    // payload length per USB-MIDI code index number
    private static final int[] midiPayloadSize = { -1, -1, 2, 3, 3, 1, 2, 3, 3,
            3, 3, 3, 2, 2, 3, 1 };

    /**
     * Set by open() and read by both the reader thread and the encoder; closeUsb() nulls the
     * connection, which makes later encoder writes do nothing.
     */
    private UsbDeviceConnection mUsbConnection;
    private UsbInterface mUsbInterface;
    private UsbEndpoint mInputEndpoint;
    private UsbEndpoint mOutputEndpoint;

    private UsbDevice mDevice;
    private MidiInputThread mInputThread;
    private CustomUSBDecoder mDecoder;
    private CustomUSBEncoder mEncoder;
    private Handler mMcuMsgHandler;

    private PianoManager mPianoManager;

    /**
     * Does no I/O. open() must succeed before noteOn, noteOff or setParameter, because the encoder
     * is created only there.
     */
    public UsbPianoDevice(Context context, PianoManager pianoManager,
            Handler mcuHandler, UsbDevice device) {
        mContext = context;
        mPianoManager = pianoManager;
        mMcuMsgHandler = mcuHandler;
        mDevice = device;
    }

    /**
     * Posts a message whose what is the state code and whose obj is this device; nothing is sent
     * when no handler was given.
     */
    private void sendConnectStateMessage(int connectState) {
        if (mMcuMsgHandler != null) {
            Message msg = mMcuMsgHandler.obtainMessage(connectState);
            msg.obj = this;
            mMcuMsgHandler.sendMessage(msg);
        }
    }

    /**
     * Posts CONNECTED on success; posts CONNECTFAILED when the device can't be opened or no
     * interface has the needed endpoint pair.
     */
    public void open() {
        // Releases any connection left from an earlier open, so reopening does not leak the
        // interface or the connection. Its reader thread and requests go with it.
        if (mInputThread != null) {
            mInputThread.close();
            mInputThread = null;
        }
        // Requests are bound to a connection, so they are dropped here and rebuilt lazily for the
        // new one.
        inRequest = null;
        outRequest = null;
        closeUsb();

        UsbManager usbManager = (UsbManager) mContext
                .getSystemService(Context.USB_SERVICE);

        mUsbConnection = usbManager.openDevice(mDevice);
        if (mUsbConnection != null) {

            boolean successful = false;

            UsbInterface intf = null;
            UsbEndpoint midiIn = null;
            UsbEndpoint midiOut = null;

            // Tries the interfaces in order and stops at the first one that is claimed and has
            // both directions.
            for (int i = 0; i < mDevice.getInterfaceCount(); ++i) {
                intf = mDevice.getInterface(i);
                if (intf == null)
                    continue;

                // Forced claim detaches any kernel driver. An interface that can't be claimed is
                // skipped.
                if (!mUsbConnection.claimInterface(intf, true)) {
                    continue;
                }

                // search for our endpoints
                midiIn = null;
                midiOut = null;
                for (int ep = 0; ep < intf.getEndpointCount(); ++ep) {
                    UsbEndpoint tempEp = intf.getEndpoint(ep);

                    // The mask test passes only interrupt endpoints (type 3); bulk endpoints (type
                    // 2) fail it. Within one interface, the last matching endpoint of each
                    // direction wins.
                    if ((tempEp.getType() & UsbConstants.USB_ENDPOINT_XFER_INT) == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        if ((tempEp.getDirection() & UsbConstants.USB_DIR_IN) == UsbConstants.USB_DIR_IN) {
                            midiIn = tempEp;
                        } else {
                            midiOut = tempEp;
                        }
                    }
                }

                if (midiIn != null && midiOut != null) {
                    successful = true;
                    break;
                }
            }

            // A failure here closes the connection before reporting, so no thread or encoder is
            // created.
            if (!successful) {
                mUsbConnection.close();
                sendConnectStateMessage(Constants.CMD_USB_CONNECTFAILED);
                return;
            }

            mUsbInterface = intf;
            mInputEndpoint = midiIn;
            mOutputEndpoint = midiOut;

            Log.d("wsd",
                    "input:" + mInputEndpoint.getMaxPacketSize()
                            + " ; output:" + mOutputEndpoint.getMaxPacketSize());

            // The encoder and reader size their buffers from the endpoints, so they must be built
            // after the endpoints are assigned.
            mDecoder = new CustomUSBDecoder();

            mEncoder = new CustomUSBEncoder();

            mInputThread = new MidiInputThread();
            mInputThread.start();

            mIsConnected = true;
            
            // 发送初始化命令
            sendInitialCommand();
        
            sendConnectStateMessage(Constants.CMD_USB_CONNECTED);
        } else {
            sendConnectStateMessage(Constants.CMD_USB_CONNECTFAILED);
        }
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public boolean close() {
        // Cleared first so isConnected() reports false while teardown proceeds.
        mIsConnected = false;

        inRequest = null;
        outRequest = null;

        // stop reading before the connection goes away
        if (mInputThread != null) {
            mInputThread.close();
            mInputThread = null;
        }

        // Releases the interface and closes the connection after the reader has joined, so no
        // transfer runs on a closed connection.
        closeUsb();

        // Posted on every call, even if open() never succeeded.
        sendConnectStateMessage(Constants.CMD_USB_DISCONNECTED);
        return true;
    }

    /**
     * Safe to call repeatedly: both fields are nulled after release, so a second call does
     * nothing.
     */
    private void closeUsb() {
        if (mUsbConnection != null) {
            if (mUsbInterface != null) {
                mUsbConnection.releaseInterface(mUsbInterface);
                mUsbInterface = null;
            }

            mUsbConnection.close();
            mUsbConnection = null;
        }
    }
    
    /**
     * Wraps SYSTEM_INIT in 0xF0/0xF7 and sends it at once, unless a block is open.
     */
    private void sendInitialCommand(){
        mEncoder.onSystemMessage(SYSTEM_INIT);
    }

    /**
     * Created on first use against the current connection and OUT endpoint; open() and close()
     * reset it.
     */
    private UsbRequest outRequest;

    private UsbRequest getOutRequest() {
        if (outRequest == null) {
            outRequest = new UsbRequest();
            outRequest.initialize(mUsbConnection, mOutputEndpoint);
        }

        return outRequest;
    }

    private UsbRequest inRequest;

    /**
     * Lazily binds a request to the current connection and IN endpoint; reset by open() and
     * close().
     */
    private UsbRequest getInRequest() {
        if (inRequest == null) {
            inRequest = new UsbRequest();
            inRequest.initialize(mUsbConnection, mInputEndpoint);
        }

        return inRequest;
    }

    /**
     * Polls the IN endpoint in a loop. Each read is reported raw and then split into 4-byte
     * USB-MIDI packets for the decoder, so PianoManager callbacks run on this thread.
     */
    private class MidiInputThread extends Thread {
        /**
         * Sized at construction from the IN endpoint, so the thread must be built after open()
         * assigns it.
         */
        private byte[] inputBuffer = new byte[mInputEndpoint
                .getMaxPacketSize()];
        private byte[] tmpBuffer = new byte[3];

        public MidiInputThread() {
        }

        public void run() {
            while (!interrupted()) {

                // The 50 ms timeout bounds each wait, so the loop re-checks interruption at least
                // that often when no data arrives.
                int read = mUsbConnection.bulkTransfer(mInputEndpoint,
                        inputBuffer, inputBuffer.length, 50);

                if (read > 0) {
                    Log.d("wsd", "received:"
                            + Utils.toHexString(inputBuffer, 0, read));
                    // A copy is passed, because inputBuffer is overwritten on the next read.
                    mPianoManager.onInput(Arrays.copyOf(inputBuffer, read));
                }

                // Each packet is a header byte plus three data bytes. The header's low nibble
                // selects the payload length: for 09 90 3C 40, CIN 9 gives n=3, so 90 3C 40
                // reaches the decoder as a note-on for channel 0, key 60, velocity 64. A negative
                // read skips the loop.
                for (int i = 0; i < read; i += 4) {
                    int b = inputBuffer[i];
                    int n = midiPayloadSize[b & 0x0F];

                    // CINs 0 and 1 have length -1 and are skipped. The bound stops a truncated
                    // last packet from reading past the received bytes.
                    if (n >= 0 && i + n < read) {
                        for (int j = 0; j < n; ++j) {
                            tmpBuffer[j] = inputBuffer[i + j + 1];
                        }

                        mDecoder.onBytesReceived(n, tmpBuffer);
                    }
                }
            }
        }

        /**
         * Interrupts and waits for run() to finish; this can take up to one read timeout. If the
         * caller is interrupted while waiting, its interrupt flag is restored.
         */
        public void close() {
            interrupt();
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Reads the IN endpoint with a queued UsbRequest and requestWait instead of polling
     * bulkTransfer, and feeds the decoder with the same packet splitting.
     */
    private class PianoInputThread extends Thread {
        private byte[] tmpBuffer = new byte[3];

        public PianoInputThread() {
        }

        public void run() {
            UsbRequest inReq = getInRequest();

            int maxPacketSize = mInputEndpoint.getMaxPacketSize();
            ByteBuffer bodyBuffer = ByteBuffer.allocate(maxPacketSize);
            // One request is kept queued on the IN endpoint; requestWait returns it once it
            // completes.
            inReq.queue(bodyBuffer, maxPacketSize);

            while (!interrupted()) {
                try {
                    UsbRequest req = mUsbConnection.requestWait();
                    if (req != null) {
                        if (req == inReq) {
                            // Re-queued before the buffer is parsed, reusing the same ByteBuffer.
                            inReq.queue(bodyBuffer, maxPacketSize);

                            byte[] inputBuffer = bodyBuffer.array();

                            Log.d("wsd", "received:"
                                    + Utils.toHexString(inputBuffer, 0,
                                            inputBuffer.length));

                            // The whole buffer is scanned regardless of how many bytes arrived; a
                            // zero header byte ends the scan.
                            for (int i = 0; i < inputBuffer.length; i += 4) {
                                int b = inputBuffer[i];
                                if (b == 0x00)
                                    break;
                                int n = midiPayloadSize[b & 0x0F];

                                if (n >= 0 && i + n < inputBuffer.length) {
                                    for (int j = 0; j < n; ++j) {
                                        tmpBuffer[j] = inputBuffer[i + j + 1];
                                    }

                                    mDecoder.onBytesReceived(n, tmpBuffer);
                                }
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        public void close() {
            interrupt();
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A MIDI byte-stream parser. Status bytes set the current state, and data bytes are grouped
     * per that state, so running status works: after 90 3C 40, a further 3E 40 is also a note-on.
     */
    class CustomUSBDecoder implements Decoder {

        private MidiState midiState = MidiState.NONE;
        private SysState sysState = SysState.NONE;
        private int channel;
        private int firstByte;
        /**
         * First data byte of a song position message, or -1 while it is still expected.
         */
        private int sysFirstByte = -1;
        /**
         * Collects system-exclusive data between 0xF0 and 0xF7, with both markers excluded.
         */
        private final ByteArrayOutputStream sysBuffer = new ByteArrayOutputStream();

        public CustomUSBDecoder() {

        }

        @Override
        public void onBytesReceived(int nBytes, byte[] data) {
            for (int i = 0; i < nBytes; i++) {
                processByte(data[i]);
            }
        }

        /**
         * A byte arrives sign-extended, so a negative value is a status byte. For example 0x90 is
         * -112; -112 >> 4 = -7, and -7 & 7 = 1, which is NOTE_ON. 0xF0 gives 7, which is NONE.
         */
        private void processByte(int b) {
            if (b < 0) {
                midiState = MidiState.values()[(b >> 4) & 0x07];

                if (midiState == MidiState.NONE) {
                    processSysByte((byte) b);
                } else {
                    channel = (b & 0x0F);
                    // -1 marks that the next data byte is the first of a pair.
                    firstByte = -1;
                }
            } else {
                switch (midiState) {
                // Two-byte messages keep the first byte and emit on the second, then reset, so a
                // lost byte shifts the pairing only until the next status byte.
                case NOTE_OFF:
                    if (firstByte < 0)
                        firstByte = b;
                    else {
                        mPianoManager.onNoteOff(UsbPianoDevice.this, channel, firstByte, b);
                        firstByte = -1;
                    }
                    break;

                case NOTE_ON:
                    if (firstByte < 0)
                        firstByte = b;
                    else {
                        mPianoManager.onNoteOn(UsbPianoDevice.this, channel, firstByte, b);
                        firstByte = -1;
                    }
                    break;

                // These pairs are consumed to stay in step, but nothing is reported for them.
                case POLY_TOUCH:
                    if (firstByte < 0)
                        firstByte = b;
                    else {
                        firstByte = -1;
                    }
                    break;

                case CONTROL_CHANGE:
                    if (firstByte < 0)
                        firstByte = b;
                    else {
                        firstByte = -1;
                    }
                    break;

                // Single data byte, so each one reports a program change at once.
                case PROGRAM_CHANGE:
                    mPianoManager.onProgramChange(UsbPianoDevice.this, channel, b);
                    break;

                case AFTERTOUCH:
                    break;

                case PITCH_BEND:
                    if (firstByte < 0)
                        firstByte = b;
                    else {
                        firstByte = -1;
                    }
                    break;

                // Data bytes after a system status byte go to the system parser.
                case NONE:
                    processSysByte((byte) b);
                    break;
                }
            }
        }

        /**
         * Returns false for a status byte it doesn't handle, or for a stray data byte when no
         * system message is open.
         */
        private boolean processSysByte(byte b) {
            boolean rval = true;

            switch (b) {

            // 0xf0 = System Exclusive, 0xf7 = End Of System Exclusive
            case (byte) 0xf0:
                // A new 0xF0 discards any unfinished message already in the buffer.
                sysBuffer.reset();
                sysState = SysState.SYSTEM_EXCLUSIVE;
                break;
            // Real-time bytes leave sysState unchanged, so they can appear inside a
            // system-exclusive message without breaking it.
            case (byte) 0xf8: // Timing Clock
            case (byte) 0xfa: // Start
            case (byte) 0xfb: // Continue
            case (byte) 0xfc: // Stop
            case (byte) 0xfe: // Active Sensing
            case (byte) 0xff: // Reset (!!!)
                break;
            // A 0xF7 with no open 0xF0 is ignored; either way the state returns to NONE.
            case (byte) 0xf7: // End of exclusive

                if (sysState == SysState.SYSTEM_EXCLUSIVE) {
                    Log.d("wsd",
                            "system exclusive: "
                                    + Utils.toHexString(sysBuffer.toByteArray(),
                                            0, sysBuffer.size()));
                    onSystemMessage(sysBuffer.toByteArray());
                }
                sysState = SysState.NONE;
                break;

            // 0xf1 = MIDI Time Code 0xf2 = Song Position Pointer, 0xf3 = Song
            // Select
            case (byte) 0xf1:
                sysState = SysState.TIME_CODE;
                break;
            case (byte) 0xf2:
                sysFirstByte = -1;
                sysState = SysState.SONG_POSITION;
                break;
            case (byte) 0xf3:
                sysState = SysState.SONG_SELECT;
                break;

            // 0xf6 = Tune Request
            case (byte) 0xf6:
                sysState = SysState.NONE;
                break;

            default: {
                // Any other system status byte aborts an open system-exclusive message.
                if (b < 0) {
                    sysState = SysState.NONE;
                    rval = false;
                } else {
                    switch (sysState) {

                    case SYSTEM_EXCLUSIVE:
                        sysBuffer.write(b);
                        break;
                    case TIME_CODE:
                        sysState = SysState.NONE;
                        break;
                    // Two data bytes: the first is remembered, and the second ends the message.
                    // Song position is the only case that sets sysFirstByte to -1.
                    case SONG_POSITION:
                        if (sysFirstByte < 0)
                            sysFirstByte = b;
                        else
                            sysState = SysState.NONE;
                        break;
                    case SONG_SELECT:
                        sysState = SysState.NONE;
                        break;
                    default:
                        rval = false;
                        break;
                    }
                }
            }
                break;
            }

            return rval;
        }

        /**
         * Dispatches a framing-free payload. Mode payloads must match exactly; brightness and the
         * init reply are matched by prefix. Anything else is dropped.
         */
        private void onSystemMessage(byte[] msgBytes) {
            if(Arrays.equals(MODE_OFFLINE, msgBytes)){
                mCurrentMode = Constants.MODE_OFFLINE;
                mPianoManager.onCustomMessage(UsbPianoDevice.this,
                        Constants.TYPE_MODE,
                        mCurrentMode);
            }else if(Arrays.equals(MODE_ONLINE, msgBytes)){
                mCurrentMode = Constants.MODE_AUTO_PLAY;
                mPianoManager.onCustomMessage(UsbPianoDevice.this,
                        Constants.TYPE_MODE,
                        mCurrentMode);
            }else if(Arrays.equals(MODE_LEARNING, msgBytes)){
                mCurrentMode = Constants.MODE_FOLLOW_LED;
                mPianoManager.onCustomMessage(UsbPianoDevice.this,
                        Constants.TYPE_MODE,
                        mCurrentMode);
            }else if(Arrays.equals(MODE_RAPID_DEBUG, msgBytes)){
                mCurrentMode = Constants.MODE_RAPID_DEBUG;
                mPianoManager.onCustomMessage(UsbPianoDevice.this,
                        Constants.TYPE_MODE,
                        mCurrentMode);
            }else if(Arrays.equals(MODE_UPGRADE, msgBytes)){
                mCurrentMode = Constants.MODE_UPGRADE;
                mPianoManager.onCustomMessage(UsbPianoDevice.this,
                        Constants.TYPE_MODE,
                        mCurrentMode);
            }else if(Arrays.equals(MODE_NONSUPPORT, msgBytes)){
                // An unsupported-mode reply is reported but leaves mCurrentMode unchanged.
                mPianoManager.onCustomMessage(UsbPianoDevice.this,
                        Constants.TYPE_MODE,
                        Constants.MODE_NONSUPPORT);
            }else if(msgBytes.length > ADJUST_BRIGHTNESS.length && Arrays.equals(ADJUST_BRIGHTNESS, Arrays.copyOf(msgBytes, ADJUST_BRIGHTNESS.length))){
                int level = msgBytes[ADJUST_BRIGHTNESS.length];
                mPianoManager.onCustomMessage(UsbPianoDevice.this,
                        Constants.TYPE_LED_BRIGHT,
                        level);
            }else if(msgBytes.length==7 && Arrays.equals(SYSTEM_INIT_RESP, Arrays.copyOf(msgBytes, 4))){
                mFirmwareVersion = msgBytes[4];
                mHardwareVersion = msgBytes[5];
                mDeviceID = msgBytes[6];
            }
        }
    }

    /**
     * Turns MIDI messages into 4-byte USB-MIDI packets in outBuffer. Packets are sent when the
     * buffer fills and at the end of each write, or are appended to outputStream while a block is
     * open.
     */
    class CustomUSBEncoder implements Encoder {

        private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        /**
         * While true, transfer() appends to outputStream instead of sending, and endBlock() sends
         * everything in one bulk transfer.
         */
        private boolean inBlock = false;

        /**
         * Number of bytes filled in outBuffer. Each packet adds exactly 4, and transfer() resets
         * it to 0.
         */
        private int writeIndex = 0;
        private byte[] outBuffer = new byte[mOutputEndpoint
                .getMaxPacketSize()];

        public CustomUSBEncoder() {
        }

        @Override
        public void onNoteOff(int channel, int key, int velocity) {
            write(Constants.NOTE_OFF, channel, key, velocity);
        }

        @Override
        public void onNoteOn(int channel, int key, int velocity) {
            write(Constants.NOTE_ON, channel, key, velocity);
        }

        @Override
        public void onProgramChange(int channel, int program) {
            write(0xc0, channel, program);
        }
        
        /**
         * Frames the payload: SYSTEM_INIT becomes F0 7E 7F 0C 0D F7, six bytes that writeBytes
         * keeps as one chunk.
         */
        @Override
        public void onSystemMessage(byte ... msgBytes) {
            byte[] sendBytes = new byte[msgBytes.length + 2];
            
            sendBytes[0] = (byte)0xf0;
            sendBytes[msgBytes.length+1] = (byte)0xf7;
            System.arraycopy(msgBytes, 0, sendBytes, 1, msgBytes.length);     
            
            writeBytes(sendBytes);
        }

        @Override
        public boolean beginBlock() {
            // Discards anything left from an earlier unfinished block.
            outputStream.reset();
            inBlock = true;
            return true;
        }

        /**
         * Sends the collected bytes with no timeout (0 means wait without limit). Unlike
         * transfer(), this path doesn't call onOutput.
         */
        @Override
        public void endBlock() {
            if (!inBlock)
                throw new IllegalStateException("Not in block mode");
            Log.d("wsd",
                    "sent:"
                            + Utils.toHexString(outputStream.toByteArray(), 0,
                                    outputStream.size()));
            mUsbConnection.bulkTransfer(mOutputEndpoint,
                    outputStream.toByteArray(), outputStream.size(), 0);
            inBlock = false;
        }

        private void write(int d0, int channel, int d1) {
            writeBytes(firstByte(d0, channel), (byte) d1);
        }

        private void write(int d0, int channel, int d1, int d2) {
            writeBytes(firstByte(d0, channel), (byte) d1, (byte) d2);
        }

        /**
         * Puts the channel in the low nibble: code 0xC0 with channel 3 gives 0xC3. Channels above
         * 15 wrap because of the mask.
         */
        private byte firstByte(int code, int channel) {
            return (byte) ((channel & 0x0F) | code);
        }

        /**
         * Splits the bytes into chunks, each beginning at one byte and running over the following
         * data bytes and any 0xF7. Each chunk is packed, then one transfer() flushes what is left.
         * Writes are ignored once the connection is null.
         */
        private void writeBytes(byte... bytes) {

            if (mUsbConnection != null) {
                int nBytes = bytes.length;

                int pos = 0;

                while (pos < nBytes) {
                    int a = pos;
                    int b = pos + 1;

                    // 0xF7 is negative as a byte, so it is named explicitly; this keeps a
                    // system-exclusive end inside the chunk its 0xF0 began.
                    while (b < nBytes
                            && (bytes[b] == (byte) 0xf7 || bytes[b] >= 0)) {
                        ++b;
                    }

                    processChunk(bytes, a, b);

                    pos = b;
                }

                transfer();

            }
        }

        /**
         * Packs the chunk bytes[a..b). A channel message of the right length becomes one packet. A
         * system message starting with 0xFn is split into CIN 4 to 7 packets. Anything else goes
         * out one byte per packet.
         */
        private void processChunk(byte[] bytes, int a, int b) {
            // As with the decoder, the shift of a negative byte is masked: 0x90 gives CIN 9, and
            // 0xF0 gives 0xF.
            final int cin = (bytes[a] >> 4) & 0xf;

            // The chunk length must equal the table size. For example C3 05 has CIN 0xC and length
            // 2, giving packet 0C C3 05 00; a note-on missing its velocity fails this test and
            // falls to the one-byte path.
            if (cin >= 0x08 && cin < 0x0f && (b - a) == midiPayloadSize[cin]) {


                outBuffer[writeIndex++] = (byte) cin; // cable 0, cin

                while (a < b) {
                    outBuffer[writeIndex++] = bytes[a++];
                }

                // Pads with zeros to the next multiple of 4, so every packet is 4 bytes.
                while ((writeIndex & 0x3) != 0) {
                    outBuffer[writeIndex++] = 0x00;
                }

                transferIfFull();

            } else {

                // A chunk of one byte starting with 0xFn, such as a lone 0xF8, produces no packet.
                if (cin == 0x0f) {

                    int len = (b - a);

                    if (len >= 2) {

                        if (len > 3) {
                            // The last 1 to 3 bytes form the ending packet, and the rest go in
                            // 3-byte CIN 4 packets. For six bytes, endLen is 3, giving one CIN 4
                            // packet and one CIN 7 packet. For five bytes, endLen is 2, giving CIN
                            // 4 and then CIN 6 with one zero pad. For four bytes, endLen is 1,
                            // giving CIN 4 and then CIN 5.
                            int endLen = ((b - a) % 3);
                            if (endLen == 0)
                                endLen = 3;

                            while (a < b - endLen) {
                                outBuffer[writeIndex++] = (byte) 0x4;
                                outBuffer[writeIndex++] = bytes[a++];
                                outBuffer[writeIndex++] = bytes[a++];
                                outBuffer[writeIndex++] = bytes[a++];
                                transferIfFull();
                            }

                            if (endLen == 1) {
                                outBuffer[writeIndex++] = (byte) 0x5;
                                outBuffer[writeIndex++] = bytes[a++];
                                outBuffer[writeIndex++] = 0x00;
                                outBuffer[writeIndex++] = 0x00;
                                transferIfFull();

                            } else if (endLen == 2) {
                                outBuffer[writeIndex++] = (byte) 0x6;
                                outBuffer[writeIndex++] = bytes[a++];
                                outBuffer[writeIndex++] = bytes[a++];
                                outBuffer[writeIndex++] = 0x00;
                                transferIfFull();

                            } else if (endLen == 3) {
                                outBuffer[writeIndex++] = (byte) 0x7;
                                outBuffer[writeIndex++] = bytes[a++];
                                outBuffer[writeIndex++] = bytes[a++];
                                outBuffer[writeIndex++] = bytes[a++];
                                transferIfFull();
                            }

                            return;
                        }

                        // A chunk of two or three bytes fits in one ending packet: CIN 7 for three
                        // bytes, or CIN 6 padded with a zero for two.
                        outBuffer[writeIndex++] = (byte) ((len == 3) ? 0x7
                                : 0x6);
                        outBuffer[writeIndex++] = bytes[a++];
                        outBuffer[writeIndex++] = bytes[a++];
                        outBuffer[writeIndex++] = (len == 3) ? bytes[a++]
                                : 0x00;

                        transferIfFull();

                    }

                } else {
                    // Fallback: each byte is sent alone as a CIN 0xF packet with two zero pads.
                    while (a < b) {
                        outBuffer[writeIndex++] = (byte) 0xf; // cin = 0f
                        outBuffer[writeIndex++] = bytes[a++];
                        outBuffer[writeIndex++] = 0x00;
                        outBuffer[writeIndex++] = 0x00;

                        transferIfFull();
                    }
                }
            }
        }

        /**
         * Flushes only when outBuffer is full. Because packets are 4 bytes, this depends on
         * writeIndex reaching the buffer length exactly.
         */
        private void transferIfFull() {
            if (writeIndex >= outBuffer.length)
                transfer();
        }

        /**
         * Reports a copy to PianoManager and sends outBuffer with no timeout, or appends to the
         * block while one is open. Both paths reset writeIndex.
         */
        private void transfer() {
            if (inBlock) {
                outputStream.write(outBuffer, 0, writeIndex);
            } else {
                Log.d("wsd",
                        "sent:" + Utils.toHexString(outBuffer, 0, writeIndex));
                mPianoManager.onOutput(Arrays.copyOf(outBuffer, writeIndex));
                mUsbConnection.bulkTransfer(mOutputEndpoint,
                                                outBuffer, writeIndex, 0);
            }
            writeIndex = 0;
        }
    }

    /**
     * Uses UsbDevice equality to check whether an attached device is the one this object wraps.
     */
    @Override
    public boolean match(UsbDevice otherDevice) {
        return mDevice.equals(otherDevice);
    }

    @Override
    public void noteOff(int track, int key, int velocity) {
        // The track number is used as the MIDI channel.
        mEncoder.onNoteOff(track, key, velocity);
    }

    @Override
    public void noteOn(int track, int key, int velocity) {
        mEncoder.onNoteOn(track, key, velocity);
    }

    /**
     * Unknown types and mode values are ignored without sending anything.
     */
    @Override
    public void setParameter(int type, int value) {
    	switch (type) {
		case Constants.TYPE_LED_BRIGHT:
			// Levels outside 0 to 5 are dropped; a valid level is appended to the prefix and sent
			// as a system-exclusive message.
			if(value <0 || value>5)
				return;
			byte[] brightnessCmd = new byte[ADJUST_BRIGHTNESS.length + 1];
			brightnessCmd[ADJUST_BRIGHTNESS.length] = (byte)value;
			System.arraycopy(ADJUST_BRIGHTNESS, 0, brightnessCmd, 0, ADJUST_BRIGHTNESS.length);
			mEncoder.onSystemMessage(brightnessCmd);
			break;

		case Constants.TYPE_MODE:
			// Maps app modes to device payloads: auto-play sends MODE_ONLINE, and follow-LED sends
			// MODE_LEARNING.
			switch (value) {
			case Constants.MODE_AUTO_PLAY:
				mEncoder.onSystemMessage(MODE_ONLINE);
				break;
			case Constants.MODE_OFFLINE:
				mEncoder.onSystemMessage(MODE_OFFLINE);
				break;
			case Constants.MODE_FOLLOW_LED:
				mEncoder.onSystemMessage(MODE_LEARNING);
				break;
			case Constants.MODE_UPGRADE:
				mEncoder.onSystemMessage(MODE_UPGRADE);
				break;
			case Constants.MODE_RAPID_DEBUG:
				mEncoder.onSystemMessage(MODE_RAPID_DEBUG);
				break;
			default:
				break;
			}

			break;

		default:
			break;
		}
    }

    /**
     * Returns -1 for an unknown type. The version and ID values are the ones last parsed from the
     * init reply, and they are 0 before it arrives.
     */
    @Override
    public int getParameter(int type) {
    	int value = -1;
    	switch (type) {
		case Constants.TYPE_FIRMWARE:
			value = mFirmwareVersion;
			break;
		case Constants.TYPE_HARDWARE:
			value = mHardwareVersion;
			break;
		case Constants.TYPE_DEVICE_ID:
			value = mDeviceID;
			break;
		case Constants.TYPE_MODE:
			value = mCurrentMode;
			break;
		case Constants.TYPE_KEYAMOUNT:
			value = 0x58;
			break;
		default:
			break;
		}
    	
        return value;
    }

    @Override
    public String getVersion(int type) {
        return null;
    }

    @Override
    public Constants.DeviceType getDeviceType() {
        return Constants.DeviceType.PIANO_WELRANIX_STICK;
    }
}
