/*
 * Provides the search history URI and create statement; the statement already includes the type
 * column that upgrades add with ALTER.
 */
package com.bralevex.app.database;

import android.net.Uri;

public class SearchHistoryTable {
    public static final Uri uri =  Uri.parse("content://com.bralevex.app.provider.user_data/search_history");

    public static String createSql() {
        return "CREATE TABLE search_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, search_string TEXT, search_time INTEGER,type INTEGER DEFAULT 0)";
    }
}
