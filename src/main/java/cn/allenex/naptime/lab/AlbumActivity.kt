/*
 * Shows albums in a RecyclerView and fetches them one page at a time. The first page is requested
 * while the list is set up, and the adapter's callback asks for each further page. Every
 * successful response is parsed with Gson and appended to the albums list shared with the adapter,
 * on the UI thread.
 */
package cn.allenex.naptime.lab

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar

import cn.allenex.naptime.R
import cn.allenex.naptime.activity.BaseToolbarActivity

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvolia.harem.adapter.AlbumAdapter
import com.orhanobut.logger.Logger

import cn.allenex.naptime.http.DefCallback

import okhttp3.Call
import okhttp3.Response

class AlbumActivity : BaseToolbarActivity() {
    /**
     * The next page to request starts at 0 and goes up by one with every request.
     */
    private var pagerIndex: Int = 0
    private lateinit var albumAdapter: AlbumAdapter
    private var albums: MutableList<Album> = mutableListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cover)
        initToolBar()
        initListView()
    }

    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "休息完了，起来high"
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun initListView() {
        val list: RecyclerView = findViewById(R.id.home_list)
        list.setLayoutManager(LinearLayoutManager(this))
        list.setHasFixedSize(true)

        // This runs before albumAdapter is assigned. The response handler reaches the adapter only
        // through runOnUiThread, which posts from the worker thread, so it runs after onCreate has
        // finished and the assignment below has happened.
        initAlbums()
        // The lambda given to the adapter calls initAlbums again, which fetches the page after the
        // last one requested.
        albumAdapter = AlbumAdapter(this, albums) { initAlbums() }
        list.adapter = albumAdapter
    }

    private fun initAlbums() {
        // Runs on an OkHttp worker thread; unsuccessful responses are dropped, but the page index
        // has already advanced. The adapter's list is changed on the UI thread, beside its refresh.
        HaremHttp.instance.listAlbums(pagerIndex++, object : DefCallback() {
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // The TypeToken keeps the generic HaremList<Album> type so that Gson can fill
                    // the list with Album objects.
                    val listType = object : TypeToken<HaremList<Album>>() {}.type
                    val httpResult: HaremList<Album> = Gson().fromJson(response.body()!!.string(), listType)
                    runOnUiThread {
                        albums.addAll(httpResult.list)
                        Logger.d(albums)
                        albumAdapter.notifyDataSetChanged()
                    }
                }
                // The response is closed whether or not it succeeded, which releases its
                // connection.
                response.close()
            }
        })
    }
}
