package com.allenex.hardware.hardware;

/**
 * Every callback has an empty body, so a subclass overrides only the events it cares about. Events
 * it ignores are dropped silently.
 */
public  abstract  class UsbMsgListener {
    /**
     * 收到采集数据
     * @param data 采集到的数据帧
     */
    protected void onCollect(String data) {}

    /**
     * 开始-暂停按钮被单击
     */
    protected void onPlayClick() {
    }

    /**
     * 开始-暂停按钮被双击
     */
    protected void onPlayDoubleClick() {
    }

    /**
     * 音量增大按钮被单击
     */
    protected void onVolumeUp() {
    }

    /**
     * 音量减小按钮被单击
     */
    protected void onVolumeDown() {
    }

    /**
     * 收到佩戴信息
     * @param isChecked true：传感器正常连接
     */
    protected void onCheck(boolean[] isChecked) {
    }

    /**
     * 收到木块Id
     * @param id 木块ID
     */
    protected void onDeviceInfo(String id) {
    }

    /**
     * 收到固件信息
     * @param data 固件信息
     */
    protected void onFirmware(String data) {
    }

    /**
     * 木块处于升级状态
     */
    protected void onUpdate() {}

    /**
     * 通信成功
     */
    protected void onCommSucc() {
    }

    /**
     * 接收到异常数据
     */
    protected void onError(String data) {
    }
}
