/*
 * Stateless callback that only writes a debug log on command success.
 */
package cn.allenex.bluetooth

import com.orhanobut.logger.Logger

object CommandSuccessLogger: () -> Unit{
    override fun invoke() {
        Logger.d("succ command")
    }
}
