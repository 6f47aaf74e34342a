/*
 * Handles scan results. The first result reports scan success and schedules one connect two
 * seconds later. Every result, the first included, updates the strongest-signal candidate. The
 * timer task posts the connect through the manager's handler instead of calling connect from the
 * timer thread.
 */
package cn.allenex.bluetooth

import com.polidea.rxandroidble.scan.ScanResult
import java.util.Timer
import java.util.TimerTask
import rx.functions.Action1

class ScanSubscriber(
    private val manager: RxBleManager,
    private val successScan: () -> Unit,
    private val failure: (String) -> Unit,
    private val userId: Long,
    private val successConnect: (mac: String) -> Unit
) : Action1<ScanResult> {
    /**
     * Set by the first result, so later calls skip scheduling and each instance starts at most one
     * connect.
     */
    private var isScanSuccess = false
    private var nearScanResult: ScanResult? = null

    override fun call(scanResult: ScanResult?) {
        if (!isScanSuccess) {
            isScanSuccess = true
            successScan.invoke()
            // connect to the first scanned device after a 2 second delay
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Cancelling inside run ends the timer's thread once its single task has
                    // fired.
                    timer.cancel()
                    RxBleManager.getHandler(manager).post {
                        if (scanResult == null) {
                            failure.invoke("scan error 1")
                        } else {
                            manager.connect(
                                userId,
                                scanResult,
                                true,
                                successConnect,
                                failure
                            )
                        }
                    }
                }
            }, 2000)
        }
        // Keeps the result with the largest (strongest) rssi so far; later results must not be
        // null.
        if (nearScanResult == null) {
            nearScanResult = scanResult
        } else {
            if (scanResult!!.rssi > nearScanResult!!.rssi) {
                nearScanResult = scanResult
            }
        }
    }
}
