/*
 * Shows the user's messages in a list fetched from the server. onCreate sets up the toolbar and
 * starts the request, and the network callback parses the JSON and sorts the messages. It then
 * hands them to initView, which switches to the UI thread to build the RecyclerView and hide the
 * empty placeholder. If the request fails or returns no messages, the placeholder stays on screen.
 */
package cn.allenex.naptime.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View

import cn.allenex.naptime.R
import cn.allenex.naptime.adapter.MessageAdapter
import cn.allenex.naptime.http.DefCallback
import cn.allenex.naptime.http.HttpList
import cn.allenex.naptime.http.HttpUtils
import cn.allenex.naptime.model.Message
import cn.allenex.naptime.utils.GsonUTCDateAdapter

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.util.Date

import okhttp3.Call
import okhttp3.Response

class MessageActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_msg)

        initToolBar()
        initMessages()
    }

    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.set_message)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun initView(messages: List<Message>) {
        // The caller is the HTTP callback, so all view work is posted to the main thread.
        runOnUiThread {
            val msg_recyclerview = findViewById<RecyclerView>(R.id.msg_recyclerview)
            msg_recyclerview.layoutManager = LinearLayoutManager(this)
            msg_recyclerview.setHasFixedSize(true)
            msg_recyclerview.adapter = MessageAdapter(this, messages)

            // The empty-state view is hidden only once a non-empty list has arrived.
            findViewById<View>(R.id.msgs_noresource).visibility = View.GONE
        }
    }

    private fun initMessages() {
        HttpUtils.getInstance().messagesAvailable(object : DefCallback() {

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // Date fields in the message JSON are read through the UTC date adapter.
                    val gson = GsonBuilder()
                        .registerTypeAdapter(Date::class.java, GsonUTCDateAdapter())
                        .create()
                    // TypeToken keeps the generic HttpList<Message> type that Gson needs to build
                    // the nested list.
                    val type = object : TypeToken<HttpList<Message>>() {}.type

                    val httpResult: HttpList<Message> = gson.fromJson(response.body()!!.string(), type)
                    val messages = httpResult.getList() as MutableList<Message>?
                    if (messages != null && messages.isNotEmpty()) {
                        // Sorting happens in place and uses Message's own natural ordering.
                        messages.sort()
                        initView(messages)
                    }
                }
                response.close()
            }
        })
    }

}
