/*
 * Checks the Bluetooth rules with Robolectric: the handshake's masked five-byte frames, the
 * battery and contact-level mappings, and, against a stub headband, how NapAdapterManager delivers
 * contact changes, battery readings, brain-wave chunks, the stop command and a disconnect to its
 * listeners. The adapter test first resets singletons and connects the headband through
 * BleTestKit. It then registers listeners that feed blocking queues, so each step waits on a queue
 * poll with a timeout instead of on the handler thread.
 */
package cn.allenex.bluetooth

import cn.allenex.bluetooth.util.BatteryUtil
import cn.allenex.bluetooth.util.NapBattery
import cn.allenex.bluetooth.util.decode
import cn.allenex.bluetooth.util.encode
import cn.allenex.naptime.BleTestKit
import cn.allenex.naptime.hardware.ContactState
import cn.allenex.naptime.hardware.toEnum
import cn.allenex.naptime.napadapter.NapAdapterListener
import cn.allenex.naptime.napadapter.NapAdapterManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.device.BleHeadband
import java.util.Calendar
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.experimental.xor

/** The rules under the Bluetooth jobs: handshake frames, battery minutes, contact levels, NapAdapterManager routing. */
@RunWith(RobolectricTestRunner::class)
class BleRulesTest {
    @Test
    fun handshakeFramesMaskWithTheirKey() {
        val before = Calendar.getInstance()
        val hello = encode()
        val after = Calendar.getInstance()
        assertEquals(5, hello.size)
        assertEquals(1.toByte(), hello[0])
        // Unmasking: each payload byte is xored with the key in the last byte, which must give the
        // hour, minute and second that encode() packed.
        val sent = (1..3).map { (hello[it] xor hello[4]).toInt() }
        // Both calendars are read because the clock can tick between them, e.g. 09:59:59 before
        // and 10:00:00 after; the sent triple may match either one.
        val times = listOf(before, after).map { c -> listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND).map { c.get(it) } }
        assertTrue("$sent in $times", sent in times)
        // A peer answer with tag 2 and payload 0x11, 0x22, 0x33 masked under key 0x5A. Encoding it
        // must give tag 3 and the same payload under the reply's own key, whatever that key is.
        val answer = byteArrayOf(2, 0x11 xor 0x5A, 0x22 xor 0x5A, 0x33 xor 0x5A, 0x5A)
        val reply = encode(answer)
        assertEquals(3.toByte(), reply[0])
        assertEquals(listOf<Byte>(0x11, 0x22, 0x33), (1..3).map { reply[it] xor reply[4] })
        // A reply carries what was sent under its own tag and key; another time does not match.
        assertTrue(decode(hello.copyOf(), encode(hello)))
        assertFalse(decode(hello.copyOf(), encode(answer)))
    }

    @Test
    fun batteryMinutesAndContactLevels() {
        // Each expected NapBattery is compared whole, so any change to the mapping at these four
        // inputs fails here.
        assertEquals(NapBattery(134, 3, 165), BatteryUtil.getMinutesLeft(0))
        assertEquals(NapBattery(6, 34, 8), BatteryUtil.getMinutesLeft(50))
        assertEquals(NapBattery(59, 20, 73), BatteryUtil.getMinutesLeft(80))
        assertEquals(NapBattery(81, 47, 100), BatteryUtil.getMinutesLeft(100))
        // Contact levels: 0 is GOOD, 24 is BAD, and every other byte tried, on both sides of 24
        // and including -1, is POOR.
        assertEquals(ContactState.GOOD, 0.toByte().toEnum())
        assertEquals(ContactState.BAD, 24.toByte().toEnum())
        for (b in listOf<Byte>(1, 23, 25, -1)) assertEquals(ContactState.POOR, b.toEnum())
    }

    @Test
    fun napAdapterRoutesContactAndBrainWaveChunks() {
        BleTestKit.reset()
        val band = BleHeadband.install(RuntimeEnvironment.getApplication())
        BleTestKit.bindAndConnect(band)
        // The adapter is taken after the stub headband is connected and must already report the
        // connection.
        val nap = NapAdapterManager.getInstance()
        assertTrue(nap.isConnected())
        val contact = LinkedBlockingQueue<ContactState>()
        val chunks = LinkedBlockingQueue<ByteArray>()
        nap.addContactListener { contact.put(it) }
        // A listener may leave while the handler thread tells the listeners; later changes still reach the others.
        nap.addContactListener(object : (ContactState) -> Unit {
            override fun invoke(state: ContactState) = nap.removeContactListener(this)
        })
        nap.setAdapterListener(object : NapAdapterListener() {
            override fun onCollect(data: ByteArray) = chunks.put(data)
        })
        nap.startCollection()
        // Once collection starts, the stub's first contact level arrives as GOOD. Setting 24 must
        // then come through as BAD, reaching the queue listener even though the self-removing
        // listener left during the first dispatch.
        assertEquals(ContactState.GOOD, contact.poll(5, SECONDS))
        band.contact = 24
        assertEquals(ContactState.BAD, contact.poll(5, SECONDS))
        val battery = LinkedBlockingQueue<Byte>()
        nap.addBatteryListener(object : (Byte) -> Unit {
            // Removes itself after its first reading, so later readings reach only the listener
            // added below.
            override fun invoke(percent: Byte) {
                battery.put(percent)
                nap.removeBatteryListener(this)
            }
        })
        nap.notifyBattery()
        // The headband tells a change once the phone has switched the notification on.
        var tries = 0
        // Sets 100 every 50 ms, at most 100 times (about 5 s), until the notification is on and a
        // reading arrives. The poll without timeout then reads it, or returns null if none came,
        // which fails the assertion.
        while (battery.isEmpty() && tries++ < 100) { band.battery = 100; Thread.sleep(50) }
        assertEquals(BatteryUtil.getMinutesLeft(100).percent.toByte(), battery.poll())
        nap.addBatteryListener { battery.put(it) }
        band.battery = 50
        val half = BatteryUtil.getMinutesLeft(50).percent.toByte()
        // Skips readings until the value getMinutesLeft(50) gives; the !! throws if nothing
        // arrives within 5 s.
        while (battery.poll(5, SECONDS)!! != half) Unit // a late 100 may come first
        // Packet headers (0xAA, counter) are skipped: every chunk holds 50 whole samples near 0x800000.
        repeat(3) {
            val chunk = chunks.poll(5, SECONDS)!!
            assertEquals(150, chunk.size)
            // Each sample is 3 bytes, so 150 / 3 = 50 samples. Its first byte is 0x80 for values
            // at or just above 0x800000 and 0x7F just below it.
            for (i in 0 until 150 step 3) assertTrue(chunk[i] == 0x7F.toByte() || chunk[i] == 0x80.toByte())
        }
        nap.stopCollection()
        // Gives the stop command time to reach the stub before its last command and collecting
        // flag are read.
        Thread.sleep(300)
        assertEquals(RxBleManager.Command.STOP_COLLECT, band.lastCommand)
        assertFalse(band.isCollecting())
        val lost = LinkedBlockingQueue<String>()
        nap.addDisConnectListener { lost.put(it) }
        band.disconnect()
        // The disconnect listener gets a message starting with "disconnected", and the adapter
        // then reports no connection.
        assertTrue(lost.poll(5, SECONDS)!!.startsWith("disconnected"))
        assertFalse(nap.isConnected())
    }
}
