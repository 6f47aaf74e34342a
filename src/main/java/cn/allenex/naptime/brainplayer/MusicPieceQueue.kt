/*
 * Plays a FIFO queue of MusicPieces, where each piece is a set of note commands sounded together
 * through BrainPlayerManager. play() activates the queue and plays the head piece. If more pieces
 * remain, each piece arms a one-shot Timer for its own duration that plays the next, so pieces
 * chain back to back. push() appends pieces only while the queue is active and restarts the chain
 * on a HandlerThread when the queue was empty. stop() deactivates the queue, empties it, stops all
 * players and quits the thread.
 */
package cn.allenex.naptime.brainplayer

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import cn.allenex.naptime.Application
import com.allenex.hardware.jni.MusicPiece
import com.orhanobut.logger.Logger
import java.util.Timer
import java.util.TimerTask

class MusicPieceQueue(val context: Context) {
    private val musicPieces = mutableListOf<MusicPiece>()
    private var isActive = false
    private val handlerThread = HandlerThread("brainmusic_thread").apply {
        start()
    }
    private val handler = Handler(handlerThread.looper)
    @Synchronized
    fun push(list: List<MusicPiece>) {
        if (isActive) {
            // The chain breaks only when the queue runs dry, because the last piece schedules no
            // timer; while the queue is non-empty, a timer is already pending.
            val isNeedStart = musicPieces.isEmpty()
            musicPieces.addAll(list)
            if (isNeedStart && musicPieces.isNotEmpty()){
                handler.post {
                    playMusic()
                }
            }
        }
    }

    fun play() {
        isActive = true
        playMusic()
    }

    private fun playMusic(){
        val piece = pop()
        piece?.also {
            if(!isActive){
                return
            }
            if(musicPieces.isNotEmpty()){
                val chainTimer = Timer()
                chainTimer.schedule(object :TimerTask(){
                    override fun run() {
                        // Ends its own thread once it has run.
                        chainTimer.cancel()
                        Logger.d("duration = ${it.duration}")
                        playMusic()
                    }

                },piece.duration.toLong())
            }
            for (noteCommand in piece.noteCommands) {
                BrainPlayerManager.instance.play(getPathByIndex(Application.getInstance(), noteCommand.getInstrument(), noteCommand.pitch), noteCommand.duration)
            }
        }
    }

    fun stop() {
        isActive = false
        clear()
        BrainPlayerManager.instance.stop()
        handlerThread.quit()
    }

    @Synchronized
    private fun pop(): MusicPiece? {
        if (musicPieces.isEmpty()) {
            return null
        }
        var musicPiece = musicPieces[0]
        musicPieces.removeAt(0)
        return musicPiece
    }

    @Synchronized
    fun clear(){
        musicPieces.clear()
    }
}
