/*
 * Lets the user unbind the paired device: onUnBind clears the stored binding in SettingManager,
 * disconnects the shared RxBleManager and then opens HomeActivity.
 */
package cn.allenex.naptime.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.support.v7.widget.Toolbar
import cn.allenex.bluetooth.RxBleManager
import cn.allenex.naptime.R
import cn.allenex.naptime.setting.SettingManager

class DeviceDeleteActivity: BaseToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_delete)
        initToolBar()
    }

    private fun initToolBar() {
        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        mToolbar.title = getString(R.string.device_delete)
        setSupportActionBar(mToolbar)
        //设置返回键可用
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)


    }

    fun onUnBind(view: View) {
        // The binding is cleared before disconnecting, and this activity is not finished, so it
        // stays on the back stack beneath HomeActivity.
        SettingManager.getInstance().unBindBle()
        RxBleManager.getInstance(this).disConnect()
        startActivity(Intent(this, HomeActivity::class.java))
    }
}
