/*
 * Rx error callback for a characteristic read: it logs the throwable, then sends the fixed text
 * "read error" to failure if one is set.
 */
package cn.allenex.bluetooth

import com.orhanobut.logger.Logger
import rx.functions.Action1

class ReadErrorAction<T>(
    private val characteristicId: String,
    var success: (T) -> Unit,
    var failure: ((String) -> Unit)?): Action1<Throwable> {

    override fun call(throwable: Throwable) {
        Logger.d("read error $throwable");
        failure?.invoke("read error")
    }
}
