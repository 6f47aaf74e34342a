/*
 * Shows a connection status indicator built from an inflated layout that holds a status image and
 * a looping loading animation. Each to* method records a State, makes only one of the image or the
 * loading view visible, and starts or stops the animation to match, so the drawable runs only in
 * CONNECTING. state is a public var, and nothing here reacts when it is written directly.
 */
package cn.allenex.naptime.view

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import cn.allenex.naptime.R
import cn.allenex.naptime.utils.getBatteryResId

class ConnectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    enum class State {
        NO_DEVICE,
        DISCONNECT,
        CONNECTED,
        CONNECTING
    }

    val image: ImageView
    val loading: View
    /**
     * Taken from the loading view's background. The cast in init throws if that background is not
     * an AnimationDrawable.
     */
    val animationDrawable: AnimationDrawable

    init {
        // The layout is inflated with no parent, so MATCH_PARENT params are attached before it is
        // added.
        var view = LayoutInflater.from(getContext()).inflate(R.layout.view_connect_view, null)
        val fp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        view.layoutParams = fp
        addView(view)
        image = view.findViewById(R.id.conn_image)
        loading = view.findViewById(R.id.conn_loading)
        animationDrawable = loading.background as AnimationDrawable
    }

    var state: State =
        State.NO_DEVICE

    fun toConnect() {
        state =
            State.CONNECTING
        image.visibility = View.GONE
        loading.visibility = View.VISIBLE
        animationDrawable.start()
    }

    fun toConnected() {
        state =
            State.CONNECTED
        image.setImageResource(R.mipmap.ic_conn_connected)
        image.visibility = View.VISIBLE
        loading.visibility = View.GONE
        animationDrawable.stop()
    }

    /**
     * Also reports CONNECTED. It differs from toConnected only in picking the image from level
     * through getBatteryResId.
     */
    fun toBattery(level: Int) {
        state =
            State.CONNECTED

        image.setImageResource(getBatteryResId(level))
        image.visibility = View.VISIBLE
        loading.visibility = View.GONE
        animationDrawable.stop()
    }

    fun toDisConnect() {
        state =
            State.DISCONNECT
        image.setImageResource(R.mipmap.ic_conn_disconnect)
        image.visibility = View.VISIBLE
        loading.visibility = View.GONE
        animationDrawable.stop()
    }

    fun toNoDevice() {
        state =
            State.NO_DEVICE
        image.setImageResource(R.mipmap.ic_conn_no_device)
        image.visibility = View.VISIBLE
        loading.visibility = View.GONE
        animationDrawable.stop()
    }
}
