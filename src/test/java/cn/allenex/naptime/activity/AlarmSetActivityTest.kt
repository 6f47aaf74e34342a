/*
 * Drives the nap alarm screen and the sleep alarm screen, then checks the results through
 * SettingManager and the shadow AlarmManager. Settings are written before each activity is built,
 * because the screens read them during setup. assertAlarmAt checks three things about the next
 * scheduled alarm: its intent action, its local hour and minute, and that it lies in the future.
 * Each test starts from a cleared NapAlarmManager singleton.
 */
package cn.allenex.naptime.activity

import android.app.AlarmManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import cn.allenex.naptime.R
import cn.allenex.naptime.TestUtil.idle
import cn.allenex.naptime.TestUtil.reset
import cn.allenex.naptime.alarm.NapAlarmManager
import cn.allenex.naptime.setting.SettingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlarmSetActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so the shadow is looked up again on every use.
     */
    private val alarms: ShadowAlarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun fresh() = reset(NapAlarmManager::class.java, "mInstance")

    /**
     * Fails with a NullPointerException if no alarm is pending. Because of the future check, at
     * 14:00 an alarm for 13:00 must already be set for a later day.
     */
    private fun assertAlarmAt(hour: Int, minute: Int) {
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(NapAlarmManager.ACTION, shadowOf(alarm.operation).savedIntent.action)
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(listOf(hour, minute), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
        assertTrue(alarm.triggerAtMs > System.currentTimeMillis())
    }

    /** Nap: the normal switch schedules the alarm (13:00 by default, then the picked time), off cancels it; the intelligent switch is stored. */
    @Test
    fun napAlarmSchedulesAndIntelligentSwitchIsStored() {
        // The normal alarm starts off with an empty stored time, so switching it on falls back to
        // 13:00. The intelligent switch starts on, so the later click turns it off.
        SettingManager.getInstance().apply { clockNormal = false; clockNormalTime = ""; clockIntelligent = true }
        val a = Robolectric.buildActivity(AlarmSetActivity::class.java).setup().get()
        val normal = a.findViewById<Switch>(R.id.clock_normal_switch)
        assertNull(alarms.nextScheduledAlarm)
        normal.performClick()
        assertAlarmAt(13, 0)
        assertEquals("13:00", a.findViewById<TextView>(R.id.clock_normal_time).text.toString())
        // Setting the picker's hour and minute reschedules at once, with no confirm step. The time
        // is stored zero-padded, as 06:45.
        a.findViewById<TimePicker>(R.id.alarm_set_timepicker).apply { hour = 6; minute = 45 }
        assertAlarmAt(6, 45)
        assertEquals("06:45", SettingManager.getInstance().clockNormalTime)
        // A second click turns the switch off, which cancels the pending alarm and clears
        // clockNormal.
        normal.performClick()
        assertNull(alarms.nextScheduledAlarm)
        assertFalse(SettingManager.getInstance().clockNormal)
        val intelligent = a.findViewById<Switch>(R.id.clock_intelligent_switch)
        // Turning the intelligent switch off stores false at once and opens a dialog. That
        // dialog's negative button turns the switch back on and stores true again.
        intelligent.performClick()
        idle()
        assertFalse(SettingManager.getInstance().clockIntelligent)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(intelligent.isChecked)
        assertTrue(SettingManager.getInstance().clockIntelligent)
    }

    /** Sleep: the stored alarm falls back to 8:00, and the wake range dialog stores the range and shows its label. */
    @Test
    fun sleepAlarmAndWakeRange() {
        // The stored sleep time is empty and the range is 0. On setup the screen therefore
        // schedules 08:00 and labels the range with nap_conn_close.
        SettingManager.getInstance().apply { sleepAlarm = true; alarmSleepTime = ""; alarmSleepRange = 0 }
        val a = Robolectric.buildActivity(AlarmSleepSetActivity::class.java).setup().get()
        assertAlarmAt(8, 0)
        val label = a.findViewById<TextView>(R.id.sleep_alarm_range_text)
        assertEquals(a.getString(R.string.nap_conn_close), label.text.toString())
        a.findViewById<View>(R.id.sleep_alarm_intell_layout).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        idle()
        assertEquals(20, SettingManager.getInstance().alarmSleepRange)
        assertEquals("20min", label.text.toString())
    }
}
