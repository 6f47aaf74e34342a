/*
 * Logs the first byte of each notification and forwards that raw byte to onNotify.
 */
package cn.allenex.bluetooth

import com.orhanobut.logger.Logger

class ContactNotifyHandler(var onNotify: ((level: Byte)->Unit)): (ByteArray) -> Unit{
    override fun invoke(bytes: ByteArray) {
        Logger.d("check contact ${bytes[0]}")
        onNotify.invoke(bytes[0])
    }
}
