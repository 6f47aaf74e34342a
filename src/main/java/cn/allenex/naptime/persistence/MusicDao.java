/*
 * Shared storage for the two track tables. Each subclass picks its table through the
 * package-private constructor and may adjust read-back tracks through decorate.
 */
package cn.allenex.naptime.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.allenex.naptime.model.Music;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of tracks (music_id, title, path) keyed by track id.
 */
public abstract class MusicDao {
    private final SQLiteDatabase mDb;
    private final String mTable;

    MusicDao(Context context, String table) {
        mDb = DbHelper.get(context);
        mTable = table;
    }

    public void create(Music music) {
        ContentValues v = new ContentValues();
        v.put("music_id", music.getMusicID());
        v.put("title", music.getTitle());
        v.put("path", music.getPath());
        // A plain insert relies on the table's ON CONFLICT REPLACE key, so adding a track id that
        // is already present overwrites its title and path.
        mDb.insert(mTable, null, v);
    }

    public void deleteById(int musicId) {
        mDb.delete(mTable, "music_id = ?", new String[]{String.valueOf(musicId)});
    }

    public List<Music> find() {
        List<Music> musics = new ArrayList<>();
        // music_id is an INTEGER PRIMARY KEY and therefore the rowid, so this order is ascending
        // by track id, not by insertion.
        Cursor c = mDb.query(mTable, new String[]{"music_id", "title", "path"}, null, null, null, null, "rowid");
        while (c.moveToNext()) {
            musics.add(decorate(new Music(c.getInt(0), c.getString(1), c.getString(2))));
        }
        c.close();
        return musics;
    }

    /**
     * Hook applied to each track that find builds; the base version returns the track unchanged.
     */
    Music decorate(Music music) {
        return music;
    }
}
