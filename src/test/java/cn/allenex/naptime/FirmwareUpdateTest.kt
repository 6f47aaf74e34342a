package cn.allenex.naptime

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.allenex.bluetooth.RxBleManager
import cn.allenex.naptime.activity.DeviceUpdateTipActivity
import cn.allenex.naptime.activity.HomeActivity
import cn.allenex.naptime.dfu.DfuService
import cn.allenex.naptime.file.FileUtil
import cn.allenex.naptime.napadapter.NapAdapterManager
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.view.ConnectView
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.device.BleHeadband
import java.io.File

/** Job 5: the nap tab checks the bound headband's firmware, downloads it and the update screen flashes it. */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest : ServerTest() {
    private val zip = byteArrayOf(0x50, 0x4b, 5, 6) + ByteArray(18)

    /** Opens the home screen with a bound headband that connects, and returns the update screen it starts, if any. */
    private fun homeWithBoundBand(): Intent? {
        reset(RxBleManager::class.java, "instance")
        reset(NapAdapterManager::class.java, "mInstance")
        val band = BleHeadband.install(app)
        SettingManager.getInstance().apply { bleMac = band.mac; bleHardware = band.hardware; bleFirmware = band.firmware }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val state = home.findViewById<ConnectView>(R.id.nap_connect_state)
        waitFor("battery shown") { state.state == ConnectView.State.CONNECTED }
        var started: Intent? = null
        val end = System.currentTimeMillis() + 3000
        while (started == null && System.currentTimeMillis() < end) {
            idle(); Thread.sleep(20)
            started = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == DeviceUpdateTipActivity::class.java.name }
        }
        return started
    }

    @Test
    fun newerFirmwareIsDownloadedShownAndFlashed() {
        server.setFirmware("air", "1.1.0", "Longer battery life", zip)
        val intent = homeWithBoundBand()!!
        assertArrayEquals(zip, File(FileUtil.getFirmwareDir(), "firmware.zip").readBytes())

        val tip = Robolectric.buildActivity(DeviceUpdateTipActivity::class.java, intent).setup().get()
        waitFor("version shown") { tip.findViewById<TextView>(R.id.update_version).text == "1.1.0" }
        assertEquals("Longer battery life", tip.findViewById<TextView>(R.id.update_detail).text.toString())

        tip.onConfirm(tip.findViewById(R.id.update_ing_layout))
        val dfu = shadowOf(app).nextStartedService
        assertEquals(DfuService::class.java.name, dfu.component!!.className)
        assertEquals(SettingManager.getInstance().bleMac, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertEquals(View.VISIBLE, tip.findViewById<View>(R.id.update_ing_layout).visibility)

        val broadcasts = LocalBroadcastManager.getInstance(tip)
        broadcasts.sendBroadcast(Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, 133)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, SettingManager.getInstance().bleMac))
        idle()
        assertEquals(View.VISIBLE, tip.findViewById<View>(R.id.update_fail_layout).visibility)
        assertEquals(View.GONE, tip.findViewById<View>(R.id.update_succ_layout).visibility)

        broadcasts.sendBroadcast(Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, SettingManager.getInstance().bleMac))
        idle()
        assertEquals(View.VISIBLE, tip.findViewById<View>(R.id.update_succ_layout).visibility)
        assertEquals(View.GONE, tip.findViewById<View>(R.id.update_fail_layout).visibility)
        assertEquals("1.1.0", SettingManager.getInstance().bleFirmware)
    }

    @Test
    fun sameFirmwareStartsNothing() {
        server.setFirmware("air", "1.0.3", "Current", zip)
        assertNull(homeWithBoundBand())
        assertEquals(false, File(FileUtil.getFirmwareDir(), "firmware.zip").exists())
    }
}
