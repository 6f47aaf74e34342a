/*
 * Android bound service that forwards each playback request to the MediaManager singleton, passing
 * itself as the Context. Clients bind, obtain this instance through MusicBinder, and call its
 * methods directly. Some methods combine steps, such as pausing before starting so that play
 * resumes a paused track. The screen-off receiver is attached and detached only by explicit calls
 * to registerReceiver and unregisterReceiver; the service's lifecycle methods shown here don't
 * call them.
 */
package cn.allenex.naptime.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cn.allenex.naptime.activity.LockActivity;

public class MusicService extends Service {

    public MusicService() {
    }

    public boolean isPlaying() {
        return MediaManager.getInstance(this).isPlaying();
    }

    /**
     * Pausing first makes MediaManager.play see the paused flag and resume the current track
     * instead of loading the next one; noise is then reloaded from the provider's current noise.
     */
    public void playAll() {
        pause();
        MediaManager.getInstance(this).play();
        MediaManager.getInstance(this).playNoise();
    }

    public void playMusic() {
        pause();
        MediaManager.getInstance(this).play();
    }

    /**
     * The noise player is reset on reload anyway, so the current noise restarts from its
     * beginning.
     */
    public void playNoise() {
        MediaManager.getInstance(this).pauseNoise();
        MediaManager.getInstance(this).playNoise();
    }

    public void pause() {
        MediaManager.getInstance(this).pause();
    }

    public void pauseMusic() {
        MediaManager.getInstance(this).pauseMusic();
    }

    public void pauseNoise() {
        MediaManager.getInstance(this).pauseNoise();
    }

    public void stopAlarm() {
        MediaManager.getInstance(this).stopAlarm();
    }

    public void pre() {
        MediaManager.getInstance(this).pre();
    }

    public void next() {
        MediaManager.getInstance(this).next();
    }

    public void stop() {
        MediaManager.getInstance(this).stop();
    }

    public void stopMusic() {
        MediaManager.getInstance(this).stopMusic();
    }

    public void stopNoise() {
        MediaManager.getInstance(this).stopNoise();
    }

    public boolean isPaused() {
        return MediaManager.getInstance(this).isPaused();
    }

    public void setOnMusicDataListener(MediaManager.OnMediaDataListener listener) {
        MediaManager.getInstance(this).setOnMusicDataListener(listener);
    }

    public void setOnNoiseDataListener(MediaManager.OnMediaDataListener listener) {
        MediaManager.getInstance(this).setOnNoiseDataListener(listener);
    }

    public void setVolumeMusic(float volume) {
        MediaManager.getInstance(this).setVolumeMusic(volume);
    }

    public void setVolumeNoise(float volume) {
        MediaManager.getInstance(this).setVolumeNoise(volume);
    }

    public void setVolumeAlarm(float volume) {
        MediaManager.getInstance(this).setVolumeAlarm(volume);
    }

    /**
     * playAlarm resets the alarm player, so the current alarm restarts from the beginning after
     * the pause.
     */
    public void playAlarm() {
        MediaManager.getInstance(this).pauseAlarm();
        MediaManager.getInstance(this).playAlarm();
    }

    public void setOnDurationListener(MediaManager.OnDurationListener listener) {
        MediaManager.getInstance(this).setOnDurationListener(listener);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, and every binder hands back this same service.
        return new MusicBinder();
    }

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Non-null only while registered; unregisterReceiver relies on that so repeated calls do
     * nothing.
     */
    private BroadcastReceiver mReceiver;

    // Shows the lock screen whenever the screen turns off.
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    Intent lockscreen = new Intent(MusicService.this, LockActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context; NO_ANIMATION makes the lock screen appear without a transition.
                    lockscreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(lockscreen);
                }
            }
        };
        registerReceiver(mReceiver, filter);
    }

    /**
     * The field is cleared after unregistering, so a second call finds it null and does nothing.
     */
    public void unregisterReceiver() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
