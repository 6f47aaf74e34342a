/*
 * Gives the maximum value for a device version, with a setter.
 */
package cn.allenex.naptime.file

interface DeviceHelper {
    fun getMaxValue(): Int

    fun setMaxValue(value: Int)
}
