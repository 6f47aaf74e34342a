/*
 * Looks up the record named by the "recordId" extra for the signed-in user and fills the summary
 * from it. If no record is found, the summary keeps its layout text. The questionnaire opens once,
 * on a fresh start, with the record ID and its feedback URL, and the statistics entry passes on
 * the same ID.
 */
package cn.allenex.naptime.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import cn.allenex.naptime.R
import cn.allenex.naptime.http.HttpUtils
import cn.allenex.naptime.persistence.RecordDao
import cn.allenex.naptime.persistence.UserDao

/**
 * The result of one record ("recordId"): score and durations, the entry to its statistics, and
 * the questionnaire when "needFeedback" is set.
 */
class DataActivity : BaseToolbarActivity() {
    /**
     * Stays -1 until onCreate reads the extra, which also falls back to -1 when it is absent.
     */
    private var recordId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.data_data)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        recordId = intent.getLongExtra("recordId", -1)
        val record = RecordDao(this).findByRecordId(UserDao(this).user.userID, recordId)
        if (record != null) {
            // durations are stored in seconds and shown in minutes
            findViewById<TextView>(R.id.data_summary).text = getString(R.string.data_summary,
                    record.score, record.duration / 60, record.soberDuration / 60,
                    record.sleepLightDuration / 60, record.sleepHeavyDuration / 60)
        }
        // savedInstanceState is null only on the first creation, so a rotation does not open the
        // questionnaire again.
        if (savedInstanceState == null && intent.getBooleanExtra("needFeedback", false)) {
            startActivity(Intent(this, FeedbackActivity::class.java)
                    .putExtra("recordId", recordId)
                    .putExtra("webTitle", getString(R.string.data_feedback))
                    .putExtra("url", HttpUtils.getInstance().getFeedbackUrl(recordId)))
        }
    }

    fun onStatistics(view: View) {
        startActivity(Intent(this, StatisticsActivity::class.java).putExtra("recordId", recordId))
    }
}
