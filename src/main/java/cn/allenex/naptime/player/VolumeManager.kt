package cn.allenex.naptime.player

import android.os.Handler
import android.os.Looper

/**
 * Fades the player volumes: down to silence when the sleep signal arrives, and back up to the
 * starting levels on wake-up, while the alarm rises from quiet to full. A fade runs in STEPS steps
 * on the main thread; cancel() stops it where it is and reset() restores the starting levels.
 */
class VolumeManager(private val service: MusicService?) {
    private val handler = Handler(Looper.getMainLooper())
    private var music = MUSIC
    private var noise = NOISE
    private var task: Runnable? = null

    fun signalSleep() = fade(0f, 0f, false)

    fun signalWakeup() = fade(MUSIC, NOISE, true)

    fun cancel() {
        task?.let { handler.removeCallbacks(it) }
        task = null
    }

    fun reset() {
        cancel()
        apply(MUSIC, NOISE)
        service?.setVolumeAlarm(1f)
    }

    private fun fade(toMusic: Float, toNoise: Float, alarm: Boolean) {
        cancel()
        val fromMusic = music
        val fromNoise = noise
        var step = 0
        val r = object : Runnable {
            override fun run() {
                step++
                val f = step.toFloat() / STEPS
                apply(fromMusic + (toMusic - fromMusic) * f, fromNoise + (toNoise - fromNoise) * f)
                if (alarm) service?.setVolumeAlarm(ALARM_START + (1f - ALARM_START) * f)
                if (step < STEPS) handler.postDelayed(this, INTERVAL) else task = null
            }
        }
        task = r
        if (alarm) service?.setVolumeAlarm(ALARM_START)
        handler.post(r)
    }

    private fun apply(music: Float, noise: Float) {
        this.music = music
        this.noise = noise
        service?.setVolumeMusic(music)
        service?.setVolumeNoise(noise)
    }

    companion object {
        // MediaManager's own starting levels: music at full, noise at 30%.
        private const val MUSIC = 1f
        private const val NOISE = 0.3f
        private const val ALARM_START = 0.1f
        private const val STEPS = 30
        private const val INTERVAL = 2000L
    }
}
