/*
 * Keeps one shared instance with one OkHttpClient that builds GET requests against a fixed host.
 * The requests run asynchronously, and each result is delivered to the caller's Callback on an
 * OkHttp thread.
 */
package cn.allenex.naptime.lab

import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request

class HaremHttp {

    companion object {
        /**
         * A synchronized lazy means the instance is created only once, even when it is first used
         * from several threads at the same time.
         */
        val instance: HaremHttp by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { HaremHttp() }
    }

    private val host = "http://albums.example/api/"

    private val okhttpClient: OkHttpClient = OkHttpClient()


    fun listAlbums(pager: Int = 0, callback: Callback) {
        var request = Request.Builder()
                .url("${host}albums?pager=${pager}")
                .build()
        okhttpClient.newCall(request).enqueue(callback)
    }

    fun pictureByAlbumId(id: Long, callback: Callback) {
        var request = Request.Builder()
                .url("${host}albums/$id/pictures")
                .build()
        okhttpClient.newCall(request).enqueue(callback)
    }
}
