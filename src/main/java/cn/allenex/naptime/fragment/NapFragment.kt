/*
 * Drives the nap panel of the home screen. It inflates and caches one view tree, shows the
 * Bluetooth device state and battery level through a ConnectView, and routes taps to the nap,
 * sleep, device and guide screens based on connection state and settings. Each resume refreshes
 * the connection state and auto-connects to the saved MAC when a device is bound but not
 * connected. A successful connect reads the battery and then checks for firmware over HTTP,
 * downloading the file and opening an update screen when the server returns one. USB listeners
 * enumerate the attached device, after which a one-time tip sound plays and the toolbar title is
 * set again.
 */
package cn.allenex.naptime.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import cn.allenex.bluetooth.RxBleManager
import cn.allenex.naptime.Application
import cn.allenex.naptime.R
import cn.allenex.naptime.activity.DeviceActivity
import cn.allenex.naptime.activity.DevicePermissionActivity
import cn.allenex.naptime.activity.DeviceTipActivity
import cn.allenex.naptime.activity.DeviceUpdateTipActivity
import cn.allenex.naptime.activity.HomeActivity
import cn.allenex.naptime.activity.NapActivity
import cn.allenex.naptime.activity.SleepActivity
import cn.allenex.naptime.activity.SleepTipActivity
import cn.allenex.naptime.activity.WebActivity
import cn.allenex.naptime.broadcast.UsbConnectionReceiver
import cn.allenex.naptime.file.FileUtil
import cn.allenex.naptime.hardware.MyUsbMsgListener
import cn.allenex.naptime.http.BaseCallback
import cn.allenex.naptime.http.DefCallback
import cn.allenex.naptime.http.FirmwareType
import cn.allenex.naptime.http.HttpUtils
import cn.allenex.naptime.model.Firmware
import cn.allenex.naptime.model.Noise
import cn.allenex.naptime.napadapter.NapAdapterManager
import cn.allenex.naptime.persistence.UserDao
import cn.allenex.naptime.player.MediaManager
import cn.allenex.naptime.player.NoiseProvider
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.thirdparty.GrowingIOManager
import cn.allenex.naptime.view.ConnPopupWindow
import cn.allenex.naptime.view.ConnectView

import com.allenex.hardware.hardware.UsbConnManager
import com.google.gson.Gson
import com.growingio.android.sdk.instrumentation.Instrumented
import com.orhanobut.logger.Logger

import okhttp3.Call
import okhttp3.Response

import java.io.IOException

@Instrumented
class NapFragment : Fragment() {
    companion object {
        private val mInstance : NapFragment ? = null
    }

    /**
     * Created and registered by initReceiver on every onCreateView and unregistered in
     * onDestroyView; onResume builds a new one only while this is still null.
     */
    private var mReceiver : BroadcastReceiver? = null
    /**
     * Cached root view, kept across onCreateView calls so the layout and its click listeners are
     * built only once.
     */
    var self: View? = null
    private val HOW_TO_USE = 1
    var mUsbConnManager: com.allenex.hardware.hardware.UsbConnManager? = null
    /**
     * Gates the USB attach handling in the receiver; onResume sets it back to true each time.
     */
    var isNeedAction = true
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate and wire the views only on the first call; later calls return the same tree.
        if (self == null) {
            self = LayoutInflater.from(activity).inflate(R.layout.fragment_nap, container, false)
            self?.apply { initViews(this) }
        }
        // A reused view can still sit in the container it was given before, and the fragment
        // cannot return a view that already has a parent, so it is detached first.
        if (self?.parent != null) {
            (self?.parent as ViewGroup).removeView(self)
        }
        initReceiver()
        return self
    }

    fun autoConnectBleDevice(){
        val connectView = self!!.findViewById(R.id.nap_connect_state) as ConnectView
        val bleManager = RxBleManager.getInstance(activity!!)
        // Scans for the saved MAC under the current user's ID. On success it shows connecting,
        // reads the battery, then shows the percent and runs checkFirmware. On failure it shows
        // disconnected. View updates go through runOnUiThread and are skipped when the fragment
        // has no activity.
        bleManager.scanMacAndConnect(UserDao(activity).getUser().userID, SettingManager.getInstance().bleMac, {
            activity?.runOnUiThread {
                connectView.toConnect()
                val bleManager = RxBleManager.getInstance(activity!!)
                bleManager.readBattery({
                    activity?.runOnUiThread {
                        connectView.toBattery(it.percent)
                        checkFirmware()
                    }

                })
            }
        }, {
            Logger.d("connect failure")
            activity?.runOnUiThread {
                connectView.toDisConnect()
            }
        })
    }

    fun initConnectState(view: View){
        var connectView = view.findViewById(R.id.nap_connect_state) as ConnectView
        // Captured once per call, so the click listener below sees the bound flag as of the last
        // onResume, while the connect state is read at click time.
        val hasBindBleDevice = SettingManager.getInstance().isHasBind

        // Bound and connected only reads the battery, bound but not connected starts an
        // auto-connect, and unbound shows the no-device state.
        if (hasBindBleDevice) {
            if (NapAdapterManager.getInstance().isConnected()) {
                //显示电量
                val bleManager = RxBleManager.getInstance(activity!!)
                bleManager.readBattery ({
                    activity?.runOnUiThread {
                        connectView.toBattery(it.percent)
                    }
                })
            }else{
                connectView.toConnect()
                autoConnectBleDevice()
            }
        } else {
            connectView.toNoDevice()
        }

        connectView.setOnClickListener{
            when ((it as ConnectView).state){
                ConnectView.State.NO_DEVICE -> {
                    startActivity(Intent(activity, DeviceTipActivity::class.java))
                }
                ConnectView.State.DISCONNECT -> {
                    // While disconnected, an unbound user gets the connection popup centred over
                    // the activity's root view, and a bound user goes to the permission screen.
                    if (!hasBindBleDevice) {
                        var popupWindow = ConnPopupWindow(activity!!, false)
                        popupWindow.showAtLocation(getRootView(activity!!), Gravity.CENTER, 0, 0)
                    } else {
                        startActivity(Intent(activity, DevicePermissionActivity::class.java))
                    }
                }
                ConnectView.State.CONNECTING -> {
                    Toast.makeText(activity, getString(R.string.nap_conn_connecting), Toast.LENGTH_SHORT).show()
                }
                ConnectView.State.CONNECTED -> {
                    if (hasBindBleDevice) {
                        startActivity(Intent(activity, DeviceActivity::class.java))
                    }else{
                        Toast.makeText(activity, getString(R.string.nap_conn_connected), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.unregisterReceiver(mReceiver)
    }

    fun initToolBar(view: View?) {
        val toolbar: Toolbar? = view?.findViewById(R.id.toolbar)
        // The toolbar title depends only on the isCustomMade setting.
        if (!SettingManager.getInstance().isCustomMade) {
            toolbar?.setTitle(getString(R.string.nap_nap))
        } else {
            toolbar?.setTitle(getString(R.string.xikang_title))
        }
    }

    private fun initViews(view: View) {
        // This button shows a toast when no device is connected, while the home_nap view below
        // ignores the tap in that case.
        view.findViewById<View>(R.id.home_nap_start).setOnClickListener {
            val manager = RxBleManager.getInstance(activity!!)
            if (manager.isConnected()) {
                startActivity(Intent(activity, NapActivity::class.java))
            } else {
                Toast.makeText(activity, getString(R.string.me_device_not_connected), Toast.LENGTH_SHORT).show()
            }
        }
        val start = view.findViewById<View>(R.id.home_nap)
        start.setOnClickListener {
            val manager = RxBleManager.getInstance(activity!!)
            if (manager.isConnected()) {
                startActivity(Intent(activity, NapActivity::class.java))
            }
        }
        view.findViewById<View>(R.id.home_sleep).setOnClickListener{
            val manager = RxBleManager.getInstance(activity!!)
            if (manager.isConnected()) {
                // Users who set isSleepIgnore skip the sleep tip screen.
                if (SettingManager.getInstance().isSleepIgnore){
                    startActivity(Intent(activity, SleepActivity::class.java))
                }else{
                    startActivity(Intent(activity, SleepTipActivity::class.java))
                }
            }
        }

        // Uses the application context, which outlives this fragment's activity.
        mUsbConnManager = UsbConnManager.getInstance(activity!!.applicationContext)
        // When the USB device reports its id, the one-time tip sound plays and the toolbar title
        // is reset on the main thread; enumDevice starts that lookup.
        mUsbConnManager!!.setIOListener(object: MyUsbMsgListener() {
            override fun onDeviceInfo(id: String) {
                super.onDeviceInfo(id)
                initMediaPlayer()
                activity?.runOnUiThread {
                    initToolBar(self)
                }
            }
        })
        mUsbConnManager!!.enumDevice()
        //init reset mode
        setResetModeText()
        view.findViewById<View>(R.id.home_reset_set).setOnClickListener {
            showMusicModeDialog()
        }
        initHowToUse(view)
        initToolBar(view)
    }

    private fun setResetModeText() {
        val resetModeText = self!!.findViewById(R.id.home_reset_set_text) as TextView
        val resetModes = resources.getStringArray(R.array.music_mode)
        // Index 0 of music_mode is the plain mode and index 1 is brain music. For brain music only
        // the first line of the entry is shown, so an entry "A\nB" displays "A".
        resetModeText.text = if (SettingManager.getInstance().relaxModeIsBrainMusic) resetModes[1].split("\n")[0] else resetModes[0]
    }

    private fun showMusicModeDialog() {
        val dialog = AlertDialog.Builder(activity!!).setTitle(getString(R.string.music_mode))
                .setSingleChoiceItems(resources.getStringArray(R.array.music_mode), if (SettingManager.getInstance().relaxModeIsBrainMusic) 1 else 0, object: DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        SettingManager.getInstance().relaxModeIsBrainMusic = (i==1)
                        setResetModeText()
                        di?.dismiss()
                    }

                }).create()
        dialog.show()
    }

    private fun initHowToUse(view: View){
        val settingManager = SettingManager.getInstance()
        // The guide stays visible until it is tapped once. The tap sets the flag before launching,
        // so it is not shown again, and hides the guide.
        if (!settingManager.isGuideHowToUse) {
            val guide = view.findViewById<View>(R.id.nap_how_to_use)
            guide.visibility = View.VISIBLE
            guide.setOnClickListener{
                settingManager.isGuideHowToUse = true
                val intent = Intent(activity, WebActivity::class.java)
                        .putExtra("webTitle", getString(R.string.set_help))
                // The help page depends on whether serverName is "cn".
                if (SettingManager.getInstance().serverName == "cn")
                    intent.putExtra("url", "https://help.maker-cn.example/knowledgebase/how-to-use-light/")
                else
                    intent.putExtra("url", "https://help.maker-global.example/knowledgebase/how-to-use/")
                // The request code is HOW_TO_USE (1), which onActivityResult checks against.
                startActivityForResult(intent, HOW_TO_USE)
                guide.visibility = View.GONE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (HOW_TO_USE== requestCode && activity is HomeActivity) {
        }
    }

    internal fun initMediaPlayer() {
        // The flag is cleared before the thread starts, so only the first call in the process
        // plays the sound.
        if (Application.isFirstTime) {
            Application.isFirstTime = false
            Thread(Runnable {
                // Makes the bundled tip_succ raw resource the current noise, using an
                // android.resource URI built from the package name and resource id, then plays it
                // once.
                NoiseProvider.getInstance().curNoise = Noise(0, activity?.getString(R.string.noise_river),
                        "android.resource://" + activity?.packageName + "/" + R.raw.tip_succ)
                MediaManager.getInstance(Application.getInstance()).playOnce()
            }).start()
        }
    }

    private fun initReceiver() {
        val filter = IntentFilter()
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // On attach, when isNeedAction is set, this replaces the USB listener with one that also
        // uploads the user record to the analytics manager, then enumerates the device again.
        mReceiver = object: UsbConnectionReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                    if (isNeedAction) {
                        mUsbConnManager!!.setIOListener(object : MyUsbMsgListener() {
                            override fun onDeviceInfo(id: String) {
                                super.onDeviceInfo(id)
                                initMediaPlayer()
                                activity?.runOnUiThread {
                                    initToolBar(self)
                                }
                                activity?.let { GrowingIOManager.uploadCSAPI(UserDao(it).user) }
                            }
                        })
                        mUsbConnManager!!.enumDevice()
                    }
                } else if (action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                    if (isNeedAction && UsbConnManager.CONN_SUCC == mUsbConnManager!!.connectedState) {
                    }
                }
                // The base receiver's own handling runs after the branches above for every action.
                super.onReceive(context, intent)
            }
        }
        // Listens for both USB device attach and detach broadcasts.
        activity?.registerReceiver(mReceiver, filter)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the panel reflects connection changes made on other screens.
        initConnectState(self!!)
        if (!isNeedAction) {
            if (mReceiver == null) {
                initReceiver()
            }
        }
        isNeedAction = true
    }

    private fun getRootView(context: Activity): View {
        // The first child of the content frame is the layout root set by the activity; it is used
        // as the popup's anchor.
        return (context.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
    }

    fun checkFirmware() {
        var firmware = SettingManager.getInstance().bleFirmware
        var hardware = SettingManager.getInstance().bleHardware
        // No check is made when the stored hardware version is "1.0.0" or empty.
        if (hardware.equals("1.0.0")||hardware.equals("")){
            return
        }
        Logger.d("checkFirmware"+firmware)
        Logger.d("checkFirmware"+hardware)
        // The server is queried only when a firmware version is stored.
        if (firmware != ""){
            HttpUtils.getInstance().firmwareUpdate(FirmwareType.AIR, firmware, hardware,object : BaseCallback(activity) {
                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        Logger.d("checkFirmware succ")
                        // A 204 response has no body and means no update. Anything else is parsed
                        // as Firmware JSON, and its url is downloaded.
                        if (response.code()!= 204) {
                            val gson = Gson()
                            val httpResult = gson.fromJson<Firmware>(response.body()!!.string(), Firmware::class.java)
                            //下载
                            HttpUtils.getInstance().downloadFile(httpResult.url,object : DefCallback() {
                                @Throws(IOException::class)
                                override fun onResponse(call: Call, response: Response) {
                                    if (response.isSuccessful) {
                                        // Saves the download as firmware.zip, then opens the
                                        // update tip screen if the fragment is still attached.
                                        FileUtil.saveFirmware(response,"firmware.zip")
                                        activity?.run { startActivity(Intent(this, DeviceUpdateTipActivity::class.java)) }
                                    }
                                }
                            })
                        }
                    }
                }
            })
        }
    }
}
