/*
 * Rx value callback for a write: it logs the characteristic id and calls the optional success,
 * ignoring the emitted value.
 */
package cn.allenex.bluetooth

import com.orhanobut.logger.Logger
import rx.functions.Action1

class WriteSuccessAction<T>(
    private val characteristicId: String,
    private val bytes: ByteArray,
    var success: (() -> Unit)?,
    var failure: ((String) -> Unit)?
) : Action1<T> {

    override fun call(characteristicValue: T) {
        Logger.d("write success $characteristicId ");
        success?.invoke()
    }
}
