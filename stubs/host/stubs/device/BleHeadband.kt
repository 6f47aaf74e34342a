// Stand-in for the Naptime Bluetooth headband, on Robolectric's Bluetooth shadows: it advertises the NAPTIME service,
// accepts a GATT connection, answers the handshake and the battery, hardware and firmware reads, and streams
// brain-wave packets (250 Hz, 3-byte samples) and contact levels between the start and stop commands.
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

    // Real-time thread: Robolectric's paused clock would hold back a Handler's delayed messages.
    private val radio = Executors.newSingleThreadScheduledExecutor { Thread(it, "headband").apply { isDaemon = true } }
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
    private val service = BluetoothGattService(UUID.fromString(NapBleDevice.NAPTIME.uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val enabled = CopyOnWriteArraySet<UUID>()
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var phone: BluetoothGattCallback? = null
    private val random = Random(1)
    private var packet = 0

    init {
        for ((uuid, props) in listOf(SHAKE to (PROPERTY_WRITE or PROPERTY_NOTIFY), COMMAND to PROPERTY_WRITE, BRAIN_WAVE to PROPERTY_NOTIFY,
                CONTACT to PROPERTY_NOTIFY, BATTERY to (PROPERTY_READ or PROPERTY_NOTIFY), HARDWARE to PROPERTY_READ, FIRMWARE to PROPERTY_READ)) {
            val c = BluetoothGattCharacteristic(uuid, props, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
            if (props and PROPERTY_NOTIFY != 0) c.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(c)
        }
        shadowOf(device).setName("Naptime")
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        // Advertisement: flags, the complete list of 128-bit service UUIDs, the complete local name.
        val id = UUID.fromString(NapBleDevice.NAPTIME.uuid)
        val adv = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN).put(byteArrayOf(2, 1, 6, 17, 7))
            .putLong(id.leastSignificantBits).putLong(id.mostSignificantBits).put(8).put(9).put("Naptime".toByteArray())
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        shadowOf(scanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -50, SystemClock.elapsedRealtimeNanos()))
    }

    /** Drops the link from the headband's side, as when it is switched off. */
    fun disconnect() {
        stopCollecting()
        gatt?.let { gatt = null; shadowOf(it).notifyDisconnection(mac) }
    }

    private fun accept(g: BluetoothGatt) {
        val s = shadowOf(g)
        val app = s.gattCallback
        s.gattCallback = Radio(app)
        s.addDiscoverableService(service)
        service.characteristics.forEach { s.allowCharacteristicNotification(it) }
        service.getCharacteristic(HARDWARE).value = hardware.toByteArray()
        service.getCharacteristic(FIRMWARE).value = firmware.toByteArray()
        service.getCharacteristic(BATTERY).value = byteArrayOf(battery.toByte())
        enabled.clear()
        phone = app
        gatt = g
        radio.schedule({ s.notifyConnection(mac) }, 50, MILLISECONDS)
    }

    /** Sends a notification if the phone has switched it on; stops collecting once the phone has closed the link. */
    private fun send(uuid: UUID, value: ByteArray) {
        val g = gatt ?: return
        if (shadowOf(g).isClosed) {
            gatt = null
            stopCollecting()
        } else if (uuid in enabled) {
            val c = service.getCharacteristic(uuid)
            c.value = value
            phone!!.onCharacteristicChanged(g, c)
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

    /** Sits between the shadow GATT and the app's callback, to see what the phone writes. */
    private inner class Radio(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = app.onCharacteristicRead(g, c, status)
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val v = c.value.copyOf()
            app.onCharacteristicWrite(g, c, status)
            radio.execute { onWrite(c.uuid, v) }
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            val on = d.value contentEquals BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (on) enabled += d.characteristic.uuid else enabled -= d.characteristic.uuid
            app.onDescriptorWrite(g, d, status)
        }
    }
}
