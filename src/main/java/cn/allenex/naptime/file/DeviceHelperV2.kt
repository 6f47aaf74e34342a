package cn.allenex.naptime.file

/**
 * Always returns 65535; the setter ignores its argument.
 */
class DeviceHelperV2 : DeviceHelper {
    override fun getMaxValue(): Int {
        return 65535
    }

    override fun setMaxValue(value: Int) {}
}
