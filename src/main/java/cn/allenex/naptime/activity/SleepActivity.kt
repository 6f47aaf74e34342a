/*
 * Sleep version of the relax screen, which sets the sleep background image and shows the sleep
 * alarm settings. onAlarmSet opens the sleep alarm editor for a result. Any return with
 * REQ_CODE_ALARM rereads the settings, so the labels match what was saved.
 */
package cn.allenex.naptime.activity

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.allenex.naptime.setting.SettingManager

class SleepActivity : V3RelaxActivity() {

    val REQ_CODE_ALARM = 1

    override fun initViews() {
        super.initViews()
        initBackground()
        initAlarm()
    }

    fun initBackground() {
        val image = findViewById<ImageView>(cn.allenex.naptime.R.id.relax_background)
        image.setImageResource(cn.allenex.naptime.R.mipmap.pic_relax_sleep_background)
    }

    private fun initAlarm() {
        val set = SettingManager.getInstance()
        val alarm_intelligent =
            findViewById<TextView>(cn.allenex.naptime.R.id.relax_alarm_intelligent)
        // Any nonzero alarmSleepRange counts as the intelligent alarm being on, and 0 counts as
        // off.
        alarm_intelligent.setText(
            if (set.alarmSleepRange != 0) getString(cn.allenex.naptime.R.string.sleep_alarm_intelligent_open) else getString(
                cn.allenex.naptime.R.string.sleep_alarm_intelligent_close
            )
        )
        val alarm_normal = findViewById<TextView>(cn.allenex.naptime.R.id.relax_alarm_normal)
        // With the sleep alarm off, the none text replaces the stored time.
        alarm_normal.setText(
            if (set.sleepAlarm) set.alarmSleepTime else getString(
                cn.allenex.naptime.R.string.relax_alarm_none
            )
        )
    }

    fun onAlarmSet(view: View) {
        startActivityForResult(
            Intent(this@SleepActivity, AlarmSleepSetActivity::class.java),
            REQ_CODE_ALARM
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked, so the labels refresh even when the editor was
        // cancelled.
        if (requestCode == REQ_CODE_ALARM) {
            initAlarm()
        }
    }
}
