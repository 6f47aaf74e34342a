/*
 * Appends one row to the music_history table for each played track, copying its id, title and path
 * next to the session's record id.
 */
package cn.allenex.naptime.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.allenex.naptime.model.HistoryMusic;

/**
 * Tracks played in each session, by record id.
 */
public class MusicHistoryDao {
    private final SQLiteDatabase mDb;

    public MusicHistoryDao(Context context) {
        mDb = DbHelper.get(context);
    }

    public void create(HistoryMusic history) {
        ContentValues v = new ContentValues();
        v.put("record_id", history.getRecordId());
        v.put("music_id", history.getMusic().getMusicID());
        v.put("title", history.getMusic().getTitle());
        v.put("path", history.getMusic().getPath());
        // The table has no key, so storing the same track for a record twice adds two rows.
        mDb.insert("music_history", null, v);
    }
}
