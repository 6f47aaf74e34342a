/*
 * Rx error callback for a characteristic write: it logs the characteristic id with the throwable,
 * then sends "write error" to failure if one is set.
 */
package cn.allenex.bluetooth

import com.orhanobut.logger.Logger
import rx.functions.Action1

class WriteErrorAction(
    private val characteristicId: String,
    private val bytes: ByteArray,
    var success: (() -> Unit)?,
    var failure: ((String) -> Unit)?
) : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        Logger.d("write error $characteristicId -- $throwable");
        failure?.invoke("write error")
    }
}
