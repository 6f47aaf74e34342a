/*
 * Checks the local stores and the HTTP layer against a running test server. Records, liked tracks
 * and downloaded tracks go through the DAOs. Channel, track and message lists are fetched through
 * HttpUtils and parsed with a Gson that reads dates through GsonUTCDateAdapter. Asynchronous
 * answers are turned into plain results: body() blocks on a queue filled by an OkHttp callback,
 * and upload() polls until SyncManager's listener sets a value. Two tests stop the server part way
 * through to reach the failure paths, so every check after server.stop() depends on the earlier
 * steps having finished.
 */
package cn.allenex.naptime

import cn.allenex.naptime.http.BaseCallback
import cn.allenex.naptime.http.HttpList
import cn.allenex.naptime.http.HttpUtils
import cn.allenex.naptime.model.Message
import cn.allenex.naptime.model.Music
import cn.allenex.naptime.model.MusicChannel
import cn.allenex.naptime.model.Record
import cn.allenex.naptime.persistence.MusicDownloadedDao
import cn.allenex.naptime.persistence.MusicLikeDao
import cn.allenex.naptime.persistence.RecordDao
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.utils.GsonUTCDateAdapter
import cn.allenex.naptime.utils.SyncManager
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

/** Rules the jobs rest on: local stores' queries, parsing the server's lists and dates, and the failure paths. */
@RunWith(RobolectricTestRunner::class)
class StoreAndServerRulesTest : ServerTest() {
    /**
     * Dates go through GsonUTCDateAdapter, so a parsed message date and the literal at the end of
     * serverListsAndUtcDatesAreParsed compare as exact instants.
     */
    private val gson = GsonBuilder().registerTypeAdapter(Date::class.java, GsonUTCDateAdapter()).create()

    /**
     * Runs one request and blocks for up to 10 s. It returns the body text on any response, or
     * "failed" on an IOException. On a timeout poll returns null and the !! throws, so the test
     * fails instead of hanging.
     */
    private fun body(request: (Callback) -> Unit): String {
        val answers = LinkedBlockingQueue<String>()
        request(object : Callback {
            override fun onFailure(call: Call, e: IOException) { answers.put("failed") }
            override fun onResponse(call: Call, response: Response) { answers.put(response.body().string()) }
        })
        return answers.poll(10, SECONDS)!!
    }

    /**
     * The type is reified so the anonymous TypeToken keeps the concrete element type, for example
     * HttpList<MusicChannel>. Only the envelope's list field is returned.
     */
    private inline fun <reified T> list(json: String): List<T> = gson.fromJson<HttpList<T>>(json, object : TypeToken<HttpList<T>>() {}.type).list

    /**
     * Turns SyncManager's listener into true (onResponse) or false (onFailure). waitFor keeps
     * polling until one of them has run, so the result returned is never null.
     */
    private fun upload(record: Record): Boolean? {
        var result: Boolean? = null
        SyncManager.getInstance().uploadRecord(record, object : SyncManager.OnUploadedListener {
            override fun onResponse() { result = true }
            override fun onFailure() { result = false }
        })
        waitFor("upload answer") { result != null }
        return result
    }

    /**
     * A record that has not been uploaded is stored under record id 0. Lookups are made per user,
     * so a user id 100 higher finds nothing.
     */
    @Test
    fun recordsAreFoundPerUserAndUploadReplacesTheLocalId() {
        val dao = RecordDao(app)
        val local = Record().apply { userID = account.id; startTime = Date(1520000000000); duration = 600; score = 70 }
        dao.create(local)
        assertEquals(70, dao.findByRecordId(account.id, 0).score.toInt())
        assertNull(dao.findByRecordId(account.id + 100, 0))

        // After a successful upload, the server's record_id replaces 0 on the same row.
        // findByRecord(local) returns that id, the lookup by 0 is empty, and the server id finds
        // the 600 s duration.
        assertEquals(true, upload(local))
        val id = server.records().single().get("record_id").asLong
        assertEquals(id, dao.findByRecord(local).recordID)
        assertNull(dao.findByRecordId(account.id, 0))
        assertEquals(600, dao.findByRecordId(account.id, id).duration)

        // With the server stopped, the upload reaches onFailure and the helper returns false.
        server.stop()
        assertEquals(false, upload(Record().apply { userID = account.id; startTime = Date() }))
    }

    @Test
    fun likedAndDownloadedStoresKeepOneRowPerTrack() {
        val likes = MusicLikeDao(app)
        likes.create(Music(2, "Tide", "u2"))
        likes.create(Music(3, "Shore", "u3"))
        likes.create(Music(2, "Tide", "u2"))
        assertEquals(listOf(2, 3), likes.find().map { it.musicID })
        assertTrue(likes.find().all { it.isLiked })
        likes.deleteById(2)
        assertEquals(listOf(3), likes.find().map { it.musicID })

        // The downloaded store keeps its own rows, and those rows come back not liked.
        val downloads = MusicDownloadedDao(app)
        downloads.create(Music(4, "Deep blue", "u4"))
        assertEquals(listOf("Deep blue"), downloads.find().map { it.title })
        assertFalse(downloads.find()[0].isLiked)
    }

    @Test
    fun serverListsAndUtcDatesAreParsed() {
        val http = HttpUtils.getInstance()
        // Channels parse from the HttpList envelope into id and name pairs, in the order the
        // server sends them.
        assertEquals(listOf(1 to "Piano", 5 to "Classical"), list<MusicChannel>(body { http.getChannels(it) }).map { it.id to it.name })
        // Track 3 is liked on the server first, so the channel listing marks only its second
        // entry, Shore, as liked.
        body { http.musicLike(3, it) }
        val tracks = list<Music>(body { http.getChannelMusic(1, it) })
        assertEquals(listOf("Tide", "Shore", "Deep blue"), tracks.map { it.title })
        assertEquals(listOf(false, true, false), tracks.map { it.isLiked })
        // Only the path's suffix /media/tracks/<id>.wav is checked.
        assertTrue(tracks[0].path.endsWith("/media/tracks/2.wav"))

        // The extra 123 ms make the check exact to the millisecond: the message date must make the
        // round trip through the server and the adapter without losing them.
        val sent = Date(1520000000123)
        server.addMessage("Dated", "x", sent)
        assertEquals(sent, list<Message>(body { http.messagesAvailable(it) }).single { it.title == "Dated" }.date)
        // A literal with a Z suffix parses to the same instant, 1519893000000 ms, whatever the
        // local time zone.
        assertEquals(Date(1519893000000), gson.fromJson("\"2018-03-01T08:30:00Z\"", Date::class.java))
    }

    @Test
    fun baseCallbackTellsFailuresOnTheUiThread() {
        val http = HttpUtils.getInstance()
        val done = LinkedBlockingQueue<String>()
        fun call(tip: Boolean) = http.getChannels(object : BaseCallback(app, tip) {
            override fun onFailure(call: Call, e: IOException) { super.onFailure(call, e); done.put("failure") }
            override fun onResponse(call: Call, response: Response) { super.onResponse(call, response); done.put("response") }
        })
        // A wrong client token still gets an HTTP answer, so onResponse runs. The unauthorized
        // toast appears only once the main looper has run.
        SettingManager.getInstance().clientToken = "wrong"
        call(true)
        assertEquals("response", done.poll(10, SECONDS))
        assertNull(ShadowToast.getLatestToast())
        idle()
        assertEquals(app.getString(R.string.http_unauthorized), ShadowToast.getTextOfLatestToast())

        // With the server down, calls fail. With tip false no new toast is shown, so the count
        // stays at the one unauthorized toast. With tip true the failure toast is shown.
        server.stop()
        call(false)
        assertEquals("failure", done.poll(10, SECONDS))
        idle()
        assertEquals(1, ShadowToast.shownToastCount())
        call(true)
        assertEquals("failure", done.poll(10, SECONDS))
        idle()
        assertEquals(app.getString(R.string.http_failure), ShadowToast.getTextOfLatestToast())
    }
}
