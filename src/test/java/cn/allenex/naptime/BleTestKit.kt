package cn.allenex.naptime

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.allenex.bluetooth.RxBleManager
import cn.allenex.naptime.napadapter.NapAdapterManager
import cn.allenex.naptime.setting.SettingManager
import com.allenex.hardware.hardware.UsbConnManager
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import stubs.device.BleHeadband
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

/** Shared steps of the Bluetooth tests: singleton resets, clicks by text, a bound and connected headband. */
object BleTestKit {
    /** Drops the singletons that would keep the previous test's application and Bluetooth client. */
    fun reset() {
        // The previous test's client: drop its link, and quit its thread so a connect still scheduled by its scan never runs.
        RxBleManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null)?.let {
            (it as RxBleManager).disConnect()
            RxBleManager.getHandler(it).looper.quit()
        }
        // An earlier test's cable headband would still count as connected in NapAdapterManager.
        for ((c, f) in listOf(RxBleManager::class.java to "instance", NapAdapterManager::class.java to "mInstance",
                SettingManager::class.java to "mInstance", UsbConnManager::class.java to "mInstance")) c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
    }

    /** Clicks the shown view whose text is the given string resource, as a user taps a button. */
    fun click(activity: Activity, text: Int) {
        fun find(v: View): View? = if (v is TextView && v.text == activity.getString(text) && v.isShown) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        find(activity.window.decorView)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A bound headband, connected as the app's auto-connect does (by its address). */
    fun bindAndConnect(band: BleHeadband): RxBleManager {
        SettingManager.getInstance().apply { bleMac = band.mac; bleHardware = band.hardware; bleFirmware = band.firmware }
        val manager = RxBleManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
        val answers = LinkedBlockingQueue<String>()
        manager.scanMacAndConnect(0, band.mac, { answers.put(it) }, { answers.put("failure $it") })
        assertEquals(band.mac, answers.poll(30, SECONDS))
        return manager
    }
}
