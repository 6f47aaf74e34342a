/*
 * Runs the lock screen against a bound MusicService and the track list held by MusicProvider. It
 * checks the title and channel labels, liking, the next button, a double-click from a USB
 * headband, and the slide that unlocks. ShadowMediaPlayer reports every source as 1000 ms long,
 * with no preparation delay, so tracks can be prepared without files. The last part finds the
 * screen's clock thread by its stack frames and checks that destroying the activity ends that
 * thread.
 */
package cn.allenex.naptime.activity

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import cn.allenex.naptime.R
import cn.allenex.naptime.TestUtil.idle
import cn.allenex.naptime.TestUtil.reset
import cn.allenex.naptime.TestUtil.waitFor
import cn.allenex.naptime.bindMusicService
import cn.allenex.naptime.model.Music
import cn.allenex.naptime.persistence.MusicLikeDao
import cn.allenex.naptime.player.MusicProvider
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.view.LockView
import com.allenex.hardware.hardware.UsbConnManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.device.UsbHeadband
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Title, like, next, USB double-click, snap-back and slide to unlock. */
    @Test
    fun showsTrackLikesNextAndUnlocks() {
        reset(UsbConnManager::class.java, "mInstance")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        bindMusicService(app)
        // Channel mode rather than brain music, so the channel label shows Classical.
        SettingManager.getInstance().relaxModeIsBrainMusic = false
        SettingManager.getInstance().setChannel(5, "Classical")
        // like while only background sound plays (no current music): nothing is liked
        MusicProvider.getInstance().setMusic(null)
        Robolectric.buildActivity(LockActivity::class.java).setup().get().findViewById<android.view.View>(R.id.lock_like).performClick()
        assertTrue(MusicLikeDao(app).find().isEmpty())
        // Track ids are 701 to 703. next() moves from no current track to Track 1.
        MusicProvider.getInstance().setMusics((1..3).map { Music(700 + it, "Track $it", "/storage/music/$it.mp3") })
        MusicProvider.getInstance().next()
        val lock = Robolectric.buildActivity(LockActivity::class.java).setup().visible().get()
        fun title() = lock.findViewById<TextView>(R.id.lock_musicname).text.toString()
        assertEquals("Track 1", title())
        assertEquals("Classical", lock.findViewById<TextView>(R.id.lock_channel).text.toString())
        val view = lock.findViewById<LockView>(R.id.lock_view)
        // Liking marks the view and stores id 701. Next then shows Track 2, and the like mark
        // clears because Track 2 has not been liked.
        lock.findViewById<android.view.View>(R.id.lock_like).performClick()
        idle()
        assertTrue(view.isLike)
        assertTrue(MusicLikeDao(app).find().any { it.musicID == 701 })
        lock.findViewById<android.view.View>(R.id.lock_next).performClick()
        idle()
        assertEquals("Track 2", title())
        assertFalse(view.isLike)
        // the session moves the track on a double-click; the lock screen follows it
        val band = UsbHeadband.attach(app)
        try {
            // The manager enumerates the attached headband before the double-click is sent. detach
            // runs in finally, so a timeout does not leave the headband attached.
            UsbConnManager.getInstance(app).enumDevice()
            MusicProvider.getInstance().next()
            band.doubleClickPlay()
            waitFor("title after double-click") { title() == "Track 3" }
        } finally {
            band.detach()
        }
        // A slide of a quarter of the width snaps back and keeps the screen open. A slide of three
        // quarters finishes it.
        val w = view.width.toFloat()
        drag(view, w / 4)
        assertFalse(lock.isFinishing)
        drag(view, w * 3 / 4)
        assertTrue(lock.isFinishing)

        // A lock screen closed without an unlock stops its clock too.
        fun clocks() = Thread.getAllStackTraces().keys.filter { t -> t.stackTrace.any { it.className.endsWith("LockView\$TimerRunnable") } }
        // Threads that are running LockView's TimerRunnable. Subtracting the set taken earlier
        // leaves only the new screen's clock.
        val before = clocks()
        val closed = Robolectric.buildActivity(LockActivity::class.java).setup().visible()
        waitFor("its clock") { (clocks() - before).isNotEmpty() }
        val clock = (clocks() - before).first()
        // Pausing, stopping and destroying without an unlock must let that thread end.
        closed.pause().stop().destroy()
        waitFor("clock stopped") { !clock.isAlive }
    }

    /**
     * Sends a down event at x=1, then a move and an up at 1+dx, all with the same timestamp. Then
     * it runs 300 ms of main-looper time so any work the gesture posted has run.
     */
    private fun drag(view: LockView, dx: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_MOVE to 1f + dx, MotionEvent.ACTION_UP to 1f + dx)) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 1f, 0))
        }
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS)
    }
}
