package cn.allenex.naptime.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import cn.allenex.naptime.R

/**
 * The overlay shown while the session's alarm rings; its button ends the alarm.
 */
class AlarmView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    interface OnAlarmListener {
        fun onEnd()
    }

    private var mListener: OnAlarmListener? = null

    init {
        View.inflate(context, R.layout.view_alarm, this)
        findViewById<View>(R.id.alarm_end).setOnClickListener { mListener?.onEnd() }
    }

    fun setAlarmListener(l: OnAlarmListener) {
        mListener = l
    }
}
