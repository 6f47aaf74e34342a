// Stand-in for the Naptime Bluetooth headband, on Robolectric's Bluetooth shadows: it advertises the NAPTIME service,
// accepts GATT connections, answers the handshake and the battery, hardware and firmware reads, and streams
// brain-wave packets (250 Hz, 3-byte samples) and contact levels between the start and stop commands. Its bootloader
// takes a firmware update over Nordic's legacy DFU service: image sizes, init packet, image, CRC-16 check, reset.
package stubs.device

import android.Manifest.permission
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import cn.allenex.bluetooth.RxBleManager
import cn.allenex.bluetooth.RxBleManager.Command
import cn.allenex.bluetooth.util.NapBleDevice
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import java.util.UUID
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.experimental.xor
import kotlin.math.PI
import kotlin.math.sin

class BleHeadband private constructor(val mac: String) {
    companion object {
        private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val SHAKE = UUID.fromString(RxBleManager.SHAKE)
        private val COMMAND = UUID.fromString(RxBleManager.COMMAND)
        private val BRAIN_WAVE = UUID.fromString(RxBleManager.BRAIN_WAVE)
        private val CONTACT = UUID.fromString(RxBleManager.CONTACT)
        private val BATTERY = UUID.fromString(RxBleManager.BATTERY)
        private val HARDWARE = UUID.fromString(RxBleManager.HARDWARE)
        private val FIRMWARE = UUID.fromString(RxBleManager.FIRMWARE)
        private val DFU = UUID.fromString("00001530-1212-efde-1523-785feabcd123")
        private val DFU_CONTROL = UUID.fromString("00001531-1212-efde-1523-785feabcd123")
        private val DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123")

        private var last: BleHeadband? = null

        /**
         * Turns the phone's Bluetooth and location on, grants the app their permissions and starts advertising.
         * A headband installed before (an earlier test's) is switched off first.
         */
        fun install(context: Context, mac: String = "C8:FD:19:40:0A:01"): BleHeadband {
            last?.apply { disconnect(); radio.shutdownNow() }
            shadowOf(context.applicationContext as Application).grantPermissions(permission.ACCESS_FINE_LOCATION,
                permission.ACCESS_COARSE_LOCATION, permission.BLUETOOTH_SCAN, permission.BLUETOOTH_CONNECT)
            Settings.Secure.putInt(context.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            return BleHeadband(mac).also { last = it }
        }

        /** CRC-16-CCITT (initial value 0xFFFF), the check that the bootloader's init packet carries for the image. */
        fun crc16(data: ByteArray): Int {
            var crc = 0xFFFF
            for (b in data) {
                crc = (crc ushr 8 or (crc shl 8)) and 0xFFFF
                crc = crc xor (b.toInt() and 0xFF)
                crc = crc xor ((crc and 0xFF) shr 4)
                crc = crc xor (crc shl 12) and 0xFFFF
                crc = crc xor ((crc and 0xFF) shl 5) and 0xFFFF
            }
            return crc
        }
    }

    var hardware = "NT-H1"
    var firmware = "1.0.3"
    /** Raw battery reading 0..100 (3.1..4.1 V); a change is notified. */
    var battery = 80
        set(value) {
            field = value
            service.getCharacteristic(BATTERY).value = byteArrayOf(value.toByte())
            send(BATTERY, byteArrayOf(value.toByte()))
        }
    /** Contact level sent about once a second while collecting: 0 good, 24 bad, others poor. */
    var contact: Byte = 0
    @Volatile var lastCommand: Command? = null
    @Volatile private var collecting: ScheduledFuture<*>? = null
    fun isCollecting() = collecting != null
    /** The application image that the last firmware update installed. */
    @Volatile var installed: ByteArray? = null

    // Real-time thread: Robolectric's paused clock would hold back a Handler's delayed messages.
    private val radio = Executors.newSingleThreadScheduledExecutor { Thread(it, "headband").apply { isDaemon = true } }
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
    private val service = BluetoothGattService(UUID.fromString(NapBleDevice.NAPTIME.uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val dfu = BluetoothGattService(DFU, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    /** One per phone connection (the app's, the DFU service's), each with the notifications it switched on. */
    private class Link(val gatt: BluetoothGatt, val phone: BluetoothGattCallback) { val enabled = CopyOnWriteArraySet<UUID>() }
    private val links = CopyOnWriteArrayList<Link>()
    // Bootloader state, kept on the writing thread in the order the writes come.
    private var awaitingSizes = false
    private var appSize = -1
    private var initPacket: ByteArrayOutputStream? = null
    private var initData = ByteArray(0)
    private var received: ByteArrayOutputStream? = null
    private var validated = false
    private val random = Random(1)
    private var packet = 0

    init {
        for ((uuid, props) in listOf(SHAKE to (PROPERTY_WRITE or PROPERTY_NOTIFY), COMMAND to PROPERTY_WRITE, BRAIN_WAVE to PROPERTY_NOTIFY,
                CONTACT to PROPERTY_NOTIFY, BATTERY to (PROPERTY_READ or PROPERTY_NOTIFY), HARDWARE to PROPERTY_READ, FIRMWARE to PROPERTY_READ)) {
            val c = BluetoothGattCharacteristic(uuid, props, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
            if (props and PROPERTY_NOTIFY != 0) c.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(c)
        }
        dfu.addCharacteristic(BluetoothGattCharacteristic(DFU_CONTROL, PROPERTY_WRITE or PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE)
            .apply { addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE)) })
        dfu.addCharacteristic(BluetoothGattCharacteristic(DFU_PACKET, PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        shadowOf(device).setName("Naptime")
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        // Advertisement: flags, the complete list of 128-bit service UUIDs, the complete local name.
        val id = UUID.fromString(NapBleDevice.NAPTIME.uuid)
        val adv = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN).put(byteArrayOf(2, 1, 6, 17, 7))
            .putLong(id.leastSignificantBits).putLong(id.mostSignificantBits).put(8).put(9).put("Naptime".toByteArray())
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        shadowOf(scanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -50, SystemClock.elapsedRealtimeNanos()))
    }

    /** Drops the links from the headband's side, as when it is switched off. */
    fun disconnect() {
        stopCollecting()
        for (link in links) {
            links.remove(link)
            shadowOf(link.gatt).notifyDisconnection(mac)
        }
    }

    private fun accept(g: BluetoothGatt) {
        val s = shadowOf(g)
        val link = Link(g, s.gattCallback)
        s.gattCallback = Radio(link)
        s.addDiscoverableService(service)
        s.addDiscoverableService(dfu)
        (service.characteristics + dfu.characteristics).forEach { s.allowCharacteristicNotification(it) }
        service.getCharacteristic(HARDWARE).value = hardware.toByteArray()
        service.getCharacteristic(FIRMWARE).value = firmware.toByteArray()
        service.getCharacteristic(BATTERY).value = byteArrayOf(battery.toByte())
        // a new connection starts with its notifications off
        dfu.getCharacteristic(DFU_CONTROL).getDescriptor(CCC).value = null
        links += link
        radio.schedule({ s.notifyConnection(mac) }, 50, MILLISECONDS)
    }

    /** Sends a notification on each link that has switched it on; stops collecting once the phone has closed every link. */
    private fun send(uuid: UUID, value: ByteArray) {
        for (link in links) {
            if (shadowOf(link.gatt).isClosed) {
                links.remove(link)
            } else if (uuid in link.enabled) {
                val c = (service.getCharacteristic(uuid) ?: dfu.getCharacteristic(uuid))
                c.value = value
                link.phone.onCharacteristicChanged(link.gatt, c)
            }
        }
        if (links.isEmpty()) stopCollecting()
    }

    /**
     * The bootloader's side of a legacy DFU: Start with the three image sizes (only a word-aligned application is
     * taken), the init packet, Receive (the image), Validate (the image's CRC-16 against the init packet's last two
     * bytes), Activate and Reset. Each step is answered with [0x10, op code, status]: 1 success, 3 not supported,
     * 4 more data than announced, 5 CRC error.
     */
    private fun onDfuWrite(uuid: UUID, v: ByteArray) {
        fun answer(op: Int, status: Int) = radio.execute { send(DFU_CONTROL, byteArrayOf(0x10, op.toByte(), status.toByte())) }
        val image = received
        if (uuid == DFU_PACKET) when {
            awaitingSizes -> {
                awaitingSizes = false
                val sizes = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN)
                appSize = if (v.size == 12 && sizes.getInt(0) == 0 && sizes.getInt(4) == 0) sizes.getInt(8) else -1
                answer(1, if (appSize > 0 && appSize % 4 == 0) 1 else 3)
            }
            initPacket != null -> initPacket!!.write(v)
            image != null -> {
                image.write(v)
                if (image.size() >= appSize) answer(3, if (image.size() == appSize) 1 else 4)
            }
        } else when (v[0].toInt()) {
            1 -> { awaitingSizes = true; initData = ByteArray(0); received = null; validated = false }
            2 -> if (v.size == 2 && v[1].toInt() == 1) {
                initData = initPacket!!.toByteArray()
                initPacket = null
                answer(2, 1)
            } else {
                initPacket = ByteArrayOutputStream()
            }
            3 -> received = ByteArrayOutputStream()
            4 -> {
                // the init packet ends with the image's CRC-16, little-endian
                val n = initData.size
                val crc = if (n < 2) -1 else (initData[n - 2].toInt() and 0xFF) or (initData[n - 1].toInt() and 0xFF shl 8)
                validated = image != null && crc == crc16(image.toByteArray())
                answer(4, if (validated) 1 else 5)
            }
            5, 6 -> {
                if (v[0].toInt() == 5 && validated) installed = image!!.toByteArray()
                received = null
                // the reset drops every link
                radio.schedule({ disconnect() }, 50, MILLISECONDS)
            }
        }
    }

    private fun onWrite(uuid: UUID, v: ByteArray) {
        if (uuid == SHAKE && v.size == 5 && v[0].toInt() == 1) {
            // Answer: the phone's time unmasked, state 0 (accepted) in byte 4.
            send(SHAKE, byteArrayOf(2, v[1] xor v[4], v[2] xor v[4], v[3] xor v[4], 0))
        } else if (uuid == COMMAND) {
            lastCommand = Command.values().firstOrNull { it.bytes contentEquals v }
            if (lastCommand == Command.START_COLLECT && collecting == null) {
                collecting = radio.scheduleAtFixedRate({ stream() }, 0, 24, MILLISECONDS)
            } else if (lastCommand == Command.STOP_COLLECT) {
                stopCollecting()
            }
        }
    }

    private fun stopCollecting() {
        collecting?.cancel(false)
        collecting = null
    }

    /** One 20-byte packet every 24 ms: a 2-byte header (0xAA, counter), then six 3-byte big-endian samples at 250 Hz. */
    private fun stream() {
        val p = ByteArray(20)
        p[0] = 0xAA.toByte()
        p[1] = packet.toByte()
        for (i in 0 until 6) {
            val t = (packet * 6 + i) / 250.0
            val v = 0x800000 + (20000 * sin(2 * PI * 10 * t) + 8000 * sin(2 * PI * 2 * t)).toInt() + random.nextInt(3000)
            p[2 + i * 3] = (v shr 16).toByte()
            p[3 + i * 3] = (v shr 8).toByte()
            p[4 + i * 3] = v.toByte()
        }
        if (packet++ % 40 == 0) send(CONTACT, byteArrayOf(contact))
        send(BRAIN_WAVE, p)
    }

    /** Sits between the shadow GATT and the phone's callback, to see what the phone writes. */
    private inner class Radio(private val link: Link) : BluetoothGattCallback() {
        private val app = link.phone
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = app.onCharacteristicRead(g, c, status)
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val v = c.value.copyOf()
            if (c.service.uuid == DFU) {
                // The DFU writes its image packets from within this callback: they are taken here, in order.
                onDfuWrite(c.uuid, v)
                app.onCharacteristicWrite(g, c, status)
            } else {
                app.onCharacteristicWrite(g, c, status)
                radio.execute { onWrite(c.uuid, v) }
            }
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            val on = d.value contentEquals BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (on) link.enabled += d.characteristic.uuid else link.enabled -= d.characteristic.uuid
            // Answered from the radio's thread once the phone's thread waits for it, as over the air: the DFU library
            // starts waiting only after its write has returned, and an earlier answer would find nobody waiting.
            val writer = Thread.currentThread()
            radio.execute {
                val end = System.currentTimeMillis() + 1000
                while (writer.state == Thread.State.RUNNABLE && System.currentTimeMillis() < end) Thread.sleep(1)
                app.onDescriptorWrite(g, d, status)
            }
        }
    }
}
