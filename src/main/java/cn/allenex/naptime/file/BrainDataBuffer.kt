package cn.allenex.naptime.file

/**
 * Collects brain-wave bytes and hands over a copy once `size` samples of 3 bytes have arrived, so
 * every chunk holds whole samples (50 samples: 150 bytes, a fifth of JNI's 250-sample batch).
 */
class BrainDataBuffer(size: Int) {
    private val buffer = ByteArray(size * 3)
    private var count = 0

    @Synchronized
    fun push(value: Byte, onFull: (ByteArray) -> Unit) {
        buffer[count++] = value
        if (count == buffer.size) {
            count = 0
            onFull(buffer.copyOf())
        }
    }
}
