/*
 * Contract for a data unit that turns itself into bytes for a file.
 */
package cn.allenex.naptime.model

interface BrainDataUnit {
    fun toFileBytes(): ByteArray
}
