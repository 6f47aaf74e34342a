/*
 * Turns a music channel id into a display name: fixed negative ids use their own strings, 1 to 9
 * index a string array, and any other id uses the default channel name.
 */
package cn.allenex.naptime.utils

import android.content.Context

import cn.allenex.naptime.R

class ChannelUtil {
    companion object {
        public fun getNameById(context: Context, id: Int): String {
            return when (id) {
                -1 -> context.getString(R.string.music_channel_seahorse)
                -2 -> context.getString(R.string.music_mylove)
                -3 -> context.getString(R.string.music_offlinemusic)
                -4 -> context.getString(R.string.music_local)
                in 1..9 -> {
                    val channelNames = context.resources.getStringArray(R.array.music_channel)
                    // Ids are one-based, so id 3 reads element 2; the array needs at least nine
                    // entries.
                    channelNames[id - 1]
                }
                else -> context.getString(R.string.music_channel_seahorse)

            }
        }
    }

}
