/*
 * Shows the settings layout under a toolbar titled from resources, with the up arrow enabled so
 * BaseToolbarActivity closes the screen. The lab entry starts LabActivity on top of it.
 */
package cn.allenex.naptime.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View

import cn.allenex.naptime.R

/**
 * Settings, opened from the Me tab; holds the entry to the lab.
 */
class SettingActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.setting_title)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    fun onLab(view: View) {
        startActivity(Intent(this, LabActivity::class.java))
    }
}
