/*
 * Schedules one nap alarm with the system AlarmManager. All calls share one broadcast
 * PendingIntent (request code 0, ACTION, this package), which is how cancelAlarm reaches whatever
 * setAlarm scheduled. The context comes from Application.getInstance(), so Application.onCreate
 * must have run first.
 */
package cn.allenex.naptime.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import cn.allenex.naptime.Application
import java.util.Calendar

/**
 * Schedules the nap alarm: at the next HH:mm a broadcast with ACTION goes to the app, where
 * V3RelaxActivity's AlarmReceiver rings it. Setting a new time replaces the old one.
 */
class NapAlarmManager private constructor() {
    private val context: Context = Application.getInstance()
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val operation = PendingIntent.getBroadcast(
        context, 0, Intent(ACTION).setPackage(context.packageName),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    fun setAlarm(hour: Int, minute: Int) {
        val time = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // A time not later than now moves to the next day: at 14:30, a call for 14:00 or for
            // 14:30 rings at that time tomorrow.
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }.timeInMillis
        // From Android 12 on, exact alarms need the user's permission; without it the inexact
        // set() is used, and the system may delay the alarm.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, operation)
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, operation)
        }
    }

    fun cancelAlarm() {
        alarmManager.cancel(operation)
    }

    companion object {
        const val ACTION = "naptime.alarm.ALARMING"
        private var mInstance: NapAlarmManager? = null

        /**
         * Synchronized, so two threads cannot each build a manager.
         */
        @Synchronized
        fun getInstance(): NapAlarmManager {
            if (mInstance == null) mInstance = NapAlarmManager()
            return mInstance!!
        }
    }
}
