package com.allenex.hardware.hardware;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The cable (USB HID) headband. Frames both ways are HEAD_FRAME, body, END_FRAME; inside a frame
 * a byte AA, BB or CC is sent as ESCAPE_FRAME followed by the byte. The body is length (2 bytes,
 * little endian, counting code and payload), code (2 bytes, MSG_RESP_*), payload, and a checksum
 * (2 bytes, little endian) of 0xFFFF minus the sum of the bytes before it.
 */
public class UsbConnManager {
    public static final int CONN_IDLE = 0;
    private static final int CONN_OPEN = 1;
    public static final int CONN_SUCC = 2;
    private static final String ACTION_USB_PERMISSION = "com.allenex.hardware.USB_PERMISSION";

    private static UsbConnManager mInstance;

    private final Context mContext;
    private final UsbManager mUsbManager;
    private volatile int mState = CONN_IDLE;
    private volatile UsbMsgListener mIOListener;
    private volatile UsbMsgListener mLockListener;
    private UsbDevice mDevice;
    private UsbInterface mInterface;
    private UsbEndpoint mOut;
    private UsbRequest mRequest;
    private volatile UsbDeviceConnection mConnection;
    private boolean mAsking;

    private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
    private int mParse;
    private boolean mEscape;

    public static synchronized UsbConnManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UsbConnManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private UsbConnManager(Context context) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public int getConnectedState() {
        return mState;
    }

    public void setIOListener(UsbMsgListener listener) {
        mIOListener = listener;
    }

    public void setLockListener(UsbMsgListener listener) {
        mLockListener = listener;
    }

    /**
     * Opens the first attached HID device with an IN and an OUT endpoint, asking for permission
     * first when needed, then asks it for its id and firmware. Does nothing while one is open.
     */
    public synchronized void enumDevice() {
        if (mConnection != null || mUsbManager == null) {
            return;
        }
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            UsbInterface intf = findInterface(device);
            if (intf == null) {
                continue;
            }
            if (mUsbManager.hasPermission(device)) {
                open(device, intf);
            } else if (!mAsking) {
                mAsking = true;
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mContext.registerReceiver(mPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    mContext.registerReceiver(mPermissionReceiver, filter);
                }
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
                mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
            }
            return;
        }
    }

    private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mContext.unregisterReceiver(this);
            synchronized (UsbConnManager.this) {
                mAsking = false;
            }
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                enumDevice();
            }
        }
    };

    private static UsbInterface findInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID && endpoint(intf, UsbConstants.USB_DIR_IN) != null
                    && endpoint(intf, UsbConstants.USB_DIR_OUT) != null) {
                return intf;
            }
        }
        return null;
    }

    private static UsbEndpoint endpoint(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            if (intf.getEndpoint(i).getDirection() == direction) {
                return intf.getEndpoint(i);
            }
        }
        return null;
    }

    private void open(UsbDevice device, UsbInterface intf) {
        final UsbDeviceConnection connection = mUsbManager.openDevice(device);
        if (connection == null || !connection.claimInterface(intf, true)) {
            return;
        }
        final UsbEndpoint in = endpoint(intf, UsbConstants.USB_DIR_IN);
        final UsbRequest request = new UsbRequest();
        request.initialize(connection, in);
        mDevice = device;
        mInterface = intf;
        mOut = endpoint(intf, UsbConstants.USB_DIR_OUT);
        mRequest = request;
        mParse = 0;
        mEscape = false;
        mState = CONN_OPEN;
        mConnection = connection;
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(connection, request, in.getMaxPacketSize());
            }
        }, "usb_read").start();
        sendCmd(Constants.MSG_REQ_DEVICE_INFO);
        sendCmd(Constants.MSG_REQ_FIRMWARE_VERSION);
    }

    /**
     * Closes the open headband if it is the given device (any device when null).
     */
    public synchronized void close(UsbDevice device) {
        UsbDeviceConnection connection = mConnection;
        if (connection == null || (device != null && !device.equals(mDevice))) {
            return;
        }
        mConnection = null;
        mState = CONN_IDLE;
        mRequest.close();
        connection.releaseInterface(mInterface);
        connection.close();
        mDevice = null;
    }

    public void sendCmd(String hexFrame) {
        UsbDeviceConnection connection = mConnection;
        if (connection == null) {
            return;
        }
        byte[] frame = HexDump.hexStringToByteArray(hexFrame);
        byte[] report = Arrays.copyOf(frame, Math.max(frame.length, mOut.getMaxPacketSize()));
        connection.bulkTransfer(mOut, report, report.length, 1000);
    }

    private void read(UsbDeviceConnection connection, UsbRequest request, int size) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (connection == mConnection) {
            buffer.clear();
            if (!request.queue(buffer) || connection.requestWait() != request) {
                break;
            }
            for (int i = 0; i < buffer.position(); i++) {
                feed(buffer.get(i) & 0xFF);
            }
        }
        // the device went away without a detach broadcast
        if (connection == mConnection) {
            close(null);
        }
    }

    private void feed(int b) {
        if (mEscape) {
            mEscape = false;
            mFrame.write(b);
            return;
        }
        switch (mParse) {
            case 0: // outside a frame: wait for AA
                mParse = b == 0xAA ? 1 : 0;
                break;
            case 1: // AA seen: CC starts a frame
                mParse = b == 0xCC ? 2 : (b == 0xAA ? 1 : 0);
                mFrame.reset();
                break;
            case 2: // in the body: BB escapes, CC may end it
                if (b == 0xBB) {
                    mEscape = true;
                } else if (b == 0xCC) {
                    mParse = 3;
                } else {
                    mFrame.write(b);
                }
                break;
            default: // CC seen: AA ends the frame
                mParse = 0;
                if (b == 0xAA) {
                    parse(mFrame.toByteArray());
                } else {
                    error(mFrame.toByteArray());
                }
        }
    }

    private void parse(byte[] body) {
        int n = body.length;
        if (n < 6 || ((body[0] & 0xFF) | (body[1] & 0xFF) << 8) != n - 4) {
            error(body);
            return;
        }
        int sum = 0;
        for (int i = 0; i < n - 2; i++) {
            sum += body[i] & 0xFF;
        }
        if (0xFFFF - sum != ((body[n - 2] & 0xFF) | (body[n - 1] & 0xFF) << 8)) {
            error(body);
            return;
        }
        String code = HexDump.toHexString(Arrays.copyOfRange(body, 2, 4));
        byte[] payload = Arrays.copyOfRange(body, 4, n - 2);
        UsbMsgListener io = mIOListener;
        UsbMsgListener lock = mLockListener;
        switch (code) {
            case Constants.MSG_RESP_COLLECTION:
                if (io != null) io.onCollect(HexDump.toHexString(payload));
                break;
            case Constants.MSG_RESP_DEVICE_ID:
                mState = CONN_SUCC;
                if (io != null) io.onDeviceInfo(HexDump.toHexString(payload));
                break;
            case Constants.MSG_RESP_FIRMWARE_VERSION:
                StringBuilder version = new StringBuilder();
                for (byte b : payload) {
                    version.append(version.length() == 0 ? "" : ".").append(b & 0xFF);
                }
                if (io != null) io.onFirmware(version.toString());
                break;
            case Constants.MSG_RESP_HARDWARE_UPDATE:
                if (io != null) io.onUpdate();
                break;
            case Constants.MSG_RESP_COMM_SUCC:
                if (io != null) io.onCommSucc();
                break;
            case Constants.MSG_RESP_PLAY_BUTTON:
                String button = HexDump.toHexString(payload);
                for (UsbMsgListener listener : new UsbMsgListener[]{io, lock}) {
                    if (listener == null) continue;
                    if (Constants.MSG_RESP_BUTTON_CLICK.equals(button)) listener.onPlayClick();
                    else if (Constants.MSG_RESP_BUTTON_DOUBLE.equals(button)) listener.onPlayDoubleClick();
                    else if (Constants.MSG_RESP_VOLUME_UP.equals(button)) listener.onVolumeUp();
                    else if (Constants.MSG_RESP_VOLUME_DOWN.equals(button)) listener.onVolumeDown();
                }
                break;
            default:
                error(body);
        }
    }

    private void error(byte[] body) {
        UsbMsgListener io = mIOListener;
        if (io != null) io.onError(HexDump.toHexString(body));
    }
}
