/*
 * Shows an introductory device tip with three choices: open a product page in WebActivity, start
 * adding a device through the permission check, or close.
 */
package cn.allenex.naptime.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import cn.allenex.naptime.R

class DeviceTipActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_tip)
    }

    fun onKnowMore(view: View) {
        val intent = Intent(this, WebActivity::class.java)
        // Passes the page address under the "url" extra key.
        intent.putExtra("url", "https://www.vendor.example/product")
        startActivity(intent)
    }

    fun onAddDevice(view: View) {
        startActivity(Intent(this, DevicePermissionActivity::class.java))
    }

    fun onClose(view: View) {
        finish()
    }
}
