/*
 * Holds the content URI of the provider's contact table and the SQL that creates it. Each row gets
 * an autoincrementing _id, with role, gender and birthday stored as integers and every other field
 * as text.
 */
package com.bralevex.app.database;

import android.net.Uri;

public class ContactTable {

    public final static Uri CONTACT_URI = Uri.parse("content://com.bralevex.app.provider.user_data/contact");

    public static String createContactTableSql() {
        return "CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "uid INTEGER, " +
                "account TEXT, " +
                "role INTEGER, " +
                "avatar TEXT, " +
                "name TEXT, " +
                "phone TEXT, " +
                "email TEXT, " +
                "gender INTEGER, " +
                "company TEXT, " +
                "birthday INTEGER, " +
                "country TEXT, " +
                "province TEXT, " +
                "city TEXT, " +
                "county TEXT, " +
                "address TEXT)";
    }
}
