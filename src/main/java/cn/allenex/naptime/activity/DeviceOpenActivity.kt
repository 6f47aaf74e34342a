/*
 * Shows an animated instruction image loaded through Glide; the connect button then opens
 * DeviceConnectActivity, which starts searching as soon as it is created.
 */
package cn.allenex.naptime.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import cn.allenex.naptime.R
import com.bumptech.glide.Glide

class DeviceOpenActivity: BaseToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_open)

        initToolBar()
        Glide.with(this).load(R.drawable.gif_connect_open).into(findViewById<View>(R.id.device_connect_gif) as ImageView)
    }

    private fun initToolBar() {
        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        mToolbar.title = ""
        setSupportActionBar(mToolbar)
        //设置返回键可用
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

    }

    fun onConnect(view:View){
        // This activity is not finished, so going back from DeviceConnectActivity returns here
        // unless the connection succeeded, when that screen blocks back.
        startActivity(Intent(this,DeviceConnectActivity::class.java))
    }
}
