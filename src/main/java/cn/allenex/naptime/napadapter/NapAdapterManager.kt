/*
 * Wraps a BLE manager and a USB manager behind one singleton and forwards device events to one
 * NapAdapterListener. USB events reach the listener directly through the listener set in init. BLE
 * brain-wave bytes go through brainBuffer, which hands data to the listener. Battery and contact
 * notifications are posted to a private handler thread and fanned out to lambda lists. Collection
 * is started and stopped over whichever link is connected, with BLE checked first.
 */
package cn.allenex.naptime.napadapter

import android.os.Handler
import android.os.HandlerThread
import cn.allenex.bluetooth.RxBleManager
import cn.allenex.naptime.Application
import cn.allenex.naptime.file.BrainDataBuffer
import cn.allenex.naptime.hardware.ContactState
import cn.allenex.naptime.hardware.MyUsbMsgListener
import cn.allenex.naptime.hardware.toEnum
import com.allenex.hardware.hardware.Constants
import com.allenex.hardware.hardware.UsbConnManager
import java.util.concurrent.CopyOnWriteArrayList

class NapAdapterManager private constructor() {

    private var mNapAdapterListener: NapAdapterListener? = null
    companion object {
         /**
          * Volatile so a thread that sees a non-null mInstance outside the lock also sees a fully
          * built object.
          */
         @Volatile
         private var mInstance: NapAdapterManager? = null

        fun getInstance(): NapAdapterManager {
            if (mInstance == null) {
                synchronized(NapAdapterManager::class.java) {
                    if (mInstance == null) {
                        mInstance = NapAdapterManager()
                    }
                }
            }
            return mInstance!!
        }
    }

    private val rxBleManager = RxBleManager.getInstance(Application.getInstance())
    private val usbConnManager = UsbConnManager.getInstance(Application.getInstance())
    private val brainBuffer = BrainDataBuffer(50)
    private lateinit var handlerThread:HandlerThread
    private lateinit var handler: Handler

    /**
     * The thread is started before the Handler is built, because its looper exists only after
     * start().
     */
    init {
        handlerThread = HandlerThread("notify_thread")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        UsbConnManager.getInstance(Application.getInstance()).setIOListener(object : MyUsbMsgListener() {

            override fun onCollect(data: String) {
                super.onCollect(data)
                mNapAdapterListener?.onCollect(data)
            }

            override fun onPlayClick() {
                super.onPlayClick()
                mNapAdapterListener?.onPlayClick()
            }

            override fun onPlayDoubleClick() {
                super.onPlayDoubleClick()
                mNapAdapterListener?.onPlayDoubleClick()
            }

            override fun onVolumeUp() {
                super.onVolumeUp()
                mNapAdapterListener?.onVolumeUp()
            }

            override fun onVolumeDown() {
                super.onVolumeDown()
                mNapAdapterListener?.onVolumeDown()
            }

            // A device-info reply is also reported as a successful connection, right after
            // onDeviceInfo.
            override fun onDeviceInfo(id: String) {
                super.onDeviceInfo(id)
                mNapAdapterListener?.onDeviceInfo(id)
                mNapAdapterListener?.onConnectSuccess()
            }

            override fun onFirmware(data: String) {
                super.onFirmware(data)
                mNapAdapterListener?.onFirmware(data)
            }

            override fun onUpdate() {
                super.onUpdate()
                mNapAdapterListener?.onUpdate()
            }

            override fun onCommSucc() {
                super.onCommSucc()
                mNapAdapterListener?.onCommSucc()
            }

            override fun onError(data: String) {
                super.onError(data)
                mNapAdapterListener?.onError(data)
            }
        })
    }

    /**
     * Uses the non-short-circuit `or`, so the USB state is queried even when BLE is already
     * connected.
     */
    fun isConnected(): Boolean {
        return rxBleManager.isConnected() or (UsbConnManager.CONN_SUCC == usbConnManager.getConnectedState())
    }

    /**
     * Blocks the calling thread for 100 ms before subscribing. Listeners then run on
     * notify_thread, not on the caller's thread.
     */
    @Throws(InterruptedException::class)
    fun notifyBattery(){
        Thread.sleep(100)
        RxBleManager.getInstance(Application.getInstance()).notifyBattery { battery ->
            handler.post(
                    Runnable {
                        // toByte keeps the low 8 bits, so 0–100 passes unchanged but a value such
                        // as 200 would become -56.
                        val percent = battery.percent.toByte()
                        for (listener in batteryListeners) {
                            listener(percent)
                        }
                    }
            )
        }
    }
    /**
     * Sleeps 100 ms before each subscription, about 200 ms in total. Brain-wave data is not posted
     * to the handler, so the listener runs on whatever thread delivers the notification.
     */
    fun startNotifyBrainWave() {
        Thread.sleep(100)
        RxBleManager.getInstance(Application.getInstance()).notifyBrainWave {
            // Works on a copy, so the loop reads a fixed snapshot of the packet. For example, a
            // 20-byte packet pushes bytes 2–19, which is 18 bytes.
            val tmpBytes =  it.copyOf()
            // the first two bytes are skipped
            for (i in 2 until tmpBytes.size) {
                brainBuffer.push(tmpBytes[i]) { data ->
                    mNapAdapterListener?.onCollect(data)
                }
            }
        }
        Thread.sleep(100)
        RxBleManager.getInstance(Application.getInstance()).notifyContact {
            handler.post (
                    Runnable {
                        for (listener in contactListeners) {
                            listener(it.toEnum())
                        }
                    }
            )
        }
    }

    fun stopNotifyBrainWave() {
        RxBleManager.getInstance(Application.getInstance()).stopNotifyBrainWave()
        RxBleManager.getInstance(Application.getInstance()).stopNotifyContact()
    }

    /**
     * Holds only one listener: a new one replaces the previous one, and null detaches it.
     */
    fun setAdapterListener(listener: NapAdapterListener?) {
        mNapAdapterListener = listener
    }

    // Changed from the UI thread while the handler thread walks them, so both lists copy on write.
    private var contactListeners = CopyOnWriteArrayList<(ContactState) -> Unit> ()
    fun addContactListener(listener: (ContactState) -> Unit) {
        contactListeners.add(listener)
    }

    fun removeContactListener(listener: (ContactState) -> Unit) {
        contactListeners.remove(listener)
    }

    val batteryListeners = CopyOnWriteArrayList<(Byte) -> Unit> ()
    /**
     * Clears the list first, so at most one battery listener is registered at a time.
     */
    fun addBatteryListener(listener: (Byte) -> Unit) {
        batteryListeners.clear()
        batteryListeners.add(listener)
    }

    fun removeBatteryListener(listener: (Byte) -> Unit) {
        batteryListeners.remove(listener)
    }


    /**
     * If BLE is connected, USB is ignored. If neither link is connected, nothing happens. On BLE,
     * the notifications are subscribed before the start command is sent.
     */
    fun startCollection() {
        if (rxBleManager.isConnected()) {
            startNotifyBrainWave()
            rxBleManager.command(RxBleManager.Command.START_COLLECT)
        } else if (UsbConnManager.CONN_SUCC == usbConnManager.getConnectedState()) {
            // start-collect command over USB
            usbConnManager.sendCmd(Constants.MSG_CMD_COLLECTION_START)
        }
    }

    /**
     * This mirrors startCollection: the stop command goes out before BLE notifications are
     * dropped.
     */
    fun stopCollection() {
        if (rxBleManager.isConnected()) {
            rxBleManager.command(RxBleManager.Command.STOP_COLLECT)
            stopNotifyBrainWave()
        } else if (UsbConnManager.CONN_SUCC == usbConnManager.getConnectedState()) {
            // stop-collect command over USB
            usbConnManager.sendCmd(Constants.MSG_CMD_COLLECTION_END)
        }
    }

    /**
     * Only BLE disconnects are reported here. USB state changes do not reach these listeners.
     */
    fun addDisConnectListener(listener: (String)->Unit) {
        rxBleManager.addDisConnectListener(listener)
    }

    fun removeDisConnectListener(listener: (String) -> Unit) {
        rxBleManager.removeDisConnectListener(listener)
    }
}
