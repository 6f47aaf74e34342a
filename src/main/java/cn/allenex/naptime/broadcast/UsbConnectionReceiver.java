/*
 * Passes USB attach and detach broadcasts to the UsbConnManager singleton.
 */
package cn.allenex.naptime.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.allenex.hardware.hardware.UsbConnManager;

/**
 * Tells UsbConnManager when a USB device comes or goes; subclasses add their own reaction.
 */
public class UsbConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UsbConnManager manager = UsbConnManager.getInstance(context);
        // On attach the manager enumerates devices again; on detach it gets the removed device
        // from EXTRA_DEVICE. Other actions are ignored.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            manager.enumDevice();
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            manager.close((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
        }
    }
}
