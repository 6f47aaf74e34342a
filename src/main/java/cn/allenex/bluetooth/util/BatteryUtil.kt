/*
 * Maps a battery byte to a voltage, then through a quartic polynomial to minutes left, packed as
 * hours, minutes and percent.
 */
package cn.allenex.bluetooth.util

object BatteryUtil {

    fun getMinutesLeft(voltageFromBLE: Byte): NapBattery {
        val voltage = 3.1 + voltageFromBLE / 100.0 * (4.1 - 3.1)
        val minutesLeft = -12050 * Math.pow(voltage, 4.0) +
                137175 * Math.pow(voltage, 3.0) -
                517145 * Math.pow(voltage, 2.0) +
                644850 * voltage + 5034

        // Percent of 4860 minutes, not clamped, so it can exceed 100.
        val power = (100 * minutesLeft / (60 * 81)).toInt()

        // minutesLeft counts minutes, so 150 becomes 2 hours and 30 minutes.
        val wholeMinutesLeft = minutesLeft.toInt()
        return NapBattery(wholeMinutesLeft / 60, wholeMinutesLeft % 60, power)

    }
}
