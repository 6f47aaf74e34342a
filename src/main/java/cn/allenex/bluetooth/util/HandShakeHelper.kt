/*
 * Builds and checks five-byte handshake frames: byte 0 is a tag, and bytes 1..3 are a payload
 * XOR-masked with a random key in byte 4. encode either starts a frame from the current hour,
 * minute and second, or echoes a received frame's payload under a fresh key. decode unmasks two
 * frames and compares their payloads.
 */
package cn.allenex.bluetooth.util

import java.util.Calendar
import kotlin.experimental.xor

private const val HANDSHAKE_LEN = 5

fun encode(input: ByteArray? = null): ByteArray {
    val output = ByteArray(HANDSHAKE_LEN)
    // The key is 0..254, since the product stays below 255 before truncation.
    output[4] = (Math.random() * 255).toInt().toByte()
    if (input == null) {
        val calendar = Calendar.getInstance()
        output[0] = 0x01
        output[1] = calendar.get(Calendar.HOUR_OF_DAY).toByte() xor output[4]
        output[2] = calendar.get(Calendar.MINUTE).toByte() xor output[4]
        output[3] = calendar.get(Calendar.SECOND).toByte() xor output[4]
    } else {
        // Input needs at least 5 bytes or indexing throws; its payload is unmasked with its own
        // key here, then re-masked with the new key below.
        output[1] = input[1] xor input[4]
        output[2] = input[2] xor input[4]
        output[3] = input[3] xor input[4]
        output[0] = 0x03
        output[1] = output[1] xor output[4]
        output[2] = output[2] xor output[4]
        output[3] = output[3] xor output[4]
    }

    return output
}


/**
 * Both arrays are unmasked in place, so neither can be reused afterwards, and their payloads
 * (bytes 1..3) are compared; tags and keys differ. Arrays shorter than 5 bytes give false.
 */
fun decode(send: ByteArray, receiver: ByteArray): Boolean {
    if (send.size < HANDSHAKE_LEN || receiver.size < HANDSHAKE_LEN) {
        return false
    }
    send[1] = send[1] xor send[4]
    send[2] = send[2] xor send[4]
    send[3] = send[3] xor send[4]
    receiver[1] = receiver[1] xor receiver[4]
    receiver[2] = receiver[2] xor receiver[4]
    receiver[3] = receiver[3] xor receiver[4]

    return send.copyOfRange(1, 4) contentEquals receiver.copyOfRange(1, 4)
}

private fun plusOneSecond(input: ByteArray) {
    if ((input[2] + 1) >= 60) {
        input[2] = 0
        input[1] = (input[1] + 1).toByte()
    }
    if (input[1] >= 60) {
        input[1] = 0
        input[0]++
    }
    if (input[0] >= 24) {
        input[0] = 0
    }
}
