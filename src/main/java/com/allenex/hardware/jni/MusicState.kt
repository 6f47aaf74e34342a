/*
 * Five music states; their ordinals follow declaration order, starting with UNKNOWN.
 */
package com.allenex.hardware.jni

enum class MusicState {
    UNKNOWN,
    GENERATING,
    PLAYING,
    WARMING,
    STOPPED
}
