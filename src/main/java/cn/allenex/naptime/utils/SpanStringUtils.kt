package cn.allenex.naptime.utils

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

/** Text whose first occurrence of `span` is coloured and clickable (needs LinkMovementMethod). */
object SpanStringUtils {
    fun getSettingText(total: String, span: String, color: Int, onClick: () -> Unit): CharSequence {
        val text = SpannableString(total)
        val start = total.indexOf(span)
        if (start >= 0) {
            val end = start + span.length
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onClick.invoke()
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }
}
