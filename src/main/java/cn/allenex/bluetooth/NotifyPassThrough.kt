/*
 * Rx mapping that returns the notification observable unchanged, so emissions pass through as
 * received.
 */
package cn.allenex.bluetooth

import rx.Observable
import rx.functions.Func1

object NotifyPassThrough: Func1<Observable<ByteArray>, Observable<ByteArray>> {
    override fun call(notificationObservable: Observable<ByteArray>): Observable<ByteArray> {
        return notificationObservable
    }
}
