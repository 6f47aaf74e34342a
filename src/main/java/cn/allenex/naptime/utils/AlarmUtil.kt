package cn.allenex.naptime.utils

import android.content.Context
import cn.allenex.naptime.R
import cn.allenex.naptime.model.Noise

/** The alarm sounds: 0 a chime, 1 (the default) and 2 melodies. Other ids give the default. */
object AlarmUtil {
    private val titles = intArrayOf(R.string.alarm_chime, R.string.alarm_melody, R.string.music_ghost)
    private val sounds = intArrayOf(R.raw.tip_succ, R.raw.ghostbrother, R.raw.music_ghost)

    fun getAlarmById(context: Context, id: Int): Noise {
        val i = if (id in titles.indices) id else 1
        return Noise(i, context.getString(titles[i]), "android.resource://" + context.packageName + "/" + sounds[i])
    }
}
