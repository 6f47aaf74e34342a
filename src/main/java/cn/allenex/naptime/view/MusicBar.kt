/*
 * A compact music-player bar that inflates its own layout, shows a track and channel, and turns
 * taps on its like, image and next views into OnBarListener callbacks. Each tap flips the matching
 * flag first, so that flag's setter updates the view before the listener hears the new state. Mode
 * hides like and next in BRAIN mode, isDisConnect swaps the mask image, and isPause shows or hides
 * that mask. Like and next start disabled until isCanLike or isCanNext is set true.
 */
package cn.allenex.naptime.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import cn.allenex.naptime.R
import kotlinx.android.synthetic.main.layout_music_bar.view.*

class MusicBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private val content: View

    init {
        content = LayoutInflater.from(context).inflate(R.layout.layout_music_bar, null)
        // Both buttons start disabled, and only the isCanLike and isCanNext setters enable them.
        content.findViewById<View>(R.id.bar_like).isEnabled = false
        content.findViewById<View>(R.id.bar_next).isEnabled = false
        content.bar_like.setOnClickListener {
            // With no listener set, a tap does nothing and no flag changes.
            onBarListener?.let {
                isLike = !isLike
                it.onLike(isLike)
            }
        }
        content.bar_image_layout.setOnClickListener {
            onBarListener?.let {
                isPause = !isPause
                it.onPause(isPause)
            }
        }
        content.bar_next.setOnClickListener {
            onBarListener?.let {
                it.onNext()
                // Moving to the next track ends a pause, so the mask is hidden here without a call
                // to onPause.
                if(isPause){
                    isPause = false
                }
            }
        }
        addView(content)
    }


    interface OnBarListener {
        fun onLike(isLike: Boolean)
        fun onPause(isPause: Boolean)
        fun onNext()
    }

    var onBarListener: OnBarListener? = null

    fun setMusic(music: String, channel: String) {
        content.bar_music.text = music
        content.bar_channel.text = channel
    }

    var isDisConnect: Boolean = false
        set(value) {
            field = value
            // The mask's visibility stays as isPause last set it; only its image swaps, and false
            // gives back the mode's own image.
            if (value) {
                bar_image_mask.setImageResource(R.mipmap.ic_conn_no_device)
            } else {
                // Resource id 0 clears the mask image in NORMAL mode.
                bar_image_mask.setImageResource(if (mode == Mode.BRAIN) R.mipmap.ic_relax_warm else 0)
            }
        }

    var mode: Mode = Mode.NORMAL
        set(value) {
            field = value
            if (value == Mode.BRAIN) {
                content.bar_like.visibility = View.GONE
                content.bar_next.visibility = View.GONE
                // BRAIN sets both images, but switching back to NORMAL resets neither of them.
                content.bar_image_mask.setImageResource(R.mipmap.ic_relax_warm)
                content.bar_image.setImageResource(R.mipmap.ic_music_bar_brain)
            } else {
                content.bar_like.visibility = View.VISIBLE
                content.bar_next.visibility = View.VISIBLE
            }
        }

    var isCanLike: Boolean = false
        set(value) {
            content.bar_like.isEnabled = value
            field = value
        }

    var isLike: Boolean = false
        set(value) {
            if (value) {
                content.bar_like.setImageResource(R.mipmap.ic_music_liked)
            } else {
                content.bar_like.setImageResource(R.mipmap.ic_music_like)
            }
            field = value
        }

    var isCanNext: Boolean = false
        set(value) {
            content.bar_next.isEnabled = value
            field = value
        }

    fun setImage() {
    }

    enum class Mode {
        NORMAL, BRAIN
    }

    var isPause: Boolean = false
        set(value) {
            // Pausing shows the mask over the image, and resuming hides it; the mask's image is
            // set elsewhere.
            if (value) {
                bar_image_mask.visibility = View.VISIBLE
            } else {
                bar_image_mask.visibility = View.GONE
            }
            field = value
        }

}
