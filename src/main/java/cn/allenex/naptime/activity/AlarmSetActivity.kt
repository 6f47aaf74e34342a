/*
 * Configures the nap alarm on a screen with a blurred background, an up-navigating toolbar, an
 * intelligent-alarm switch, and a normal alarm set with a 24-hour time picker. Switch states and
 * the HH:mm time are read from SettingManager and written back to it, and each change to the
 * normal alarm is passed to NapAlarmManager to set or cancel it. onCreate sets the layout before
 * the init methods because each looks up views by id. Turning the normal alarm on fills in a
 * default time if none is stored, then wires the picker so later edits persist and reschedule.
 */
package cn.allenex.naptime.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker

import cn.allenex.naptime.R
import cn.allenex.naptime.alarm.NapAlarmManager
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.utils.BlurUtil
import cn.allenex.naptime.utils.SpanStringUtils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AlarmSetActivity : BaseToolbarActivity() {
    /**
     * Label that shows the normal alarm time; it is assigned in initNormalAlarm before
     * initAlarmState or the picker listener dereference it with !!.
     */
    private var mNormalTime: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFullScreenDisplay()
        setContentView(R.layout.activity_alarm_set)
        initBackground()
        initToolBar()
        initViews()
    }

    private fun initToolBar() {
        val toolbar = this.findViewById(R.id.toolbar) as Toolbar
        toolbar.title = getString(R.string.clock_title)
        setSupportActionBar(toolbar)
        // The !! holds because setSupportActionBar was just given a toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun initBackground() {
        var bitmap = BitmapFactory.decodeResource(resources,R.mipmap.pic_relax_nap_background)
        val blurBitmap = BlurUtil().rsBlur(this, bitmap, 25)
        (this.findViewById(R.id.alarm_background) as ImageView).setImageBitmap(blurBitmap)
    }

    private fun initViews() {
        initIntelligentAlarm()
        initNormalAlarm()
        initTimePicker()
    }

    private fun initTimePicker() {
        val timePicker:TimePicker = findViewById(R.id.alarm_set_timepicker) as TimePicker
        timePicker.setIs24HourView(true)
    }

    private fun initIntelligentAlarm() {
        val intelligentDescription = (this.findViewById(R.id.clock_intelligent_description) as TextView)
        val totalStr = getString(R.string.clock_intelligent_description)
        val spanStr = getString(R.string.clock_intelligent_description_span)
        intelligentDescription.setText(SpanStringUtils.getSettingText(totalStr, spanStr, resources.getColor(R.color.colorPrimary)) {
            startActivity(Intent(this@AlarmSetActivity, IntelligentDescriptionActivity::class.java))
        })
        intelligentDescription.setMovementMethod(LinkMovementMethod.getInstance())
        val intelligentSwitch: Switch = findViewById(R.id.clock_intelligent_switch) as Switch
        intelligentSwitch.setChecked(SettingManager.getInstance().getClockIntelligent())
        // Turning the switch off stores false at once and opens a confirmation; cancel re-checks
        // the switch, which fires this listener again and stores true.
        intelligentSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (!isChecked) {
                showDialog(intelligentSwitch)
            }
            SettingManager.getInstance().setClockIntelligent(isChecked)
        }
    }

    /**
     * The positive button does nothing, so confirming keeps the off state already stored by the
     * listener.
     */
    private fun showDialog(intelligentSwitch: Switch) {
        val alertDialog: AlertDialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.clock_intelligent_close_title))
                .setMessage(getString(R.string.clock_intelligent_close_msg))
                .setNegativeButton(getString(R.string.clock_cancel), { dialog, which ->
                    intelligentSwitch.setChecked(true)
                })
                .setPositiveButton(getString(R.string.clock_confirm), { dialog, which ->

                })
                .create()
        alertDialog.show()
    }

    private fun initNormalAlarm() {
        val normalSwitch: Switch = findViewById(R.id.clock_normal_switch) as Switch
        mNormalTime = findViewById(R.id.clock_normal_time) as TextView
        mNormalTime!!.text = SettingManager.getInstance().getClockNormalTime()
        normalSwitch.setChecked(SettingManager.getInstance().getClockNormal())
        // Applies the stored state once at startup, which also schedules or cancels the alarm and
        // rewrites the stored flag.
        initAlarmState(normalSwitch.isChecked())
        normalSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
            initAlarmState(isChecked)
        }
    }

    /**
     * Off hides the time row and cancels the alarm, while on shows it, parses the stored time,
     * moves the picker and schedules the alarm. Either way, the switch state is saved last.
     */
    private fun initAlarmState(isChecked: Boolean) {
        if (!isChecked) {
            findViewById<View>(R.id.clock_normal_time_layout).visibility = View.GONE
            NapAlarmManager.getInstance().cancelAlarm()
        } else {
            findViewById<View>(R.id.clock_normal_time_layout).visibility = View.VISIBLE
            val simpleDateFormat = SimpleDateFormat("HH:mm")
            try {
                var time = SettingManager.getInstance().getClockNormalTime()
                // With no stored time, 13:00 is saved and shown, so the parse below gets a valid
                // string.
                if (time == "") {
                    time = "13:00"
                    SettingManager.getInstance().setClockNormalTime(time)
                    mNormalTime!!.text = time
                }
                // Parsing "13:00" yields a Date whose hours and minutes are 13 and 0, which go to
                // setAlarm.
                val date = simpleDateFormat.parse(time)
                setTime(time)
                NapAlarmManager.getInstance().setAlarm(date.hours, date.minutes)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        SettingManager.getInstance().setClockNormal(isChecked)
    }

    /**
     * The listener is attached after the picker is positioned, so on the first call setting the
     * hour and minute triggers no save.
     */
    private fun setTime(time: String) {
        var timePicker: TimePicker = findViewById(R.id.alarm_set_timepicker) as TimePicker
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        val date = sdf.parse(time)
        val calendar = Calendar.getInstance()
        calendar.time = date
        timePicker.currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        timePicker.currentMinute = calendar.get(Calendar.MINUTE)
        timePicker.setOnTimeChangedListener { view, hourOfDay, minute ->
            val formatTime=String.format("%02d:%02d",hourOfDay,minute)
            mNormalTime!!.setText(formatTime)
            SettingManager.getInstance().setClockNormalTime(formatTime)
            NapAlarmManager.getInstance().setAlarm(hourOfDay, minute)
        }
    }
}
