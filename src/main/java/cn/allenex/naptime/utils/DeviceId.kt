package cn.allenex.naptime.utils

/**
 * The id a USB headband reports, a hex string. Its first byte is the custom type ("01" marks a
 * custom-made headband); deviceIdFormat is the whole id in upper case, in groups of four.
 */
class DeviceId(id: String?) {
    private val id = id?.trim()?.uppercase() ?: ""

    val customType: String?
        get() = if (id.length >= 2) id.substring(0, 2) else null

    val deviceIdFormat: String
        get() = id.chunked(4).joinToString("-")
}
