/*
 * Wraps one MediaPlayer that plays a single note for a requested number of milliseconds. play()
 * resets the player and prepares it asynchronously. Once it is prepared, playback starts on a
 * Timer and a volume fade toward the note's end begins. If the clip runs longer than the requested
 * duration, release() is also scheduled. release() runs from that timer or from playback
 * completion and clears isOccupied so the player can be reused. A player built with a finish
 * callback also frees its MediaPlayer for good. isOccupied rejects a second play() until the
 * current note is released.
 */
package cn.allenex.naptime.brainplayer

import android.animation.ObjectAnimator
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.view.animation.AccelerateInterpolator
import cn.allenex.naptime.Application
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class BrainPlayer(val finish: ((brainPlayer: BrainPlayer) -> Unit)? = null) {
    private var mediaPlayer: MediaPlayer? = MediaPlayer()
    private var isOccupied = false

    fun play(path: String, duration: Int) {
        var preDate = Date()
        // Returns silently once a finish callback has released and nulled the MediaPlayer.
        val player = mediaPlayer ?: return
        if (player.isPlaying) {
            return
        }
        if (isOccupied) {
            return
        }
        isOccupied = true
        player.apply {
            reset()
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            if (path.contains("android.resource")) {
                setDataSource(Application.getInstance(), Uri.parse(path))
            } else {
                setDataSource(path)
            }
            setOnPreparedListener {
                // start no earlier than 100 ms after play() was called
                val time = Date().time - preDate.time
                // For example, if preparation took 30 ms, start waits 70 ms; a preparation longer
                // than 100 ms gives zero delay.
                val delayTime = Math.max(0L, 100 - time)
                val startTimer = Timer()
                startTimer.schedule(object : TimerTask() {
                    override fun run() {
                        startTimer.cancel()
                        it.start()
                    }

                }, delayTime)
                volumeChange(duration, delayTime)
                if (duration < it.duration) {
                    task = object : TimerTask() {
                        override fun run() {
                            this@BrainPlayer.release()
                        }
                    }
                    // The cut-off is counted from preparation, so the start delay is added to keep
                    // the audible length at duration.
                    timer = Timer().apply { schedule(task, duration + delayTime) }
                }
            }
            setOnCompletionListener {
                this@BrainPlayer.release()
            }
            prepareAsync()
        }
    }

    internal fun release() {
        task?.cancel()
        timer?.cancel()
        if (isOccupied) {
            mediaPlayer?.stop()
            finish?.also {
                it.invoke(this@BrainPlayer)
                // Uses the same lock as the fade listener, so setVolume is not called while the
                // player is being reset or released.
                synchronized(this@BrainPlayer) {
                    mediaPlayer?.reset()
                    mediaPlayer?.release()
                    mediaPlayer = null
                }
            }
            isOccupied = false
        }
    }

    fun isOccupied(): Boolean {
        // Counts a player busy from play() until release(), including while it is still preparing.
        return mediaPlayer!!.isPlaying || isOccupied
    }

    var task: TimerTask? = null
    private var timer: Timer? = null

    // fades the volume out during the last 100 ms of the note
    internal fun volumeChange(duration: Int, delay: Long) {
        val fadeDuration = 100
        mediaPlayer?.setVolume(1f, 1f)
        val volumeAnim = ObjectAnimator.ofFloat(1f, 0f)
        volumeAnim.interpolator = AccelerateInterpolator()
        volumeAnim.duration = fadeDuration.toLong()
        // With duration 2000 and delay 70, the fade starts 1970 ms after preparation and ends at
        // 2070, when the release timer fires.
        volumeAnim.startDelay = duration - fadeDuration + delay
        volumeAnim.addUpdateListener { animation ->
            val volume = animation.animatedValue as Float
            synchronized(this@BrainPlayer) {
                if (mediaPlayer?.isPlaying ?: false) {
                    mediaPlayer?.setVolume(volume, volume)
                }
            }
        }
        volumeAnim.start()
    }

    fun stop() {
        mediaPlayer?.stop()
    }
}
