/*
 * Implements a swipe-to-unlock screen: a full-size content layer that follows a rightward finger
 * drag and holds a clock, a track title, a channel picture, and next and like buttons. Touch
 * events move the content through translationX. When the finger lifts, release() either snaps the
 * content back or slides it out, and reports the result through OnLockListener. A TimerRunnable
 * thread posts the current time to the UI thread until release unlocks or the view is detached.
 * Callers receive next, like, move and unlock events only through the listener they set.
 */
package cn.allenex.naptime.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.PointF
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import cn.allenex.naptime.R
import cn.allenex.naptime.utils.DefAnimatorListener

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.orhanobut.logger.Logger

import java.text.SimpleDateFormat
import java.util.Calendar

class LockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var runnable: TimerRunnable? = null

    /**
     * Holds the x and y of the last ACTION_DOWN; drag distance is measured from its x.
     */
    private var firstPoint = PointF()

    private var onLockListener: OnLockListener? = null

    /**
     * The inflated layout; every child lookup and all translation go through it.
     */
    private var content: View? = null

    init {
        var view = LayoutInflater.from(getContext()).inflate(R.layout.view_lock, null)
        val fp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        view.layoutParams = fp
        content = view

        content?.findViewById<ImageView>(R.id.lock_next)?.setOnClickListener(object : OnClickListener {
            @Instrumented
            override fun onClick(view: View?) {
                VdsAgent.onClick(this, view)
                onLockListener?.onNext()
            }
        })

        content?.findViewById<ImageView>(R.id.lock_like)?.setOnClickListener(object : OnClickListener {
            @Instrumented
            override fun onClick(view: View?) {
                VdsAgent.onClick(this, view)
                // With no listener set, the tap does nothing, so isLike and its icon change only
                // when someone is listening.
                if (onLockListener != null) {
                    // Writing isLike runs its setter, which swaps the icon before the listener
                    // hears the new value.
                    isLike = !isLike
                    onLockListener?.onLike(isLike)
                }
            }
        })

        addView(content)
        // initAnim finds lock_anim through this view, so it has to run after addView(content).
        initAnim()
        initTime(context);
        Logger.d("LockView init")
    }

    fun initAnim() {
        var animView = findViewById<View>(R.id.lock_anim)
        var drawable = animView.background as AnimationDrawable
        drawable.start();
    }

    // Refreshes the clock every half second until the view is unlocked
    private class TimerRunnable(context: Context, content: View) : Runnable {
        /**
         * Written from the UI thread in release() and onDetachedFromWindow(). The loop sees the
         * change within one 500 ms sleep.
         */
        @Volatile
        var isFinish: Boolean = false
        private var context: Context? = context
        private var content: View? = content

        override fun run() {
            while (!isFinish) {
                // The sleep comes before each update. The time therefore first appears about 500
                // ms after start, and if isFinish is set during a sleep, one more update is still
                // posted.
                Thread.sleep(500)
                if (context != null) {
                    (context as Activity).runOnUiThread {
                        var timeView = content?.findViewById<TextView>(R.id.lock_time)
                        var format = SimpleDateFormat("HH:mm")
                        var calendar = Calendar.getInstance()
                        // HH:mm gives 24-hour time, for example 21:05.
                        timeView?.setText(format.format(calendar.timeInMillis))
                    }
                }
            }
        }
    }

    private fun initTime(context: Context) {
        if (content != null) {
            // One timer thread per instance. It ends on an unlocking release() or when the view
            // leaves its window.
            runnable = TimerRunnable(context, content!!)
            var thread = Thread(runnable);
            thread.start();
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Nothing restarts the timer on re-attach, so a view that is detached and attached again
        // keeps a frozen clock.
        runnable?.isFinish = true
    }

    /**
     * Hides the next and like buttons; nothing here shows them again.
     */
    fun setBrainMusic() {
        content?.findViewById<ImageView>(R.id.lock_next)?.visibility = View.GONE
        content?.findViewById<ImageView>(R.id.lock_like)?.visibility = View.GONE
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val action = event?.action
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                firstPoint.set(event!!.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> {
                // Once the content has moved left of its origin, further moves are ignored
                if ((content?.translationX ?: 0f) < 0) return true
                // Content follows only rightward drags. A finger 120 px right of the down point
                // gives translationX 120, and any point left of it pins translationX at 0.
                if (event!!.x >= firstPoint.x) {
                    content?.translationX = event.x - firstPoint.x
                } else {
                    content?.translationX = 0f
                }
                // onMove fires on every move that gets past the check above, even while
                // translationX stays 0.
                onLockListener?.onMove()
            }
            MotionEvent.ACTION_UP -> {
                // Only ACTION_UP releases. ACTION_CANCEL falls to the empty branch and leaves the
                // content where it was.
                release()
            }
            else -> {
            }
        }
        // Returning true for every event, ACTION_DOWN included, keeps the later moves and the up
        // coming to this view.
        return true
    }

    // Snaps back if dragged less than half the width, otherwise slides out and unlocks
    private fun release() {
        content?.let {
            // With a width of 1000, a drag of 400 is under 500 and snaps back, while a drag of 600
            // slides out and unlocks.
            val anim: Animator = if (it.translationX < it.width / 2) {
                // onUnlock(false) fires as the snap-back starts, not when it ends.
                onLockListener?.onUnlock(false)
                ObjectAnimator.ofFloat(content, "translationX", it.left.toFloat())
            } else {
                // The clock is stopped as soon as the slide-out begins.
                runnable?.let { it.isFinish = true }
                ObjectAnimator.ofFloat(content, "translationX", it.right.toFloat()).apply {
                    addListener(object : DefAnimatorListener() {
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            // Unlock is reported only once the slide-out animation has finished.
                            onLockListener?.onUnlock(true)
                        }
                    })
                }
            }

            // Both paths share a 200 ms accelerate-decelerate timing.
            anim.duration = 200
            anim.interpolator = AccelerateDecelerateInterpolator()
            anim.start()
        }
    }

    fun setTitle(title: String?, channel: String?, id: Int?) {
        content?.findViewById<TextView>(R.id.lock_musicname)?.setText(title)
        var channelView = content?.findViewById<TextView>(R.id.lock_channel)
        // An empty channel keeps the previous text. A null channel also passes this test and sets
        // null text.
        if (!channel.equals("") && channelView != null) {
            channelView?.setText(channel)
        }
        // id must be non-null, or the !! throws.
        initImage(id!!)
    }

    private fun initImage(channel_id: Int) {
        val channelView: ImageView? = content?.findViewById(R.id.lock_image)
        if (channel_id <= 0 && -1 == channel_id && channelView != null) {
            channelView?.setImageResource(R.mipmap.pic_lock_channel_smart);
        }
        // -3, -2 and -1 select the download, like and smart pictures, and 1 to 8 select their own
        // pictures. Any other value, 0 included, falls back to smart.
        val res: Int = when (channel_id) {
            -3 -> R.mipmap.pic_lock_channel_download
            -2 -> R.mipmap.pic_lock_channel_like
            -1 -> R.mipmap.pic_lock_channel_smart
            1 -> R.mipmap.pic_lock_channel_1
            2 -> R.mipmap.pic_lock_channel_2
            3 -> R.mipmap.pic_lock_channel_3
            4 -> R.mipmap.pic_lock_channel_4
            5 -> R.mipmap.pic_lock_channel_5
            6 -> R.mipmap.pic_lock_channel_6
            7 -> R.mipmap.pic_lock_channel_7
            8 -> R.mipmap.pic_lock_channel_8
            else -> R.mipmap.pic_lock_channel_smart
        }
        channelView?.setImageResource(res)
    }

    fun getOnLockListener(): OnLockListener? {
        return onLockListener
    }

    fun setOnLockListener(onLockListener: OnLockListener?) {
        this.onLockListener = onLockListener
    }

    /**
     * The setter updates the like icon before storing the value, so any direct assignment also
     * refreshes the button. The initial false does not run the setter, so the layout's own icon
     * shows until the first write.
     */
    var isLike: Boolean = false
        set(value) {
            val likeView: ImageView? = content?.findViewById(R.id.lock_like)
            if (value) {
                likeView?.setImageResource(R.mipmap.ic_lock_like)
            } else {
                likeView?.setImageResource(R.mipmap.ic_lock_unlike)
            }
            field = value;
        }

    /**
     * Callbacks come from touch, click and animation handling in this view: onMove during a drag,
     * onUnlock after release, and onNext and onLike from the buttons.
     */
    interface OnLockListener {
        fun onUnlock(unlock: Boolean)
        fun onNext()
        fun onMove()
        fun onLike(isLike: Boolean)
    }
}
