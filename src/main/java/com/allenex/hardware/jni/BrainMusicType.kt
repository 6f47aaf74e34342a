/*
 * Maps each music category to the lowercase string value it carries.
 */
package com.allenex.hardware.jni

enum class BrainMusicType(val value: String) {
    UNKNOW("unknow"),
    PIANO("piano"),
    STRING("string"),
    VOICE("voice")
}
