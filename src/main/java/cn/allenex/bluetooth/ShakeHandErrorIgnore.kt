/*
 * Error callback that accepts any message string and does nothing with it.
 */
package cn.allenex.bluetooth

object ShakeHandErrorIgnore : (String) -> Unit {
    override fun invoke(err: String) {

    }

}
