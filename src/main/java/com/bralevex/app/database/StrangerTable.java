/*
 * Provides the stranger table's content URI and create statement, run on fresh installs and
 * upgrades from below version 9.
 */
package com.bralevex.app.database;

import android.net.Uri;

public class StrangerTable {
    public static final Uri uri = Uri.parse("content://com.bralevex.app.provider.user_data/stranger");

    public static String createSql() {
        return "CREATE TABLE stranger (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, name TEXT, avatar TEXT)";
    }
}
