package cn.allenex.naptime.persistence;

import android.content.Context;

/**
 * The tracks saved to FileUtil's music folder, for offline play.
 */
public class MusicDownloadedDao extends MusicDao {
    public MusicDownloadedDao(Context context) {
        super(context, "music_downloaded");
    }
}
