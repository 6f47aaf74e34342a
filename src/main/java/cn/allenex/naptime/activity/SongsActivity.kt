/*
 * Lists the downloaded songs from MusicDownloadedDao and binds to MusicService for playback.
 * Playing puts the song into the shared MusicProvider and then calls the service's next().
 * Deleting removes the database row first and then the file. The binding lasts from onCreate to
 * onDestroy, where playback is stopped before unbinding.
 */
package cn.allenex.naptime.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View

import cn.allenex.naptime.R
import cn.allenex.naptime.adapter.MusicItemTouchHelperCallback
import cn.allenex.naptime.adapter.SongsAdapter
import cn.allenex.naptime.file.FileUtil
import cn.allenex.naptime.model.Music
import cn.allenex.naptime.persistence.MusicDownloadedDao
import cn.allenex.naptime.player.MusicProvider
import cn.allenex.naptime.player.MusicService

/**
 * Downloaded songs: tap to play through MusicService, swipe (and confirm) to delete the song and
 * its file.
 */
class SongsActivity : BaseToolbarActivity(), SongsAdapter.OnMusicListener {
    /**
     * Null until the bind completes and again after the service disconnects; a tap in that time
     * only sets the provider's song.
     */
    private var mMusicService: MusicService? = null
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mMusicService = (service as MusicService.MusicBinder).service
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mMusicService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_songs)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.songs_title)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val musics = MusicDownloadedDao(this).find()
        // The empty-state view stays visible only when no song is downloaded.
        if (musics.isNotEmpty()) {
            findViewById<View>(R.id.songs_noresource).visibility = View.GONE
        }
        val adapter = SongsAdapter(this, musics, this)
        val list = findViewById<RecyclerView>(R.id.songs_recyclerview)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // The adapter itself is the swipe listener, so it decides what a dismissed row does.
        ItemTouchHelper(MusicItemTouchHelperCallback(adapter)).attachToRecyclerView(list)
        // BIND_AUTO_CREATE starts the service if it is not running; onDestroy unbinds it.
        bindService(Intent(this, MusicService::class.java), mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Playback is stopped first, while the service reference is still set.
        mMusicService?.stop()
        unbindService(mConnection)
    }

    override fun onPlay(music: Music) {
        // The song reaches the service through the shared provider rather than as an argument, and
        // it is placed there before next() runs.
        MusicProvider.getInstance().setMusic(music)
        mMusicService?.next()
    }

    override fun onDelete(music: Music) {
        // This method does not touch the list; it removes only the stored row and the file.
        MusicDownloadedDao(this).deleteById(music.musicID)
        FileUtil.deleteMusic(music)
    }
}
