/*
 * Rx error callback for a notification stream: it logs the throwable, then sends the fixed text
 * "notify error" to failure if one is set.
 */
package cn.allenex.bluetooth

import com.orhanobut.logger.Logger
import rx.functions.Action1

class NotifyErrorAction<T>(
    private val characteristicId: String,
    var success: (T) -> Unit,
    var failure: ((String) -> Unit)?): Action1<Throwable> {

    override fun call(throwable: Throwable) {
        Logger.d("notify error $throwable ");
        failure?.invoke("notify error")
    }
}
