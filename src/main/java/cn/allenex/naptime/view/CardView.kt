/*
 * Makes a LinearLayout card that answers each click with a brief shrink-and-restore pulse and then
 * passes the click on. setOnClickListener does not store the given listener directly; it wraps it
 * in a new listener that runs the pulse.
 */
package cn.allenex.naptime.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

class CardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    override fun setOnClickListener(listener: OnClickListener?) {
        // The wrapper is installed even when the listener is null, so the card still pulses when
        // tapped but nothing else is notified.
        super.setOnClickListener(object : OnClickListener {
            @Instrumented
            override fun onClick(view: View?) {
                VdsAgent.onClick(this, view)
                val cardX =
                    ObjectAnimator.ofFloat(this@CardView, "scaleX", 1.0f, 0.95f, 1.0f)
                val cardY =
                    ObjectAnimator.ofFloat(this@CardView, "scaleY", 1.0f, 0.95f, 1.0f)

                val cardAnim = AnimatorSet()
                cardAnim.setInterpolator(DecelerateInterpolator())
                cardAnim.playTogether(cardX, cardY)
                // Both axes go from 1.0 to 0.95 and back to 1.0 within 400 ms. The caller's
                // listener runs straight away rather than after the pulse ends.
                cardAnim.setDuration(400).start()

                if (listener != null) {
                    listener.onClick(this@CardView)
                }
            }
        })
    }
}
