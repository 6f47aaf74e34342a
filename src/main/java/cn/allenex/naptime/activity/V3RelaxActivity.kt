/*
 * Runs one relax or nap session screen and turns the device's data stream into a saved session
 * record. onCreate restores the saved music volume, registers the volume, alarm, battery, USB and
 * call-state listeners, binds MusicService and starts device collection through NapAdapterManager.
 * When the service connects, it starts either a sound playlist with noise or a brain-music queue,
 * depending on the relax mode setting. Each collected byte chunk is decoded into samples and
 * passed to JNI, and the analyzed packs trigger the sleep-volume signal and the intelligent
 * wake-up. finishRelax ends the session, and onDestroy undoes what onCreate registered.
 */
package cn.allenex.naptime.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.IBinder
import android.os.Vibrator
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.Toast

import cn.allenex.naptime.Application
import cn.allenex.naptime.R
import cn.allenex.naptime.adapter.RelaxViewPagerAdapter
import cn.allenex.naptime.alarm.AlarmReceiver
import cn.allenex.naptime.alarm.NapAlarmManager
import cn.allenex.naptime.brainplayer.MusicPieceQueue
import cn.allenex.naptime.broadcast.UsbConnectionReceiver
import cn.allenex.naptime.hardware.ContactState
import cn.allenex.naptime.http.BaseCallback
import cn.allenex.naptime.http.HttpList
import cn.allenex.naptime.http.HttpUtils
import cn.allenex.naptime.model.FileFragment
import cn.allenex.naptime.model.FileFragmentContent
import cn.allenex.naptime.model.HistoryMusic
import cn.allenex.naptime.model.Music
import cn.allenex.naptime.model.PlayMode
import cn.allenex.naptime.model.RawBrainDataUnit
import cn.allenex.naptime.model.Record
import cn.allenex.naptime.model.User
import cn.allenex.naptime.napadapter.NapAdapterListener
import cn.allenex.naptime.napadapter.NapAdapterManager
import cn.allenex.naptime.persistence.MusicDownloadedDao
import cn.allenex.naptime.persistence.MusicHistoryDao
import cn.allenex.naptime.persistence.MusicLikeDao
import cn.allenex.naptime.persistence.RecordDao
import cn.allenex.naptime.persistence.UserDao
import cn.allenex.naptime.player.AlarmProvider
import cn.allenex.naptime.player.MediaManager
import cn.allenex.naptime.player.MusicProvider
import cn.allenex.naptime.player.MusicService
import cn.allenex.naptime.player.NoiseProvider
import cn.allenex.naptime.player.VolumeManager
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.thirdparty.GrowingIOManager
import cn.allenex.naptime.utils.AlarmUtil
import cn.allenex.naptime.utils.FragmentBuffer
import cn.allenex.naptime.utils.LikeMusics
import cn.allenex.naptime.utils.LogUtil
import cn.allenex.naptime.utils.NoiseUtil
import cn.allenex.naptime.utils.NotificationUtil
import cn.allenex.naptime.utils.SyncManager
import cn.allenex.naptime.utils.toBrainData
import cn.allenex.naptime.view.AlarmView
import cn.allenex.naptime.view.MusicBar

import com.allenex.hardware.hardware.UsbConnManager
import com.allenex.hardware.jni.AnalyzedDataPack
import com.allenex.hardware.jni.JNI
import com.allenex.hardware.jni.MusicPiece
import com.allenex.hardware.jni.MusicState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.Call
import okhttp3.Response

/**
 * Declared open, and initViews is the only open member, so a subclass can swap the view setup
 * while the session logic stays the same.
 */
open class V3RelaxActivity : BaseToolbarActivity() {
    /**
     * Stays null until the first device chunk reaches calCollectData. While it is null, the stop
     * dialog shows 0 minutes and finishRelax saves no record.
     */
    private var mStartDate: Date? = null
    var rawData: FileFragment<RawBrainDataUnit> =
        FileFragment(FileFragment.Status.NORMAL, FileFragmentContent())
    /**
     * Loaded in initData. updateBarState dereferences it with !! to put the user's name into the
     * PLAYING text.
     */
    internal var user: User? = null
    private lateinit var mVolumeReceiver: BroadcastReceiver
    private lateinit var mVolumeManager: VolumeManager
    private lateinit var mAudioManager: AudioManager
    private val fragmentBuffer = FragmentBuffer()
    private lateinit var mUsbReceiver: BroadcastReceiver
    private var mFileName: String? = null
    /**
     * Copied into record.clockMode. It is set to 0 by the stop dialog and low battery, to 1 by the
     * intelligent wake-up in calCollectData, and to 2 by the alarm broadcast.
     */
    private var mClockMode: Short = 0
    internal lateinit var musicbar: MusicBar
    private lateinit var likeMusics: LikeMusics
    /**
     * Only created in brain-music mode. In normal mode it stays null, so the push and stop calls
     * made through ?. do nothing.
     */
    var musicPieceQueue: MusicPieceQueue? = null
    /**
     * The lambda is kept in a field so that the same instance registered with the
     * NapAdapterManager singleton can be removed in stopBrainMusicQueue.
     */
    var contactListener: ((ContactState) -> Unit)? = null
    /**
     * Kept in a field for the same reason as contactListener: removeNapManagerListener must pass
     * the same instance that was added.
     */
    var disconnectedListener: ((String) -> Unit)? = null
    private lateinit var napAdapterManager: NapAdapterManager
    private lateinit var mAlarmReceiver: BroadcastReceiver
    private lateinit var mAlarmView: AlarmView
    private lateinit var mPowerReceiver: BroadcastReceiver
    /**
     * Only ever set to true, at RINGING. After any call has rung, every later IDLE state calls
     * playAll.
     */
    private var isPhoneRinging: Boolean = false
    private var phoneStateListener: PhoneStateListener? = null
    /**
     * Holds the previous analyzed pack, so the sleep and wake signals fire only on the transition
     * into a state and not on every pack that repeats it.
     */
    internal var mLastAnalyzedDataPack: AnalyzedDataPack = AnalyzedDataPack()
    /**
     * Null before the binding completes and after a disconnect. Every use goes through ?., so
     * events that arrive in those windows are dropped.
     */
    private var musicService: MusicService? = null
    /**
     * Lets finishRelax build and store a record only once, even when the stop dialog, the alarm
     * view and the battery receiver all reach it.
     */
    private var isFinished: Boolean = false

    private val connection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            musicService = null
        }

        // Runs on the main thread after onCreate has returned. musicbar already exists by then,
        // which initBrainMusicQueue needs. mVolumeManager is initialized only here, so
        // onSignalSleep, onAlarming and onDestroy depend on this callback having run first.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            musicService = (service as MusicService.MusicBinder).service
            mVolumeManager = VolumeManager(musicService)
            initOnMusicDataListener()
            // Chooses the playback source from the setting. Normal mode loads music and noise, and
            // brain mode starts the piece queue that calCollectData later feeds.
            if (!SettingManager.getInstance().relaxModeIsBrainMusic) {
                initSounds()
            } else {
                initBrainMusicQueue()
            }
            musicService?.registerReceiver()
        }
    }

    /**
     * The order matters. initData must set likeMusics before initViews attaches listeners that
     * read it, and the views must exist before any receiver or service callback touches musicbar
     * or mAlarmView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFullScreenDisplay()
        setContentView(R.layout.activity_relax_v3)
        initVolumes()
        initData()
        initViews()
        initAlarmReceiver()
        initPowerReceiver()
        initCallPhone()
        // Binding creates the service if it is not running.
        bindService(Intent(this, MusicService::class.java), connection, Context.BIND_AUTO_CREATE)
        // Sets the collection listener and starts collection, then initializes JNI with 3f.
        // calCollectData passes every chunk to JNI.append.
        initNapDevice()

        JNI.getInstance().dataInit(3f)
    }

    /**
     * Undoes the onCreate registrations. Each receiver is unregistered exactly once, and the
     * vibrator is left alone here because finishRelax cancels it. The volume is restored last, so
     * it also overrides any change that onAlarming made.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopBrainMusicQueue()
        removeNapManagerListener()
        napAdapterManager.stopCollection()
        napAdapterManager.setAdapterListener(null)
        musicService?.stop()
        musicService?.unregisterReceiver()
        // mVolumeManager is lateinit and set only in onServiceConnected, so this line assumes the
        // service connected before the activity is destroyed.
        mVolumeManager.reset()
        unregisterReceiver(mVolumeReceiver)
        unbindService(connection)
        unregisterReceiver(mUsbReceiver)
        unregisterReceiver(mAlarmReceiver)
        unregisterReceiver(mPowerReceiver)
        NapAlarmManager.getInstance().cancelAlarm()
        NotificationUtil.removeNotification(this)
        restoreVolume()
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    /**
     * Rereads the settings and the current track each time the screen comes back, so the bar shows
     * changes made on SoundActivity, which this bar opens.
     */
    override fun onResume() {
        super.onResume()
        resetMusicBar()
    }

    private fun initData() {
        likeMusics = LikeMusics.instance
        user = UserDao(this).user
    }

    protected open fun initViews() {
        mAlarmView = findViewById(R.id.relax_alarmlayout)
        mAlarmView.setAlarmListener(object : AlarmView.OnAlarmListener {

            override fun onEnd() {
                finishRelax()
            }
        })
        // The dialog's confirm button ends the session through showDialog, so the stop button
        // never finishes the session directly.
        val stopButton = findViewById<Button>(R.id.relax_stop)
        stopButton.setOnClickListener {
            if (mStartDate == null) {
                showDialog(
                    "",
                    getString(R.string.relax_stop_part_1) + "0" + getString(R.string.relax_stop_part_2)
                )
                return@setOnClickListener
            }
            mStartDate?.let {
                // Integer division truncates. For example, a session started 750,000 ms ago gives
                // 750000 / 60000 = 12 minutes.
                val minutes = ((Date().time - it.time) / (1000 * 60)).toInt()
                showDialog(
                    "",
                    getString(R.string.relax_stop_part_1) + minutes + getString(R.string.relax_stop_part_2)
                )

            }
        }
        initMusicBar()
        initVolume()
        initViewPager()

    }

    /**
     * The mode is fixed from the setting when the screen is created. Only NORMAL mode gets like,
     * pause and next handling.
     */
    fun initMusicBar() {
        musicbar = findViewById(R.id.relax_music_bar)
        musicbar.mode = if (SettingManager.getInstance().relaxModeIsBrainMusic) {
            MusicBar.Mode.BRAIN
        } else {
            MusicBar.Mode.NORMAL
        }
        if (musicbar.mode == MusicBar.Mode.NORMAL) {
            musicbar.onBarListener = object : MusicBar.OnBarListener {
                // Updates the in-memory like cache, the local like table and the server together.
                // Nothing happens when MusicProvider has no current track.
                override fun onLike(isLike: Boolean) {
                    val music = MusicProvider.getInstance().getCurMusic()
                    if (music != null) {
                        music.setLiked(isLike)
                        likeMusics.updateLikeTemp(music)
                        if (music.isLiked()) {
                            MusicLikeDao(this@V3RelaxActivity).create(music)
                            HttpUtils.getInstance().musicLike(
                                music.musicID,
                                BaseCallback(this@V3RelaxActivity)
                            )
                        } else {
                            MusicLikeDao(this@V3RelaxActivity).deleteById(music.musicID)
                            HttpUtils.getInstance().musicUnlike(
                                music.musicID,
                                BaseCallback(this@V3RelaxActivity)
                            )
                        }
                    }
                }

                // Resuming calls playAll, which restarts music and noise together, instead of
                // resuming only what was playing before.
                override fun onPause(isPause: Boolean) {
                    if (isPause) {
                        musicService?.pause()
                    } else {
                        musicService?.playAll()
                    }
                }

                override fun onNext() {
                    nextMusic()
                    musicService?.playNoise()
                }

            }
        }
        // The same bar opens SoundActivity in normal mode and ImageTipActivity in brain mode.
        musicbar.setOnClickListener {
            if (musicbar.mode == MusicBar.Mode.NORMAL) {
                startActivity(Intent(this, SoundActivity::class.java))
            } else {
                startActivity(Intent(this, ImageTipActivity::class.java))
            }
        }
    }

    private fun initViewPager() {
        val viewPager = findViewById<ViewPager>(R.id.relax_viewpager)
        viewPager.adapter = RelaxViewPagerAdapter(this)
    }

    /**
     * Resolves the saved alarm id into an alarm before asking the service to play it, so the
     * service plays whatever AlarmProvider currently holds.
     */
    fun onPlayAlarm() {
        AlarmProvider.getInstance()
            .setCurAlarm(AlarmUtil.getAlarmById(this, SettingManager.getInstance().getAlarmId()))
        musicService?.playAlarm()
    }

    /**
     * Registered in onCreate, before the service binds, which is why the isInitialized check below
     * is needed.
     */
    private fun initVolume() {
        val filter = IntentFilter()
        // Any volume change cancels VolumeManager's adjustment and flags manual operation to JNI.
        // The flag is cleared again after the next analyzed pack. Before the service connects
        // there is no VolumeManager to cancel yet.
        filter.addAction("android.media.VOLUME_CHANGED_ACTION")
        mVolumeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (::mVolumeManager.isInitialized) mVolumeManager.cancel()
                JNI.getInstance().setManualOperated(0.1)
            }
        }
        registerReceiver(mVolumeReceiver, filter)
    }

    /**
     * Called from calCollectData. Wrapping the call in runOnUiThread makes VolumeManager run on
     * the main thread whatever thread delivers the device data.
     */
    fun onSignalSleep(view: View?) {
        runOnUiThread {
            mVolumeManager.signalSleep()
        }
    }

    fun onWakeup(view: View?) {
        runOnUiThread {
            onAlarming()
        }
    }

    /**
     * Records the music volume at the moment of the sleep signal. restoreVolume in onDestroy and
     * initVolumes in the next session reapply it.
     */
    private fun saveRelaxVolume() {
        val current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        SettingManager.getInstance().setRelaxVolume(current)
    }

    /**
     * A stored value of -1 means no relax volume has been saved yet, and the current system volume
     * is then left unchanged.
     */
    private fun initVolumes() {
        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val last = SettingManager.getInstance().getRelaxVolume()
        if (-1 != last) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, last, 0)
        }
    }

    /**
     * Contact quality is passed to JNI as a boolean, true only for ContactState.GOOD. The bar
     * starts paused with a placeholder title until updateBarState receives a real music state.
     */
    private fun initBrainMusicQueue() {
        musicPieceQueue = MusicPieceQueue(this)
        musicPieceQueue?.play()
        contactListener = { touchState ->
            JNI.getInstance().setTouchState(ContactState.GOOD == touchState)
        }
        contactListener?.let { NapAdapterManager.getInstance().addContactListener(it) }
        musicbar.isPause = true
        musicbar.setMusic(
            getString(R.string.relax_brain_music_bad_title),
            getString(R.string.music_channel_brain_tip)
        )
    }

    private fun stopBrainMusicQueue() {
        musicPieceQueue?.stop()
        contactListener?.let { NapAdapterManager.getInstance().removeContactListener(it) }
    }

    /**
     * PlayMode values act as exclusions. ONLY_BACK skips the music list, ONLY_MUSIC skips the
     * noise, and any other value starts both.
     */
    private fun initSounds() {
        val playMode = SettingManager.getInstance().getPlayMode()
        if (playMode != PlayMode.ONLY_BACK.value) {
            initMusicPlayList(SettingManager.getInstance().getChannelId())
        }
        if (playMode != PlayMode.ONLY_MUSIC.value) {
            val noiseId = SettingManager.getInstance().getNoiseId()
            NoiseProvider.getInstance().setCurNoise(NoiseUtil.getNoiseById(this, noiseId))
            musicService?.playNoise()
        }
    }

    // Positive ids are server channels; -1 recommended, -2 liked, -3 downloaded, -4 local music
    private fun initMusicPlayList(channel_id: Int) {
        // An id that matches no branch, such as 0 or -5, loads no music list, so only the noise
        // plays, if the play mode allows it.
        if (channel_id > 0) {
            HttpUtils.getInstance().getChannelMusic(channel_id, musicsCallback)
        } else if (-1 == channel_id) {
            HttpUtils.getInstance().getMusicRecommend(musicsCallback)
        } else if (-2 == channel_id) {
            HttpUtils.getInstance().getMusicLike(musicsCallback)
        } else if (-3 == channel_id) {
            onPlayDownloadedMusic()
        } else if (-4 == channel_id) {
            onPlayLocalMusic(true)
        }
    }

    /**
     * Every failure path falls back to the downloaded music: a network error, an unsuccessful
     * status, or an empty list in onGetMusicsResponse.
     */
    private val musicsCallback = object : BaseCallback(this@V3RelaxActivity) {

        override fun onFailure(call: Call?, e: IOException?) {
            super.onFailure(call, e)
            onPlayDownloadedMusic()
        }

        // The body is read in onGetMusicsResponse before super.onResponse runs.
        override fun onResponse(call: Call?, response: Response) {
            if (response.isSuccessful) {
                onGetMusicsResponse(response)
            } else {
                onPlayDownloadedMusic()
            }
            super.onResponse(call, response)
        }
    }

    /**
     * Both listeners ignore the data they receive.
     */
    fun initOnMusicDataListener() {
        musicService?.setOnMusicDataListener(object : MediaManager.OnMediaDataListener {
            override fun onUpdate(data: ByteArray?) {
            }
        })
        musicService?.setOnNoiseDataListener(object : MediaManager.OnMediaDataListener {
            override fun onUpdate(data: ByteArray?) {
            }
        })
    }

    /**
     * A null result, a null list or an empty list all fall back to the downloaded music. Liking is
     * enabled only for tracks that came from the server.
     */
    private fun onGetMusicsResponse(response: Response) {
        val listType = object : TypeToken<HttpList<Music>>() {}.getType()
        val musics = Gson().fromJson<HttpList<Music>>(response.body().string(), listType)
        Logger.d(musics)
        if (musics != null && musics.list != null && !musics.list.isEmpty()) {
            MusicProvider.getInstance().setMusics(musics.list)
            nextMusic()
            // Posted with runOnUiThread so the view change runs on the main thread even when the
            // HTTP callback does not.
            runOnUiThread { musicbar.isCanLike = true }
        } else {
            onPlayDownloadedMusic()
        }
    }

    /**
     * When nothing has been downloaded, it plays a single bundled raw-resource track with id 0.
     * finishRelax leaves that track out of the saved history by its id and title.
     */
    private fun onPlayDownloadedMusic() {
        val musics = MusicDownloadedDao(this@V3RelaxActivity).find()
        if (musics != null && !musics.isEmpty()) {
            MusicProvider.getInstance().setMusics(musics)
        } else {
            MusicProvider.getInstance().setMusic(
                Music(
                    0,
                    getString(R.string.music_ghost), "android.resource://" + packageName + "/" + R.raw.music_ghost
                )
            )
        }
        nextMusic()
    }

    /**
     * A missing local file clears the local-music setting. When isNeedPlayDownloaded is true, the
     * saved channel is also switched to -3, so later sessions start with the downloaded music.
     */
    private fun onPlayLocalMusic(isNeedPlayDownloaded: Boolean) {
        val settingManager = SettingManager.getInstance()
        if (File(settingManager.getLocalMusicPath()).exists()) {
            MusicProvider.getInstance().setMusic(
                Music(
                    0,
                    settingManager.getLocalMusicName(),
                    settingManager.getLocalMusicPath()
                )
            )
            nextMusic()
        } else {
            settingManager.clearLocalMusic()
            runOnUiThread {
                Toast.makeText(
                    this@V3RelaxActivity, getString(R.string.music_local_no_resource),
                    Toast.LENGTH_SHORT
                ).show()
            }
            if (isNeedPlayDownloaded) {
                settingManager.setChannel(-3, getString(R.string.music_offlinemusic))
                onPlayDownloadedMusic()
            }
        }
    }

    /**
     * Advances the service first, then updates the bar from MusicProvider's new current track on
     * the main thread. The synchronized block serializes these bar updates on the activity
     * instance.
     */
    private fun nextMusic() {
        musicService?.next()
        runOnUiThread {
            synchronized(this@V3RelaxActivity) {
                musicbar.isCanNext = true
                val music = MusicProvider.getInstance().getCurMusic()
                if (music != null) {
                    musicbar.setMusic(music.title, SettingManager.getInstance().getChannelName())
                    musicbar.isLike = likeMusics.isLike(music.musicID)
                }
            }
        }
    }

    /**
     * Only acts in normal mode. Next is disabled for ONLY_BACK, like is disabled for channel -4,
     * and with no current track the bar shows the selected noise's title.
     */
    private fun resetMusicBar() {
        val settingManager = SettingManager.getInstance()
        if (!settingManager.relaxModeIsBrainMusic) {
            musicbar.isCanNext = settingManager.getPlayMode() != PlayMode.ONLY_BACK.value
            musicbar.isCanLike = settingManager.getChannelId() != -4
            val music = MusicProvider.getInstance().curMusic
            if (music != null) {
                musicbar.setMusic(music.title, SettingManager.getInstance().getChannelName())
                musicbar.isLike = likeMusics.isLike(music.musicID)
            } else {
                val noise = NoiseUtil.getNoiseById(this, settingManager.getNoiseId())
                musicbar.setMusic(
                    noise.getTitle(),
                    getString(R.string.relax_music_bar_only_noise)
                )
            }
            // The pause state is taken from the service, so the bar matches actual playback after
            // a pause made elsewhere, for example by a call or a USB detach.
            musicService?.let {
                musicbar.isPause = !it.isPlaying
            }
        }
    }

    /**
     * Does not call super, so the back key only shows a tip. The session can only be left through
     * finishRelax.
     */
    override fun onBackPressed() {
        Toast.makeText(
            this,
            getString(R.string.relax_back_tip),
            Toast.LENGTH_SHORT
        ).show()
    }


    /**
     * The collection listener and the disconnect listener are set before the USB receiver is
     * registered. initNaptimeV3 has an empty body.
     */
    fun initNapDevice() {
        initDataListener()
        initNaptimeV2()
        initNaptimeV3()
    }

    /**
     * The listener is installed before startCollection so that the first chunk already reaches
     * calCollectData.
     */
    fun initDataListener() {
        napAdapterManager = NapAdapterManager.getInstance()
        napAdapterManager.setAdapterListener(object : NapAdapterListener() {
            override fun onCollect(data: ByteArray) {
                calCollectData(data)
            }

        })
        disconnectedListener = {
            runOnUiThread {
                showDialog(
                    getString(R.string.relax_disconnected_title),
                    getString(R.string.relax_disconnected_tip),
                    null,
                    getString(R.string.relax_disconnected_confirm)
                )
            }
        }
        napAdapterManager.addDisConnectListener(disconnectedListener!!)
        napAdapterManager.startCollection()
    }

    fun removeNapManagerListener() {
        disconnectedListener?.let {
            napAdapterManager.removeDisConnectListener(it)
        }
    }

    /**
     * Attaching a USB device re-enumerates devices through UsbConnManager. Detaching pauses
     * playback and syncs the bar's pause state.
     */
    fun initNaptimeV2() {
        val filter = IntentFilter()
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        mUsbReceiver = object : UsbConnectionReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                super.onReceive(context, intent)
                val action = intent.action
                if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                    UsbConnManager.getInstance(this@V3RelaxActivity).enumDevice()
                } else if (action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                    musicService?.let {
                        it.pause()
                        musicbar.isPause = !it.isPlaying
                    }
                }
            }
        }
        registerReceiver(mUsbReceiver, filter)
    }

    fun initNaptimeV3() {

    }

    /**
     * The alarm broadcast sets clock mode 2 before onAlarming, so a record saved later carries
     * that mode.
     */
    private fun initAlarmReceiver() {
        val filter = IntentFilter()
        filter.addAction(NapAlarmManager.ACTION)
        mAlarmReceiver = AlarmReceiver(object : AlarmReceiver.OnAlarmListener {

            override fun onAlarm() {
                mClockMode = 2
                onAlarming()
            }
        })
        registerReceiver(mAlarmReceiver, filter)
    }

    /**
     * Switches to the alarm volume, shows the alarm view (whose onEnd calls finishRelax), posts a
     * notification, stops the brain queue and plays the alarm. It also uses mVolumeManager without
     * a check, so the service must already be connected.
     */
    private fun onAlarming() {
        val alarmVolume = SettingManager.getInstance().getAlarmVolume()
        if (-1 != alarmVolume) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alarmVolume, 0)
        }
        mAlarmView.setVisibility(View.VISIBLE)
        NotificationUtil.postNotification(
            this, getString(R.string.relax_alarm_title),
            getString(R.string.relax_alarm_content)
        )
        musicPieceQueue?.stop()
        onPlayAlarm()
        mVolumeManager.signalWakeup()
        if (SettingManager.getInstance().isShake()) {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Android reads the pattern as 500 ms off, then 1000 ms on. A repeat index of 0 loops
            // it until finishRelax cancels the vibrator.
            val pattern = longArrayOf(500, 1000)
            vibrator.vibrate(pattern, 0)
        }
    }

    private fun restoreVolume() {
        val relaxVolume = SettingManager.getInstance().getRelaxVolume()
        if (-1 != relaxVolume) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, relaxVolume, 0)
        }
    }

    /**
     * The battery broadcast is sticky, so registering also delivers the current level right away.
     * A session that starts at or below the threshold ends immediately.
     */
    private fun initPowerReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        mPowerReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val extras = intent.extras
                val current = extras!!.getInt(BatteryManager.EXTRA_LEVEL).toDouble()
                val total = extras.getInt(BatteryManager.EXTRA_SCALE).toDouble()
                // For example, level 5 of scale 100 gives 0.05, which ends the session, while
                // level 6 gives 0.06, which does not. Every further low-battery broadcast shows
                // the toast again, and isFinished blocks a second record.
                if (current / total <= 0.05) {
                    Toast.makeText(
                        this@V3RelaxActivity,
                        getString(R.string.relax_battery_tip),
                        Toast.LENGTH_SHORT
                    ).show()
                    mClockMode = 0
                    finishRelax()
                }
            }
        }
        registerReceiver(mPowerReceiver, filter)
    }

    /**
     * Stops the buffer task and the vibration on every call, even after the session has already
     * finished. A record is built only once, and only for sessions of at least 300 seconds.
     */
    private fun finishRelax() {
        fragmentBuffer.stopTask()
        if (SettingManager.getInstance().isShake()) {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.cancel()
        }
        val user = UserDao(this@V3RelaxActivity).user
        if (!isFinished) {
            isFinished = true
            val date = Date()
            // Measured in whole seconds. For example, a session of 4 min 59 s gives 299 and is
            // treated as too short, so no record and no JNI.finish happen.
            if (mStartDate != null && (date.time - mStartDate!!.time) / 1000 >= 300) {
                val record = Record()
                record.userID = user.userID
                // The negated start time in milliseconds serves as a local record id that is
                // unique per start moment and cannot collide with positive ids.
                record.recordID = -mStartDate!!.time
                record.duration = ((date.time - mStartDate!!.time) / 1000).toInt()
                record.startTime = mStartDate
                record.musics = MusicProvider.getInstance().historyMusics
                record.clockMode = mClockMode
                record.deviceId = SettingManager.getInstance().getDeviceId().deviceIdFormat
                val pm = packageManager
                try {
                    val packageInfo = pm.getPackageInfo(packageName, 0)
                    record.version = packageInfo.versionName + "a"
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                val finishDataPack = JNI.getInstance().finish()
                // The JNI finish pack reports these times in minutes, and toInt() truncates before
                // the value is multiplied by 60 to get seconds.
                record.soberDuration = finishDataPack.soberTime.toInt() * 60
                record.sleepLightDuration = finishDataPack.sleepLightTime.toInt() * 60
                record.sleepHeavyDuration = finishDataPack.sleepHeavyTime.toInt() * 60
                record.relaxDegree = finishDataPack.relaxDegree.toInt().toShort()
                record.sleepDegree = finishDataPack.sleepDegree.toInt().toShort()
                record.score = finishDataPack.totalScore.toInt().toShort()
                RecordDao(this).create(record)
                val musicHistoryDao = MusicHistoryDao(this)
                // Leaves out entries with id 0 or the bundled track's title, which are the
                // fallback tracks set in onPlayDownloadedMusic.
                for (music in record.musics) {
                    if (music.musicID != 0 && music.title != getString(R.string.music_ghost)) {
                        musicHistoryDao.create(HistoryMusic(music, record.recordID))
                    }
                }
                SyncManager.getInstance().uploadRecord(
                    record,
                    object : SyncManager.OnUploadedListener {

                        override fun onResponse() {
                            // After a successful upload, the record is read back from the
                            // database, so DataActivity receives the id as it is stored after the
                            // upload. On failure, the local negative id is passed instead.
                            val recordUpdated = RecordDao(this@V3RelaxActivity).findByRecord(record)
                            runOnUiThread {
                                startActivity(
                                    Intent(this@V3RelaxActivity, DataActivity::class.java)
                                        .putExtra("recordId", recordUpdated.recordID)
                                        .putExtra("needFeedback", true)
                                )
                                finish()
                            }
                        }

                        override fun onFailure() {
                            runOnUiThread {
                                startActivity(
                                    Intent(this@V3RelaxActivity, DataActivity::class.java)
                                        .putExtra("recordId", record.recordID)
                                        .putExtra("needFeedback", true)
                                )
                                finish()
                            }
                        }
                    })
                GrowingIOManager.uploadRecord(record)
                LogUtil.pi(
                    LogUtil.logMessage(
                        LogUtil.getFileName(),
                        LogUtil.getLineNumber(),
                        "结束小睡",
                        user.toStringBase()
                    )
                )
            } else {
                Toast.makeText(
                    Application.getInstance(),
                    getString(R.string.relax_too_short), Toast.LENGTH_SHORT
                ).show()
                finish()
                LogUtil.pi(
                    LogUtil.logMessage(
                        LogUtil.getFileName(),
                        LogUtil.getLineNumber(),
                        "结束小睡(少于5分钟)",
                        user.toStringBase()
                    )
                )
            }
        }
    }

    /**
     * By default, cancel only closes the dialog and confirm ends the session with clock mode 0.
     * The disconnect dialog passes a null cancel text, so it offers only the confirm action.
     */
    internal fun showDialog(
        title: String,
        message: String,
        cancel: String? = getString(R.string.clock_cancel),
        confirm: String? = getString(R.string.clock_confirm)
    ) {
        (AlertDialog.Builder(this)
            .setTitle(title).setMessage(message).setNegativeButton(cancel) { _, _ -> }
            .setPositiveButton(confirm) { dialog, which ->
                mClockMode = 0
                finishRelax()
            }).show()
    }

    /**
     * The first chunk fixes the session start and names the buffer file with that time, for
     * example 2000-01-02-03-04-05.
     */
    private fun calCollectData(data: ByteArray) {
        if (mStartDate == null) {
            mStartDate = Date()
            val format = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
            fragmentBuffer.fileName = format.format(mStartDate)
        }
        // Each sample takes three bytes, and any trailing one or two bytes are dropped. For
        // example, 10 bytes give 3 samples, and byte 9 is ignored.
        val datas = DoubleArray(data.size / 3)

        // Every sample is packed in three consecutive bytes
        for (i in 0 until data.size / 3) {
            val value = toBrainData(data[i * 3], data[i * 3 + 1], data[i * 3 + 2])
            datas[i] = value.toDouble()
        }
        // Analysis and buffering happen only when append returns true. A chunk for which it
        // returns false is neither buffered nor analyzed.
        if (JNI.getInstance().append(datas)) {
            // The callback hands new pieces to the queue, which is null outside brain mode, and
            // updates the bar only in brain mode. It returns null to JNI.
            val analyzedDataPack = JNI.getInstance().getAnalyzedDataPack { musicPieces: List<MusicPiece>, musicState: MusicState ->
                Logger.d("musicpiece = $musicPieces")
                musicPieceQueue?.push(musicPieces)
                if (SettingManager.getInstance().relaxModeIsBrainMusic) {
                    updateBarState(musicState)
                }
                null
            }
            if (analyzedDataPack != null) {
                // The sleep signal takes priority. When both states change in the same pack, only
                // the sleep branch runs, and the wake transition is then missed because the pack
                // is stored as the last one.
                if (2 == analyzedDataPack.soundControl && 2 != this.mLastAnalyzedDataPack.soundControl) {
                    Logger.d("信号信号信号信号信号, 睡着信号")
                    saveRelaxVolume()
                    onSignalSleep(null)
                } else if (1 == analyzedDataPack.awakenStatus && 1 != this.mLastAnalyzedDataPack.awakenStatus) {
                    Logger.d("信号信号信号信号信号, 唤醒信号")
                    // The wake signal is acted on only when the intelligent clock setting is on.
                    // Otherwise only the log line is written.
                    if (SettingManager.getInstance().getClockIntelligent()) {
                        mClockMode = 1
                        onWakeup(null)
                    }
                }

                mLastAnalyzedDataPack = analyzedDataPack
                // Clears the manual-operation flag set by the volume receiver, so that flag covers
                // at most one analysis step.
                JNI.getInstance().setManualOperated(0.0)
            }
            fragmentBuffer.appendData(data, analyzedDataPack)
        }
    }

    /**
     * UNKNOWN and WARMING show the bar as paused, and every other state shows it as playing. The
     * PLAYING text has its literal "user" replaced with the user's name.
     */
    private fun updateBarState(state: MusicState) {
        runOnUiThread {
            musicbar.isPause = MusicState.UNKNOWN == state || MusicState.WARMING == state
            when (state) {
                MusicState.UNKNOWN -> musicbar.setMusic(
                    getString(R.string.relax_music_state_0),
                    getString(R.string.music_channel_brain_tip)
                )
                MusicState.GENERATING -> musicbar.setMusic(
                    getString(R.string.relax_music_state_1),
                    getString(R.string.music_channel_brain_tip)
                )
                MusicState.PLAYING -> musicbar.setMusic(
                    getString(R.string.relax_music_state_2)
                        .replace("user", user!!.name),
                    getString(R.string.music_channel_brain_tip)
                )
                MusicState.WARMING -> musicbar.setMusic(
                    getString(R.string.relax_music_state_3),
                    getString(R.string.music_channel_brain_tip)
                )
                MusicState.STOPPED -> musicbar.setMusic(
                    getString(R.string.relax_music_state_4),
                    getString(R.string.music_channel_brain_tip)
                )
            }
        }
    }

    /**
     * The listener is kept in a field so that onDestroy can unsubscribe it with LISTEN_NONE.
     */
    private fun initCallPhone() {
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        phoneStateListener = OnePhoneStateListener()
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    private inner class OnePhoneStateListener : PhoneStateListener() {
        /**
         * Ringing pauses playback. Offhook only logs, and idle resumes everything through playAll
         * once a call has rung.
         */
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    Logger.i("[Listener]电话挂断:$incomingNumber")
                    if (isPhoneRinging) {
                        musicService?.playAll()
                    }
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> Logger.i("[Listener]通话中:$incomingNumber")
                TelephonyManager.CALL_STATE_RINGING -> {
                    isPhoneRinging = true
                    Logger.i("[Listener]等待接电话:$incomingNumber")
                    musicService?.pause()
                }
            }
            super.onCallStateChanged(state, incomingNumber)
        }
    }
}
