package cn.allenex.naptime.file

/**
 * Always returns 16777215; the setter ignores its argument.
 */
class DeviceHelperV3 : DeviceHelper {
    override fun getMaxValue(): Int {
        return 16777215
    }

    override fun setMaxValue(value: Int) {}
}
