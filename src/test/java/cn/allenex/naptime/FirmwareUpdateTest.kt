package cn.allenex.naptime

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import cn.allenex.naptime.activity.DeviceUpdateTipActivity
import cn.allenex.naptime.activity.HomeActivity
import cn.allenex.naptime.dfu.DfuService
import cn.allenex.naptime.file.FileUtil
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.view.ConnectView
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.device.BleHeadband
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The nap tab checks the bound headband's firmware, downloads it and the update screen flashes it. */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest : ServerTest() {
    /**
     * A fixed 1 KiB image of varying bytes, so a one-byte change alters its CRC.
     */
    private val image = ByteArray(1024) { (it * 31 + 7).toByte() }
    private lateinit var band: BleHeadband

    /** A DFU package for the headband's bootloader: the image and its init packet, which ends with the CRC-16 of [checked]. */
    private fun dfuPackage(image: ByteArray, checked: ByteArray = image): ByteArray {
        val crc = BleHeadband.crc16(checked)
        // device type and revision, application version, one SoftDevice id, the CRC
        val init = byteArrayOf(-1, -1, -1, -1, -1, -1, -1, -1, 1, 0, -2, -1, crc.toByte(), (crc shr 8).toByte())
        val zip = ByteArrayOutputStream()
        // use closes the stream, which writes the zip's central directory before toByteArray reads
        // the bytes.
        ZipOutputStream(zip).use { out ->
            for ((name, bytes) in listOf("application.bin" to image, "application.dat" to init)) {
                out.putNextEntry(ZipEntry(name))
                out.write(bytes)
            }
        }
        return zip.toByteArray()
    }

    /** Opens the home screen with a bound headband, once it has connected (and asked the server for firmware). */
    private fun boundHome(): ActivityController<HomeActivity> {
        BleTestKit.reset()
        band = BleHeadband.install(app)
        // Stores the headband's address and versions as the bound device, which the home screen
        // then connects to.
        SettingManager.getInstance().apply { bleMac = band.mac; bleHardware = band.hardware; bleFirmware = band.firmware }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val state = home.get().findViewById<ConnectView>(R.id.nap_connect_state)
        // Waits until the connect view shows CONNECTED; the firmware request follows the
        // connection.
        waitFor("battery shown") { state.state == ConnectView.State.CONNECTED }
        return home
    }

    /** The home screen with a bound headband that connects, and the update screen it starts, if any. */
    private fun homeWithBoundBand(): Intent? {
        boundHome()
        var started: Intent? = null
        val end = System.currentTimeMillis() + 3000
        while (started == null && System.currentTimeMillis() < end) {
            idle(); Thread.sleep(20)
            // nextStartedActivity consumes each started intent, so other activities are skipped
            // and only the update screen is kept. A null after 3 s means none was started.
            started = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == DeviceUpdateTipActivity::class.java.name }
        }
        return started
    }

    /** "Update now"; the host runs the DFU service it starts, and the screen is returned once the update has ended. */
    private fun updateNow(tip: DeviceUpdateTipActivity): DeviceUpdateTipActivity {
        // Any view can be passed; the update-in-progress layout must show at once.
        tip.onConfirm(tip.findViewById(R.id.update_ing_layout))
        assertEquals(View.VISIBLE, tip.findViewById<View>(R.id.update_ing_layout).visibility)
        val dfu = shadowOf(app).nextStartedService
        assertEquals(DfuService::class.java.name, dfu.component!!.className)
        assertEquals(SettingManager.getInstance().bleMac, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        // Robolectric does not run started services, so the recorded intent is used to create the
        // service and deliver one start command.
        Robolectric.buildService(DfuService::class.java, dfu).create().startCommand(0, 1)
        // The close button shows when the update has ended, whether it succeeded or failed.
        waitFor("update ended") { tip.findViewById<View>(R.id.update_close).visibility == View.VISIBLE }
        return tip
    }

    @Test
    fun newerFirmwareIsDownloadedShownAndFlashed() {
        val zip = dfuPackage(image)
        server.setFirmware("air", "1.1.0", "Longer battery life", zip)
        val intent = homeWithBoundBand()!!
        // The download is stored byte for byte as firmware.zip.
        assertArrayEquals(zip, File(FileUtil.getFirmwareDir(), "firmware.zip").readBytes())

        val tip = Robolectric.buildActivity(DeviceUpdateTipActivity::class.java, intent).setup().get()
        waitFor("version shown") { tip.findViewById<TextView>(R.id.update_version).text == "1.1.0" }
        assertEquals("Longer battery life", tip.findViewById<TextView>(R.id.update_detail).text.toString())
        // A notification channel named dfu must exist once the update screen is up.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("dfu"))

        updateNow(tip)
        assertEquals(View.VISIBLE, tip.findViewById<View>(R.id.update_succ_layout).visibility)
        // The stub holds exactly the image, and the stored firmware version becomes the server's.
        assertArrayEquals(image, band.installed)
        assertEquals("1.1.0", SettingManager.getInstance().bleFirmware)
    }

    @Test
    fun damagedImageEndsOnTheFailureScreen() {
        band = BleHeadband.install(app)
        SettingManager.getInstance().bleMac = band.mac
        // One byte is changed while the init packet keeps the original's CRC, so the headband must
        // refuse the image.
        val damaged = image.copyOf().also { it[100] = (it[100] + 1).toByte() }
        File(FileUtil.getFirmwareDir()).mkdirs()
        // No server answer or home screen is needed here: the package is written straight to the
        // firmware directory, and the update screen is opened without an intent.
        File(FileUtil.getFirmwareDir(), "firmware.zip").writeBytes(dfuPackage(damaged, checked = image))

        val tip = updateNow(Robolectric.buildActivity(DeviceUpdateTipActivity::class.java).setup().get())
        assertEquals(View.VISIBLE, tip.findViewById<View>(R.id.update_fail_layout).visibility)
        assertNull(band.installed)
    }

    @Test
    fun firmwareDownloadedAfterLeavingOpensNothing() {
        val zip = dfuPackage(image)
        server.setFirmware("air", "1.1.0", "Longer battery life", zip)
        val thrown = TestUtil.uncaught {
            synchronized(server) { // the server answers once the home screen is gone
                // Home is destroyed while the lock is held, so the firmware answer only arrives
                // afterwards.
                boundHome().pause().stop().destroy()
            }
            waitFor("downloaded") { File(FileUtil.getFirmwareDir(), "firmware.zip").exists() }
            // The download must still finish, and no uncaught exception may come from the answers
            // handled after the screen is gone.
            TestUtil.waitForAnswers()
        }
        assertEquals(emptyList<Throwable>(), thrown)
        assertArrayEquals(zip, File(FileUtil.getFirmwareDir(), "firmware.zip").readBytes())
        // Nothing, the update screen included, may be started for a screen that no longer exists.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun sameFirmwareStartsNothing() {
        // With the server offering 1.0.3, no update screen may start within 3 s and nothing may be
        // downloaded.
        server.setFirmware("air", "1.0.3", "Current", dfuPackage(image))
        assertNull(homeWithBoundBand())
        assertEquals(false, File(FileUtil.getFirmwareDir(), "firmware.zip").exists())
    }
}
