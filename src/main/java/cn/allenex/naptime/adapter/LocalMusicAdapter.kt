/*
 * Binds the device's tracks to a list view, each row with a title, a check mark and a play button.
 * A tap on play switches that row between playing and stopped, calls the LocalMusicActivity passed
 * as context, and redraws every row.
 */
package cn.allenex.naptime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import cn.allenex.naptime.R
import cn.allenex.naptime.activity.LocalMusicActivity
import cn.allenex.naptime.model.Music

/**
 * The device's tracks: the chosen one ([checked], -1 for none) carries a check mark, and each
 * row's play button previews the track through LocalMusicActivity.
 */
class LocalMusicAdapter(private val context: Context, private val musics: List<Music>) : BaseAdapter() {
    var checked = -1
    /**
     * Index of the previewing row, -1 for none; one index, so at most one row shows the pause
     * icon.
     */
    private var playing = -1

    override fun getCount(): Int = musics.size

    override fun getItem(position: Int): Any = musics[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Recycled rows are reused, so each bind sets every piece of row state again, the click
        // listener included.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_local_music, parent, false)
        view.findViewById<TextView>(R.id.local_music_title).text = musics[position].title
        view.findViewById<View>(R.id.local_music_check).visibility = if (position == checked) View.VISIBLE else View.INVISIBLE
        val play = view.findViewById<ImageView>(R.id.local_music_play)
        play.setImageResource(if (position == playing) R.mipmap.ic_sound_pause else R.mipmap.ic_sound_play)
        play.setOnClickListener {
            // The context must be the LocalMusicActivity; any other context makes this cast throw.
            val activity = context as LocalMusicActivity
            // Tapping the playing row stops it; tapping another moves the preview, e.g. with 2
            // playing, a tap on 5 sets playing to 5 and calls only onPlayMusic.
            if (position == playing) {
                playing = -1
                activity.onStopMusic()
            } else {
                playing = position
                activity.onPlayMusic(musics[position])
            }
            // Redraws all rows so that the previous row's icon turns back to play.
            notifyDataSetChanged()
        }
        return view
    }
}
