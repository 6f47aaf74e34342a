/*
 * Drives a sleep session end to end under Robolectric: the tip screen's start button launches the
 * sleep screen, and that screen's two alarm labels are checked against SettingManager before and
 * after a round trip to the alarm settings screen. Before any activity starts, the test resets the
 * SettingManager singleton by reflection, binds a created MusicService and patches the telephony
 * shadow. Settings are changed while the alarm screen is notionally open and then only a cancelled
 * result is delivered, so the labels must be refreshed on any return, not just on RESULT_OK.
 */
package cn.allenex.naptime.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import cn.allenex.naptime.R
import cn.allenex.naptime.player.MusicService
import cn.allenex.naptime.setting.SettingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephonyManager

@RunWith(RobolectricTestRunner::class)
class SleepSessionTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Depth-first search of the view tree for the first Button whose text equals the given string;
     * it returns null when none matches, so callers use !! to fail at once when the button is
     * absent.
     */
    private fun button(v: View, text: String): View? = when {
        v is Button && v.text == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { button(v.getChildAt(it), text) }
        else -> null
    }

    private fun label(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun tipStartsSleepWhichShowsTheSleepAlarm() {
        // Nulls the static mInstance field before getInstance is called, so this test does not
        // reuse an instance that earlier tests configured.
        SettingManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        val set = SettingManager.getInstance()
        set.setSleepAlarm(true)
        set.setAlarmSleepTime("07:30")
        set.setAlarmSleepRange(20)
        // Registers the binder of a really created MusicService for that component, so a
        // bindService call from the sleep screen gets a connection instead of nothing.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java),
            Robolectric.buildService(MusicService::class.java).create().get().onBind(Intent()))
        // Android reports an idle line with an empty number; Robolectric's shadow keeps null, which the
        // activity's Kotlin listener rejects.
        ShadowTelephonyManager::class.java.getDeclaredField("incomingPhoneNumber").apply { isAccessible = true }
            .set(shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager), "")

        val tip = Robolectric.buildActivity(SleepTipActivity::class.java).setup().get()
        button(tip.window.decorView, tip.getString(R.string.ui_start_sleep))!!.performClick()
        // nextStartedActivity pops the launched intent; the same intent then builds SleepActivity,
        // so whatever the tip screen put on it reaches the sleep screen.
        val next = shadowOf(tip).nextStartedActivity
        assertEquals(SleepActivity::class.java.name, next.component!!.className)
        assertTrue(tip.isFinishing)

        val controller = Robolectric.buildActivity(SleepActivity::class.java, next).setup()
        val sleep = controller.get()
        // Runs work posted to the main looper so labels filled in after setup are set before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        // With the alarm on at 07:30 and a range of 20, the normal label shows the time and the
        // intelligent label reads as open.
        assertEquals("07:30", label(sleep, R.id.relax_alarm_normal))
        assertEquals(sleep.getString(R.string.sleep_alarm_intelligent_open), label(sleep, R.id.relax_alarm_intelligent))

        // Alarm settings changed and left by back: the labels follow.
        (sleep.findViewById<View>(R.id.relax_alarm_normal).parent as View).performClick()
        // The row holding the label launches the alarm screen for a result; that activity is never
        // built, only its intent is checked.
        val alarmSet = shadowOf(sleep).nextStartedActivityForResult
        assertEquals(AlarmSleepSetActivity::class.java.name, alarmSet.intent.component!!.className)
        // Settings are changed directly, standing in for edits made on the alarm screen, before
        // the cancelled result arrives.
        set.setSleepAlarm(false)
        set.setAlarmSleepRange(0)
        shadowOf(sleep).receiveResult(alarmSet.intent, Activity.RESULT_CANCELED, null)
        // Alarm off gives the none text, and range 0 gives the closed text.
        assertEquals(sleep.getString(R.string.relax_alarm_none), label(sleep, R.id.relax_alarm_normal))
        assertEquals(sleep.getString(R.string.sleep_alarm_intelligent_close), label(sleep, R.id.relax_alarm_intelligent))
        controller.pause().stop().destroy()
    }
}
