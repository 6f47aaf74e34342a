package cn.allenex.naptime.utils

fun toBrainData(vararg bytes: Byte): Int {
    // Treat each byte as unsigned before combining them big-endian
    val uintData = bytes.mapIndexed { index, byte ->
        if (byte < 0)
            bytes[index].toInt() and 0xff
        else
            bytes[index].toInt()
    }.toIntArray()
    // Only 2 or 3 bytes are decoded and any other count yields 0, e.g. 0x01, 0xFF gives 256 + 255
    // = 511.
    return when (uintData.size) {
        2 -> uintData[0] * 256 + uintData[1]
        3 -> uintData[0] * 65536 + uintData[1] * 256 + uintData[2]
        else -> 0
    }
}
