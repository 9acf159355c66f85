/*
 * Opens the app's SQLite file through SQLiteOpenHelper and passes each query, insert, delete or
 * raw statement straight to a database it fetches for that one call. Callers pass the table name
 * each time and can close the helper when they are done with it.
 */
package com.brivimex.telephonymanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database of blocked numbers: table "number", made on first use.
 */
public class DBbridge extends SQLiteOpenHelper {

    private static final String DB_NAME = "telephony.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; because onUpgrade is
     * empty, raising it leaves an existing table as it is.
     */
    private static final int DB_VERSION = 1;

    public DBbridge(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the file does not exist yet, so a changed schema here reaches new installs
     * alone.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // add_time and call_time hold epoch milliseconds; call_count counts the blocked calls.
        db.execSQL("create table number (id integer primary key autoincrement, num text, area text,"
                + " add_time text, call_count integer default 0, call_time text default 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The seventh argument is a row limit, not an order.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String limit) {
        // Passes null as the ordering, so rows come back in whatever order SQLite returns them.
        return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, null, limit);
    }

    public long insert(String table, ContentValues values) {
        // SQLiteDatabase.insert gives the new row id, or -1 when the insert fails; with no
        // null-column hack, an empty ContentValues cannot be inserted.
        return getWritableDatabase().insert(table, null, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        // Returns how many rows matched and were removed, so 0 means nothing had that id.
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    public void execSQL(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    /**
     * Each ? in sql takes the bindArgs value at the same position.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        getWritableDatabase().execSQL(sql, bindArgs);
    }
}
