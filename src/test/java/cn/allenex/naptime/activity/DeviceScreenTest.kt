/*
 * Checks the device screen against a BleHeadband that is bound and connected: its info line, its
 * battery line, and unbinding from it. Then it follows the device list's two entries.
 * bindAndConnect returns the manager whose connection state is checked after the unbind, and each
 * following screen is built from the intent its predecessor started.
 */
package cn.allenex.naptime.activity

import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import cn.allenex.bluetooth.util.BatteryUtil
import cn.allenex.naptime.BleTestKit.bindAndConnect
import cn.allenex.naptime.BleTestKit.click
import cn.allenex.naptime.BleTestKit.reset
import cn.allenex.naptime.TestUtil.waitFor
import cn.allenex.naptime.R
import cn.allenex.naptime.setting.SettingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.device.BleHeadband

/** The device screen, unbinding, and the device list. */
@RunWith(RobolectricTestRunner::class)
class DeviceScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = reset()

    @Test
    fun deviceScreenThenUnbindGoesHome() {
        val band = BleHeadband.install(app)
        val manager = bindAndConnect(band)
        val device = Robolectric.buildActivity(DeviceActivity::class.java).setup().get()
        // The info line is the device_info format filled with the MAC, hardware and firmware, in
        // that order.
        assertEquals(app.getString(R.string.device_info, band.mac, band.hardware, band.firmware),
                device.findViewById<TextView>(R.id.device_info).text.toString())
        val battery = device.findViewById<TextView>(R.id.device_battery)
        // The battery line is the me_device_battery prefix followed by the percent that
        // BatteryUtil derives from 80, plus "%". It is polled because the text is set only after
        // the activity is built.
        waitFor("battery") { battery.text == app.getString(R.string.me_device_battery) + BatteryUtil.getMinutesLeft(80).percent + "%" }
        click(device, R.string.device_delete)
        val delete = Robolectric.buildActivity(DeviceDeleteActivity::class.java, shadowOf(device).nextStartedActivity).setup().get()
        // Unbinding clears the flag, empties the MAC, drops the connection and opens HomeActivity.
        click(delete, R.string.ui_unbind)
        val set = SettingManager.getInstance()
        assertFalse(set.isHasBind)
        assertEquals("", set.bleMac)
        assertFalse(manager.isConnected())
        assertEquals(HomeActivity::class.java.name, shadowOf(delete).nextStartedActivity.component!!.className)
    }

    @Test
    fun deviceListLightShowsOtgPopupAndAirOpensSetup() {
        // No headband is bound in this test.
        val device = Robolectric.buildActivity(DeviceActivity::class.java).setup().get()
        click(device, R.string.device_list_title)
        val list = Robolectric.buildActivity(DeviceListActivity::class.java, shadowOf(device).nextStartedActivity).setup().get()
        val rows = list.findViewById<ListView>(R.id.list_list)
        // Row 1 opens DeviceOpenActivity directly, while row 0 shows a popup instead.
        shadowOf(rows).performItemClick(1)
        assertEquals(DeviceOpenActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        shadowOf(rows).performItemClick(0)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow as PopupWindow
        assertTrue(popup.isShowing)
        // The popup closes only after the main looper runs. Its OTG entry leads to OTGActivity.
        popup.contentView.findViewById<android.view.View>(R.id.conn_otg).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(popup.isShowing)
        val otg = Robolectric.buildActivity(OTGActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        click(otg, R.string.ui_otg_models)
        val web = shadowOf(otg).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        // The models link opens WebActivity with a url extra that contains /otg/.
        assertTrue(web.getStringExtra("url")!!.contains("/otg/"))
    }
}
