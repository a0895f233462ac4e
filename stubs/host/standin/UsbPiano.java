/*
 * Stand-in for a USB-MIDI piano (no piano is attached to these machines), plugged into
 * Robolectric's UsbManager. It reads the USB-MIDI event packets the app sends and answers as the
 * piano's firmware does: the init command F0 7E 7F 0C 0D F7 with F0 7E 7F 01 06 <firmware>
 * <hardware> <device id> F7, a mode command F0 7E 7F <mode> F7 and the brightness command
 * F0 7E 7F 0B <level> F7 with the same bytes back. As a firmware does, it answers in a later USB
 * frame, ANSWER_DELAY_MS after the app's packet reached it. Key presses are sent when the run asks.
 * Tests and the example run with the shadows ShadowPianoUsbManager, ShadowPianoUsbDeviceConnection
 * and ShadowPianoUsbRequest.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.welranix.piano.utils.Utils;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UsbPiano {
    /** The two kinds the app supports, by vendor and product id. */
    public enum Kind {
        WORLDE(536, 12545), STICK(3727, 6);

        final int vendorId;
        final int productId;

        Kind(int vendorId, int productId) {
            this.vendorId = vendorId;
            this.productId = productId;
        }
    }

    /** How long the firmware takes to answer a command. */
    public static final int ANSWER_DELAY_MS = 20;

    private static final ScheduledExecutorService sFirmware =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "UsbPiano firmware");
                thread.setDaemon(true);
                return thread;
            });
    private static final Map<String, UsbPiano> sAttached = new ConcurrentHashMap<>();
    private static int sCount = 0;

    public final UsbDevice device;
    private final int mFirmware;
    private final int mHardware;
    private final int mDeviceId;
    private volatile boolean mSilent = false;
    private final BlockingQueue<byte[]> mToApp = new LinkedBlockingQueue<>();
    private final List<String> mReceived = new ArrayList<>();
    private final ByteArrayOutputStream mSysex = new ByteArrayOutputStream();
    private PendingIntent mPermissionRequest;

    private UsbPiano(Kind kind, int firmware, int hardware, int deviceId) {
        mFirmware = firmware;
        mHardware = hardware;
        mDeviceId = deviceId;
        UsbInterface midi = new UsbInterface(0, 0, "MIDI", 1, 3, 0);
        midi.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "piano", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{midi});
        String name = "/dev/bus/usb/001/" + String.format("%03d", ++sCount);
        device = new UsbDevice.Builder(name, kind.vendorId, kind.productId, 0, 0, 0, "piano",
                kind.name(), "1.0", new UsbConfiguration[]{configuration}, null, false, false,
                true, false, false).build(new IUsbSerialReader.Default());
    }

    /** Plugs a piano in: Robolectric's UsbManager lists it, with or without permission. */
    public static UsbPiano attach(Kind kind, boolean permitted, int firmware, int hardware,
            int deviceId) {
        UsbPiano piano = new UsbPiano(kind, firmware, hardware, deviceId);
        sAttached.put(piano.device.getDeviceName(), piano);
        shadowOf(usbManager()).addOrUpdateUsbDevice(piano.device, permitted);
        return piano;
    }

    static UsbPiano of(UsbDevice device) {
        return device == null ? null : sAttached.get(device.getDeviceName());
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
    }

    /** The system's attach broadcast, as when the piano is plugged in. */
    public void announce() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                        .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Unplugs the piano: it leaves the UsbManager and the system's detach broadcast goes out. */
    public void unplug() {
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                        .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** A piano whose firmware never answers. */
    public void setSilent(boolean silent) {
        mSilent = silent;
    }

    synchronized void requestPermission(PendingIntent intent) {
        mPermissionRequest = intent;
    }

    /** The user grants the app's pending permission request; false when there is none. */
    public boolean grantPermission() throws PendingIntent.CanceledException {
        PendingIntent request;
        synchronized (this) {
            request = mPermissionRequest;
            mPermissionRequest = null;
        }
        if (request == null) {
            return false;
        }
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        return true;
    }

    /** A key pressed on the piano: note on, channel 0. */
    public void press(int key, int velocity) {
        mToApp.add(new byte[]{0x09, (byte) 0x90, (byte) key, (byte) velocity});
    }

    /** A key released on the piano: note off, channel 0. */
    public void release(int key) {
        mToApp.add(new byte[]{0x08, (byte) 0x80, (byte) key, 0});
    }

    /** The MIDI messages the app sent, in hex, one string each, e.g. "93 3c 64". */
    public synchronized List<String> received() {
        return new ArrayList<>(mReceived);
    }

    /** A transfer on the OUT endpoint: USB-MIDI event packets from the app. */
    synchronized void fromApp(byte[] data, int offset, int length) {
        for (int i = offset; i + 3 < offset + length; i += 4) {
            int code = data[i] & 0x0f;
            if (code >= 0x4 && code <= 0x7) {
                int size = code == 0x4 ? 3 : code - 0x4;
                mSysex.write(data, i + 1, size);
                if (code != 0x4) {
                    onSysex(mSysex.toByteArray());
                    mSysex.reset();
                }
            } else if (code >= 0x8 && code <= 0xe) {
                int size = code == 0xc || code == 0xd ? 2 : 3;
                mReceived.add(Utils.toHexString(data, i + 1, size));
            } else if (code == 0xf) {
                mReceived.add(Utils.toHexString(data, i + 1, 1));
            }
        }
    }

    private void onSysex(byte[] message) {
        mReceived.add(Utils.toHexString(message, 0, message.length));
        if (mSilent || message.length < 5 || message[1] != 0x7E || message[2] != 0x7F) {
            return;
        }
        if (message.length == 6 && message[3] == 0x0C && message[4] == 0x0D) {
            answer(new byte[]{(byte) 0xF0, 0x7E, 0x7F, 0x01, 0x06, (byte) mFirmware,
                    (byte) mHardware, (byte) mDeviceId, (byte) 0xF7});
        } else if (message.length == 5 || (message.length == 6 && message[3] == 0x0B)) {
            answer(message);
        }
    }

    /** Packs a system exclusive message into event packets, for the IN endpoint after the delay. */
    private void answer(byte[] sysex) {
        List<byte[]> packets = new ArrayList<>();
        int i = 0;
        for (; sysex.length - i > 3; i += 3) {
            packets.add(new byte[]{0x04, sysex[i], sysex[i + 1], sysex[i + 2]});
        }
        byte[] last = new byte[4];
        last[0] = (byte) (0x04 + sysex.length - i);
        System.arraycopy(sysex, i, last, 1, sysex.length - i);
        packets.add(last);
        sFirmware.schedule(() -> mToApp.addAll(packets), ANSWER_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** A transfer on the IN endpoint: the packets waiting, or -1 after the timeout. */
    int toApp(byte[] buffer, int offset, int length, int timeout) {
        try {
            byte[] packet = mToApp.poll(timeout <= 0 ? Long.MAX_VALUE : timeout,
                    TimeUnit.MILLISECONDS);
            int count = 0;
            while (packet != null) {
                System.arraycopy(packet, 0, buffer, offset + count, 4);
                count += 4;
                packet = length - count >= 4 ? mToApp.poll() : null;
            }
            return count == 0 ? -1 : count;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
