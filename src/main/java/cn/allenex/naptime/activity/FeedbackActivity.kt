/*
 * Shows a feedback web form and pre-fills it with details of one sleep record. When the page
 * finishes loading, a script writes ten values from the user and the record into the form fields,
 * hides their rows, and marks the page as loaded. Leaving goes through onBack. It asks the page
 * whether a given element exists and, if it does not, asks for confirmation before closing.
 */
package cn.allenex.naptime.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.ValueCallback
import android.widget.TextView

import cn.allenex.naptime.R
import cn.allenex.naptime.model.Record
import cn.allenex.naptime.persistence.RecordDao
import cn.allenex.naptime.persistence.UserDao

import com.orhanobut.logger.Logger

import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONObject

class FeedbackActivity : WebActivity() {
    var isLoad = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_testfeedback)

        val title = intent.getStringExtra("webTitle")
        val titleView = findViewById<TextView>(R.id.web_title)
        titleView.text = title

        // The listener is set before load(), so the first page load triggers the pre-fill.
        setOnFinishListener(object : WebActivity.OnFinishListener {
            override fun onFinish() {
                jsLoad()
                isLoad = true
            }
        })
        load()
    }

     var record: Record ? = null

    private fun jsLoad() {
        val user = UserDao(this).user
        // A missing extra yields -1, which closes the activity instead of filling the form.
        val recordId = intent.getLongExtra("recordId", -1)
        Logger.d(recordId)
        val recordDao = RecordDao(this)
        if ((-1L).equals(recordId)) {
            finish()
        } else {
            record = recordDao.findByRecordId(user.userID, recordId)
            val name = user.name
            val phone = user.safePhone
            val version = record?.version
            val deviceID = record?.deviceId
            val startTime = record?.getStartTimeFormat("yyyy-MM-dd HH:mm")
            val sleepTime = record?.getStartTimeFormat("HH:mm")

            // Wake time is the start time plus the duration in seconds. For example, a start at
            // 13:20 with a duration of 1800 gives 13:50.
            var cDate = Calendar.getInstance()
            cDate.timeInMillis = record?.startTime!!.time
            cDate.add(Calendar.SECOND, record?.duration!!)
            val df = SimpleDateFormat("HH:mm")
            val awakeTime = df.format(cDate.timeInMillis);

            val score = record?.score
            val sleepIndex = record?.sleepDegree
            val relaxLevel = record?.relaxDegree

            // The values go, in order, into inputs q1 to q10. Each matching div1 to div10 is
            // collapsed and hidden. quote turns a null into the literal string "null".
            var script = "(function() {" +
                    "  const arr = [${quote(name)}, ${quote(phone)}, ${quote(version)}, ${quote(deviceID)}, ${quote(startTime)}, ${quote(sleepTime)}, " +
                    "${quote(awakeTime)}, ${quote(score)}, ${quote(sleepIndex)}, ${quote(relaxLevel)}];" +
                    "  for (var i = 1; i <= 10; i++) {" +
                    "      const question = document.getElementById(\"q\" + i);" +
                    "      question.value = arr[i-1];" +
                    "      const div = document.getElementById(\"div\" + i);" +
                    "      div.style.height = 0;" +
                    "      div.style.visibility = \"hidden\";" +
                    "  }" +
                    "})()"
            mWebView.evaluateJavascript(script, ValueCallback<String> { })
        }
    }

    // Escapes a value as a quoted JavaScript string literal
    private fun quote(value: Any?): String = JSONObject.quote(value.toString())

    fun onData(view: View) {
        val intent = Intent(this, DataActivity::class.java)
        startActivity(intent.putExtra("recordId", record?.recordID))
    }

    /**
     * Before the page has loaded there is nothing to check, so the activity closes at once. After
     * that, evaluateJavascript returns JSON text, so the boolean arrives as "false" or "true". A
     * missing divdsc element leads to the confirm dialog; otherwise the activity closes.
     */
    override fun onBack(view: View?) {
        if (!isLoad) {
            finish()
        } else {
            var script = "document.getElementById(\"divdsc\") != null"
            mWebView.evaluateJavascript(script, object : ValueCallback<String> {
                override fun onReceiveValue(value: String?) {
                    Logger.d(value)
                    if (value == "false") {
                        showQuitDialog()
                    } else {
                        finish()
                    }
                }
            })
        }
    }

    /**
     * Routes the system back key through the same check as the toolbar back button.
     */
    override fun onBackPressed() {
        onBack(null)
    }

    /**
     * Choosing the already-submitted answer closes the activity; the not-submitted answer only
     * dismisses the dialog.
     */
    private fun showQuitDialog() {
        AlertDialog.Builder(this)
                .setTitle("确定已经提交表单?")
                .setMessage("检测到您还未提交反馈信息，强行退出后该页面不会再出现。")
                .setNegativeButton("已提交") { dialog, which ->
                    finish()
                }
                .setPositiveButton("未提交", null)
                .create()
                .show()
    }

    fun onRefresh(view: View) {
        load()
    }

}
