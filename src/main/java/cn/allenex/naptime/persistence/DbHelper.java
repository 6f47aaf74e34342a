package cn.allenex.naptime.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database. Records are keyed by user and start time, so the uploaded copy
 * (with the server's id) replaces the local one.
 */
class DbHelper extends SQLiteOpenHelper {
    private static DbHelper mInstance;
    private final Context mContext;

    /**
     * One helper per application; a new application (as in tests) gets a new one.
     */
    static synchronized SQLiteDatabase get(Context context) {
        Context app = context.getApplicationContext();
        if (mInstance == null || mInstance.mContext != app) {
            mInstance = new DbHelper(app);
        }
        return mInstance.getWritableDatabase();
    }

    private DbHelper(Context context) {
        super(context, "naptime.db", null, 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, name TEXT, account TEXT, phone TEXT,"
                + " phone_verified INTEGER, email TEXT, email_verified INTEGER)");
        db.execSQL("CREATE TABLE record (user_id INTEGER, record_id INTEGER, start_time INTEGER,"
                + " duration INTEGER, clock_mode INTEGER, device_id TEXT, version TEXT, sober INTEGER,"
                + " sleep_light INTEGER, sleep_heavy INTEGER, relax_degree INTEGER, sleep_degree INTEGER,"
                + " score INTEGER, UNIQUE (user_id, start_time) ON CONFLICT REPLACE)");
        db.execSQL("CREATE TABLE music_like (music_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, title TEXT, path TEXT)");
        db.execSQL("CREATE TABLE music_downloaded (music_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, title TEXT, path TEXT)");
        db.execSQL("CREATE TABLE music_history (record_id INTEGER, music_id INTEGER, title TEXT, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
