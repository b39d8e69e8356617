/*
 * Holds the content URI and creation SQL of the conversation table. UserDataProvider finds rows by
 * cid and rewrites last_message_content, last_message_timestamp and unread_count when messages are
 * inserted or deleted.
 */
package com.bralevex.app.database;

import android.net.Uri;

public class ConversationTable {

    public final static Uri CONVERSATION_URI = Uri.parse("content://com.bralevex.app.provider.user_data/conversation");

    public static String createConversationTableSql() {
        return "CREATE TABLE conversation (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cid TEXT, " +
                "type INTEGER, " +
                "avatar TEXT, " +
                "name TEXT, " +
                "last_message_content TEXT, " +
                "last_message_name TEXT, " +
                "last_message_timestamp INTEGER, " +
                "unread_count INTEGER)";
    }
}
