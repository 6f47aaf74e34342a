/*
 * A data unit whose file bytes are its own mutable array, three bytes long at first.
 */
package cn.allenex.naptime.model

class RawBrainDataUnit : BrainDataUnit {

    var bytes: ByteArray

    constructor() {
        this.bytes = ByteArray(3)
    }

    override fun toFileBytes(): ByteArray {
        // Returns the field array itself, so later changes to bytes show up in the result.
        return bytes
    }
}
