package cn.allenex.naptime.utils

import android.os.Handler
import android.os.Looper

import cn.allenex.naptime.Application
import cn.allenex.naptime.http.DefCallback
import cn.allenex.naptime.http.HttpList
import cn.allenex.naptime.http.HttpUtils
import cn.allenex.naptime.model.Message
import cn.allenex.naptime.model.Record
import cn.allenex.naptime.model.User
import cn.allenex.naptime.persistence.RecordDao
import cn.allenex.naptime.persistence.UserDao
import cn.allenex.naptime.setting.SettingManager

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.io.IOException
import java.util.Date

import okhttp3.Call
import okhttp3.Response

/**
 * Keeps the local store in step with the server: uploads records, refreshes the user and checks
 * for unread messages.
 */
class SyncManager private constructor() {

    interface OnUploadedListener {
        fun onResponse()
        fun onFailure()
    }

    companion object {
        private val sInstance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { SyncManager() }

        @JvmStatic
        fun getInstance(): SyncManager = sInstance
    }

    private val gson: Gson = GsonBuilder().registerTypeAdapter(Date::class.java, GsonUTCDateAdapter()).create()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Posts the record; the server's copy, with the id it assigned, replaces the local one (same
     * user and start time). The listener is called on the UI thread.
     */
    fun uploadRecord(record: Record, listener: OnUploadedListener) {
        HttpUtils.getInstance().uploadRecord(gson.toJson(record), object : DefCallback() {
            override fun onFailure(call: Call, e: IOException) {
                super.onFailure(call, e)
                mainHandler.post { listener.onFailure() }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    mainHandler.post { listener.onFailure() }
                    return
                }
                val uploaded = gson.fromJson(response.body().string(), Record::class.java)
                RecordDao(Application.getInstance()).create(uploaded)
                mainHandler.post { listener.onResponse() }
            }
        })
    }

    /**
     * Fetches the signed-in user into the local store (UserDao).
     */
    fun updateUserInfo() {
        HttpUtils.getInstance().getUserInfo(object : DefCallback() {
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    UserDao(Application.getInstance()).save(gson.fromJson(response.body().string(), User::class.java))
                }
                response.close()
            }
        })
    }

    /**
     * Fetches the server's messages and hands the newest one's date to checkMessageUnread.
     */
    fun checkMessages() {
        HttpUtils.getInstance().messagesAvailable(object : DefCallback() {
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val type = object : TypeToken<HttpList<Message>>() {}.type
                    val messages: HttpList<Message> = gson.fromJson(response.body().string(), type)
                    // Message's natural order is newest first.
                    messages.getList()?.minOrNull()?.let { SettingManager.getInstance().checkMessageUnread(it.date) }
                }
                response.close()
            }
        })
    }
}
