package cn.allenex.naptime.persistence;

import android.content.Context;

import cn.allenex.naptime.model.Music;

/**
 * The tracks the user liked; read back as liked.
 */
public class MusicLikeDao extends MusicDao {
    public MusicLikeDao(Context context) {
        super(context, "music_like");
    }

    @Override
    Music decorate(Music music) {
        music.setLiked(true);
        return music;
    }
}
