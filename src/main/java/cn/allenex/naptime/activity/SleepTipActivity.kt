/*
 * Shows a sleep tip before the sleep screen, and either button continues to SleepActivity. The
 * ignore button also saves a flag in SettingManager.
 */
package cn.allenex.naptime.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import cn.allenex.naptime.R
import cn.allenex.naptime.setting.SettingManager

class SleepTipActivity : BaseToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_tip)
    }

    fun onConfirm(view: View) {
        startActivity(Intent(this, SleepActivity::class.java))
        // Finishing removes the tip from the back stack.
        finish()
    }

    fun onIgnore(view: View) {
        SettingManager.getInstance().setSleepTipIgnore()
        onConfirm(view)
    }
}
