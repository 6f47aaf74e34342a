/*
 * Saves the device id reported by the USB listener into SettingManager; the class stays abstract
 * for subclasses.
 */
package cn.allenex.naptime.hardware;

import cn.allenex.naptime.setting.SettingManager;

import com.allenex.hardware.hardware.UsbMsgListener;

public abstract class MyUsbMsgListener extends UsbMsgListener {
    @Override
    protected void onDeviceInfo(String id) {
        SettingManager.getInstance().setDeviceId(id);
    }
}
