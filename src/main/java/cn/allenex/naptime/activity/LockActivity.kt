/*
 * Shows a full-screen lock screen above the keyguard with the current track from MusicProvider,
 * and lets the user like it, skip it or unlock. Liked tracks are loaded once from MusicLikeDao
 * into the musics list. isLike reads that list, and updateLikeTemp keeps it in step with each like
 * or unlike, which is also written to the database and sent through HttpUtils. A bound
 * MusicService handles skipping, while a USB double click only refreshes the shown title and like
 * state through onNext.
 */
package cn.allenex.naptime.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.WindowManager

import cn.allenex.naptime.R
import cn.allenex.naptime.hardware.MyUsbMsgListener
import cn.allenex.naptime.http.BaseCallback
import cn.allenex.naptime.http.HttpUtils
import cn.allenex.naptime.model.Music
import cn.allenex.naptime.persistence.MusicLikeDao
import cn.allenex.naptime.player.MusicProvider
import cn.allenex.naptime.player.MusicService
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.view.LockView

import com.allenex.hardware.hardware.UsbConnManager
import com.orhanobut.logger.Logger

import java.util.ArrayList

class LockActivity : Activity() {

    private var musicService: MusicService? = null
    private var usbConnManager: UsbConnManager? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            musicService = (service as MusicService.MusicBinder).service
        }

        override fun onServiceDisconnected(name: ComponentName) {
            musicService = null
        }
    }
    private var musics: MutableList<Music> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFullScreenDisplay()//全屏显示
        // These flags let the activity appear above the lock screen and dismiss a non-secure
        // keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)//在锁屏之上显示
        loadLockScreen()
        bindService(Intent(this, MusicService::class.java), connection, Context.BIND_AUTO_CREATE)
        usbConnManager = UsbConnManager.getInstance(applicationContext)
        // The listener is registered after loadLockScreen, so onNext can find the lock view. It is
        // cleared in onDestroy so the manager stops calling into a finished activity.
        usbConnManager?.setLockListener(object : MyUsbMsgListener(){
            override fun onPlayDoubleClick() {
                super.onPlayDoubleClick()
                onNext(null)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindService(connection)
        usbConnManager?.setLockListener(null)
    }

    internal fun initFullScreenDisplay() {
        // Lays the content out behind the system bars while keeping them visible.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    private fun hideSystemNavigationBar() {
        // Assigning replaces every flag, including the layout flags set by initFullScreenDisplay.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    private fun displaySystemNavigationBar() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    fun initView() {
        val lockView = findViewById<LockView>(R.id.lock_view)
        // The brain title set here stays only when there is no current music, because the title is
        // overwritten further down.
        if (SettingManager.getInstance().relaxModeIsBrainMusic) {
            lockView.setBrainMusic()
            lockView.setTitle(getString(R.string.music_channel_brain_tip), getString(R.string.music_channel_brain), SettingManager.getInstance().channelId)
        }
        // The cache is filled once here; later changes come only from updateLikeTemp.
        MusicLikeDao(this).find().forEach { musics.add(it) }
        lockView.setOnLockListener(object : LockView.OnLockListener {
            override fun onMove() {

            }

            override fun onLike(like: Boolean) {
                val cur = MusicProvider.getInstance().curMusic ?: return
                cur.isLiked = like
                updateLikeTemp(cur)
                if (cur.isLiked) {
                    MusicLikeDao(this@LockActivity).create(cur)
                    HttpUtils.getInstance().musicLike(cur.musicID, BaseCallback(this@LockActivity))
                } else {
                    MusicLikeDao(this@LockActivity).deleteById(cur.musicID)
                    HttpUtils.getInstance().musicUnlike(cur.musicID, BaseCallback(this@LockActivity))
                }
            }

            override fun onNext() {
                musicService?.next()
                musicService?.playNoise()
                // The refresh runs after the service calls, so it shows whatever MusicProvider
                // holds after them.
                this@LockActivity.onNext(null)
            }

            override fun onUnlock(isUnlock: Boolean) {
                if (isUnlock) {
                    finish()
                }
            }
        })
        val cur = MusicProvider.getInstance().curMusic ?: return
        lockView.isLike = isLike(cur.musicID)
        lockView.setTitle(cur.title, SettingManager.getInstance().channelName, SettingManager.getInstance().channelId)
    }

    private fun isLike(id: Int?): Boolean {
        return musics
                .firstOrNull { it.musicID == id }
                ?.run { true }
                ?: false
    }

    /**
     * A like appends without checking for an existing entry, while an unlike walks the whole list
     * and removes every entry with that ID, so repeated likes are cleared together.
     */
    private fun updateLikeTemp(music: Music) {
        if (music.isLiked) {
            musics.add(music)
        } else {
            val iterator = musics.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().musicID == music.musicID) {
                    iterator.remove()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

    }

    fun loadLockScreen() {
        setContentView(R.layout.activity_lock)
        initView()
    }

    override fun finish() {
        Logger.d("LockActivity finish")
        super.finish()
        // Zero animations make the lock screen disappear without an exit transition.
        overridePendingTransition(0, 0)
    }

    /**
     * Leaving this empty means Back cannot close the lock screen.
     */
    override fun onBackPressed() {
        //do nothing
    }

    fun onNext(view: View?) {
        // Posting to the UI thread lets callers such as the USB listener call this from any
        // thread, since the block touches views.
        runOnUiThread {
            synchronized(this@LockActivity) {
                val cur = MusicProvider.getInstance().curMusic ?: return@runOnUiThread
                val lockView = findViewById<LockView>(R.id.lock_view)
                lockView.isLike = isLike(cur.musicID)
                lockView.setTitle(cur.title, SettingManager.getInstance().channelName, SettingManager.getInstance().channelId)
            }
        }
    }

}
