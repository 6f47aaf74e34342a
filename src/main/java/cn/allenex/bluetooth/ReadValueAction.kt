/*
 * Rx callback that hands each read characteristic value straight to success without conversion.
 */
package cn.allenex.bluetooth

import rx.functions.Action1

class ReadValueAction<T>(private val characteristicId: String, var success: (T) -> Unit, var failure: ((String) -> Unit)?): Action1<T> {
    override fun call(characteristicValue: T) {
        success.invoke(characteristicValue)
    }
}
