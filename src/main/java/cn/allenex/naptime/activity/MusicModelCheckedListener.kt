package cn.allenex.naptime.activity

import android.widget.CompoundButton

import cn.allenex.naptime.setting.SettingManager

/**
 * The lab's music order switch: stores whether tracks play in order.
 */
class MusicModelCheckedListener(private val set: SettingManager) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        set.setMusicOrder(isChecked)
    }
}
