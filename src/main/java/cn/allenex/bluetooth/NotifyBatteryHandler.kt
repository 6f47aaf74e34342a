/*
 * Converts the first byte of each battery notification into a battery object for success.
 */
package cn.allenex.bluetooth

import cn.allenex.bluetooth.util.BatteryUtil

class NotifyBatteryHandler(var success: (battery: cn.allenex.bluetooth.util.NapBattery) -> Unit) : (ByteArray) -> Unit {
    override fun invoke(bytes: ByteArray) {
        success.invoke(BatteryUtil.getMinutesLeft(bytes[0]))
    }
}
