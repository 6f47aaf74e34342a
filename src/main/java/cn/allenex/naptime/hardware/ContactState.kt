/*
 * Turns a raw contact byte into one of three contact-quality levels.
 */
package cn.allenex.naptime.hardware

enum class ContactState {
    GOOD,
    POOR,
    BAD
}

/**
 * For example, 0 gives GOOD, 24 gives BAD, and 5 gives POOR.
 */
fun Byte.toEnum(): ContactState {
    return when (this.toInt()) {
        0 -> ContactState.GOOD
        24 -> ContactState.BAD
        else -> ContactState.POOR
    }
}
