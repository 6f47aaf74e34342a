/*
 * Walks through binding a headband, one screen at a time. The tip screen starts the permission
 * gate; granting location there moves on to the open screen. The connect screen then scans for the
 * installed BleHeadband and stores its MAC, hardware and firmware in SettingManager. Robolectric
 * does not launch started activities, so each next screen is built by hand from the intent the
 * previous one started. The retry test shows a failed scan recovering once a headband has been
 * installed.
 */
package cn.allenex.naptime.activity

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.widget.TextView
import cn.allenex.naptime.BleTestKit.click
import cn.allenex.naptime.TestUtil.waitFor
import cn.allenex.naptime.BleTestKit
import cn.allenex.naptime.R
import cn.allenex.naptime.ServerTest
import cn.allenex.naptime.setting.SettingManager
import com.tbruyelle.rxpermissions.RxPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.device.BleHeadband

/** Adding a headband over Bluetooth. */
@RunWith(RobolectricTestRunner::class)
class DeviceBindTest : ServerTest() {
    @Before
    fun resetBluetooth() = BleTestKit.reset()

    /**
     * Returns the connect screen's status text, which is compared with device_connect_succ or
     * device_connect_fail to follow the scan.
     */
    private fun state(a: DeviceConnectActivity) = a.findViewById<TextView>(R.id.device_connect_state).text.toString()

    @Test
    fun tipPermissionOpenConnectStoresBindingThenDevice() {
        val band = BleHeadband.install(app)
        // Only location is denied, so the gate shows the location row and hides the Bluetooth row.
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION)
        val tip = Robolectric.buildActivity(DeviceTipActivity::class.java).setup().get()
        click(tip, R.string.ui_add_device)
        val toPermission = shadowOf(tip).nextStartedActivity
        val gate = Robolectric.buildActivity(DevicePermissionActivity::class.java, toPermission).setup()
        assertEquals(View.VISIBLE, gate.get().findViewById<View>(R.id.permisson_location).visibility)
        assertEquals(View.GONE, gate.get().findViewById<View>(R.id.permisson_ble).visibility)
        click(gate.get(), R.string.ui_permission_location)
        // The user allows it in Android's dialog; the answer comes back to the stand-in's fragment, then the screen resumes.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // The grant is handed straight to the fragment tagged RxPermissions. Pausing and resuming
        // then lets the gate check again, start DeviceOpenActivity and finish.
        val asked = gate.get().fragmentManager.findFragmentByTag("RxPermissions") as RxPermissions.RequestFragment
        asked.onRequestPermissionsResult(42, arrayOf(ACCESS_COARSE_LOCATION), intArrayOf(PERMISSION_GRANTED))
        gate.pause().resume()
        assertTrue(gate.get().isFinishing)
        val toOpen = shadowOf(gate.get()).nextStartedActivity
        assertEquals(DeviceOpenActivity::class.java.name, toOpen.component!!.className)

        val open = Robolectric.buildActivity(DeviceOpenActivity::class.java, toOpen).setup().get()
        click(open, R.string.ui_connect)
        val connect = Robolectric.buildActivity(DeviceConnectActivity::class.java, shadowOf(open).nextStartedActivity).setup().get()
        // On a timeout the error is rethrown with the status text as its message, so the failure
        // shows which state the screen reached.
        try { waitFor("connected", 30000) { state(connect) == app.getString(R.string.device_connect_succ) } } catch (e: AssertionError) { throw AssertionError(state(connect), e) }
        val set = SettingManager.getInstance()
        // The binding flag is awaited separately, because it can become true after the success
        // text is already shown.
        waitFor("hardware and firmware stored") { set.isHasBind }
        assertEquals(listOf(band.mac, band.hardware, band.firmware), listOf(set.bleMac, set.bleHardware, set.bleFirmware))
        assertEquals(View.GONE, connect.findViewById<View>(R.id.device_connect_can_not_connect).visibility)
        // The success button opens DeviceActivity and finishes the connect screen.
        click(connect, R.string.device_connect_succ_button)
        assertEquals(DeviceActivity::class.java.name, shadowOf(connect).nextStartedActivity.component!!.className)
        assertTrue(connect.isFinishing)
    }

    @Test
    fun failureShowsRetryThenRetrySucceeds() {
        // Permissions are granted and Bluetooth is on, but no headband is installed yet. The scan
        // therefore ends in device_connect_fail within 20 s, the hint that the device cannot
        // connect is shown, and nothing is bound.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val connect = Robolectric.buildActivity(DeviceConnectActivity::class.java).setup().get()
        waitFor("scan timeout", 20000) { state(connect) == app.getString(R.string.device_connect_fail) }
        assertEquals(View.VISIBLE, connect.findViewById<View>(R.id.device_connect_can_not_connect).visibility)
        assertFalse(SettingManager.getInstance().isHasBind)
        // The headband is installed only now, so the new scan started by the retry button finds
        // it.
        val band = BleHeadband.install(app)
        click(connect, R.string.device_connect_fail_button)
        waitFor("connected on retry") { state(connect) == app.getString(R.string.device_connect_succ) }
        waitFor("binding stored") { SettingManager.getInstance().isHasBind }
        assertEquals(band.mac, SettingManager.getInstance().bleMac)
    }
}
