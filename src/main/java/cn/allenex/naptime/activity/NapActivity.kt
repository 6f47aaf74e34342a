/*
 * Adds a summary of the nap alarm settings to the relax screen, plus a way to edit them. The
 * labels are filled from SettingManager when the views are built, and filled again when the alarm
 * settings screen returns.
 */
package cn.allenex.naptime.activity

import android.content.Intent
import android.view.View
import android.widget.TextView

import cn.allenex.naptime.setting.SettingManager

class NapActivity : V3RelaxActivity() {

    val REQ_CODE_ALARM = 1

    override fun initViews() {
        super.initViews()
        initAlarm()
    }

    private fun initAlarm() {
        val set = SettingManager.getInstance()
        val alarm_intelligent = findViewById<TextView>(cn.allenex.naptime.R.id.relax_alarm_intelligent)
        // Shows the open or closed text depending on the intelligent clock flag.
        alarm_intelligent.setText(if (set.clockIntelligent) getString(cn.allenex.naptime.R.string.relax_alarm_intelligent_open) else getString(cn.allenex.naptime.R.string.relax_alarm_intelligent_close))
        val alarm_normal = findViewById<TextView>(cn.allenex.naptime.R.id.relax_alarm_normal)
        // Shows the saved time when the normal clock is on, and the none text otherwise.
        alarm_normal.setText(if (set.clockNormal) set.clockNormalTime else getString(cn.allenex.naptime.R.string.relax_alarm_none))
    }

    fun onAlarmSet(view: View) {
        startActivityForResult(Intent(this@NapActivity, AlarmSetActivity::class.java), REQ_CODE_ALARM)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_CODE_ALARM) {
            initAlarm()
        }
    }
}
