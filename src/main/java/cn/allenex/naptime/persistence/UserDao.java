/*
 * Reads and writes the signed-in user's row in the user table of DbHelper's shared database, one
 * row per user id.
 */
package cn.allenex.naptime.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.allenex.naptime.model.User;
import cn.allenex.naptime.setting.SettingManager;

public class UserDao {
    private final SQLiteDatabase mDb;

    public UserDao(Context context) {
        mDb = DbHelper.get(context);
    }

    /**
     * The signed-in user (SettingManager's user id), or null before the user info is fetched.
     */
    public User getUser() {
        // The user id is read from SettingManager on every call, so this finds nothing for a user
        // whose info has not yet been saved.
        Cursor c = mDb.query("user", null, "id = ?",
                new String[]{String.valueOf(SettingManager.getInstance().getUser())}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // The indexes follow the table's declared column order. The two flags come back as
            // integers, and any nonzero value reads as true.
            return new User(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getInt(4) != 0, c.getString(5), c.getInt(6) != 0);
        } finally {
            c.close();
        }
    }

    public void save(User user) {
        ContentValues v = new ContentValues();
        v.put("id", user.getUserID());
        v.put("name", user.getName());
        v.put("account", user.getAccount());
        v.put("phone", user.getPhone());
        v.put("phone_verified", user.isPhoneVerified());
        v.put("email", user.getEmail());
        v.put("email_verified", user.isEmailVerified());
        // Replacing on the id key makes a repeated save overwrite the user's row instead of
        // failing.
        mDb.insertWithOnConflict("user", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
