/*
 * Shows the pictures of one album in a two-column grid, loading them over HTTP when the screen is
 * created. onCreate sets the layout, then the toolbar, then the list, and initListView starts the
 * request before it builds the adapter. Gson parses the response into a HaremList of Picture. On
 * the UI thread its items are added to the pictures list given to the adapter, and then the whole
 * list is refreshed.
 */
package cn.allenex.naptime.lab

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar

import cn.allenex.naptime.R
import cn.allenex.naptime.activity.BaseToolbarActivity
import cn.allenex.naptime.http.DefCallback

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import com.obvolia.harem.adapter.PictureAdapter

import okhttp3.Call
import okhttp3.Response

class PictureActivity : BaseToolbarActivity() {

    private lateinit var pictureAdapter: PictureAdapter
    /**
     * The same list instance is passed to the adapter and is filled only by the response callback.
     */
    private var pictures: MutableList<Picture> = ArrayList()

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
        val list = findViewById<RecyclerView>(R.id.home_list)
        list.layoutManager = GridLayoutManager(this, 2)
        list.setHasFixedSize(true)
        // The UI update is posted to the main thread, so it runs after onCreate returns and
        // pictureAdapter has been assigned.
        initPictures()
        pictureAdapter = PictureAdapter(this, pictures,intent.getLongExtra("tmp_id", -1))
        list.adapter = pictureAdapter
    }

    private fun initPictures() {
        // A missing album_id becomes -1, and that value is still sent in the request.
        var id = intent.getLongExtra("album_id", -1)
        HaremHttp.instance.pictureByAlbumId(id, object : DefCallback() {
            override fun onResponse(call: Call, response: Response) {
                // On a failed status nothing is added, so the grid stays empty.
                if (response.isSuccessful) {
                    val listType = object : TypeToken<HaremList<Picture>>() {

                    }.type
                    val httpResult = Gson().fromJson<HaremList<Picture>>(response.body()!!.string(), listType)
                    // OkHttp delivers this callback off the main thread, so the adapter's list is
                    // changed and notified on the UI thread.
                    runOnUiThread {
                        pictures.addAll(httpResult.list)
                        pictureAdapter.notifyDataSetChanged()
                    }
                }
                response.close()
            }
        })
    }
}
