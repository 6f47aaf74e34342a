package cn.allenex.bluetooth

import cn.allenex.bluetooth.util.BatteryUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.device.BleHeadband
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class RxBleManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var band: BleHeadband
    private lateinit var manager: RxBleManager

    @Before
    fun connect() {
        RxBleManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        band = BleHeadband.install(context)
        manager = RxBleManager.getInstance(context)
        val answers = LinkedBlockingQueue<String>()
        manager.scanNearNaptimeAndConnect(1, { answers.put("found") }, { answers.put(it) }, { answers.put("failure $it") })
        assertEquals("found", answers.poll(10, SECONDS))
        assertEquals(band.mac, answers.poll(10, SECONDS))
        assertTrue(manager.isConnected())
    }

    @Test
    fun readsHardwareFirmwareAndBattery() {
        val answers = LinkedBlockingQueue<Any>()
        manager.readDeviceHardware({ answers.put(it) }, { answers.put(it) })
        assertEquals(band.hardware, answers.poll(5, SECONDS))
        manager.readDeviceFirmware({ answers.put(it) }, { answers.put(it) })
        assertEquals(band.firmware, answers.poll(5, SECONDS))
        band.battery = 50
        manager.readBattery({ answers.put(it) })
        assertEquals(BatteryUtil.getMinutesLeft(50), answers.poll(5, SECONDS))
    }

    @Test
    fun notifiesBrainWaveBetweenStartAndStop() {
        val packets = LinkedBlockingQueue<ByteArray>()
        val contact = LinkedBlockingQueue<Byte>()
        manager.notifyBrainWave { packets.put(it) }
        manager.notifyContact { contact.put(it) }
        Thread.sleep(300)
        manager.command(RxBleManager.Command.START_COLLECT)
        assertEquals(20, packets.poll(5, SECONDS)!!.size)
        assertEquals(0.toByte(), contact.poll(5, SECONDS))
        assertTrue(band.isCollecting())
        manager.command(RxBleManager.Command.STOP_COLLECT)
        Thread.sleep(300)
        assertEquals(RxBleManager.Command.STOP_COLLECT, band.lastCommand)
        assertFalse(band.isCollecting())
        val lost = LinkedBlockingQueue<String>()
        manager.addDisConnectListener { lost.put(it) }
        band.disconnect()
        assertTrue(lost.poll(5, SECONDS)!!.startsWith("disconnected"))
        assertFalse(manager.isConnected())
    }
}
