/*
 * Declares the callbacks a device adapter reports to the app: button presses, device info,
 * firmware, errors, collected data, battery and connection success. Every method is an empty
 * default, so subclasses override only what they need.
 */
package cn.allenex.naptime.napadapter

abstract class NapAdapterListener {

    open fun onPlayClick(){}

    open fun onPlayDoubleClick(){}

    open fun onVolumeUp(){}

    open fun onVolumeDown(){}

    open fun onCheck(isChecked: BooleanArray){}

    open fun onDeviceInfo(id:String){}

    open fun onFirmware(data:String){}

    open fun onUpdate(){}

    open fun onCommSucc(){}

    open fun onError(data:String){}

    open fun onCollect(data: ByteArray) {}

    open fun onCollect(data: String) {}

    open fun onBattery(battery: Int){}

    open fun onConnectSuccess(){}
}
