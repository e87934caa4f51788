// Stand-in for the maker's Keeva key-value store (com.dralatec.keeva; the real library is not available here):
// a small working store in an SQLite database on the device, with only the non-encrypted calls that
// Traceback's KeevaStorage makes. A query is an SQL LIKE pattern over the keys ('%' any run, '_' one char).
package com.dralatec.keeva;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class Keeva {
    private static final String TAG = "Keeva";
    private static final String TABLE = "entries";

    private final SQLiteOpenHelper helper;

    /**
     * Opens (or creates) the store named storeName. The password only guards encrypted entries,
     * which this stand-in does not hold.
     */
    public Keeva(Context context, String storeName, String pass) {
        helper = new SQLiteOpenHelper(context, storeName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (k TEXT PRIMARY KEY NOT NULL, v TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public int countForNonEncryptedQuery(String query) {
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE, "k LIKE ?", new String[] {query});
    }

    public HashMap<String, String> getForNonEncryptedQuery(String query) {
        return select("k LIKE ?", new String[] {query}, null);
    }

    /** At most limit entries matching query, oldest first. */
    public HashMap<String, String> getForNonEncryptedQuery(String query, int limit) {
        return select("k LIKE ?", new String[] {query}, Integer.toString(limit));
    }

    public String getForNonEncryptedKey(String key) {
        return select("k = ?", new String[] {key}, "1").get(key);
    }

    public void removeForNonEncryptedKey(String key) {
        helper.getWritableDatabase().delete(TABLE, "k = ?", new String[] {key});
        if (KeevaConfig.logDebug) {
            Log.d(TAG, "removed " + key);
        }
    }

    public void putForNonEncryptedKey(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("k", key);
        values.put("v", value);
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (KeevaConfig.logDebug) {
            Log.d(TAG, "stored " + key);
        }
    }

    private HashMap<String, String> select(String where, String[] args, String limit) {
        HashMap<String, String> result = new HashMap<String, String>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {"k", "v"}, where, args, null, null, "rowid", limit);
        try {
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
