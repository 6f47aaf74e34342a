/*
 * Stores nap records in the local record table and reads them back by session or by id. Each row
 * copies one Record's scalar fields. The start time goes in as epoch milliseconds, and reading
 * rebuilds the Date from that number. All access goes through DbHelper's shared database.
 */
package cn.allenex.naptime.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.allenex.naptime.model.Record;

import java.util.Date;

public class RecordDao {
    private final SQLiteDatabase mDb;

    public RecordDao(Context context) {
        mDb = DbHelper.get(context);
    }

    /**
     * Inserts the record, replacing any with the same user and start time. Its musics are not
     * kept here (MusicHistoryDao keeps the played tracks), so records read back have none.
     */
    public void create(Record r) {
        ContentValues v = new ContentValues();
        v.put("user_id", r.getUserID());
        v.put("record_id", r.getRecordID());
        // getTime fails on a null start time, so a record must have one before it is stored.
        v.put("start_time", r.getStartTime().getTime());
        v.put("duration", r.getDuration());
        v.put("clock_mode", r.getClockMode());
        v.put("device_id", r.getDeviceId());
        v.put("version", r.getVersion());
        v.put("sober", r.getSoberDuration());
        v.put("sleep_light", r.getSleepLightDuration());
        v.put("sleep_heavy", r.getSleepHeavyDuration());
        v.put("relax_degree", r.getRelaxDegree());
        v.put("sleep_degree", r.getSleepDegree());
        v.put("score", r.getScore());
        mDb.insert("record", null, v);
    }

    /**
     * The stored copy of this session (same user and start time), whose id may have changed by
     * upload; null if none.
     */
    public Record findByRecord(Record record) {
        return findOne("user_id = ? AND start_time = ?", record.getUserID(), record.getStartTime().getTime());
    }

    /**
     * Works with either the negative local id or the server's id. If several of the user's rows
     * share the id, the first row the query returns is used.
     */
    public Record findByRecordId(long userId, long recordId) {
        return findOne("user_id = ? AND record_id = ?", userId, recordId);
    }

    private Record findOne(String where, long userId, long value) {
        // Null columns return every column in the table's declared order, and the index reads
        // below rely on that order (user_id is 0, score is 12). Adding or reordering table columns
        // means changing these reads too.
        Cursor c = mDb.query("record", null, where, new String[]{String.valueOf(userId), String.valueOf(value)},
                null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            Record r = new Record();
            r.setUserID(c.getLong(0));
            r.setRecordID(c.getLong(1));
            r.setStartTime(new Date(c.getLong(2)));
            r.setDuration(c.getInt(3));
            r.setClockMode(c.getShort(4));
            r.setDeviceId(c.getString(5));
            r.setVersion(c.getString(6));
            r.setSoberDuration(c.getInt(7));
            r.setSleepLightDuration(c.getInt(8));
            r.setSleepHeavyDuration(c.getInt(9));
            r.setRelaxDegree(c.getShort(10));
            r.setSleepDegree(c.getShort(11));
            r.setScore(c.getShort(12));
            return r;
        } finally {
            // Closing in finally frees the cursor both on the early null return and on success.
            c.close();
        }
    }
}
