/*
 * Lets the user pick a local audio file. Once READ_EXTERNAL_STORAGE is granted, a magnifier sweeps
 * back and forth. A timer hands control two seconds later to ScanAnimTask, whose end step,
 * ScanAnimEndRunnable, either shows an empty state or calls initListview. A tap in the list stores
 * the chosen title and path in SettingManager and closes the screen. A MusicService stays bound
 * for the activity's whole lifetime, so onPlayMusic and onStopMusic can control playback; both do
 * nothing until the binding connects.
 */
package cn.allenex.naptime.activity

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView

import cn.allenex.naptime.R
import cn.allenex.naptime.adapter.LocalMusicAdapter
import cn.allenex.naptime.model.Music
import cn.allenex.naptime.player.MusicProvider
import cn.allenex.naptime.player.MusicService
import cn.allenex.naptime.setting.SettingManager

import java.util.Timer

class LocalMusicActivity : BaseToolbarActivity() {
    /**
     * Null until onServiceConnected runs and again after a disconnect, so every use goes through a
     * safe call.
     */
    private var mMusicService: MusicService? = null
    /**
     * onDestroy cancels this timer so a pending scan task cannot reach this activity's views after
     * it is gone.
     */
    private val scanTimer = Timer()
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mMusicService = (service as MusicService.MusicBinder).service
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mMusicService = null
        }
    }
    /**
     * Read by initListview and, through ScanAnimTask, by ScanAnimEndRunnable, which dereferences
     * it with !!; it has to be filled before that end step runs.
     */
    internal var mMusics: List<Music>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        initToolBar()
        bindService(Intent(this, MusicService::class.java), mConnection, Context.BIND_AUTO_CREATE)
        initPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindService(mConnection)
        scanTimer.cancel()
    }

    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.music_local)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    internal fun initListview() {
        val settingManager = SettingManager.getInstance()
        val listview = findViewById<ListView>(R.id.lang_listview)
        listview.adapter = LocalMusicAdapter(this, mMusics as List<Music>)
        // Marks the item whose path equals the saved local music path; if several match, the last
        // one wins.
        if (mMusics != null) {
            (0 until mMusics!!.size).forEach { i ->
                if (mMusics!![i].path == settingManager.localMusicPath) {
                    (listview.adapter as LocalMusicAdapter).checked = i
                }
            }
        }
        val adapter = listview.adapter as LocalMusicAdapter
        // the saved local music is no longer on the device
        if (-1 == adapter.checked) {
            settingManager.clearLocalMusic()
        }
        // A tap moves the check mark, stores title and path, and finishes at once, so the new mark
        // is only briefly visible.
        listview.setOnItemClickListener { adapterView, view, i, l ->
            val m = mMusics!![i]
            (adapterView.adapter as LocalMusicAdapter).checked = i
            (adapterView.adapter as BaseAdapter).notifyDataSetChanged()
            settingManager.localMusicName = m.title
            settingManager.localMusicPath = m.path
            finish()
        }
    }

    private fun initPermission() {
        if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
        } else {
            startScanAnim()
        }
    }

    private fun startScanAnim() {
        val magnifier = findViewById<View>(R.id.lang_magnifier)
        val localMusic = findViewById<ImageView>(R.id.lang_music)
        // Over 2000 ms the magnifier moves from -100 px to 200 px and back to -100 px, repeating
        // until ScanAnimEndRunnable cancels it.
        val anim = ObjectAnimator.ofFloat(magnifier, "translationX", -100f, 200f, -100f)
        anim.duration = 2000
        anim.interpolator = LinearInterpolator()
        anim.repeatCount = ValueAnimator.INFINITE
        anim.start()
        // The 2000 ms delay equals one full sweep, so at least one pass is shown before the result
        // appears.
        scanTimer.schedule(ScanAnimTask(this, anim, magnifier, localMusic), 2000)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is read, since a single permission was requested; an empty result
        // array is ignored.
        if (grantResults.isNotEmpty()) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder(this)
                        .setTitle(R.string.permission_record_audio_title)
                        .setMessage(R.string.permission_record_audio_description)
                        .setNegativeButton(getString(R.string.clock_cancel), null)
                        .setPositiveButton(getString(R.string.go)) { dialogInterface, i ->
                            val intent = Intent()
                            // The positive button opens this app's system details page so the user
                            // can grant the permission there.
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.data = Uri.fromParts("package", packageName, null)
                            startActivity(intent)
                        }
                        .show()
            } else {
                startScanAnim()
            }
        }
    }


    fun onPlayMusic(music: Music) {
        MusicProvider.getInstance().setMusic(music)
        mMusicService?.next()
    }

    fun onStopMusic() {
        mMusicService?.stop()
    }
}
