/*
 * Maps an instrument and pitch index to a raw resource named from the instrument's value and the
 * index, so index 5 gives "<value>_5". It then builds the android.resource URI that BrainPlayer
 * plays; an unknown name yields id 0.
 */
package cn.allenex.naptime.brainplayer

import android.content.Context
import com.allenex.hardware.jni.BrainMusicType

fun getPathByIndex(context: Context, instrument: BrainMusicType, index: Int): String {
    return "android.resource://${context.getPackageName()}/${getResIdByIndex(context, instrument, index)}"
}

fun getResIdByIndex(context: Context, instrument: BrainMusicType, index: Int): Int {
    return context.resources.getIdentifier("${instrument.value}_$index", "raw", context.packageName)
}
