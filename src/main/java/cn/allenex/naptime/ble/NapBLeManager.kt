/*
 * Obtains the SettingManager singleton and does not use the returned value.
 */
package cn.allenex.naptime.ble

import cn.allenex.naptime.setting.SettingManager

fun connectSucc() {
    SettingManager.getInstance()
}
