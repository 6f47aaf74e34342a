/*
 * Runs the sound screen, which plays a music stream and a background noise track through a bound
 * MusicService and offers a two-tab pager for picking music channels and noises. onCreate builds
 * the toolbar and pager, then binds the service. Only when the connection callback stores the
 * service does initMusic fill in the channel, title, like icon and play button, and the methods
 * that use musicService with !! rely on that having happened. The saved play mode decides what
 * initSounds runs: it fetches or resumes music unless the mode is ONLY_BACK, and starts noise
 * unless it is ONLY_MUSIC. Music lists reach MusicProvider from the HTTP callback or from local
 * storage, then nextMusic advances the service and refreshes the title and like icon.
 */
package cn.allenex.naptime.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cn.allenex.naptime.R
import cn.allenex.naptime.fragment.MusicFragment
import cn.allenex.naptime.fragment.NoiseFragment
import cn.allenex.naptime.http.BaseCallback
import cn.allenex.naptime.http.HttpList
import cn.allenex.naptime.http.HttpUtils
import cn.allenex.naptime.model.Music
import cn.allenex.naptime.model.PlayMode
import cn.allenex.naptime.persistence.MusicDownloadedDao
import cn.allenex.naptime.persistence.MusicLikeDao
import cn.allenex.naptime.player.MusicProvider
import cn.allenex.naptime.player.MusicService
import cn.allenex.naptime.player.NoiseProvider
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.utils.ChannelUtil
import cn.allenex.naptime.utils.LikeMusics
import cn.allenex.naptime.utils.NoiseUtil
import cn.allenex.naptime.view.PagerSlidingTabStrip

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Response

class SoundActivity : BaseToolbarActivity() {
    /**
     * Null until the connection callback stores the service, and again after a disconnect; the ?.
     * calls then do nothing.
     */
    private var musicService: MusicService? = null
    private lateinit var musicFragment: MusicFragment
    private lateinit var noiseFragment: NoiseFragment
    private lateinit var likeMusics: LikeMusics
    /**
     * Set when the mode or channel changes while nothing plays, so the next onPlay rebuilds the
     * sounds through initSounds instead of just resuming.
     */
    private var isNeedReload = false
    /**
     * Holds the like state of the current track; setLike keeps it in step with the icon.
     */
    private var isLike = false
    /**
     * Set to false only for a switch between TOGETHER and ONLY_MUSIC, where the loaded playlist
     * can resume as it is; initSounds uses it once and sets it back to true.
     */
    private var isMusicNeedReload = true
    /**
     * Set when the mode changes during playback, so changeButton keeps showing a pause icon while
     * the sounds restart.
     */
    var isPlayingWhenChangeMode = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            musicService = (service as MusicService.MusicBinder).service
            // Binding completes after onCreate returns, so the views that depend on the service's
            // state are filled in from here.
            initMusic()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            musicService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFullScreenDisplay()
        setContentView(R.layout.activity_sound)
        initToolBar()
        initData()
        initViews()
        // Binding comes last so the views and fragments that initMusic touches already exist when
        // the connection arrives.
        bindService(
            Intent(this, MusicService::class.java),
            connection, Context.BIND_AUTO_CREATE
        )
    }

    private fun initData() {
        likeMusics = LikeMusics.instance
    }

    private fun initMusic() {
        val settingManager = SettingManager.getInstance()
        findViewById<TextView>(R.id.channel_name).text = ChannelUtil.getNameById(this, settingManager.channelId)
        // The title and like icon are restored only if the service is already playing, for example
        // when this screen is reopened mid-playback.
        if (musicService!!.isPlaying) {
            val cur = MusicProvider.getInstance().curMusic
            if (cur != null) {
                findViewById<TextView>(R.id.music_name).text = cur.title
                setLike(likeMusics.isLike(cur.musicID))
            }
        }
        // The FAB takes the primary colour whenever noise is part of the mode, that is TOGETHER or
        // ONLY_BACK.
        changeButton(settingManager.playMode != PlayMode.ONLY_MUSIC.value)
    }

    private fun initSounds() {
        val playMode = SettingManager.getInstance().playMode
        // For example, ONLY_BACK clears music and starts noise, ONLY_MUSIC plays music and clears
        // noise, and TOGETHER runs both.
        if (playMode != PlayMode.ONLY_BACK.value) {
            // 是否只有音乐和混音数量的切换。
            if (isMusicNeedReload) {
                playMusic()
            } else {
                isMusicNeedReload = true
                musicService?.playMusic()
                musicFragment.setState(true)
            }
        } else {
            clearMusic()
        }
        if (playMode != PlayMode.ONLY_MUSIC.value) {
            playNoise()
        } else {
            clearNoise()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the bindService call made in onCreate.
        unbindService(connection)
    }

    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun initViews() {
        val settingManager = SettingManager.getInstance()
        val listFragment = mutableListOf<Fragment>()
        musicFragment = MusicFragment()
        noiseFragment = NoiseFragment()
        listFragment.add(musicFragment)
        listFragment.add(noiseFragment)
        val listTitles = listOf(getString(R.string.sound_music), getString(R.string.sound_noise))
        val viewpager = findViewById<ViewPager>(R.id.sound_viewpager)
        // Both lists are indexed by the same pager position, so they must keep the same length and
        // order.
        viewpager.adapter = SoundAdapter(
            supportFragmentManager, listFragment, listTitles
        )
        // The "dataSource" extra picks the opening tab: 0, the default, is the music page and 1 is
        // the noise page, following the list order above.
        val curItem = intent.getIntExtra("dataSource", 0)
        viewpager.setCurrentItem(curItem, false)

        findViewById<PagerSlidingTabStrip>(R.id.sound_tabs).setViewPager(viewpager)

        val background = findViewById<ImageView>(R.id.sound_image)
        // Without noise the cover falls back to the default picture; otherwise it shows the cover
        // of the saved noise.
        if (settingManager.playMode == PlayMode.ONLY_MUSIC.value) {
            background.setImageResource(R.mipmap.pic_user)
        } else {
            background.setImageResource(NoiseUtil.getNoiseById(this, settingManager.noiseId).coverId)
        }
    }

    fun onTimer(view: View) {
        val timers = resources.getStringArray(R.array.sound_timer_close)
        // Shows the timer choices with the first one preselected; picking any choice only closes
        // the dialog.
        android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.sound_timer_close))
            .setSingleChoiceItems(
                timers, 0
            ) { dialog, which ->

                dialog.dismiss()
            }
            .create()
            .show()
    }

    fun onMode(view: View) {
        val modes = resources.getStringArray(R.array.sound_play_mode)
        // The chosen list index is compared with, and saved as, the play mode, so the
        // sound_play_mode array must follow the order of the PlayMode values.
        android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.sound_play_mode))
            .setSingleChoiceItems(
                modes, SettingManager.getInstance().playMode
            ) { dialog, which ->
                val playMode = SettingManager.getInstance().playMode
                if (playMode != which) {
                    // Music stays on when moving between TOGETHER and ONLY_MUSIC, so the loaded
                    // playlist is resumed instead of being fetched again.
                    if ((playMode == PlayMode.TOGETHER.value || playMode == PlayMode.ONLY_MUSIC.value) &&
                        (which == PlayMode.TOGETHER.value || which == PlayMode.ONLY_MUSIC.value)
                    ) {
                        isMusicNeedReload = false
                    }
                    SettingManager.getInstance().playMode = which
                    // During playback the new mode takes effect at once; otherwise it waits for
                    // the next play press through isNeedReload.
                    if (musicService!!.isPlaying) {
                        isPlayingWhenChangeMode = true
                        initSounds()
                    } else {
                        isNeedReload = true
                    }
                }
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Both failure paths, a network error and a non-success status, fall back to downloaded
     * tracks; in onResponse the base handling runs only after the list has been dealt with.
     */
    private var musicsCallback = object : BaseCallback(this@SoundActivity) {
        override fun onFailure(call: Call, e: IOException) {
            super.onFailure(call, e)
            onPlayDownloadedMusic()
        }

        override fun onResponse(call: Call, response: Response) {
            if (response.isSuccessful) {
                onGetMusicsResponse(response)
            } else {
                onPlayDownloadedMusic()
            }
            super.onResponse(call, response)
        }
    }

    private fun initMusicPlayList(channelId: Int) {
        // Positive ids are server channels, -1 is recommended, -2 is liked, -3 is downloaded and
        // -4 is the single local file. Id 0 and ids below -4 match no branch, so nothing is
        // loaded.
        if (channelId > 0) {
            HttpUtils.getInstance().getChannelMusic(channelId, musicsCallback)
        } else if (-1 == channelId) {
            HttpUtils.getInstance().getMusicRecommend(musicsCallback)
        } else if (-2 == channelId) {
            HttpUtils.getInstance().getMusicLike(musicsCallback)
        } else if (-3 == channelId) {
            onPlayDownloadedMusic()
        } else if (-4 == channelId) {
            onPlayLocalMusic(true)
        }
    }

    private fun onGetMusicsResponse(response: Response) {
        val listType = object : TypeToken<HttpList<Music>>() {}.type
        // The body is read as one string and parsed as a list; a null result, a null list or an
        // empty list takes the offline fallback instead.
        val musics = Gson().fromJson<HttpList<Music>>(response.body()!!.string(), listType)
        Logger.d(musics)
        if (musics != null && musics.list != null && !musics.list.isEmpty()) {
            MusicProvider.getInstance().musics = musics.list
            nextMusic()
        } else {
            onPlayDownloadedMusic()
        }
    }

    private fun onPlayDownloadedMusic() {
        // This is also reached from the HTTP callback, so the label change is posted to the UI
        // thread.
        runOnUiThread {
            findViewById<TextView>(R.id.channel_name).text = getString(R.string.music_offlinemusic)
        }
        // Downloaded tracks replace the provider's list; when there are none, the provider gets
        // one bundled raw resource addressed by an android.resource URI.
        val musics = MusicDownloadedDao(this).find()
        if (musics != null && !musics.isEmpty()) {
            MusicProvider.getInstance().musics = musics
        } else {
            //如果没有加载过音乐, 播放幽灵兄弟
            MusicProvider.getInstance().music =
                    Music(
                        0, getString(R.string.music_ghost),
                        "android.resource://" + packageName + "/" + R.raw.ghostbrother
                    )
        }
        nextMusic()
    }

    private fun onPlayLocalMusic(isNeedPlayDownloaded: Boolean) {
        val settingManager = SettingManager.getInstance()
        val file = File(settingManager.localMusicPath)
        // A missing file clears the saved local music and shows a toast. With
        // isNeedPlayDownloaded, the channel is also switched to -3 before falling back to
        // downloads.
        if (file.exists()) {
            runOnUiThread {
                findViewById<TextView>(R.id.channel_name).text = getString(R.string.music_local)
            }
            MusicProvider.getInstance().music =
                    Music(0, settingManager.localMusicName, settingManager.localMusicPath)
            nextMusic()
        } else {
            settingManager.clearLocalMusic()
            runOnUiThread {
                Toast.makeText(
                    this, getString(R.string.music_local_no_resource), Toast.LENGTH_SHORT
                ).show()
            }
            if (isNeedPlayDownloaded) {
                settingManager.setChannel(
                    -3,
                    getString(R.string.music_offlinemusic)
                )
                onPlayDownloadedMusic()
            }
        }
    }

    private fun playMusic() {
        // Liking is turned off only for the local-file channel, -4.
        findViewById<View>(R.id.sound_like).isEnabled = SettingManager.getInstance().channelId != -4
        findViewById<View>(R.id.sound_next).isEnabled = true
        initMusicPlayList(SettingManager.getInstance().channelId)
        musicFragment.setState(true)
    }

    private fun playNoise() {
        val noiseId = SettingManager.getInstance().noiseId
        // The noise is looked up by its saved id and handed to NoiseProvider before the service is
        // asked to play it.
        NoiseProvider.getInstance().curNoise = NoiseUtil.getNoiseById(this, noiseId)
        musicService?.playNoise()
        findViewById<ImageView>(R.id.sound_image).setImageResource(NoiseUtil.getNoiseById(this, noiseId).coverId)
        noiseFragment.setState(true)
        changeButton(true)
    }

    private fun clearMusic() {
        // Undoes playMusic: the provider's music is cleared, playback stops, and the like and next
        // buttons are greyed out.
        MusicProvider.getInstance().music = null
        musicService?.stopMusic()
        findViewById<View>(R.id.sound_like).isEnabled = false
        findViewById<View>(R.id.sound_next).isEnabled = false
        musicFragment.setState(false)
    }

    private fun clearNoise() {
        // Undoes playNoise and puts back the default cover and the white button style.
        NoiseProvider.getInstance().curNoise = null
        musicService?.stopNoise()
        findViewById<ImageView>(R.id.sound_image).setImageResource(R.mipmap.pic_user)
        noiseFragment.setState(false)
        changeButton(false)
    }

    /**
     * When isPrimary is true the button uses the primary colour with white icons, and when false
     * it is white with dark icons. In both cases it shows a pause icon while playing or during a
     * mode change, and a play icon otherwise; both the tint list and the background colour are
     * set.
     */
    fun changeButton(isPrimary: Boolean) {
        if (!isPrimary) {
            findViewById<FloatingActionButton>(R.id.sound_fab).backgroundTintList = resources.getColorStateList(R.color.white)
            findViewById<FloatingActionButton>(R.id.sound_fab).setBackgroundColor(resources.getColor(R.color.white))
            if (musicService!!.isPlaying || isPlayingWhenChangeMode) {
                findViewById<FloatingActionButton>(R.id.sound_fab).setImageResource(R.mipmap.ic_sound_pause)
            } else {
                findViewById<FloatingActionButton>(R.id.sound_fab).setImageResource(R.mipmap.ic_sound_play)
            }
        } else {
            findViewById<FloatingActionButton>(R.id.sound_fab).backgroundTintList = resources.getColorStateList(R.color.colorPrimary)
            findViewById<FloatingActionButton>(R.id.sound_fab).setBackgroundColor(resources.getColor(R.color.colorPrimary))
            if (musicService!!.isPlaying || isPlayingWhenChangeMode) {
                findViewById<FloatingActionButton>(R.id.sound_fab).setImageResource(R.mipmap.ic_sound_pause_white)
            } else {
                findViewById<FloatingActionButton>(R.id.sound_fab).setImageResource(R.mipmap.ic_sound_play_white)
            }
        }

    }

    /**
     * Uses the same colour scheme as changeButton: dark icons in ONLY_MUSIC and white ones
     * otherwise. isPlay true gives the play icon, which is shown while paused.
     */
    private fun getResourceId(isPlay: Boolean): Int {
        return if (SettingManager.getInstance().playMode == PlayMode.ONLY_MUSIC.value) {
            if (isPlay) R.mipmap.ic_sound_play else R.mipmap.ic_sound_pause
        } else {
            if (isPlay) R.mipmap.ic_sound_play_white else R.mipmap.ic_sound_pause_white
        }
    }

    fun onPlay(view: View) {
        // A deferred mode or channel change is applied here; this restarts playback, so the icon
        // switches to pause.
        if (isNeedReload) {
            isNeedReload = false
            initSounds()
            (view as FloatingActionButton).setImageResource(getResourceId(false))
        } else {
            if (!musicService!!.isPlaying) {
                (view as FloatingActionButton).setImageResource(getResourceId(false))
                // On resume each tab's state follows the mode: the noise tab is active unless the
                // mode is ONLY_MUSIC, and the music tab is active unless it is ONLY_BACK.
                musicService?.playAll()
                val playMode = SettingManager.getInstance().playMode
                noiseFragment.setState(playMode != PlayMode.ONLY_MUSIC.value)
                musicFragment.setState(playMode != PlayMode.ONLY_BACK.value)
            } else {
                (view as FloatingActionButton).setImageResource(getResourceId(true))
                musicService?.pause()
                // Pausing marks both tabs inactive whatever the mode.
                noiseFragment.setState(false)
                musicFragment.setState(false)
            }
        }


    }

    fun isLike(): Boolean {
        return isLike
    }

    fun setLike(value: Boolean) {
        val like = findViewById<ImageView>(R.id.sound_like)
        if (value) {
            like.setImageResource(R.mipmap.ic_music_liked)
        } else {
            like.setImageResource(R.mipmap.ic_music_like)
        }
        isLike = value
    }

    fun onLike(view: View) {
        // The icon flips first, then the new state is copied to the current track, the in-memory
        // like list, the local database and the server.
        setLike(!isLike)
        val cur = MusicProvider.getInstance().curMusic
        cur.isLiked = isLike
        likeMusics.updateLikeTemp(cur)
        if (cur.isLiked) {
            MusicLikeDao(this).create(cur)
            HttpUtils.getInstance().musicLike(cur.musicID, BaseCallback(this))
        } else {
            MusicLikeDao(this).deleteById(cur.musicID)
            HttpUtils.getInstance().musicUnlike(cur.musicID, BaseCallback(this))
        }
    }

    private fun nextMusic() {
        // The service advances first, so the title and like icon read on the UI thread reflect the
        // track after next() has run.
        musicService?.next()
        runOnUiThread {
            synchronized(this@SoundActivity) {
                val cur = MusicProvider.getInstance().curMusic
                if (cur != null) {
                    findViewById<TextView>(R.id.music_name).text = cur.title
                    setLike(likeMusics.isLike(cur.musicID))
                }
            }
        }
    }

    fun onNext(view: View?) {
        nextMusic()
        Logger.d("onNext" + NoiseProvider.getInstance().curNoise)
        // Skipping a track also restarts the noise and sets the button to the pause icon.
        musicService?.playNoise()
        findViewById<FloatingActionButton>(R.id.sound_fab).setImageResource(getResourceId(false))
    }

    fun onNoiseChange(index: Int) {
        val background = findViewById<ImageView>(R.id.sound_image)
        background.setImageResource(NoiseUtil.getNoiseById(this, index).coverId)
        NoiseProvider.getInstance().curNoise = NoiseUtil.getNoiseById(this, index)
        // When playback is stopped the new noise is only stored, and it plays on the next start.
        if (musicService!!.isPlaying) {
            musicService?.playNoise()
        }
    }

    fun onChannelChange(channelId: Int) {
        findViewById<TextView>(R.id.channel_name).text = ChannelUtil.getNameById(this, channelId)//音乐通道
        // In ONLY_BACK only the label changes. Otherwise a change made while paused waits for
        // onPlay, and a change during playback reloads the playlist at once.
        if (PlayMode.ONLY_BACK.value != SettingManager.getInstance().playMode) {
            if (!musicService!!.isPlaying) {
                isNeedReload = true
            } else {
                playMusic()
            }
        }
    }

    fun onClose(view: View) {
        finish()
    }

    inner class SoundAdapter(
        fragmentManager: FragmentManager,
        private val fragments: List<Fragment>,
        private val titles: List<String>
    ) : FragmentStatePagerAdapter(fragmentManager) {

        /**
         * The fragments are created once in initViews and returned as they are for each position.
         */
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }
    }
}
