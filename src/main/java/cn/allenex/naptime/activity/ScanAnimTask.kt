package cn.allenex.naptime.activity

import android.animation.ObjectAnimator
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView

import cn.allenex.naptime.model.Music

import java.util.TimerTask

/**
 * Runs on the timer thread: reads the device's music from the media store into the activity's
 * list, then ends the scan animation on the UI thread.
 */
class ScanAnimTask(val activity: LocalMusicActivity, val anim: ObjectAnimator, val magnifier: View, val localMusic: ImageView) : TimerTask() {

    override fun run() {
        val musics = ArrayList<Music>()
        activity.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA),
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE)?.use {
            while (it.moveToNext()) {
                musics.add(Music(it.getInt(0), it.getString(1), it.getString(2)))
            }
        }
        activity.mMusics = musics
        activity.runOnUiThread(ScanAnimEndRunnable(this))
    }
}
