/*
 * Process-wide singleton that drives three MediaPlayer instances, one each for music, looping
 * noise and alarm, each fed by its provider singleton. play, next and pre take a track from
 * MusicProvider and load it asynchronously. Playback begins in the prepared callback unless stop
 * or stopMusic set mIsMusicStop first, and in order mode the completion callback advances to the
 * next track. The paused flag lets play resume the current track instead of loading a new one,
 * while stop clears every provider's current item and halts all three players. Visualizers on the
 * music and noise audio sessions deliver FFT bytes to listeners only when record-audio permission
 * is granted.
 */
package cn.allenex.naptime.player;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;

import cn.allenex.naptime.model.Music;
import cn.allenex.naptime.model.Noise;
import cn.allenex.naptime.setting.SettingManager;

import java.io.IOException;

public class MediaManager {
    /**
     * Created lazily by getInstance with double-checked locking; it keeps the Context from the
     * first call for the life of the process.
     */
    private static MediaManager mInstance;
    private MusicProvider mMusicProvider;
    private NoiseProvider mNoiseProvider;
    private AlarmProvider mAlarmProvider;
    private MediaPlayer mMusicPlayer;
    private MediaPlayer mNoisePlayer;
    private MediaPlayer mAlarmPlayer;
    /**
     * Set only when a playing track is paused; it tells play() to resume rather than fetch another
     * track, and every new load or stop clears it.
     */
    private boolean mIsMusicPaused = false;
    private boolean mIsNoisePaused = false;
    /**
     * Guards the asynchronous prepare: stop and stopMusic set it so that a track still preparing
     * does not start once preparation finishes.
     */
    private boolean mIsMusicStop = false;

    private Context mContext;
    /**
     * Both visualizers stay null until record-audio permission is granted, either at construction
     * or in the data-listener setters, and every use checks for null.
     */
    private Visualizer mMusicVisualizer;
    private Visualizer mNoiseVisualizer;

    /**
     * Only the first call's context is kept; later calls ignore their argument and return the same
     * instance.
     */
    public static MediaManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (MediaManager.class) {
                if (mInstance == null) {
                    mInstance = new MediaManager(context);
                }
            }
        }
        return mInstance;
    }

    private MediaManager(Context context) {
        mContext = context;
        mMusicProvider = MusicProvider.getInstance();
        mNoiseProvider = NoiseProvider.getInstance();
        mAlarmProvider = AlarmProvider.getInstance();
        mMusicPlayer = new MediaPlayer();
        mNoisePlayer = new MediaPlayer();
        mAlarmPlayer = new MediaPlayer();
        if (isHasRecordAudioPermission()) {
            mMusicVisualizer = new Visualizer(mMusicPlayer.getAudioSessionId());
            mNoiseVisualizer = new Visualizer(mNoisePlayer.getAudioSessionId());
        }
        // Noise starts at 30% of full player volume on both channels.
        setVolumeNoise(0.3f);
    }

    private void playMusic(Music music) {
        if (music != null) {
            // Read once per track and captured by the completion callback. In order mode the track
            // plays once and completion calls next(); otherwise looping is turned on so the track
            // repeats. Later setting changes affect only the next load.
            final boolean isOrder = SettingManager.getInstance().isMusicOrder();
            try {
                // reset returns the player to its idle state so a new data source can be set,
                // whatever it was doing before.
                mMusicPlayer.reset();
                mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                if (!isOrder) {
                    mMusicPlayer.setLooping(true);
                }
                // The path decides the source: an android.resource URI is resolved through the
                // Context, a path containing storage is opened as a local file, and anything else
                // becomes a URL through UrlHelper.
                if (music.getPath().contains("android.resource")){
                    mMusicPlayer.setDataSource(mContext, Uri.parse(music.getPath()));
                } else if (music.getPath().contains("storage")) {
                    mMusicPlayer.setDataSource(music.getPath());
                } else {
                    mMusicPlayer.setDataSource(UrlHelper.getUrl(music));
                }
                // Cleared before preparing so this load may start; a stop arriving before
                // onPrepared sets it again and suppresses the start.
                mIsMusicStop = false;
                mMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (!mIsMusicStop) {
                            mMusicPlayer.start();
                            if (mOnDurationListener != null) {
                                // Reports the track length in whole seconds; getDuration gives
                                // milliseconds, so 215400 ms becomes 215.
                                mOnDurationListener.onDuration(getDuration() / 1000);
                            }
                        }
                    }
                });
                mMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (isOrder) {
                            next();
                        }
                    }
                });
                // prepareAsync returns at once; an IllegalStateException from it is logged and
                // swallowed, leaving the player unstarted.
                try {
                    mMusicPlayer.prepareAsync();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                // A freshly loaded track counts as not paused, so a later play() will not try to
                // resume it.
                mIsMusicPaused = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void play() {
        // Does nothing while music is already playing; otherwise it resumes a paused track or
        // loads the provider's next one.
        if (!mMusicPlayer.isPlaying()) {
            if (mIsMusicPaused) {
                mMusicPlayer.start();
                mIsMusicPaused = false;
            } else {
                Music music = mMusicProvider.next();
                playMusic(music);
            }
        }
    }

    /**
     * Pauses music and noise independently, marking each paused only if it was actually playing;
     * the alarm player is left alone.
     */
    public void pause() {
        if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
            mIsMusicPaused = true;
            mMusicPlayer.pause();
        }
        if (mNoisePlayer != null && mNoisePlayer.isPlaying()) {
            mIsNoisePaused = true;
            mNoisePlayer.pause();
        }
    }

    public boolean isPaused() {
        return mIsMusicPaused;
    }

    public void pauseMusic() {
        if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
            mIsMusicPaused = true;
            mMusicPlayer.pause();
        }
    }

    public void pauseNoise() {
        if (mNoisePlayer != null && mNoisePlayer.isPlaying()) {
            mIsNoisePaused = true;
            mNoisePlayer.pause();
        }
    }

    /**
     * Both next and pre load a new track immediately, whether or not anything was playing.
     */
    public void next() {
        Music music = mMusicProvider.next();
        playMusic(music);
    }

    public void pre() {
        Music music = mMusicProvider.pre();
        playMusic(music);
    }

    public void stop() {
        // Clearing each provider's current item means playNoise and playAlarm find nothing to play
        // until new items are set.
        mMusicProvider.setMusic(null);
        mNoiseProvider.setCurNoise(null);
        mAlarmProvider.setCurAlarm(null);
        mMusicPlayer.stop();
        mIsMusicStop = true;
        // A stopped track can't be resumed, so the next play() loads a new one.
        mIsMusicPaused = false;
        mNoisePlayer.stop();
        mAlarmPlayer.stop();
        if (mMusicVisualizer != null) {
            mMusicVisualizer.setEnabled(false);
        }
        if (mNoiseVisualizer != null) {
            mNoiseVisualizer.setEnabled(false);
        }
    }

    /**
     * Ignores the alarm player; it is true if either music or noise is sounding.
     */
    public boolean isPlaying() {
        return mMusicPlayer.isPlaying() || mNoisePlayer.isPlaying();
    }

    public void stopMusic() {
        mMusicProvider.setMusic(null);
        mMusicPlayer.stop();
        mIsMusicStop = true;
        mIsMusicPaused = false;
        if (mMusicVisualizer != null) {
            mMusicVisualizer.setEnabled(false);
        }
    }

    public void stopNoise() {
        // Clears the current noise so that a later playNoise does nothing until a noise is chosen
        // again.
        mNoiseProvider.setCurNoise(null);
        mNoisePlayer.stop();
        if (mNoiseVisualizer != null) {
            mNoiseVisualizer.setEnabled(false);
        }
    }

    public void setVolumeMusic(float volume) {
        mMusicPlayer.setVolume(volume, volume);
    }

    public void setVolumeNoise(float volume) {
        mNoisePlayer.setVolume(volume, volume);
    }

    public void setVolumeAlarm(float volume) {
        mAlarmPlayer.setVolume(volume, volume);
    }

    /**
     * Loads the provider's current noise and loops it until stopped, doing nothing if no noise is
     * set. An android.resource URI goes through the Context, and every other path is passed as a
     * plain path.
     */
    public void playNoise() {
        Noise noise = mNoiseProvider.getCurNoise();
        if (noise != null) {
            try {
                mNoisePlayer.reset();
                mNoisePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mNoisePlayer.setLooping(true);
                if (noise.getPath().contains("android.resource")){
                    mNoisePlayer.setDataSource(mContext, Uri.parse(noise.getPath()));
                } else {
                    mNoisePlayer.setDataSource(noise.getPath());
                }
                mNoisePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mNoisePlayer.start();
                    }
                });
                mNoisePlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the same way as playNoise but without looping; on completion the current noise is
     * cleared, so a later playNoise does nothing until a new noise is chosen.
     */
    public void playOnce() {
        Noise noise = mNoiseProvider.getCurNoise();
        if (noise != null) {
            try {
                mNoisePlayer.reset();
                mNoisePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mNoisePlayer.setLooping(false);
                if (noise.getPath().contains("android.resource")){
                    mNoisePlayer.setDataSource(mContext, Uri.parse(noise.getPath()));
                } else {
                    mNoisePlayer.setDataSource(noise.getPath());
                }
                mNoisePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mNoisePlayer.start();
                    }
                });
                mNoisePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mNoiseProvider.setCurNoise(null);
                    }
                });
                mNoisePlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isHasRecordAudioPermission() {
        // The permission is checked on every call, so permission granted after construction is
        // picked up by the data-listener setters.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the visualizer lazily if permission arrived after construction. It is disabled
     * before setCaptureSize, which throws IllegalStateException on an enabled visualizer, and
     * re-enabled once the listener is attached.
     */
    public void setOnMusicDataListener(final OnMediaDataListener listener) {
        if (isHasRecordAudioPermission()) {
            if (mMusicVisualizer == null) {
                mMusicVisualizer = new Visualizer(mMusicPlayer.getAudioSessionId());
            }
            mMusicVisualizer.setEnabled(false);
            try {
                // Requests the largest capture size the device supports, the upper bound at index
                // 1 of getCaptureSizeRange.
                mMusicVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // Only FFT data is captured (waveform false, fft true), at half the maximum capture
            // rate, and each FFT byte array is forwarded to the listener.
            mMusicVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    if (listener != null) {
                        listener.onUpdate(bytes);
                    }
                }
            }, Visualizer.getMaxCaptureRate() / 2, false, true);
            mMusicVisualizer.setEnabled(true);
        }
    }

    /**
     * Same setup as the music listener, bound to the noise player's audio session.
     */
    public void setOnNoiseDataListener(final OnMediaDataListener listener) {
        if (isHasRecordAudioPermission()) {
            if (mNoiseVisualizer == null) {
                mNoiseVisualizer = new Visualizer(mNoisePlayer.getAudioSessionId());
            }
            mNoiseVisualizer.setEnabled(false);
            try {
                mNoiseVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mNoiseVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    if (listener != null) {
                        listener.onUpdate(bytes);
                    }
                }
            }, Visualizer.getMaxCaptureRate() / 2, false, true);
            mNoiseVisualizer.setEnabled(true);
        }
    }

    /**
     * Loads the current alarm and loops it until stopAlarm or stop, doing nothing when no alarm is
     * set.
     */
    public void playAlarm() {
        Noise noise = mAlarmProvider.getCurAlarm();
        if (noise != null) {
            try {
                mAlarmPlayer.reset();
                mAlarmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mAlarmPlayer.setLooping(true);
                if (noise.getPath().contains("android.resource")){
                    mAlarmPlayer.setDataSource(mContext, Uri.parse(noise.getPath()));
                } else {
                    mAlarmPlayer.setDataSource(noise.getPath());
                }
                mAlarmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mAlarmPlayer.start();
                    }
                });
                try {
                    mAlarmPlayer.prepareAsync();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void pauseAlarm() {
        if (mAlarmPlayer != null && mAlarmPlayer.isPlaying()) {
            mAlarmPlayer.pause();
        }
    }

    /**
     * Stops without clearing the provider's alarm, so a later playAlarm reloads the same sound.
     */
    public void stopAlarm() {
        mAlarmPlayer.stop();
    }

    /**
     * Receives the music length in seconds each time a track starts from its prepared callback;
     * while it is null nothing is reported.
     */
    private OnDurationListener mOnDurationListener;

    public void setOnDurationListener(OnDurationListener listener) {
        this.mOnDurationListener = listener;
    }

    /**
     * Milliseconds of the current music source; the value is meaningful only once that source is
     * prepared.
     */
    private int getDuration() {
        return mMusicPlayer.getDuration();
    }

    /**
     * Receives the raw FFT bytes from a visualizer's capture callback.
     */
    public interface OnMediaDataListener {
        void onUpdate(byte[] bytes);
    }

    public interface OnDurationListener {
        void onDuration(int duration);
    }

}
