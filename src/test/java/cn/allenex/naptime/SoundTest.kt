package cn.allenex.naptime

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import cn.allenex.naptime.activity.SoundActivity
import cn.allenex.naptime.model.Music
import cn.allenex.naptime.model.PlayMode
import cn.allenex.naptime.persistence.MusicLikeDao
import cn.allenex.naptime.player.MusicProvider
import cn.allenex.naptime.player.NoiseProvider
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.utils.NoiseUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** Channels from the server, noise, play mode and timer dialogs, play/pause, next, like and the liked channel. */
@RunWith(RobolectricTestRunner::class)
class SoundTest : ServerTest() {
    private fun dialogPick(which: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicks the item at the given position in the newest dialog's list; the pick must close
        // the dialog.
        dialog.listView.performItemClick(null, which, 0)
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun channelNoiseModeTimerPlayNextLikeAndLikedChannel() {
        // Every source reports 1000 ms, letting the shadow player prepare.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val service = bindMusicService()
        // In this mode the picked noise becomes current; the only-music mode chosen below clears
        // it.
        SettingManager.getInstance().playMode = PlayMode.TOGETHER.value
        val sound = Robolectric.buildActivity(SoundActivity::class.java).setup().get()
        idle()
        val grid = sound.findViewById<GridView>(R.id.music_listview)
        // Waits until the grid holds the two channels the server returns.
        waitFor("channels") { grid.adapter.count == 2 }

        grid.performItemClick(null, 0, 0)
        // The first grid item stores channel id 1; play then starts its first track, Tide (id 2).
        assertEquals(1, SettingManager.getInstance().channelId)
        val fab = sound.findViewById<View>(R.id.sound_fab)
        val title = sound.findViewById<TextView>(R.id.music_name)
        fab.performClick()
        waitFor("Piano plays") { title.text == "Tide" && service.isPlaying }
        assertEquals(2, MusicProvider.getInstance().curMusic.musicID)

        val noises = sound.findViewById<ListView>(R.id.noise_listview)
        // getView builds the third noise row, whose click stores noise id 2 and makes that noise
        // current.
        noises.adapter.getView(2, null, noises).performClick()
        assertEquals(2, SettingManager.getInstance().noiseId)
        assertEquals(NoiseUtil.getNoiseById(app, 2).path, NoiseProvider.getInstance().curNoise.path)

        sound.onTimer(fab)
        // Timer item 1 is picked only to check that the dialog closes.
        dialogPick(1)
        sound.onMode(fab)
        dialogPick(PlayMode.ONLY_MUSIC.value)
        assertEquals(PlayMode.ONLY_MUSIC.value, SettingManager.getInstance().playMode)
        assertNull(NoiseProvider.getInstance().curNoise)

        // The button toggles: the first click pauses, the second resumes.
        fab.performClick()
        idle()
        assertFalse(service.isPlaying)
        fab.performClick()
        waitFor("resumes") { service.isPlaying }

        sound.findViewById<View>(R.id.sound_next).performClick()
        waitFor("next") { title.text == "Shore" }
        val like = sound.findViewById<View>(R.id.sound_like)
        like.performClick()
        // Each tap toggles the like on the server and in the local table.
        waitFor("like on server") { server.likes(account.id) == setOf(3) }
        assertEquals(listOf(3), MusicLikeDao(app).find().map { it.musicID })
        like.performClick()
        waitFor("unlike on server") { server.likes(account.id).isEmpty() }
        assertTrue(MusicLikeDao(app).find().isEmpty())

        like.performClick()
        waitFor("liked again") { server.likes(account.id) == setOf(3) }
        sound.findViewById<View>(R.id.sound_next).performClick()
        waitFor("next") { title.text == "Deep blue" }
        // The liked row switches to channel -2, whose list holds only the liked track, Shore.
        sound.findViewById<View>(R.id.music_like_layout).performClick()
        assertEquals(-2, SettingManager.getInstance().channelId)
        waitFor("liked channel plays") { title.text == "Shore" && service.isPlaying }
        assertEquals(listOf(3), MusicProvider.getInstance().musics.map { it.musicID })

        // Paused, then stopped: play loads the next track instead of resuming the stopped one.
        service.pause()
        service.stopMusic()
        // setMusics swaps in a one-track list, so Tide is the track that play must load.
        MusicProvider.getInstance().setMusics(listOf(Music(2, "Tide", "http://127.0.0.1:${server.port()}/media/tracks/2.wav")))
        service.playMusic()
        waitFor("next track after a stop") { MusicProvider.getInstance().curMusic?.title == "Tide" && service.isPlaying }
    }

    /** The channels can be answered after the screen is left. */
    @Test
    fun channelsAnsweredAfterLeavingAreDropped() {
        // The service is bound as the host would bind it, before the screen is built.
        bindMusicService()
        val thrown = TestUtil.uncaught {
            synchronized(server) { // the server answers once the screen is gone
                Robolectric.buildActivity(SoundActivity::class.java).setup().pause().stop().destroy()
            }
            // Waits for the answers held back by the lock; the throwables collected meanwhile must
            // be none.
            TestUtil.waitForAnswers()
        }
        assertEquals(emptyList<Throwable>(), thrown)
    }
}
