package cn.allenex.naptime

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.widget.TextView
import cn.allenex.naptime.activity.MessageActivity
import cn.allenex.naptime.activity.SongsActivity
import cn.allenex.naptime.file.FileUtil
import cn.allenex.naptime.model.Music
import cn.allenex.naptime.persistence.MusicDownloadedDao
import cn.allenex.naptime.player.MusicProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.util.Date

/** Server messages newest first; downloaded songs play and are deleted after a confirmed swipe. */
@RunWith(RobolectricTestRunner::class)
class MessagesSongsTest : ServerTest() {
    private fun rows(list: RecyclerView, id: Int): List<String> {
        // Robolectric lays nothing out by itself; measuring and laying out at 1080×1920 makes the
        // list bind its visible rows as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    @Test
    fun messagesAreListedNewestFirst() {
        // Dated 30 days back and an hour ahead: 86400000 ms is one day and 3600000 ms one hour.
        server.addMessage("Old", "First news", Date(System.currentTimeMillis() - 86400000L * 30))
        server.addMessage("New", "Latest news", Date(System.currentTimeMillis() + 3600000))
        val activity = Robolectric.buildActivity(MessageActivity::class.java).setup().get()
        waitFor("messages") { activity.findViewById<View>(R.id.msgs_noresource).visibility == View.GONE }
        assertEquals(listOf("New", "Welcome", "Old"), rows(activity.findViewById(R.id.msg_recyclerview), R.id.message_title))
    }

    @Test
    fun downloadedSongsPlayAndSwipeDeletesAfterConfirm() {
        // Every source reports a 1000 ms duration, so the shadow media player can prepare and play
        // the files.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val service = bindMusicService()
        val base = "http://127.0.0.1:${server.port()}/media/tracks/"
        val dao = MusicDownloadedDao(app)
        listOf(Music(2, "Tide", base + "2.wav"), Music(3, "Shore", base + "3.wav")).forEach {
            dao.create(it)
            File(FileUtil.getMusicDir()).mkdirs()
            // Each song gets a small file named by its id, and the delete checked below must
            // remove it.
            File(FileUtil.getMusicDir(), "${it.musicID}.wav").writeBytes(byteArrayOf(1, 2))
        }
        val activity = Robolectric.buildActivity(SongsActivity::class.java).setup().get()
        idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.songs_noresource).visibility)
        val list = activity.findViewById<RecyclerView>(R.id.songs_recyclerview)
        assertEquals(listOf("Tide", "Shore"), rows(list, R.id.downloaded_name))

        // The second row is Shore, id 3.
        list.getChildAt(1).performClick()
        waitFor("Shore plays") { service.isPlaying }
        assertEquals(3, MusicProvider.getInstance().curMusic.musicID)

        val helper = list.getItemDecorationAt(0) as ItemTouchHelper
        // The swipe callback is read from the helper's private field so a swipe can be fired
        // without touch events.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").run { isAccessible = true; get(helper) } as ItemTouchHelper.Callback
        fun swipeAndAnswer(button: Int) {
            // Swiping row 0 (Tide) opens a confirm dialog; the given button answers it.
            callback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
        }
        // Cancel keeps both rows; confirm removes Tide from the table and deletes its file,
        // leaving Shore's.
        swipeAndAnswer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, dao.find().size)
        swipeAndAnswer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(3), dao.find().map { it.musicID })
        assertFalse(File(FileUtil.getMusicDir(), "2.wav").exists())
        assertTrue(File(FileUtil.getMusicDir(), "3.wav").exists())
        assertEquals(listOf("Shore"), rows(list, R.id.downloaded_name))
        // Bound again, the playing song (now the first row) keeps its mark.
        list.adapter!!.notifyDataSetChanged()
        rows(list, R.id.downloaded_name)
        // The playing mark must show on Shore's row after rebinding.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.downloaded_lottie).visibility)
    }
}
