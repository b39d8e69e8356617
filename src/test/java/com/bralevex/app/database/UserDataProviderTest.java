/*
 * Drives the user-data content provider through a ContentResolver, as app code would, and checks
 * its search-history and message tables. Each test first calls the provider's "init" method, then
 * inserts rows through the table URIs. The message test also reads back the conversation row the
 * provider keeps for each cid after four steps: inserts, a read-flag update, an explicit unread
 * recount and a "delete_messages" call.
 */
package com.bralevex.app.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.bralevex.app.ServerTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UserDataProviderTest extends ServerTestBase {

    /**
     * Builds one message row; only mid, cid, type, read, timestamp and content vary, so each test
     * picks those and shares a fixed sender, status and raw_id.
     */
    private static ContentValues message(String mid, String cid, int type, int read, long timestamp, String content) {
        ContentValues values = new ContentValues();
        values.put("mid", mid);
        values.put("cid", cid);
        values.put("type", type);
        values.put("ctype", 1); // group: no contact lookup
        values.put("sender", "10002");
        values.put("status", 0);
        values.put("read", read);
        values.put("timestamp", timestamp);
        values.put("raw_id", 0);
        values.put("content", content);
        return values;
    }

    /**
     * Returns the conversation row for cid already moved to its first row, failing the test if
     * there is none; callers close it with try-with-resources.
     */
    private static Cursor conversation(ContentResolver resolver, String cid) {
        Cursor cursor = resolver.query(ConversationTable.CONVERSATION_URI, null, "cid=?", new String[]{cid}, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void insertAndQuerySearchHistory() {
        ContentResolver resolver = app.getContentResolver();
        resolver.call(UserDataProvider.CONTENT_URI, "init", null, null);
        ContentValues values = new ContentValues();
        values.put("search_string", "silk");
        values.put("search_time", 5L);
        values.put("type", 0);
        resolver.insert(SearchHistoryTable.uri, values);

        try (Cursor cursor = resolver.query(SearchHistoryTable.uri, null, "type=?", new String[]{"0"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("silk", cursor.getString(cursor.getColumnIndex("search_string")));
        }
    }

    @Test
    public void messagesKeepTheirConversationInStep() {
        ContentResolver resolver = app.getContentResolver();
        resolver.call(UserDataProvider.CONTENT_URI, "init", null, null);
        // Two unread messages (read=0) for g1: the second, of type 1 with a file name as its
        // content, is the newer one at timestamp 200.
        resolver.insert(MessageTable.uri, message("m1", "g1", 0, 0, 100, "hello"));
        resolver.insert(MessageTable.uri, message("m2", "g1", 1, 0, 200, "pic.jpg"));
        // a duplicate mid is skipped and leaves the count alone
        resolver.insert(MessageTable.uri, message("m2", "g1", 1, 0, 200, "pic.jpg"));

        try (Cursor cursor = conversation(resolver, "g1")) {
            // 2 counts m1 and m2 only; the newest message is the type-1 one, so the conversation's
            // last content is the message_image string, not "pic.jpg".
            assertEquals(2, cursor.getInt(cursor.getColumnIndex("unread_count")));
            assertEquals(app.getString(com.bralevex.app.R.string.message_image),
                    cursor.getString(cursor.getColumnIndex("last_message_content")));
        }

        ContentValues read = new ContentValues();
        read.put("read", 1);
        resolver.update(MessageTable.uri, read, "mid=?", new String[]{"m1"});
        // The test asks for a recount of g1 after the update; with m1 now read, only m2 is left
        // unread, giving 1.
        resolver.call(UserDataProvider.CONTENT_URI, "update_conversation_unread_count", "g1", null);
        try (Cursor cursor = conversation(resolver, "g1")) {
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("unread_count")));
        }

        Bundle extras = new Bundle();
        // "missing" matches no row, so the returned list names only m2, the one mid actually
        // deleted.
        extras.putStringArrayList("mid_list", new ArrayList<>(Arrays.asList("m2", "missing")));
        Bundle result = resolver.call(UserDataProvider.CONTENT_URI, "delete_messages", "g1", extras);
        assertEquals(Arrays.asList("m2"), result.getStringArrayList("delete_messages"));
        try (Cursor cursor = conversation(resolver, "g1")) {
            // With m2 gone, m1 (content "hello", timestamp 100) is the newest left, so the
            // conversation's last message falls back to it.
            assertEquals("hello", cursor.getString(cursor.getColumnIndex("last_message_content")));
            assertEquals(100, cursor.getLong(cursor.getColumnIndex("last_message_timestamp")));
        }
    }
}
