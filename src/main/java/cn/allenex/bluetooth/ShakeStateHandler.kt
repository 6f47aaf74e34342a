/*
 * Reads the state byte at index 4 of a notification: zero calls success, and any other value sends
 * "state error!" to failure if one is set.
 */
package cn.allenex.bluetooth

import com.orhanobut.logger.Logger

class ShakeStateHandler(
    private var success: () -> Unit,
    private var failure: ((String) -> Unit)?
) : (ByteArray) -> Unit {
    override fun invoke(bytes: ByteArray) {
        // Arrays shorter than five bytes throw here.
        val state = bytes[4]
        Logger.d("$state")
        when (state.toInt()) {
            0 -> {
                success.invoke()
            }
            else -> {
                failure?.invoke("state error!")
            }
        }
    }
}
