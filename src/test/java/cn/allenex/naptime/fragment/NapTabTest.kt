/*
 * Exercises HomeActivity's Nap tab and Me tab against simulated headbands. The first test walks
 * the Nap tab with no device (the connect tip and a start refused with a toast), switches the
 * relax mode through its dialog and opens the usage guide once. It then stores a Bluetooth
 * headband in SettingManager and expects the tab, on resume, to connect and to open the nap and
 * sleep screens. The second test checks that a USB headband's id arriving after the home screen is
 * destroyed raises no uncaught exception; the third checks that the Me tab's device line follows
 * connection and battery. BleTestKit.reset runs before each test so Bluetooth state does not carry
 * over.
 */
package cn.allenex.naptime.fragment

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.allenex.bluetooth.util.BatteryUtil
import cn.allenex.naptime.BleTestKit.bindAndConnect
import cn.allenex.naptime.TestUtil.waitFor
import cn.allenex.naptime.Application
import cn.allenex.naptime.BleTestKit
import cn.allenex.naptime.R
import cn.allenex.naptime.ServerTest
import cn.allenex.naptime.TestUtil
import cn.allenex.naptime.activity.DeviceTipActivity
import cn.allenex.naptime.activity.HomeActivity
import cn.allenex.naptime.activity.NapActivity
import cn.allenex.naptime.activity.SleepTipActivity
import cn.allenex.naptime.activity.WebActivity
import cn.allenex.naptime.napadapter.NapAdapterManager
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.utils.getBatteryResId
import cn.allenex.naptime.view.ConnectView
import com.allenex.hardware.hardware.UsbConnManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import stubs.device.BleHeadband
import stubs.device.UsbHeadband

/** The Nap tab and the Me tab's Bluetooth device entry, both in HomeActivity. */
@RunWith(RobolectricTestRunner::class)
class NapTabTest : ServerTest() {
    @Before
    fun resetBluetooth() = BleTestKit.reset()

    /**
     * Pops the next started activity and returns its class name, or null when nothing started, so
     * each call consumes one launch.
     */
    private fun next(home: HomeActivity) = shadowOf(home).nextStartedActivity?.component?.className

    @Test
    fun napTabDeviceStateRelaxModeStartAndGuide() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val h = home.get()
        val conn = h.findViewById<ConnectView>(R.id.nap_connect_state)
        assertEquals(ConnectView.State.NO_DEVICE, conn.state)
        conn.performClick()
        assertEquals(DeviceTipActivity::class.java.name, next(h))
        // Without a connected headband, the start button only shows a toast and launches nothing.
        h.findViewById<View>(R.id.home_nap_start).performClick()
        assertEquals(app.getString(R.string.me_device_not_connected), ShadowToast.getTextOfLatestToast())
        assertNull(next(h))

        val label = h.findViewById<TextView>(R.id.home_reset_set_text)
        val modes = app.resources.getStringArray(R.array.music_mode)
        // The label starts on entry 1, the brain-music mode, showing only the first line of that
        // entry.
        assertEquals(modes[1].split("\n")[0], label.text)
        for ((item, brain) in listOf(0 to false, 1 to true)) {
            h.findViewById<View>(R.id.home_reset_set).performClick()
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            // Clicks row 0, then row 1, of the latest dialog: row 0 turns brain music off and
            // shows entry 0 whole, and row 1 turns it on and shows entry 1's first line.
            list.performItemClick(list.adapter.getView(item, null, list), item, item.toLong())
            assertEquals(brain, SettingManager.getInstance().relaxModeIsBrainMusic)
            assertEquals(if (brain) modes[1].split("\n")[0] else modes[0], label.text)
        }

        val guide = h.findViewById<View>(R.id.nap_how_to_use)
        assertEquals(View.VISIBLE, guide.visibility)
        // Opening the guide launches WebActivity with an https url, hides the entry and records it
        // as seen, so it stays hidden afterwards.
        guide.performClick()
        val web = shadowOf(h).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertTrue(web.getStringExtra("url")!!.startsWith("https://"))
        assertEquals(View.GONE, guide.visibility)
        assertTrue(SettingManager.getInstance().isGuideHowToUse)

        // A bound headband: back on the tab it connects by itself and shows its battery.
        val band = BleHeadband.install(app)
        // Storing the band's address, hardware and firmware makes it the bound device; pausing and
        // resuming lets the tab act on it.
        SettingManager.getInstance().apply { bleMac = band.mac; bleHardware = band.hardware; bleFirmware = band.firmware }
        home.pause().resume()
        waitFor("battery shown") { conn.state == ConnectView.State.CONNECTED }
        val icon = conn.findViewById<ImageView>(R.id.conn_image)
        // The icon must be the one derived from the band's raw battery byte, through the
        // minutes-left percent and then getBatteryResId.
        assertEquals(getBatteryResId(BatteryUtil.getMinutesLeft(band.battery.toByte()).percent), shadowOf(icon.drawable).createdFromResId)
        h.findViewById<View>(R.id.home_nap_start).performClick()
        assertEquals(NapActivity::class.java.name, next(h))
        h.findViewById<View>(R.id.home_sleep).performClick()
        assertEquals(SleepTipActivity::class.java.name, next(h))
        band.disconnect()
    }

    /** The cable headband's id can come after the home screen is gone. */
    @Test
    fun usbIdAfterLeavingIsDropped() {
        // Every media source reports a 1000 ms duration and no prepare delay, so players created
        // by the home screen can prepare.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        Application.isFirstTime = true
        NapAdapterManager.getInstance() // made at an earlier start, so the tab's own USB listener stays set
        // uncaught collects the throwables raised while the block runs, and the test expects the
        // list to be empty.
        val thrown = TestUtil.uncaught {
            // The home screen goes through its whole lifecycle before the cable band is attached,
            // so the id arrives with no live screen.
            Robolectric.buildActivity(HomeActivity::class.java).setup().pause().stop().destroy()
            val band = UsbHeadband.attach(app)
            try {
                UsbConnManager.getInstance(app).enumDevice()
                waitFor("id read") { UsbConnManager.getInstance(app).connectedState == UsbConnManager.CONN_SUCC }
                // Gives work queued after the connected state time to run before the band is
                // detached.
                Thread.sleep(300)
            } finally {
                // Detached in finally, so a failed wait does not leave the device attached.
                band.detach()
            }
        }
        assertEquals(emptyList<Throwable>(), thrown)
    }

    @Test
    fun meTabDeviceEntryShowsBatteryWhenConnected() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val detail = home.get().findViewById<TextView>(R.id.me_device_detail)
        assertEquals(app.getString(R.string.me_device_add), detail.text)
        val band = BleHeadband.install(app)
        // A battery of 100 should show as the battery text followed by 100%.
        band.battery = 100
        bindAndConnect(band)
        home.pause().resume()
        waitFor("battery on the Me tab") { detail.text == app.getString(R.string.me_device_battery) + "100%" }
        band.disconnect()
        // The screen is resumed only after the manager reports the disconnect, so the next read
        // sees the not-connected text.
        waitFor("disconnected") { !cn.allenex.bluetooth.RxBleManager.getInstance(app).isConnected() }
        home.pause().resume()
        assertEquals(app.getString(R.string.me_device_not_connected), detail.text)
        assertFalse(cn.allenex.naptime.napadapter.NapAdapterManager.getInstance().isConnected())
    }
}
