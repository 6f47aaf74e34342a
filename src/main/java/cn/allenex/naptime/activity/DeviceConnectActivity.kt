/*
 * Walks the user through finding and pairing a nearby device over Bluetooth LE, showing the
 * searching, connecting, success and failure steps on one screen. toSearch starts a
 * scan-and-connect through the shared RxBleManager with three callbacks, each of which hops to the
 * UI thread and calls toConnect, toConnectSuccess or toConnectFailure. The state TextView's text
 * doubles as the current step, and onNext and onBackPressed read it back. After a successful
 * handshake the device's identifier and its hardware and firmware strings are stored in
 * SettingManager.
 */
package cn.allenex.naptime.activity

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.support.v7.widget.Toolbar
import cn.allenex.bluetooth.RxBleManager
import cn.allenex.naptime.R
import cn.allenex.naptime.persistence.UserDao
import cn.allenex.naptime.setting.SettingManager
import com.orhanobut.logger.Logger

class DeviceConnectActivity : BaseToolbarActivity() {


    /**
     * The displayed string here is the only record of which step the screen is in, so changing
     * these resource strings changes the navigation logic.
     */
    private lateinit var state: TextView
    private lateinit var stateTip: TextView
    private lateinit var next: TextView

    private lateinit var rxBleManager: RxBleManager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_connect)
        rxBleManager = RxBleManager.getInstance(this)

        initToolBar()
        state = findViewById<TextView>(R.id.device_connect_state)
        stateTip = findViewById<TextView>(R.id.device_connect_state_tip)
        next = findViewById<TextView>(R.id.device_connect_next)

        // Views must be bound before this call, because toSearch writes to state and stateTip at
        // once.
        toSearch()
    }

    private fun initToolBar() {
        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        mToolbar.title = ""
        setSupportActionBar(mToolbar)
        //设置返回键可用
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

    }


    fun onNext(view: View) {
        // The step is read back from the displayed text, so this check depends on toConnectFailure
        // setting exactly this string. After a failure the button retries; after a success it
        // opens DeviceActivity in place of this screen.
        if (state.text == getString(R.string.device_connect_fail)) {
            toSearch()
        } else {
            startActivity(Intent(this, DeviceActivity::class.java))
            finish()
        }
    }

    fun onCanNotConnect(view: View) {
        startActivity(Intent(this, DeviceCanNotConnectActivity::class.java))
    }

    fun toSearch() {
        state.text = getString(R.string.device_searching)
        stateTip.text = getString(R.string.device_searching_tip)
        findViewById<View>(R.id.device_connect_can_not_connect).visibility = View.GONE
        findViewById<View>(R.id.device_connect_next).visibility = View.GONE

        // If Bluetooth is off, no scan is started, so the screen stays on the searching text with
        // both buttons hidden.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter.isEnabled) {
            // The lambdas are, in order: device found, connected and handshaken (its argument is
            // kept as bleMac), and failure (its argument is logged).
            rxBleManager.scanNearNaptimeAndConnect(UserDao(this).getUser().userID,
                    {
                        com.orhanobut.logger.Logger.d("scan succ")
                        runOnUiThread { toConnect() }
                    },
                    {
                        SettingManager.getInstance().bleMac = it
                        com.orhanobut.logger.Logger.d("connect succ shake succ")
                        runOnUiThread { toConnectSuccess() }
                    }, {
                com.orhanobut.logger.Logger.d("connect failure" + it)
                runOnUiThread { toConnectFailure() }
            }
            )
        }
    }

    fun toConnect() {
        state.text = getString(R.string.device_connecting)
        stateTip.text = getString(R.string.device_connecting_tip)
        findViewById<ImageView>(R.id.device_connect_image).setImageResource(R.mipmap.pic_connect_closeto)
    }

    fun toConnectSuccess() {
        state.text = getString(R.string.device_connect_succ)
        stateTip.text = getString(R.string.device_connect_succ_tip)
        next.text = getString(R.string.device_connect_succ_button)
        findViewById<View>(R.id.device_connect_can_not_connect).visibility = View.GONE
        findViewById<View>(R.id.device_connect_next).visibility = View.VISIBLE
        // The up arrow is hidden so that, together with onBackPressed, the next button is the only
        // way off this screen after success.
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        findViewById<ImageView>(R.id.device_connect_image).setImageResource(R.mipmap.pic_connect_succ)

        // Runs on the UI thread because toConnectSuccess is reached through runOnUiThread, so the
        // sleeps below hold that thread for about 300 ms.
        onConnectSuccess()
    }

    fun toConnectFailure() {
        state.text = getString(R.string.device_connect_fail)
        stateTip.text = getString(R.string.device_connect_fail_tip)
        next.text = getString(R.string.device_connect_fail_button)
        findViewById<View>(R.id.device_connect_can_not_connect).visibility = View.VISIBLE
        findViewById<View>(R.id.device_connect_next).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.device_connect_image).setImageResource(R.mipmap.pic_connect_fail)
    }

    override fun onBackPressed() {
        //连接成功后禁止返回
        if (state.text != getString(R.string.device_connect_succ)) {
            super.onBackPressed()
        }
    }

    fun onConnectSuccess(){
        // Both reads share this handler, which only logs, so a failed read leaves the previously
        // stored hardware or firmware value in SettingManager unchanged.
        val failure: (String) -> Unit = {
            Logger.d(it)
        }
        Thread.sleep(100)
        rxBleManager.readDeviceHardware({

            Logger.d(it)
            SettingManager.getInstance().bleHardware = it
        },failure)
        Thread.sleep(200)
        rxBleManager.readDeviceFirmware({
            Logger.d(it)
            SettingManager.getInstance().bleFirmware = it

        },failure)
    }
}
