/*
 * Writes rows to the history table keyed by fid, capped at 100 rows. An existing fid is updated in
 * place, a new fid is inserted while there is room, and once the table is full the row with the
 * oldest access_time is overwritten. UserDataProvider calls insertHistory for both single and bulk
 * inserts on the history URI.
 */
package com.bralevex.app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class HistoryTable {

    /**
     * Used only as the tag for the info logs in this class.
     */
    public final static String TAG = "d";

    /**
     * Returns the fid that was written, not the SQLite row id, or -1 when nothing changed. For
     * example, if fid 42 already exists, its row is updated and 42 is returned.
     */
    public static long insertHistory(SQLiteDatabase db, ContentValues values) {
        // The fid is formatted into the clause as a number rather than bound as an argument.
        String whereClause = String.format("%s=%d", "fid", values.getAsLong("fid"));
        Cursor cursor = db.query("history", null, whereClause, null,
                null, null, null);
        long result = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) { // exists
                if (db.update("history", values, whereClause, null) > 0) {
                    result = values.getAsLong("fid");
                }
            } else { // doesn't exist
                // For example, with 100 rows stored and a new fid 7, the least recently accessed
                // row is overwritten with the new values, including fid 7 if they carry it.
                if (isHistoryFull(db)) { // reuse oldest record
                    long fid = getEarliestHistoryFid(db);
                    if (fid != -1) {
                        if (db.update("history", values, "fid=" + fid, null) > 0) {
                            result = values.getAsLong("fid");
                        }
                    }
                } else {
                    if (db.insert("history", null, values) != -1) {
                        result = values.getAsLong("fid");
                    }
                }
            }
            cursor.close();
        }
        return result;
    }

    // the history keeps at most 100 records; an unreadable count counts as full
    private static boolean isHistoryFull(SQLiteDatabase db) {
        int count = 100;
        Cursor cursor = db.query("history", new String[]{"count(*)"}, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
                Log.i(TAG, "count = " + count);
            }
            cursor.close();
        }
        // Only a count of exactly 100 counts as full.
        return (count == 100);
    }

    private static long getEarliestHistoryFid(SQLiteDatabase db) {
        long fid = -1;
        long accessTime = -1;
        // Sorting by access_time ascending puts the least recently accessed row first. An empty
        // table leaves fid at -1, and then insertHistory writes nothing.
        Cursor cursor = db.query("history", new String[]{"fid", "access_time"}, null, null, null, null, "access_time ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fid = cursor.getLong(0);
                accessTime = cursor.getLong(1);
                Log.i(TAG, "fid = " + fid + " earliest accessTime = " + accessTime);
            }
            cursor.close();
        }
        return fid;
    }
}
