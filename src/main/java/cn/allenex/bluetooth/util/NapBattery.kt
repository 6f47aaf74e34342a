/*
 * Holds remaining battery time split into hours and minutes, plus a percent.
 */
package cn.allenex.bluetooth.util

data class NapBattery(
        val hours: Int,
        val minutes: Int,
        val percent: Int
)
