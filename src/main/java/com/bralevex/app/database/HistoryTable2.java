/*
 * Provides the content URI and create statement for the table of viewed feeds, each stored as JSON
 * text.
 */
package com.bralevex.app.database;

import android.net.Uri;

public class HistoryTable2 {
    public static final Uri uri =  Uri.parse("content://com.bralevex.app.provider.user_data/history");

    public static String createSql() {
        return "CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, fid INTEGER, access_time INTEGER, data TEXT)";
    }
}
