/* Stand-in for the cable (USB, Naptime v2) headband: a HID device put on Robolectric's
 * ShadowUsbManager, answering UsbConnManager over ShadowUsbDeviceConnection in the headband's frames
 * (device id, firmware, collected samples between the start and stop commands, button presses). */
package stubs.device;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.allenex.hardware.hardware.HexDump;
import com.allenex.hardware.hardware.UsbConnManager;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UsbHeadband {
    /** What the app receives as the device id (hex) and the firmware version. */
    public static final String ID = "00A1B2C3D4E5F601";
    public static final String FIRMWARE = "2.1.3";
    private static final int PACKET = 64, RATE = 250;

    private final Context context;
    private final UsbDevice device;
    private final Queue<byte[]> outbox = new ConcurrentLinkedQueue<>();
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private final Thread thread;
    private volatile boolean attached = true, collecting;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int state, sample;
    private boolean escape;

    /** Plugs the headband in (permission granted) and sends USB_DEVICE_ATTACHED; idle the main looper after. */
    public static UsbHeadband attach(Context context) {
        return new UsbHeadband(context.getApplicationContext());
    }

    private UsbHeadband(Context context) {
        this.context = context;
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET, 1);
        UsbInterface intf = new UsbInterface(0, 0, "headband", UsbConstants.USB_CLASS_HID, 0, 0);
        intf.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "headband", 0x80, 50);
        config.setInterfaces(new Parcelable[]{intf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5750, 0, 0, 0, "Allenex", "Naptime", "2.0",
                new UsbConfiguration[]{config}, ID, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return ID;
            }
        });
        Shadows.shadowOf(manager()).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        thread = new Thread(this::run, "usb_headband");
        thread.start();
    }

    /** Unplugs it and sends USB_DEVICE_DETACHED; idle the main looper after. */
    public void detach() throws InterruptedException {
        attached = false;
        thread.join();
        Shadows.shadowOf(manager()).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void pressPlay() {
        outbox.add(frame(0x11, 0x04, new byte[]{0, 1}));
    }

    public void doubleClickPlay() {
        outbox.add(frame(0x11, 0x04, new byte[]{0, 2}));
    }

    public void pressVolume(boolean up) {
        outbox.add(frame(0x11, 0x04, new byte[]{0, (byte) (up ? 3 : 4)}));
    }

    /** The last frame received from the app, in hex (e.g. Constants.MSG_CMD_COLLECTION_START), or null. */
    public String lastCommand() {
        synchronized (commands) {
            return commands.isEmpty() ? null : commands.get(commands.size() - 1);
        }
    }

    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public boolean isCollecting() {
        return collecting;
    }

    private UsbManager manager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** A field of UsbConnManager (its open connection and request), read as the host's USB stack would see them. */
    private Object app(String name) throws ReflectiveOperationException {
        Field field = UsbConnManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(UsbConnManager.getInstance(context));
    }

    /** Wakes the app's pending read at once (the shadow's pipe otherwise notices new data within a second). */
    private void flush() throws ReflectiveOperationException, IOException {
        Field field = ShadowUsbRequest.class.getDeclaredField("incomingDataPipedOutputStream");
        field.setAccessible(true);
        ((OutputStream) field.get(Shadow.extract(app("mRequest")))).flush();
    }

    private void run() {
        UsbDeviceConnection connection = null;
        InputStream fromApp = null;
        long nextData = 0;
        while (attached) {
            try {
                UsbDeviceConnection current = (UsbDeviceConnection) app("mConnection");
                if (current != connection) {
                    connection = current;
                    fromApp = current == null ? null : Shadows.shadowOf(current).getOutgoingDataStream();
                    state = 0;
                }
                if (connection != null) {
                    int n = fromApp.available();
                    if (n > 0) {
                        byte[] bytes = new byte[n];
                        n = fromApp.read(bytes);
                        for (int i = 0; i < n; i++) {
                            feed(bytes[i] & 0xFF);
                        }
                    }
                    if (collecting && System.currentTimeMillis() >= nextData) {
                        nextData = System.currentTimeMillis() + 100;
                        outbox.add(frame(0x12, 0x03, samples(RATE / 10)));
                    }
                    if (!outbox.isEmpty()) {
                        for (byte[] f; (f = outbox.poll()) != null; ) {
                            for (int i = 0; i < f.length; i += PACKET) {
                                Shadows.shadowOf(connection).writeIncomingData(Arrays.copyOf(Arrays.copyOfRange(f, i, Math.min(f.length, i + PACKET)), PACKET));
                            }
                        }
                        flush();
                    }
                }
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                connection = null; // the app closed it; pick up the next one
            }
        }
    }

    /** Brain-wave-like 24-bit samples: alpha and theta around mid-scale, with noise. */
    private byte[] samples(int count) {
        byte[] out = new byte[count * 3];
        for (int i = 0; i < count; i++, sample++) {
            double t = (double) sample / RATE;
            // Each sample is computed as a 10 Hz and a 5 Hz sine around mid-scale plus random
            // noise, unlike a real headband, whose samples come from what its electrodes measure.
            int v = (int) (0x800000 + 1500 * Math.sin(2 * Math.PI * 10 * t) + 800 * Math.sin(2 * Math.PI * 5 * t) + 300 * Math.random());
            out[i * 3] = (byte) (v >> 16);
            out[i * 3 + 1] = (byte) (v >> 8);
            out[i * 3 + 2] = (byte) v;
        }
        return out;
    }

    private void feed(int b) {
        if (escape) {
            escape = false;
            frame.write(b);
        } else if (state == 0) {
            state = b == 0xAA ? 1 : 0;
        } else if (state == 1) {
            state = b == 0xCC ? 2 : b == 0xAA ? 1 : 0;
            frame.reset();
        } else if (state == 2) {
            if (b == 0xBB) escape = true;
            else if (b == 0xCC) state = 3;
            else frame.write(b);
        } else {
            state = 0;
            if (b == 0xAA) answer(frame.toByteArray());
        }
    }

    /** Body: length, group, 0x21, item, 0, checksum. */
    private void answer(byte[] body) {
        commands.add(HexDump.toHexString(escaped(body)));
        if (body.length < 6) return;
        int group = body[2], item = body[4];
        if (group == 1 && item == 1) {
            outbox.add(frame(0x12, 0x01, HexDump.hexStringToByteArray(ID)));
        } else if (group == 6) {
            String[] parts = FIRMWARE.split("\\.");
            byte[] version = new byte[parts.length];
            for (int i = 0; i < parts.length; i++) version[i] = (byte) Integer.parseInt(parts[i]);
            outbox.add(frame(0x12, 0x06, version));
        } else if (group == 2 || (group == 1 && item == 2)) {
            outbox.add(frame(0x11, 0x02, new byte[0]));
        } else {
            if (group == 3 && item != 3) collecting = item == 1;
            outbox.add(frame(0x11, 0x0F, new byte[0]));
        }
    }

    private static byte[] frame(int code0, int code1, byte[] payload) {
        byte[] body = new byte[payload.length + 6];
        int len = payload.length + 2, sum = 0;
        body[0] = (byte) len;
        body[1] = (byte) (len >> 8);
        body[2] = (byte) code0;
        body[3] = (byte) code1;
        System.arraycopy(payload, 0, body, 4, payload.length);
        for (int i = 0; i < body.length - 2; i++) sum += body[i] & 0xFF;
        body[body.length - 2] = (byte) (0xFFFF - sum);
        body[body.length - 1] = (byte) ((0xFFFF - sum) >> 8);
        return escaped(body);
    }

    /** The body framed by AA CC ... CC AA, with AA, BB and CC inside sent after BB. */
    private static byte[] escaped(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0xCC);
        for (byte b : body) {
            int v = b & 0xFF;
            if (v == 0xAA || v == 0xBB || v == 0xCC) out.write(0xBB);
            out.write(v);
        }
        out.write(0xCC);
        out.write(0xAA);
        return out.toByteArray();
    }
}
