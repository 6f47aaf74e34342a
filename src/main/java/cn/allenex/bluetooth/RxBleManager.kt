/*
 * Drives one headband link at a time through RxAndroidBle. A scan, filtered by service UUID or by
 * MAC, hands its results to a ScanSubscriber that receives this manager and the connect callbacks.
 * connect stops the scan, drops any older link, opens a new one and starts the handshake on SHAKE.
 * Reads, writes and notifications all go through the stored connection, and each reports "not
 * connected" to its failure callback when there is none. Notification subscriptions are kept per
 * characteristic UUID, so disConnect can end them all, and disconnect listeners hear only of a
 * link that fails after it was up.
 */
package cn.allenex.bluetooth

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import cn.allenex.bluetooth.util.NapBattery
import cn.allenex.bluetooth.util.NapBleDevice
import com.orhanobut.logger.Logger
import com.polidea.rxandroidble.RxBleClient
import com.polidea.rxandroidble.RxBleConnection
import com.polidea.rxandroidble.scan.ScanFilter
import com.polidea.rxandroidble.scan.ScanResult
import com.polidea.rxandroidble.scan.ScanSettings
import rx.Observable
import rx.Subscription
import rx.functions.Action1
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The Naptime headband over RxAndroidBle: scan, connect and handshake, reads, notifications and
 * collect commands. Callbacks arrive off the UI thread.
 */
class RxBleManager private constructor(context: Context) {

    /**
     * Two-byte commands, written as they are to the COMMAND characteristic by command().
     */
    enum class Command(val bytes: ByteArray) {
        START_COLLECT(byteArrayOf(0x21, 0x01)),
        STOP_COLLECT(byteArrayOf(0x21, 0x02))
    }

    companion object {
        /**
         * Characteristic UUID strings, parsed with UUID.fromString at each read, write or
         * notification.
         */
        const val SHAKE = "0000FF01-1212-abcd-1523-785feabcd123"
        const val COMMAND = "0000FF02-1212-abcd-1523-785feabcd123"
        const val BRAIN_WAVE = "0000FF03-1212-abcd-1523-785feabcd123"
        const val CONTACT = "0000FF04-1212-abcd-1523-785feabcd123"
        const val BATTERY = "0000FF05-1212-abcd-1523-785feabcd123"
        const val HARDWARE = "0000FF06-1212-abcd-1523-785feabcd123"
        const val FIRMWARE = "0000FF07-1212-abcd-1523-785feabcd123"
        /**
         * Seconds allowed between scan results; if none comes in that time, the scan ends with an
         * error that reaches failure.
         */
        private const val SCAN_TIMEOUT = 10L

        @Volatile
        private var instance: RxBleManager? = null

        /**
         * Double-checked: the volatile read skips the lock once an instance exists, and the second
         * check inside the lock stops two threads from each building one. Only the application
         * context is kept, whatever context the first caller passes.
         */
        fun getInstance(context: Context): RxBleManager = instance ?: synchronized(this) {
            instance ?: RxBleManager(context.applicationContext).also { instance = it }
        }

        /**
         * Gives callers the looper of the "ble_thread" thread, which is started when the manager
         * is built.
         */
        fun getHandler(manager: RxBleManager): Handler = manager.handler
    }

    private val client = RxBleClient.create(context)
    private val handler = Handler(HandlerThread("ble_thread").apply { start() }.looper)
    /**
     * Set as soon as the link is established, before the handshake answers, and cleared by
     * disConnect or a link error; isConnected and every read, write and notify test only this.
     */
    @Volatile
    private var connection: RxBleConnection? = null
    private var scanSubscription: Subscription? = null
    private var connectSubscription: Subscription? = null
    /**
     * One subscription per characteristic UUID; ConcurrentHashMap lets disConnect walk the keys
     * while stopNotify removes them.
     */
    private val notifySubscriptions = ConcurrentHashMap<String, Subscription>()
    /**
     * Copy-on-write, so a listener can be added or removed while the error path is calling the
     * others.
     */
    private val disConnectListeners = CopyOnWriteArrayList<(String) -> Unit>()

    fun isConnected() = connection != null

    /**
     * Matches any device advertising the NAPTIME service UUID; successScan goes to the
     * ScanSubscriber along with the connect callbacks.
     */
    fun scanNearNaptimeAndConnect(userId: Long, successScan: () -> Unit, successConnect: (String) -> Unit, failure: (String) -> Unit) {
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(NapBleDevice.NAPTIME.uuid)).build()
        scan(filter, ScanSubscriber(this, successScan, failure, userId, successConnect), failure)
    }

    fun scanMacAndConnect(userId: Long, mac: String, success: (String) -> Unit, failure: (String) -> Unit) {
        val filter = ScanFilter.Builder().setDeviceAddress(mac).build()
        // No scan callback is wanted for a known MAC, so an empty lambda fills that slot.
        scan(filter, ScanSubscriber(this, {}, failure, userId, success), failure)
    }

    private fun scan(filter: ScanFilter, subscriber: ScanSubscriber, failure: (String) -> Unit) {
        // Only one scan runs at a time: a new scan first ends the previous one.
        scanSubscription?.unsubscribe()
        // The timeout only ends a scan that finds nothing: connect stops the scan first.
        scanSubscription = client.scanBleDevices(ScanSettings.Builder().build(), filter)
            .timeout(SCAN_TIMEOUT, TimeUnit.SECONDS)
            .subscribe(subscriber, Action1 { failure("scan error $it") })
    }

    /**
     * Connects, then handshakes: the answer notification is set up, encode() is written, and
     * success gets the MAC once the answer's state is 0.
     */
    fun connect(userId: Long, scanResult: ScanResult, autoConnect: Boolean, success: (String) -> Unit, failure: (String) -> Unit) {
        // The scan and any earlier link, with its notifications, are ended first, so only one
        // connection exists.
        scanSubscription?.unsubscribe()
        disConnect()
        val device = scanResult.bleDevice
        Logger.d("connect $userId ${device.macAddress}")
        connectSubscription = device.establishConnection(autoConnect).subscribe({
            connection = it
            // The handshake goes through notify(), so it is stored under SHAKE and ended by
            // disConnect like the rest; its errors go to ShakeHandErrorIgnore, not to failure.
            notify(SHAKE, ShakeStateHandler({ success(device.macAddress) }, failure), ShakeHandErrorIgnore, ShakeHandSuccessHandler(this))
        }, {
            // The stored entries belonged to the lost link and are dropped.
            notifySubscriptions.clear()
            // A null connection means the link never came up, so the caller's failure hears of it;
            // otherwise a working link was lost and each listener is told. Once disConnect has
            // unsubscribed, no error reaches here, so a deliberate disconnect tells no listener.
            if (connection == null) {
                failure("connect error $it")
            } else {
                connection = null
                for (listener in disConnectListeners) listener("disconnected $it")
            }
        })
    }

    fun disConnect() {
        // Notifications end before the link itself.
        notifySubscriptions.keys.forEach { stopNotify(it) }
        connectSubscription?.unsubscribe()
        connection = null
    }

    fun writeShake(bytes: ByteArray, success: (() -> Unit)?, failure: ((String) -> Unit)?) = write(SHAKE, bytes, success, failure)

    fun command(cmd: Command, success: () -> Unit = CommandSuccessLogger, failure: ((String) -> Unit)? = null) =
        write(COMMAND, cmd.bytes, success, failure)

    /**
     * String(bytes) decodes the characteristic value as UTF-8.
     */
    fun readDeviceHardware(success: (String) -> Unit, failure: (String) -> Unit) = read(HARDWARE, { success(String(it)) }, failure)

    fun readDeviceFirmware(success: (String) -> Unit, failure: (String) -> Unit) = read(FIRMWARE, { success(String(it)) }, failure)

    fun readBattery(success: (NapBattery) -> Unit, failure: ((String) -> Unit)? = null) = read(BATTERY, BatteryReadHandler(success), failure)

    fun notifyBattery(success: (NapBattery) -> Unit) = notify(BATTERY, NotifyBatteryHandler(success), null)

    fun notifyBrainWave(success: (ByteArray) -> Unit) = notify(BRAIN_WAVE, success, null)

    fun notifyContact(success: (Byte) -> Unit) = notify(CONTACT, ContactNotifyHandler(success), null)

    fun stopNotifyBrainWave() = stopNotify(BRAIN_WAVE)

    fun stopNotifyContact() = stopNotify(CONTACT)

    fun addDisConnectListener(listener: (String) -> Unit) = disConnectListeners.add(listener)

    fun removeDisConnectListener(listener: (String) -> Unit) = disConnectListeners.remove(listener)

    private fun read(uuid: String, success: (ByteArray) -> Unit, failure: ((String) -> Unit)?) {
        val c = connected(failure) ?: return
        c.readCharacteristic(UUID.fromString(uuid))
            .subscribe(ReadValueAction(uuid, success, failure), ReadErrorAction(uuid, success, failure))
    }

    private fun write(uuid: String, bytes: ByteArray, success: (() -> Unit)?, failure: ((String) -> Unit)?) {
        val c = connected(failure) ?: return
        c.writeCharacteristic(UUID.fromString(uuid), bytes)
            .subscribe(WriteSuccessAction(uuid, bytes, success, failure), WriteErrorAction(uuid, bytes, success, failure))
    }

    /**
     * Starting a notification on a UUID that already has one replaces the old subscription.
     */
    private fun notify(uuid: String, success: (ByteArray) -> Unit, failure: ((String) -> Unit)?, onSetUp: () -> Unit = {}) {
        val c = connected(failure) ?: return
        stopNotify(uuid)
        // onSetUp runs once the notification stream is subscribed (merge subscribes in order), so
        // an answer to what it writes is not dropped for want of a subscriber.
        notifySubscriptions[uuid] = c.setupNotification(UUID.fromString(uuid))
            .flatMap { Observable.merge(NotifyPassThrough.call(it), Observable.empty<ByteArray>().doOnCompleted { onSetUp() }) }
            .subscribe(NotifyValueAction(uuid, success, failure), NotifyErrorAction(uuid, success, failure))
    }

    private fun stopNotify(uuid: String) {
        notifySubscriptions.remove(uuid)?.unsubscribe()
    }

    /**
     * Returns the current connection, or null after telling failure, when one is given, "not
     * connected"; callers return early on null.
     */
    private fun connected(failure: ((String) -> Unit)?) = connection.also { if (it == null) failure?.invoke("not connected") }
}
