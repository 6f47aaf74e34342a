/*
 * Ends the local music scan. It stops the magnifier animation, then either clears the saved local
 * music and shows the empty state, or fills the list through initListview and hides the
 * placeholder icon.
 */
package cn.allenex.naptime.activity

import android.view.View

import cn.allenex.naptime.R
import cn.allenex.naptime.setting.SettingManager

class ScanAnimEndRunnable(private val task: ScanAnimTask) : Runnable {
    override fun run() {
        task.anim.cancel()
        task.magnifier.visibility = View.GONE
        if (task.activity.mMusics!!.isEmpty()) {
            SettingManager.getInstance().clearLocalMusic()
            task.localMusic.setImageResource(R.mipmap.ic_no_music)
            task.activity.findViewById<View>(R.id.lang_text).visibility = View.VISIBLE
        } else {
            task.activity.initListview()
            task.localMusic.visibility = View.GONE
        }
    }
}
