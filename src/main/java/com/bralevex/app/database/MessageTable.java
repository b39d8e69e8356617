/*
 * Provides the message table's content URI and its create statement, which DatabaseHelper runs on
 * fresh installs and on upgrades from below version 8.
 */
package com.bralevex.app.database;

import android.net.Uri;

public class MessageTable {
    public static final Uri uri = Uri.parse("content://com.bralevex.app.provider.user_data/message");

    public static String createSql() {
        return "CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid TEXT, cid TEXT, type INTEGER, ctype INTEGER, sender TEXT, status INTEGER, read INTEGER, timestamp INTEGER, raw_id INTEGER, content TEXT)";
    }
}
