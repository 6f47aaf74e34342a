package cn.allenex.bluetooth

import com.orhanobut.logger.Logger
import rx.functions.Action1

class WriteErrorAction<T>(
    private val characterId: String,
    private val bytes: ByteArray,
    var success: (() -> Unit)?,
    var failure: ((String) -> Unit)?
) : Action1<Throwable> {
    /**
     * Logs the characteristic id and the cause; failure gets only the fixed text "write error".
     */
    override fun call(throwable: Throwable) {
        Logger.d("write error $characterId -- $throwable");
        failure?.invoke("write error")
    }
}
