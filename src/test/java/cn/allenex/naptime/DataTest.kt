package cn.allenex.naptime

import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import cn.allenex.naptime.activity.DataActivity
import cn.allenex.naptime.activity.FeedbackActivity
import cn.allenex.naptime.activity.StatisticsActivity
import cn.allenex.naptime.http.HttpUtils
import cn.allenex.naptime.model.Record
import cn.allenex.naptime.persistence.RecordDao
import cn.allenex.naptime.utils.SyncManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/** A record's data screen opens the questionnaire (filled from the record) and the three statistics pages. */
@RunWith(RobolectricTestRunner::class)
class DataTest : ServerTest() {
    @Test
    fun dataOpensFilledFeedbackAndStatistics() {
        val local = Record().apply {
            // Duration and sober time are seconds: 1800 s shows as 30 minutes and 600 s as 10 in
            // the summary. Start plus 1800 s, i.e. 1520001800000 ms, is the end time the
            // questionnaire expects.
            userID = account.id; startTime = Date(1520000000000); duration = 1800; deviceId = "NT-7"; version = "1.0.3"
            score = 86; sleepDegree = 70; relaxDegree = 55; soberDuration = 600
        }
        var uploaded = false
        SyncManager.getInstance().uploadRecord(local, object : SyncManager.OnUploadedListener {
            override fun onResponse() { uploaded = true }
            override fun onFailure() {}
        })
        waitFor("upload") { uploaded }
        // The id is read back from the local store after the upload, since the feedback and
        // statistics URLs carry it.
        val id = RecordDao(app).findByRecord(local).recordID

        // needFeedback makes setup start the questionnaire screen, which is read back as the next
        // started activity.
        val data = Robolectric.buildActivity(DataActivity::class.java, Intent().putExtra("recordId", id).putExtra("needFeedback", true)).setup().get()
        assertEquals(data.getString(R.string.data_summary, 86, 30, 10, 0, 0), data.findViewById<TextView>(R.id.data_summary).text.toString())
        val feedback = shadowOf(app).nextStartedActivity
        assertEquals(FeedbackActivity::class.java.name, feedback.component!!.className)
        assertTrue(feedback.getStringExtra("url")!!.startsWith("http://127.0.0.1:${server.port()}/feedback?record_id=$id"))

        val form = Robolectric.buildActivity(FeedbackActivity::class.java, feedback).setup().get()
        val web = shadowOf(form.mWebView)
        assertEquals(feedback.getStringExtra("url"), web.lastLoadedUrl)
        // Calls the page-finished hook directly; the handler then evaluates JavaScript holding the
        // record and user fields.
        web.webViewClient.onPageFinished(form.mWebView, web.lastLoadedUrl)
        val js = web.lastEvaluatedJavascript
        // The phone is masked with the account id padded to four digits, e.g. id 7 gives
        // "138****0007".
        for (v in listOf("\"Tess\"", "\"138****%04d\"".format(account.id), "\"1.0.3\"", "\"NT-7\"", "\"${local.getStartTimeFormat("yyyy-MM-dd HH:mm")}\"", "\"${SimpleDateFormat("HH:mm").format(Date(1520001800000))}\"", "\"86\"", "\"70\"", "\"55\"")) {
            assertTrue("$v in $js", js.contains(v))
        }

        val summary = data.findViewById<TextView>(R.id.data_summary)
        (summary.parent as ViewGroup).run { getChildAt(indexOfChild(summary) + 1) }.performClick()
        val stats = shadowOf(app).nextStartedActivity
        assertEquals(StatisticsActivity::class.java.name, stats.component!!.className)
        val statistics = Robolectric.buildActivity(StatisticsActivity::class.java, stats).setup().get()
        // Moving to page 1 makes the pager also create the pages on either side, so their
        // fragments exist when the URLs are read.
        statistics.findViewById<ViewPager>(R.id.statistics_viewpager).currentItem = 1
        idle()
        val urls = statistics.supportFragmentManager.fragments.map { shadowOf(it.view as WebView).lastLoadedUrl }
        // Each page's WebView must have loaded the URL built for one data source, in the enum's
        // order.
        assertEquals(HttpUtils.DataSource.values().map { HttpUtils.getInstance().getDataUrl(it, id) }, urls)
    }
}
