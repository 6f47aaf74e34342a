package cn.allenex.naptime.utils

import android.content.Context
import cn.allenex.naptime.R
import cn.allenex.naptime.model.Noise

/** The built-in noises, ids 0..3: title, cover and bundled sound. Other ids give noise 0. */
object NoiseUtil {
    private val titles = intArrayOf(R.string.noise_river, R.string.noise_rain, R.string.noise_ocean, R.string.noise_forest)
    private val covers = intArrayOf(R.drawable.pic_noise_river, R.drawable.pic_noise_rain, R.drawable.pic_noise_ocean, R.drawable.pic_noise_forest)
    private val sounds = intArrayOf(R.raw.ghostbrother, R.raw.music_ghost, R.raw.ghostbrother, R.raw.music_ghost)

    fun getNoiseById(context: Context?, id: Int): Noise {
        val i = if (id in titles.indices) id else 0
        return Noise(i, context?.getString(titles[i]), "android.resource://" + context?.packageName + "/" + sounds[i], covers[i])
    }
}
