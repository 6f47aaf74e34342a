/*
 * Shows the headband details stored at binding and, while a link is up, the battery level read
 * from the device. Everything is refreshed in onResume, so coming back from unbinding or the
 * device list shows the current settings.
 */
package cn.allenex.naptime.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import cn.allenex.bluetooth.RxBleManager
import cn.allenex.naptime.R
import cn.allenex.naptime.setting.SettingManager

/**
 * The bound headband: address, hardware and firmware as stored at binding, the battery while
 * connected; entries to unbind and to the device list.
 */
class DeviceActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.device_title)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        val set = SettingManager.getInstance()
        findViewById<TextView>(R.id.device_info).text =
                getString(R.string.device_info, set.bleMac, set.bleHardware, set.bleFirmware)
        val battery = findViewById<TextView>(R.id.device_battery)
        val manager = RxBleManager.getInstance(this)
        // Only a live connection is asked. The battery answer arrives off the UI thread, hence
        // runOnUiThread, and no failure callback is passed.
        if (manager.isConnected()) {
            manager.readBattery({
                runOnUiThread { battery.text = getString(R.string.me_device_battery) + it.percent + "%" }
            })
        } else {
            // The text is set again on each resume, so a link lost since the last visit shows as
            // not connected.
            battery.text = getString(R.string.me_device_not_connected)
        }
    }

    fun onDelete(view: View) {
        startActivity(Intent(this, DeviceDeleteActivity::class.java))
    }

    fun onDeviceList(view: View) {
        startActivity(Intent(this, DeviceListActivity::class.java))
    }
}
