/*
 * Lets the user configure the sleep alarm: a blurred background, a toolbar with up navigation, an
 * on/off switch, a 24-hour time picker and a wake range choice. The saved state lives in
 * SettingManager (alarmSleepTime, sleepAlarm, alarmSleepRange), and scheduling goes through
 * NapAlarmManager. onCreate must inflate the layout before the init calls, because each one looks
 * up views. Turning the switch on loads the saved time into the picker. Only after that does it
 * attach the listener that saves the time and reschedules the alarm on each change.
 */
package cn.allenex.naptime.activity

import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker

import cn.allenex.naptime.R
import cn.allenex.naptime.alarm.NapAlarmManager
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.utils.BlurUtil

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AlarmSleepSetActivity : BaseToolbarActivity() {
    /**
     * Label showing the saved alarm time. It is assigned in initNormalAlarm before initAlarmState
     * runs, and initAlarmState and the picker listener dereference it with !!.
     */
    private var mNormalTime: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFullScreenDisplay()
        setContentView(R.layout.activity_alarm_sleep_set)
        // Runs after setContentView so the ImageView exists; the decoded image is blurred with
        // radius 25 before it is shown.
        initBackground()
        initToolBar()
        initViews()

    }

    private fun initToolBar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.title = getString(R.string.clock_title)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun initBackground() {
            val bmp = BitmapFactory.decodeResource(resources, R.mipmap.pic_relax_sleep_background)
            val outBmp = BlurUtil().rsBlur(this,bmp,25)
            val main = findViewById<View>(R.id.alarm_background) as ImageView
            main.setImageBitmap(outBmp)
    }

    private fun initViews() {
        initNormalAlarm()
        initTimePicker()
        initSleepAlarmRange()
    }



    private fun initTimePicker() {
        val mTimePicker = findViewById<View>(R.id.alarm_set_timepicker) as TimePicker
        mTimePicker.setIs24HourView(true)
    }


    /**
     * Cancel sets the given switch back to checked; confirm changes nothing.
     */
    private fun showDialog(intelligentSwitch: Switch) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.clock_intelligent_close_title))
            .setMessage(getString(R.string.clock_intelligent_close_msg))
            .setNegativeButton(getString(R.string.clock_cancel)) { dialog, which ->
                intelligentSwitch.isChecked = true
            }
            .setPositiveButton(getString(R.string.clock_confirm)) { dialog, which ->

            }
            .create()
        dialog.show()
    }

    private fun initNormalAlarm() {
        val normalSwitch = findViewById<View>(R.id.clock_normal_switch) as Switch
        mNormalTime = findViewById<View>(R.id.clock_normal_time) as TextView
        mNormalTime!!.setText(SettingManager.getInstance().alarmSleepTime)
        normalSwitch.setChecked(SettingManager.getInstance().sleepAlarm)
        // Applies the stored on/off state once at startup, so the rows' visibility and the
        // scheduled alarm match the saved setting before any user action.
        initAlarmState(normalSwitch.isChecked)
        normalSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            initAlarmState(isChecked)
        }
    }

    /**
     * When off, hides the time and range rows and cancels the alarm. When on, shows the rows,
     * falls back to "8:00" if no time is stored, syncs the picker and schedules the alarm. The
     * switch state is stored in both cases.
     */
    private fun initAlarmState(isChecked: Boolean) {
        if (!isChecked) {
            findViewById<View>(R.id.clock_normal_time_layout).visibility = View.GONE
            findViewById<View>(R.id.sleep_alarm_intell_layout).visibility = View.GONE
            NapAlarmManager.getInstance().cancelAlarm()
        } else {
            findViewById<View>(R.id.clock_normal_time_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.sleep_alarm_intell_layout).visibility = View.VISIBLE
            var simpleDateFormat = SimpleDateFormat("HH:mm")
            try {
                var setSleepTime = SettingManager.getInstance().alarmSleepTime
                // With "HH:mm", "8:00" parses as hour 8, minute 0, so the fallback schedules 8:00.
                if (setSleepTime == "") {
                    setSleepTime = "8:00"
                    SettingManager.getInstance().alarmSleepTime = setSleepTime
                    mNormalTime!!.setText(setSleepTime)
                }
                var parseDate = simpleDateFormat.parse(setSleepTime)
                setTime(setSleepTime)
                // If parsing throws, setTime and setAlarm are skipped, but sleepAlarm below is
                // still saved as true.
                NapAlarmManager.getInstance().setAlarm(parseDate.hours, parseDate.minutes)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        SettingManager.getInstance().sleepAlarm = isChecked
    }

    /**
     * Sets the picker's hour and minute before attaching the listener, so this first sync does not
     * resave or reschedule.
     */
    private fun setTime(time: String) {
        val mTimePicker = findViewById<View>(R.id.alarm_set_timepicker) as TimePicker
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        val dateTime = sdf.parse(time)
        val calendar = Calendar.getInstance()
        calendar.time = dateTime
        mTimePicker.currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        mTimePicker.currentMinute = calendar.get(Calendar.MINUTE)
        mTimePicker.setOnTimeChangedListener { view, hourOfDay, minute ->
            val formatTime = String.format("%02d:%02d", hourOfDay, minute)
            mNormalTime!!.setText(formatTime)
            SettingManager.getInstance().alarmSleepTime = formatTime
            NapAlarmManager.getInstance().setAlarm(hourOfDay, minute)
        }
    }

    fun onSleepAlarmRange(view: View) {
        showSleepAlarmRangeDialog()
    }

    /**
     * A stored 0 shows the close text; any other value is shown in minutes, e.g. 20 gives "20min".
     */
    fun initSleepAlarmRange() {
        val choice = SettingManager.getInstance().alarmSleepRange
        if (choice == 0) {
            findViewById<TextView>(R.id.sleep_alarm_range_text).text =
                getString(R.string.nap_conn_close)
        } else {
            findViewById<TextView>(R.id.sleep_alarm_range_text).text = "${choice}min"
        }
    }

    private fun showSleepAlarmRangeDialog() {
        // Index 0 is the close option, and indexes 1 to 3 are 10, 20 and 30 minutes.
        var awakeRange = arrayOf<CharSequence>(
            getString(R.string.nap_conn_close), "10min", "20min", "30min"
        )
        // The option index maps to the stored range in steps of 10 minutes
        var dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.sleep_alarm_awake))
            .setSingleChoiceItems(
                awakeRange,
                SettingManager.getInstance().alarmSleepRange / 10
            ) { dialog, which ->
                SettingManager.getInstance().alarmSleepRange = 10 * which
                // Refreshes the label right after saving, so choosing "20min" (index 2) stores 20
                // and shows "20min".
                initSleepAlarmRange()
                dialog.dismiss()
            }.create()
        dialog.show()
    }
}
