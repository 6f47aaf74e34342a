/*
 * On success, posts a shake write of encode() output through the manager's handler, with no
 * callbacks.
 */
package cn.allenex.bluetooth

import cn.allenex.bluetooth.util.encode

class ShakeHandSuccessHandler(private val manager: RxBleManager):()->Unit{
    override fun invoke() {
        RxBleManager.getHandler(manager).post {
            manager.writeShake(encode(), null, null)
        }
    }

}
