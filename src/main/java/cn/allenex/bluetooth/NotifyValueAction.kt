/*
 * Rx callback that hands each notified characteristic value straight to success.
 */
package cn.allenex.bluetooth

import rx.functions.Action1

class NotifyValueAction<T>(private val characteristicId: String, var success: (T) -> Unit, var failure: ((String) -> Unit)?): Action1<T> {
    override fun call(characteristicValue: T) {
        success.invoke(characteristicValue)
    }
}
