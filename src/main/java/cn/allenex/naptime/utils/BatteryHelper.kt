/*
 * Maps a battery percentage to one of five icons; values outside 0 to 100 fall back to the lowest
 * icon, as 0 to 9 do.
 */
package cn.allenex.naptime.utils

import cn.allenex.naptime.R

fun getBatteryResId(level: Int): Int {
    return when (level) {
        in 0..9 -> R.mipmap.ic_battery_1
        in 10..29 -> R.mipmap.ic_battery_2
        in 30..59 -> R.mipmap.ic_battery_3
        in 60..89 -> R.mipmap.ic_battery_4
        in 90..100 -> R.mipmap.ic_battery_5
        else -> R.mipmap.ic_battery_1
    }
}
