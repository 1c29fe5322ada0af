// Stand-in for the cocos2d-x engine's local storage: the script's key/value items, kept in a SQLite
// table as the engine keeps them.
package org.cocos2dx.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Cocos2dxLocalStorage {
    private static Context context;
    private static String table = "data";
    private static SQLiteDatabase database;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Unlike the init in cocos2d-x, which takes its context from Cocos2dxActivity, this one
     * returns false unless setContext ran first.
     */
    public static boolean init(String dbName, String tableName) {
        if (context == null) {
            return false;
        }
        table = tableName;
        // opened once; a new path (another app's data folder) closes the last one
        String path = context.getDatabasePath(dbName).getPath();
        if (database == null || !database.getPath().equals(path)) {
            if (database != null) {
                database.close();
            }
            database = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (key TEXT PRIMARY KEY, value TEXT)");
        return true;
    }

    /** Returns null when no item is stored under the key. */
    public static String getItem(String key) {
        try (Cursor cursor = database.rawQuery("SELECT value FROM " + table + " WHERE key = ?", new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static void setItem(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
