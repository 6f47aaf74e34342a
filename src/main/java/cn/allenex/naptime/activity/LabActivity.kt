/*
 * Builds the lab settings screen. Two switches write straight through to the shared
 * SettingManager, and a PIN pad opens AlbumActivity when the entered PIN matches a value derived
 * from the stored user. onCreate must inflate the layout before initToolBar and initViews, because
 * both look views up by id. The PIN listener only logs empty and partial input; only a complete
 * PIN is checked.
 */
package cn.allenex.naptime.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Vibrator
import android.widget.CompoundButton
import android.widget.Switch
import android.support.v7.widget.Toolbar

import cn.allenex.naptime.R
import cn.allenex.naptime.lab.AlbumActivity
import cn.allenex.naptime.persistence.UserDao
import cn.allenex.naptime.setting.SettingManager

import com.andrognito.pinlockview.PinLockListener
import com.andrognito.pinlockview.PinLockView
import com.orhanobut.logger.Logger

class LabActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lab)
        initToolBar()
        initViews()
    }

    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "实验室"
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun initViews() {
        val set = SettingManager.getInstance()

        val shake = findViewById<Switch>(R.id.lab_shake)
        // The saved value is applied before the listener is attached, so restoring the state
        // neither rewrites the setting nor vibrates.
        shake.isChecked = set.isShake
        shake.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                set.isShake = isChecked
                // A 200 ms vibration when shaking is turned on gives immediate feedback of what
                // the option does; turning it off is silent.
                if (isChecked) {
                    (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(200)
                }
            }
        })
        val musicModel = findViewById<Switch>(R.id.lab_music)
        musicModel.isChecked = set.isMusicOrder
        musicModel.setOnCheckedChangeListener(MusicModelCheckedListener(set))
        initNewWorld()
    }

    private fun initNewWorld() {
        val lock = findViewById<PinLockView>(R.id.lab_lock_view)
        lock.setPinLockListener(object : PinLockListener {
            override fun onEmpty() {
                Logger.d("onEmpty")
            }

            override fun onComplete(pin: String?) {
                Logger.d("onComplete " + pin)
                // For a stored user ID of 123456 the accepted PIN is 876544, since 123456 + 876544
                // = 1000000.
                val id = UserDao(this@LabActivity).user.userID.toInt()
                // the album opens when user id plus pin adds up to 1000000
                if (id + Integer.parseInt(pin!!) == 1000000) {
                    startActivity(Intent(this@LabActivity, AlbumActivity::class.java))
                    // Clearing the pad after opening the album means coming back to this screen
                    // starts from an empty PIN.
                    lock.resetPinLockView()
                }
            }

            override fun onPinChange(pinLength: Int, intermediatePin: String?) {
                Logger.d("onPinChange " + intermediatePin)
            }
        })
    }

}
