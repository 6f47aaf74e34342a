package cn.allenex.naptime.view

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import cn.allenex.naptime.R
import cn.allenex.naptime.activity.OTGActivity

/**
 * Explains connecting the cable (USB) headband, with the entry to the phone compatibility page.
 * [outsideDismiss] lets a touch outside the window close it.
 */
class ConnPopupWindow(activity: Activity, outsideDismiss: Boolean) : PopupWindow(
        View.inflate(activity, R.layout.popup_conn, null),
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true) {

    init {
        isOutsideTouchable = outsideDismiss
        contentView.findViewById<View>(R.id.conn_otg).setOnClickListener {
            activity.startActivity(Intent(activity, OTGActivity::class.java))
            dismiss()
        }
        contentView.findViewById<View>(R.id.conn_close).setOnClickListener { dismiss() }
    }
}
