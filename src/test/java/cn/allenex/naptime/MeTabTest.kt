/*
 * Checks the Me tab of the home screen for a signed-in user: the name, the counts read from the
 * local download and like tables, the unread-message dot, and which page each row opens. It then
 * switches the server region and resumes the screen. In that region the e-mail verification panel
 * must show and the download row must hide.
 */
package cn.allenex.naptime

import android.view.View
import android.widget.TextView
import cn.allenex.naptime.activity.AboutActivity
import cn.allenex.naptime.activity.HomeActivity
import cn.allenex.naptime.activity.MessageActivity
import cn.allenex.naptime.activity.SettingActivity
import cn.allenex.naptime.activity.WebActivity
import cn.allenex.naptime.model.Music
import cn.allenex.naptime.persistence.MusicDownloadedDao
import cn.allenex.naptime.persistence.MusicLikeDao
import cn.allenex.naptime.setting.SettingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The Me tab shows the user, verification panel, unread dot and counts, and opens its pages. */
@RunWith(RobolectricTestRunner::class)
class MeTabTest : ServerTest() {
    @Test
    fun showsUserStateAndOpensPages() {
        // Two downloads and one like give the counts "2" and "1" checked below.
        MusicDownloadedDao(app).apply { create(Music(2, "Tide", "a")); create(Music(3, "Shore", "b")) }
        MusicLikeDao(app).create(Music(2, "Tide", "a"))
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // the start fetches the server's messages; the dot shows on the next resume
        waitFor("messages checked") { SettingManager.getInstance().isMessageUnread }
        // The dot is only shown on resume, so a pause and resume follow the message fetch.
        controller.pause().resume()
        val home = controller.get()
        fun view(id: Int) = home.findViewById<View>(id)
        fun text(id: Int) = home.findViewById<TextView>(id).text.toString()
        assertEquals("Tess", text(R.id.me_username))
        // In the default region the verification panel stays hidden.
        assertEquals(View.GONE, view(R.id.me_bind).visibility)
        assertEquals(View.VISIBLE, view(R.id.me_msg_point).visibility)
        assertEquals("2", text(R.id.me_download_num))
        assertEquals("1", text(R.id.me_like_num))

        fun opens(id: Int, cls: Class<*>) = shadowOf(app).run {
            // Cleared first so the intent read is the one this click started.
            clearNextStartedActivities()
            view(id).performClick()
            nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }
        }
        assertEquals("https://shop.example/", opens(R.id.me_market, WebActivity::class.java).getStringExtra("url"))
        assertEquals("https://help-cn.example/", opens(R.id.me_help, WebActivity::class.java).getStringExtra("url"))
        opens(R.id.me_about, AboutActivity::class.java)
        opens(R.id.me_setting, SettingActivity::class.java)
        opens(R.id.me_msg, MessageActivity::class.java)
        view(R.id.me_feedback).performClick()
        // Feedback is checked through the log line written under the Instabug tag, which names the
        // user and e-mail.
        assertTrue(ShadowLog.getLogsForTag("Instabug").any { it.msg == "invoke NEW_FEEDBACK for Tess <tess@nap.test>" })

        // Outside the mainland the e-mail must be verified; the message dot was cleared by opening messages.
        SettingManager.getInstance().setServerName("us")
        // The region change takes effect on the next resume.
        controller.pause().resume()
        assertEquals(View.INVISIBLE, view(R.id.me_msg_point).visibility)
        assertEquals(View.VISIBLE, view(R.id.me_bind).visibility)
        assertEquals(home.getString(R.string.set_tip_not_verified_us), text(R.id.me_bind_name))
        assertEquals(View.GONE, view(R.id.me_download).visibility)
    }
}
