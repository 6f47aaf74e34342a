package cn.allenex.naptime.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives NapAlarmManager's broadcast and tells the listener that the alarm rings. */
class AlarmReceiver(private val listener: OnAlarmListener) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        listener.onAlarm()
    }

    interface OnAlarmListener {
        fun onAlarm()
    }
}
