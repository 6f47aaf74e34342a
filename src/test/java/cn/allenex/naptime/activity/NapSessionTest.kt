package cn.allenex.naptime.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.allenex.bluetooth.RxBleManager
import cn.allenex.naptime.BleTestKit
import cn.allenex.naptime.R
import cn.allenex.naptime.TestUtil
import cn.allenex.naptime.brainplayer.MusicPieceQueue
import cn.allenex.naptime.persistence.RecordDao
import cn.allenex.naptime.player.MediaManager
import cn.allenex.naptime.player.MusicProvider
import cn.allenex.naptime.player.MusicService
import cn.allenex.naptime.setting.SettingManager
import com.allenex.hardware.jni.JNI
import com.allenex.hardware.jni.MusicPiece
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTelephonyManager
import stubs.device.BleHeadband
import stubs.device.UsbHeadband
import stubs.server.NapServer
import stubs.server.SignIn
import java.io.File
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class NapSessionTest {
    /** The bound service as Android would create it; it notes the music volume that VolumeManager sets. */
    class Service : MusicService() {
        @Volatile var musicVolume = 1f
        @Volatile var pauses = 0
        override fun setVolumeMusic(volume: Float) {
            musicVolume = volume
            super.setVolumeMusic(volume)
        }
        override fun pause() {
            pauses++
            super.pause()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: NapServer
    private lateinit var account: NapServer.Account
    private lateinit var service: Service
    private var band: BleHeadband? = null
    private val settings get() = SettingManager.getInstance()

    @Before
    fun setUp() {
        BleTestKit.reset()
        TestUtil.reset(MediaManager::class.java, "mInstance")
        TestUtil.reset(MusicProvider::class.java, "mInstance")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        server = NapServer.start(0)
        account = SignIn.signIn(app, server, "Nina")
        service = Robolectric.buildService(Service::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), service.onBind(Intent()))
        // Android reports an idle line with an empty number; Robolectric's shadow keeps null, which the
        // activity's Kotlin listener rejects.
        ShadowTelephonyManager::class.java.getDeclaredField("incomingPhoneNumber").apply { isAccessible = true }.set(phone, "")
    }

    private val phone get() = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)

    @After
    fun tearDown() {
        band?.disconnect()
        server.stop()
    }

    private fun connectHeadband() {
        band = BleHeadband.install(app)
        val connected = LinkedBlockingQueue<String>()
        RxBleManager.getInstance(app).scanNearNaptimeAndConnect(account.id, {}, { connected.put(it) }, { connected.put("failure $it") })
        assertEquals(band!!.mac, connected.poll(30, SECONDS))
    }

    private fun waitFor(seconds: Int = 30, what: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    // The session clock is a java.util.Date taken at the first device data; Robolectric's clock does not move
    // Date, so a test can only reach the five-minute rule by moving this private start back.
    private val startField = V3RelaxActivity::class.java.getDeclaredField("mStartDate").apply { isAccessible = true }

    private fun barTitle(a: NapActivity) = a.findViewById<TextView>(R.id.bar_music).text.toString()

    @Test
    fun normalSessionPlaysChannelMusicAndSavesUploadedRecord() {
        connectHeadband()
        val channel = server.addChannel("Rain", "Rain drops", "Night wind")
        settings.relaxModeIsBrainMusic = false
        settings.setPlayMode(0)
        settings.setChannel(channel, "Rain")
        val controller = Robolectric.buildActivity(NapActivity::class.java).setup()
        val nap = controller.get()
        waitFor { barTitle(nap) == "Rain drops" && service.isPlaying }
        assertEquals("Rain", nap.findViewById<TextView>(R.id.bar_channel).text.toString())

        // Back does not leave; a ringing phone pauses the music and hanging up resumes it.
        nap.onBackPressed()
        assertFalse(nap.isFinishing)
        phone.listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "100")
        assertFalse(service.isPlaying)
        phone.listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.isPlaying)
        // Unplugging the cable headband pauses the music too.
        UsbHeadband.attach(app).detach()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(service.isPlaying)
        // Paused while the headband is away and back: the bar still shows the pause, without the no-device image.
        val mask = nap.findViewById<ImageView>(R.id.bar_image_mask)
        nap.musicbar.isPause = true
        nap.musicbar.isDisConnect = true
        nap.musicbar.isDisConnect = false
        assertEquals(View.VISIBLE, mask.visibility)
        assertNull(mask.drawable)
        service.playAll()

        // The headband streams after the start command; a 6 s pause in the data closes the file fragments.
        val noPack = nap.mLastAnalyzedDataPack
        waitFor { nap.mLastAnalyzedDataPack !== noPack } // a full JNI batch has been analysed and buffered
        RxBleManager.getInstance(app).command(RxBleManager.Command.STOP_COLLECT)
        Thread.sleep(6000)
        RxBleManager.getInstance(app).command(RxBleManager.Command.START_COLLECT)
        waitFor { File(app.filesDir, "analyzed").list()?.size == 1 }
        assertEquals(1, File(app.filesDir, "raw").list()!!.size)

        // The sleep signal starts fading the music out.
        nap.onSignalSleep(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.musicVolume < 1f)

        startField.set(nap, Date(System.currentTimeMillis() - 301_000))
        nap.findViewById<View>(R.id.relax_stop).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("for 5 min"))
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(nap).nextStartedActivity?.also { started = it } != null }
        assertEquals(DataActivity::class.java.name, started!!.component!!.className)
        val uploaded = server.records().single()
        assertEquals(uploaded.get("record_id").asLong, started!!.getLongExtra("recordId", 0))
        val record = RecordDao(app).findByRecordId(account.id, uploaded.get("record_id").asLong)
        assertTrue(record.duration >= 300)
        assertEquals(0.toShort(), record.clockMode)
        // The native analysis' totals: a 10 Hz (alpha) wave is relaxed.
        assertTrue(record.relaxDegree > 50 && record.score > 0)
        assertEquals(record.score.toInt(), uploaded.get("score").asInt)
        assertTrue(uploaded.get("musics").toString().contains("Rain drops"))
        assertTrue(nap.isFinishing)
        controller.pause().stop().destroy()
        // The ended session no longer follows calls.
        val pauses = service.pauses
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "")
        assertEquals(pauses, service.pauses)
    }

    private var started: Intent? = null

    @Test
    fun brainSessionPlaysPiecesAndAlarmEndsTooShortSession() {
        connectHeadband()
        settings.relaxModeIsBrainMusic = true
        val controller = Robolectric.buildActivity(NapActivity::class.java).setup()
        val nap = controller.get()
        val playing = nap.getString(R.string.relax_music_state_2).replace("user", "Nina")
        waitFor(20) { barTitle(nap) == playing }

        app.sendBroadcast(Intent("naptime.alarm.ALARMING"))
        shadowOf(Looper.getMainLooper()).idle()
        val alarm = nap.findViewById<View>(R.id.relax_alarmlayout)
        assertEquals(View.VISIBLE, alarm.visibility)
        alarm.findViewById<View>(R.id.alarm_end).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Under five minutes: nothing saved or uploaded, no data screen.
        assertTrue(nap.isFinishing)
        assertNull(shadowOf(nap).nextStartedActivity)
        assertTrue(server.records().isEmpty())
        controller.pause().stop().destroy()
        waitFor { !band!!.isCollecting() }
    }

    /** Brain music: a piece's timer still pending when the queue stops does not start it again. */
    @Test
    fun stoppedBrainMusicStaysStopped() {
        val queue = MusicPieceQueue(app)
        fun field(name: String) = MusicPieceQueue::class.java.getDeclaredField(name).apply { isAccessible = true }.get(queue)
        queue.play()
        queue.push(listOf(MusicPiece(1000), MusicPiece(1000)))
        waitFor { (field("musicPieces") as List<*>).size == 1 } // the first plays, a timer waits to chain the second
        queue.stop()
        Thread.sleep(1500)
        assertEquals(false, field("isActive"))
    }

    /** The system's volume change can come before the music service is bound. */
    @Test
    fun volumeChangeBeforeTheServiceConnects() {
        shadowOf(app).declareComponentUnbindable(ComponentName(app, MusicService::class.java))
        settings.relaxModeIsBrainMusic = false
        val nap = Robolectric.buildActivity(NapActivity::class.java).setup().get()
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(nap.isFinishing)
    }

    @Test
    fun lowBatteryEndsSession() {
        settings.relaxModeIsBrainMusic = false
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val controller = Robolectric.buildActivity(NapActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().isFinishing)
        app.removeStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED))
        controller.pause().stop().destroy()
    }
}
