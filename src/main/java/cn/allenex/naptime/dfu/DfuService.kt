package cn.allenex.naptime.dfu

import android.app.Activity
import cn.allenex.naptime.activity.DeviceUpdateTipActivity
import no.nordicsemi.android.dfu.DfuBaseService

/** Nordic DFU service for the headband's firmware update; its notification opens the update screen. */
class DfuService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity> = DeviceUpdateTipActivity::class.java
}
