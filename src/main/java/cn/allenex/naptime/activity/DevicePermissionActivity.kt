/*
 * Gates the device flow on three conditions: a location provider switched on, the coarse location
 * permission granted, and the Bluetooth adapter enabled. When all of them hold, the activity
 * forwards to DeviceOpenActivity if no device is bound yet, or to DeviceActivity otherwise, and
 * then finishes. When any condition fails, it shows its own layout with one row for each missing
 * condition. The buttons send the user to the matching settings page or permission prompt, and
 * onResume re-runs the check so that coming back from those pages either forwards or updates the
 * rows.
 */
package cn.allenex.naptime.activity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v7.widget.Toolbar
import android.view.View

import cn.allenex.naptime.R
import cn.allenex.naptime.setting.SettingManager

import com.tbruyelle.rxpermissions.RxPermissions

import rx.functions.Action1

class DevicePermissionActivity : BaseToolbarActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check runs before any layout is set, so a user who already meets every condition
        // never sees this screen; the no-animation flag makes the hand-off look immediate.
        if (isLocationEnable && RxPermissions(this)
                        .isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
                && BluetoothAdapter.getDefaultAdapter().isEnabled) {
            if (!SettingManager.getInstance().isHasBind) {
                startActivity(Intent(this, DeviceOpenActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
            } else {
                startActivity(Intent(this, DeviceActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
            }
            finish();
        } else {
            setContentView(R.layout.activity_device_permission)
            initToolBar()
        }
    }

    override fun onResume() {
        super.onResume()
        initViews()
    }

    /**
     * Repeats the three checks from onCreate on every resume. The location row is hidden only when
     * location is on and the permission is granted, while the Bluetooth row depends on the adapter
     * alone.
     */
    fun initViews() {
        if (isLocationEnable && RxPermissions(this)
                        .isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
                && BluetoothAdapter.getDefaultAdapter().isEnabled) {
            if (!SettingManager.getInstance().isHasBind) {
                startActivity(Intent(this, DeviceOpenActivity::class.java))
            } else {
                startActivity(Intent(this, DeviceActivity::class.java))
            }
            finish();
        } else {
            findViewById<View>(R.id.permisson_location).visibility = if (isLocationEnable && RxPermissions(this)
                    .isGranted(Manifest.permission.ACCESS_COARSE_LOCATION))
                View.GONE
            else
                View.VISIBLE
            findViewById<View>(R.id.permisson_ble).visibility = if (BluetoothAdapter.getDefaultAdapter().isEnabled)
                View.GONE
            else
                View.VISIBLE
        }
    }

    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * When location is off, only the location settings page opens; the permission is requested
     * only once location is on. A denial opens this app's details page in system settings so the
     * permission can be granted by hand, and initViews picks up the result on resume.
     */
    fun onLocation(view: View) {
        if (!isLocationEnable) {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        } else {

            RxPermissions(this@DevicePermissionActivity)
                    .request(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(object : Action1<Boolean> {
                        override fun call(granted: Boolean) {
                            if (!granted) {
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                val uri = Uri.fromParts("package", packageName, null)
                                intent.data = uri
                                startActivity(intent)
                            }
                        }
                    })
        }
    }

    fun onBluetooth(view: View) {
        startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
    }

    fun onConnect(view: View) {
        startActivity(Intent(this, DeviceConnectActivity::class.java))
    }


    /**
     * 手机硬件检测位置是否开启
     *
     * @return true 表示开启
     */
    val isLocationEnable: Boolean
        get() {
            var result = false
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // True when either the GPS or the network provider is enabled; with both off the
            // result stays false.
            if (gps || network) {
                result = true
            }
            return result
        }
}
