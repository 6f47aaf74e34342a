/*
 * Robolectric tests of the cable headband path, run against the simulated UsbHeadband. One builds
 * HomeActivity with the band already plugged in. It checks the stored id, the Nap title, the Me
 * update entry and the start-collection frame. The other pushes hand-built frames into
 * UsbConnManager's open connection through frame() and send(), and reads the listener's results
 * from a queue. The managers' static instance fields go through TestUtil.reset before each test,
 * and @After unplugs the band and stops the server.
 */
package com.allenex.hardware.hardware

import android.hardware.usb.UsbDeviceConnection
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.Toolbar
import android.view.View
import cn.allenex.bluetooth.RxBleManager
import cn.allenex.naptime.R
import cn.allenex.naptime.TestUtil.idle
import cn.allenex.naptime.TestUtil.reset
import cn.allenex.naptime.TestUtil.waitFor
import cn.allenex.naptime.activity.HomeActivity
import cn.allenex.naptime.fragment.NapFragment
import cn.allenex.naptime.fragment.SettingFragment
import cn.allenex.naptime.napadapter.NapAdapterManager
import cn.allenex.naptime.setting.SettingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowUsbRequest
import stubs.device.UsbHeadband
import stubs.server.NapServer
import stubs.server.SignIn
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class UsbConnManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private var band: UsbHeadband? = null
    private var server: NapServer? = null

    @Before
    fun fresh() {
        reset(UsbConnManager::class.java, "mInstance")
        reset(NapAdapterManager::class.java, "mInstance")
        reset(RxBleManager::class.java, "instance")
    }

    @After
    fun unplug() {
        // These are null-checked because the parsing test never starts a server, so server stays
        // null there.
        band?.detach()
        server?.stop()
    }

    /** The home screen picks the headband up, shows it on both tabs and starts collecting through it. */
    @Test
    fun attachShowsHeadbandAndCollects() {
        server = NapServer.start(0).also { SignIn.signIn(app, it, "Usb") }
        SettingManager.getInstance().setDeviceId("")
        // Every data source the shadow MediaPlayer is given reports a 1000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        band = UsbHeadband.attach(app)
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        val frags = (home as FragmentActivity).supportFragmentManager.fragments
        val me = frags.first { it is SettingFragment }.view!!
        val nap = frags.first { it is NapFragment }.view!!
        // Plugged in before the start: the Nap tab opens it, stores its id and sets its title from it.
        waitFor("device id") { SettingManager.getInstance().deviceId.deviceIdFormat == "00A1-B2C3-D4E5-F601" }
        waitFor("nap title") { nap.findViewById<Toolbar>(R.id.toolbar).title == home.getString(R.string.nap_nap) }
        // Back on the Me tab while it is connected, the hardware-update entry shows.
        controller.pause().resume()
        idle()
        assertEquals(View.VISIBLE, me.findViewById<View>(R.id.me_update).visibility)
        NapAdapterManager.getInstance().startCollection()
        waitFor("collection") { band!!.isCollecting }
        // lastCommand is the band's last received frame, re-escaped and in hex, so this also
        // compares markers, length and checksum, and fails if a later frame followed.
        assertEquals(Constants.MSG_CMD_COLLECTION_START, band!!.lastCommand())
    }

    /** Rule: frames are unescaped; a bad checksum or a broken end gives onError, not an event. */
    @Test
    fun parsesEscapedFramesAndRejectsBadOnes() {
        // Listener calls may come from other threads, and poll returns null on timeout, which then
        // fails the assertEquals.
        val events = LinkedBlockingQueue<String>()
        val manager = UsbConnManager.getInstance(app)
        manager.setIOListener(object : UsbMsgListener() {
            override fun onDeviceInfo(id: String) = events.put("id $id")
            override fun onError(data: String) = events.put("error")
        })
        band = UsbHeadband.attach(app)
        manager.enumDevice()
        assertEquals("id " + UsbHeadband.ID, events.poll(10, SECONDS))
        send(manager, frame(0xAA, 0xBB, 0xCC, 0x01))
        assertEquals("id AABBCC01", events.poll(5, SECONDS))
        // The checksum here is one too high: the correct one is 0xFFE5 (0xFFFF minus the body sum
        // 4+0+0x12+1+1+2 = 26), but 0xFFE6 is sent.
        send(manager, frame(0x01, 0x02, sumDelta = 1))
        assertEquals("error", events.poll(5, SECONDS))
        // The first CC after the body is followed by 01 instead of AA, so the frame has no proper
        // end.
        send(manager, intArrayOf(0xAA, 0xCC, 0x06, 0, 0x12, 0x01, 0xCC, 0x01, 0xCC, 0xAA))
        assertEquals("error", events.poll(5, SECONDS))
        send(manager, frame(0x07))
        assertEquals("id 07", events.poll(5, SECONDS))
    }

    /**
     * Builds a wire frame from length (payload plus two, high byte fixed at 0, so payloads under
     * 254 bytes), bytes 0x12 0x01, the payload, then 0xFFFF minus the byte sum plus sumDelta, low
     * byte first. For AA BB CC 01 the sum is 587 and the check 0xFDB4, so the wire reads AA CC 06
     * 00 12 01 BB AA BB BB BB CC 01 B4 FD CC AA.
     */
    private fun frame(vararg payload: Int, sumDelta: Int = 0): IntArray {
        val body = intArrayOf(payload.size + 2, 0, 0x12, 0x01) + payload
        val sum = 0xFFFF - body.sum() + sumDelta
        val all = body + intArrayOf(sum and 0xFF, sum shr 8 and 0xFF)
        return intArrayOf(0xAA, 0xCC) + all.flatMap { if (it in 0xAA..0xCC && it % 0x11 == 0) listOf(0xBB, it) else listOf(it) } + intArrayOf(0xCC, 0xAA)
    }

    /** Puts one report on the open connection, as the headband would, and wakes the pending read. */
    private fun send(manager: UsbConnManager, bytes: IntArray) {
        fun field(name: String) = UsbConnManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(manager)
        // The report fills a 64-byte buffer, the headband's packet size, zero-padded; more than 64
        // bytes would overrun it.
        shadowOf(field("mConnection") as UsbDeviceConnection).writeIncomingData(ByteArray(64).also { r -> bytes.forEachIndexed { i, b -> r[i] = b.toByte() } })
        // flush on a PipedOutputStream notifies a reader blocked in the connected
        // PipedInputStream, which otherwise only re-checks about once a second.
        val pipe = ShadowUsbRequest::class.java.getDeclaredField("incomingDataPipedOutputStream").apply { isAccessible = true }
        (pipe.get(Shadow.extract(field("mRequest"))) as OutputStream).flush()
    }
}
