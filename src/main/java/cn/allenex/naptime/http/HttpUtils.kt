package cn.allenex.naptime.http

import cn.allenex.naptime.setting.SettingManager

import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Requests to the app's server (ServerConfig's host). Every request carries the signed-in user's
 * token in the Authorization header; callbacks run on OkHttp's threads.
 */
class HttpUtils private constructor() {

    /**
     * Statistics pages; the name is the page's URL segment and the ordinal travels in intents.
     */
    enum class DataSource { sleep_index, relax_index, relax_duration }

    companion object {
        private val sInstance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { HttpUtils() }

        @JvmStatic
        fun getInstance(): HttpUtils = sInstance
    }

    private val json = MediaType.parse("application/json; charset=utf-8")

    private val client = OkHttpClient.Builder()
            .addInterceptor(Interceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                        .header("Authorization", "Token " + SettingManager.getInstance().clientToken)
                        .build())
            })
            .build()

    private fun url(path: String): HttpUrl.Builder = HttpUrl.parse(ServerConfig.getInstance().host)!!
            .newBuilder().addPathSegments(path)

    private fun send(url: HttpUrl.Builder, cb: Callback, method: String = "GET", body: RequestBody? = null) {
        client.newCall(Request.Builder().url(url.build()).method(method, body).build()).enqueue(cb)
    }

    fun musicLike(musicId: Int, cb: Callback) = send(url("api/musics/$musicId/like"), cb, "POST", RequestBody.create(json, "{}"))

    fun musicUnlike(musicId: Int, cb: Callback) = send(url("api/musics/$musicId/like"), cb, "DELETE")

    fun getChannelMusic(channelId: Int, cb: Callback) = send(url("api/channels/$channelId/musics"), cb)

    fun getMusicRecommend(cb: Callback) = send(url("api/musics/recommend"), cb)

    fun getMusicLike(cb: Callback) = send(url("api/musics/liked"), cb)

    fun getChannels(cb: Callback) = send(url("api/channels"), cb)

    fun messagesAvailable(cb: Callback) = send(url("api/messages"), cb)

    /**
     * Answers 204 when the device already has the newest firmware, otherwise a Firmware JSON.
     */
    fun firmwareUpdate(type: FirmwareType, firmware: String, hardware: String, cb: Callback) =
            send(url("api/firmware/" + type.name.lowercase())
                    .addQueryParameter("firmware", firmware)
                    .addQueryParameter("hardware", hardware), cb)

    fun downloadFile(url: String, cb: Callback) = send(HttpUrl.parse(url)!!.newBuilder(), cb)

    /**
     * The answer is the record as stored, with the id the server assigned.
     */
    fun uploadRecord(recordJson: String, cb: Callback) = send(url("api/records"), cb, "POST", RequestBody.create(json, recordJson))

    fun getUserInfo(cb: Callback) = send(url("api/user"), cb)

    /**
     * Pages for a WebView, which sends no header: the token goes in the query.
     */
    private fun page(path: String, recordId: Long): String = url(path)
            .addQueryParameter("record_id", recordId.toString())
            .addQueryParameter("token", SettingManager.getInstance().clientToken)
            .build().toString()

    fun getDataUrl(source: DataSource, recordId: Long): String = page("statistics/" + source.name, recordId)

    fun getFeedbackUrl(recordId: Long): String = page("feedback", recordId)
}
