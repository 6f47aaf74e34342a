/*
 * Follows the lab path from settings through the PIN screen to albums, pictures and a zoomable
 * image, with a NapServer stub on port 80 answering the app's requests. The test signs in a user,
 * turns the shake and music-order switches on, enters a wrong PIN and then one derived from the
 * user's id. Each next activity is built from the intent the previous one started. Lists are
 * waited for, then measured and laid out by hand so their rows exist to be clicked. The server is
 * stopped after each test.
 */
package cn.allenex.naptime.lab

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import cn.allenex.naptime.R
import cn.allenex.naptime.TestUtil.find
import cn.allenex.naptime.TestUtil.idle
import cn.allenex.naptime.TestUtil.waitFor
import cn.allenex.naptime.activity.LabActivity
import cn.allenex.naptime.activity.SettingActivity
import cn.allenex.naptime.setting.SettingManager
import com.andrognito.pinlockview.PinLockView
import com.bm.library.PhotoView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.NapServer
import stubs.server.SignIn

@RunWith(RobolectricTestRunner::class)
class LabTest {
    /**
     * A new server starts for each test, because JUnit builds a fresh instance per test; stop ends
     * it afterwards.
     */
    private val server = NapServer.start(80) // HaremHttp's fixed host, mapped to 127.0.0.1

    @After
    fun stop() = server.stop()

    /**
     * Taps one keypad Button per character, matched by its text; a missing key fails on !!.
     */
    private fun type(pin: PinLockView, keys: String) = keys.forEach { k ->
        find(pin, Button::class.java) { it.text == k.toString() }!!.performClick()
    }

    /**
     * Waits for the adapter count, then forces a 480 by 2000 layout so the RecyclerView has child
     * views at all.
     */
    private fun laidOut(list: RecyclerView, count: Int): RecyclerView {
        waitFor("$count items") { list.adapter!!.itemCount == count }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        return list
    }

    /** Settings -> lab (shake, music order, pin) -> albums from the server -> pictures -> one picture in a PhotoView. */
    @Test
    fun labPinOpensAlbumsPicturesAndImage() {
        val app = RuntimeEnvironment.getApplication()
        val user = SignIn.signIn(app, server, "Lab")
        // Both settings start off, so each switch click below turns one on.
        SettingManager.getInstance().apply { isShake = false; isMusicOrder = false }
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        find(setting.window.decorView, TextView::class.java) { it.text == setting.getString(R.string.setting_lab) }!!.performClick()
        val lab = Robolectric.buildActivity(LabActivity::class.java, shadowOf(setting).nextStartedActivity).setup().get()
        lab.findViewById<Switch>(R.id.lab_shake).performClick()
        lab.findViewById<Switch>(R.id.lab_music).performClick()
        assertTrue(SettingManager.getInstance().isShake && SettingManager.getInstance().isMusicOrder)
        val pin = lab.findViewById<PinLockView>(R.id.lab_lock_view)
        type(pin, "123456")
        // 123456 is rejected, so no activity starts.
        assertNull(shadowOf(lab).nextStartedActivity)
        // Six backspaces clear the wrong entry; the PIN is 1000000 minus the user id, so id 42
        // would give 999958.
        type(pin, "⌫".repeat(6) + (1000000 - user.id))
        val albums = Robolectric.buildActivity(AlbumActivity::class.java, shadowOf(lab).nextStartedActivity).setup().get()
        // Two albums are expected; the second album's image opens its pictures.
        val albumList = laidOut(albums.findViewById(R.id.home_list), 2)
        albumList.getChildAt(1).findViewById<View>(R.id.image).performClick()
        val toPictures = shadowOf(albums).nextStartedActivity
        val pictures = Robolectric.buildActivity(PictureActivity::class.java, toPictures).setup().get()
        laidOut(pictures.findViewById(R.id.home_list), 6).getChildAt(2).findViewById<View>(R.id.image).performClick()
        val toImage = shadowOf(pictures).nextStartedActivity
        // tmp_cnt carries the picture count, six, to the image screen.
        assertEquals(6, toImage.getIntExtra("tmp_cnt", 0))
        val image = Robolectric.buildActivity(ImageActivity::class.java, toImage).setup().visible().get()
        val pager = image.findViewById<ViewPager>(R.id.image_viewpager)
        // The pager opens at the tapped picture, index 2.
        assertEquals(2, pager.currentItem)
        // Idles the looper on each poll until some PhotoView in the pager has a drawable, meaning
        // the picture has loaded.
        waitFor("picture") { idle(); find(pager, PhotoView::class.java) { it.drawable != null } != null }
    }
}
