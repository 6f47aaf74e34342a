package cn.allenex.naptime.view

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import cn.allenex.naptime.R

/**
 * A row of tabs titled from the pager adapter's page titles; a tab click selects its page and
 * the selected page's tab is highlighted.
 */
class PagerSlidingTabStrip(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun setViewPager(pager: ViewPager) {
        removeAllViews()
        val adapter = pager.adapter!!
        val padding = (12 * resources.displayMetrics.density).toInt()
        for (i in 0 until adapter.count) {
            val tab = TextView(context)
            tab.text = adapter.getPageTitle(i)
            tab.gravity = Gravity.CENTER
            tab.setPadding(0, padding, 0, padding)
            tab.setOnClickListener { pager.currentItem = i }
            addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                select(position)
            }
        })
        select(pager.currentItem)
    }

    private fun select(position: Int) {
        for (i in 0 until childCount) {
            (getChildAt(i) as TextView).setTextColor(
                    if (i == position) ContextCompat.getColor(context, R.color.colorPrimary) else Color.GRAY)
        }
    }
}
