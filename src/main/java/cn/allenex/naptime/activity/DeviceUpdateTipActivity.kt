/*
 * Offers a firmware update for the bound Bluetooth device and runs it with the Nordic DFU library.
 * On creation it registers a DFU progress listener. It then asks the server whether newer firmware
 * exists for the stored firmware and hardware versions, and shows the new version and its notes if
 * one comes back. Confirming shows the in-progress layout and starts the DFU service on the stored
 * device address, using the fixed firmware zip. The listener then switches to the success layout,
 * which also saves the version, or to the failure layout.
 */
package cn.allenex.naptime.activity

import android.content.ContentResolver
import android.os.Bundle
import android.view.View
import android.widget.TextView

import cn.allenex.naptime.R
import cn.allenex.naptime.dfu.DfuService
import cn.allenex.naptime.file.FileUtil
import cn.allenex.naptime.http.BaseCallback
import cn.allenex.naptime.http.FirmwareType
import cn.allenex.naptime.http.HttpUtils
import cn.allenex.naptime.model.Firmware
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.view.ConnectView

import com.google.gson.Gson
import com.orhanobut.logger.Logger

import java.io.IOException

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

import okhttp3.Call
import okhttp3.Response

class DeviceUpdateTipActivity : BaseToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_update_tip)
        // This registration is paired with the unregister in onDestroy, so DFU events stop
        // reaching a destroyed activity. The listener property is initialised at construction,
        // before onCreate runs.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
        checkFirmware()
    }

    override fun onDestroy() {
        super.onDestroy()
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    override fun onStart() {
        super.onStart()
        findViewById<ConnectView>(R.id.update_ing_loading).toConnect()
    }

    fun onConfirm(view: View) {
        toUpdating()
    }

    fun onIgnore(view: View) {
        finish()
    }

    /**
     * Only one of the progress, success and failure layouts is visible at a time, and the close
     * control stays hidden while the update runs. The zip path is fixed, so firmware.zip must
     * already exist in the firmware directory.
     */
    fun toUpdating() {
        findViewById<View>(R.id.update_ing_layout).visibility = View.VISIBLE
        findViewById<View>(R.id.update_succ_layout).visibility = View.GONE
        findViewById<View>(R.id.update_fail_layout).visibility = View.GONE
        findViewById<View>(R.id.update_close).visibility = View.GONE


        Logger.d("toUpdating")
        Logger.d("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${packageName}/${R.raw.app_firmeare}")
        // Targets the device address saved in settings and enables the library's experimental
        // buttonless entry into Secure DFU.
        val starter = DfuServiceInitiator(SettingManager.getInstance().bleMac)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
        starter.setZip(FileUtil.getFirmwareDir() + "/firmware.zip")
        starter.start(this, DfuService::class.java)


    }

    fun toUpdateSuccess() {
        findViewById<View>(R.id.update_ing_layout).visibility = View.GONE
        findViewById<View>(R.id.update_succ_layout).visibility = View.VISIBLE
        findViewById<View>(R.id.update_fail_layout).visibility = View.GONE
        findViewById<View>(R.id.update_close).visibility = View.VISIBLE
        updateDeviceInfo()
    }

    /**
     * Saves firmwareVersion as checkFirmware left it; if no offer was parsed, the empty initial
     * value is what gets saved.
     */
    fun updateDeviceInfo() {
        SettingManager.getInstance().setBleFirmware(firmwareVersion)
    }

    fun toUpdateFail() {
        findViewById<View>(R.id.update_ing_layout).visibility = View.GONE
        findViewById<View>(R.id.update_succ_layout).visibility = View.GONE
        findViewById<View>(R.id.update_fail_layout).visibility = View.VISIBLE
        findViewById<View>(R.id.update_close).visibility = View.VISIBLE
    }

    fun onClose(view: View) {
        finish()
    }

    fun checkFirmware() {
        val firmware = SettingManager.getInstance().bleFirmware
        val hardware = SettingManager.getInstance().bleHardware
        // With no stored firmware version, no request is made and the version and detail views
        // stay unfilled.
        if (firmware != "") {
            HttpUtils.getInstance().firmwareUpdate(FirmwareType.AIR, firmware, hardware, object : BaseCallback(this) {
                override fun onFailure(call: Call?, e: IOException?) {
                    super.onFailure(call, e)
                    finish()
                }

                override fun onResponse(call: Call?, response: Response?) {
                    // A 204 means there is nothing to offer, so only successful non-204 responses
                    // are parsed. The base callback's handling runs afterwards in every case.
                    if (response!!.isSuccessful && response.code() != 204) {
                        var gson = Gson()
                        val httpResult = gson.fromJson<Firmware>(response.body()!!.string(), Firmware::class.java)
                        firmwareVersion = httpResult.version
                        // View updates are posted to the main thread because views may be changed
                        // only there.
                        runOnUiThread {
                            findViewById<TextView>(R.id.update_version).text = httpResult.version
                            findViewById<TextView>(R.id.update_detail).text = httpResult.detail
                        }
                    }
                    super.onResponse(call, response)
                }
            })
        }
    }

    var firmwareVersion = ""

    /**
     * Only completion, abort and error change the screen; the other callbacks just log the stage
     * reached.
     */
    private val mDfuProgressListener = object : DfuProgressListenerAdapter() {


        override fun onDeviceConnecting(deviceAddress: String?) {
            Logger.d("onDeviceConnecting")
        }

        override fun onDfuProcessStarting(deviceAddress: String?) {
            Logger.d("onDfuProcessStarting")
        }

        override fun onEnablingDfuMode(deviceAddress: String?) {
            Logger.d("onEnablingDfuMode")
        }

        override fun onFirmwareValidating(deviceAddress: String?) {
            Logger.d("onFirmwareValidating")
        }

        override fun onDeviceDisconnecting(deviceAddress: String?) {
            Logger.d("onDeviceDisconnecting")
        }

        override fun onDfuCompleted(deviceAddress: String?) {
            toUpdateSuccess()
        }

        override fun onDfuAborted(deviceAddress: String?) {
            toUpdateFail()
        }

        override fun onProgressChanged(deviceAddress: String?, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
            Logger.d("onProgressChanged percent = $percent")
        }

        override fun onError(deviceAddress: String?, error: Int, errorType: Int, message: String?) {
            toUpdateFail()
        }
    }

}
