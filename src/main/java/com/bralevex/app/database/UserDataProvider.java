/*
 * Serves a per-user SQLite database through a ContentProvider. Seven URI paths each map to one
 * table, and query, insert, bulkInsert, update and delete dispatch on the matched code, notifying
 * observers of that URI after a change. The DatabaseHelper is created lazily and can be dropped
 * with call("close"); the next access creates a new one. Inserting a message also refreshes its
 * conversation row's last message and unread count. call() also exposes an unread recount and a
 * bulk message delete that keep the conversation row in step.
 */
package com.bralevex.app.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bralevex.app.R;
import com.bralevex.app.message.ContactCache;
import com.bralevex.app.message.model.ChatUser2;
import com.bralevex.app.message.model.ConversationType;
import com.bralevex.app.message.model.MessageType;

import java.util.ArrayList;
import java.util.List;

public class UserDataProvider extends ContentProvider {

    public final static String logTag = UserDataProvider.class.getSimpleName();
    public final static Uri CONTENT_URI = Uri.parse("content://com.bralevex.app.provider.user_data");
    /**
     * Volatile so that the double-checked locking in ensureDatabase publishes a fully built
     * helper; null means no helper is open.
     */
    private volatile DatabaseHelper databaseHelper;
    private final static UriMatcher uriMatcher;

    static {
        // Paths map to codes 1 to 7. An unmatched URI yields NO_MATCH (-1), which no switch case
        // handles.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.bralevex.app.provider.user_data", "history", 1);
        uriMatcher.addURI("com.bralevex.app.provider.user_data", "search_history", 2);
        uriMatcher.addURI("com.bralevex.app.provider.user_data", "delivery_address", 3);
        uriMatcher.addURI("com.bralevex.app.provider.user_data", "message", 4);
        uriMatcher.addURI("com.bralevex.app.provider.user_data", "conversation", 5);
        uriMatcher.addURI("com.bralevex.app.provider.user_data", "contact", 6);
        uriMatcher.addURI("com.bralevex.app.provider.user_data", "stranger", 7);
    }

    @Override
    public boolean onCreate() {
        // Creating the provider does no database work; the helper is built on first use or by
        // call("init").
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The "init", "close" and recount branches, and any other method name, fall through to
        // super.call, which returns null by default.
        if (method.equals("init")) {
            ensureDatabase();
        } else if (method.equals("close")) {
            closeDatabase();
        } else if (method.equals("update_conversation_unread_count")) {
            updateUnreadCount(arg);
        } else if (method.equals("delete_messages")) {
            // For "delete_messages", arg is the conversation cid and extras must carry "mid_list".
            // The reply lists the mids that were actually deleted.
            List<String> mids = extras.getStringArrayList("mid_list");
            ArrayList<String> deleteMids = deleteMessages(arg, mids);
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("delete_messages", deleteMids);
            return bundle;
        }
        return super.call(method, arg, extras);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Goes through getDatabaseHelper, so a query after call("close") reopens the database.
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                cursor = db.query("history", projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
            case 2:
                cursor = db.query("search_history", projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
            case 3:
                cursor = db.query("delivery_address", projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
            case 4:
                cursor = db.query("message", projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
            case 5:
                cursor = db.query("conversation", projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
            case 6:
                cursor = db.query("contact", projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
            case 7:
                cursor = db.query("stranger", projection, selection, selectionArgs, null, null, sortOrder, null);
                break;
        }
        // The cursor watches the requested URI, so the notifyChange calls that the write methods
        // make on the same URI tell it to refresh.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/history";
            case 2:
                return "vnd.android.cursor.dir/search_history";
            case 3:
                return "vnd.android.cursor.dir/delivery_address";
            case 4:
                return "vnd.android.cursor.dir/message";
            case 5:
                return "vnd.android.cursor.dir/conversation";
            case 6:
                return "vnd.android.cursor.dir/contact";
            case 7:
                return "vnd.android.cursor.dir/stranger";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writable database; it is created first if it was closed.
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        long rowID = -1;
        switch (uriMatcher.match(uri)) {
            case 1:
                // For history, the value returned is the fid, so the returned URI carries the fid
                // rather than a row id.
                rowID = HistoryTable.insertHistory(db, values);
                break;

            case 2:
                rowID = db.insert("search_history", null, values);
                break;
            case 3:
                rowID = db.insert("delivery_address", null, values);
                break;
            case 4:
                // Returns -1 for a duplicate message, so the call returns null and sends no
                // notification.
                rowID = insertMessage(db, values);
                break;
            case 5:
                rowID = db.insert("conversation", null, values);
                break;
            case 6:
                rowID = db.insert("contact", null, values);
                break;
            case 7:
                rowID = db.insert("stranger", null, values);
                break;
        }
        if (rowID != -1) {
            Uri insertUri = ContentUris.withAppendedId(uri, rowID);
            // Observers are notified on the collection URI, not on the new row's URI.
            getContext().getContentResolver().notifyChange(uri, null);
            return insertUri;
        }
        return null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        // The whole batch runs in one transaction, so clearing the contacts and inserting the new
        // ones commit together.
        db.beginTransaction();
        long rowID = -1;
        int insert = 0;
        int delete = 0;

        // a bulk insert of contacts replaces the whole contact table
        if (uriMatcher.match(uri) == 6) {
            // For example, with 30 stored contacts and 25 new values, delete is 30, insert is 25
            // and the call returns 25. Even an empty array clears the contact table.
            delete = db.delete("contact", null, null);
        }

        for (ContentValues value : values) {
            switch (uriMatcher.match(uri)) {
                case 1:
                    rowID = HistoryTable.insertHistory(db, value);
                    break;

                case 2:
                    rowID = db.insert("search_history", null, value);
                    break;
                case 3:
                    rowID = db.insert("delivery_address", null, value);
                    break;
                case 4:
                    rowID = insertMessage(db, value);
                    break;
                case 5:
                    rowID = db.insert("conversation", null, value);
                    break;
                case 6:
                    rowID = db.insert("contact", null, value);
                    break;
                case 7:
                    rowID = db.insert("stranger", null, value);
                    break;
            }
            if (rowID != -1) {
                insert += 1;
                // Reset so that each value is counted only for its own result.
                rowID = -1;
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        // A contact batch that only deleted rows still notifies observers.
        if (insert > 0 || delete > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // Counts successful writes only; deleted contacts are not included.
        return insert;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        int updateCount = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                updateCount = db.update("history", values, selection, selectionArgs);
                break;
            case 2:
                updateCount = db.update("search_history", values, selection, selectionArgs);
                break;
            case 3:
                updateCount = db.update("delivery_address", values, selection, selectionArgs);
                break;
            case 4:
                updateCount = db.update("message", values, selection, selectionArgs);
                break;
            case 5:
                updateCount = db.update("conversation", values, selection, selectionArgs);
                break;
            case 6:
                updateCount = db.update("contact", values, selection, selectionArgs);
                break;
            case 7:
                updateCount = db.update("stranger", values, selection, selectionArgs);
                break;
        }
        // Observers are notified only when at least one row changed.
        if (updateCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updateCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        int deleteCount = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                deleteCount = db.delete("history", selection, selectionArgs);
                break;
            case 2:
                deleteCount = db.delete("search_history", selection, selectionArgs);
                break;
            case 3:
                deleteCount = db.delete("delivery_address", selection, selectionArgs);
                break;
            case 4:
                deleteCount = db.delete("message", selection, selectionArgs);
                break;
            case 5:
                deleteCount = db.delete("conversation", selection, selectionArgs);
                break;
            case 6:
                deleteCount = db.delete("contact", selection, selectionArgs);
                break;
            case 7:
                deleteCount = db.delete("stranger", selection, selectionArgs);
                break;
        }
        if (deleteCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return deleteCount;
    }

    private void ensureDatabase() {
        // The unlocked check skips the lock once a helper exists; the second check inside the lock
        // stops two threads from each creating a helper.
        if (databaseHelper == null) {
            synchronized (this) {
                if (databaseHelper == null) {
                    databaseHelper = new DatabaseHelper(getContext());
                }
            }
        }
    }

    private DatabaseHelper getDatabaseHelper() {
        // Holds the lock across the create and the read, so closeDatabase cannot clear the field
        // between them.
        synchronized (this) {
            ensureDatabase();
            return databaseHelper;
        }
    }

    private void closeDatabase() {
        if (databaseHelper != null) {
            synchronized (this) {
                // After this, the next getDatabaseHelper call builds a fresh helper.
                if (databaseHelper != null) {
                    databaseHelper.close();
                    databaseHelper = null;
                }
            }
        }
    }

    /**
     * A message counts as a duplicate when it has the same mid, or the same positive raw_id. With
     * raw_id 0, only the mid is compared. raw_id is unboxed to long, so it must be present.
     * Returns the new row id, or -1.
     */
    private long insertMessage(SQLiteDatabase db, ContentValues values) {
        String mid = values.getAsString("mid");
        long rawId = values.getAsLong("raw_id");
        Cursor cursor = db.query("message", null, "mid=? or (raw_id>0 and raw_id=?)", new String[]{mid, String.valueOf(rawId)}, null, null, null);
        long result = -1;
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                result = db.insert("message", null, values);
                // Only newly stored messages touch the conversation, so a duplicate never raises
                // the unread count.
                updateConversation(db, values);
            } else {
                Log.i(logTag, "[insertMessage] failed, mid = " + mid + ", rawID = " + rawId);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Expects cid, type, ctype, read, timestamp and content in values; type, ctype and read are
     * unboxed to int, so they must be present.
     */
    private void updateConversation(SQLiteDatabase db, ContentValues values) {
        String cid = values.getAsString("cid");
        int messageType = values.getAsInteger("type");
        int conversationType = values.getAsInteger("ctype");

        int unreadCount = 0;
        boolean conversationExists = false;
        Cursor cursor = db.query("conversation", new String[]{"unread_count"}, "cid=?", new String[]{cid}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                unreadCount = cursor.getInt(0);
                conversationExists = true;
            }
            cursor.close();
        }
        // For example, a stored unread_count of 2 and a message with read=0 gives 3; with read=1
        // it stays 2.
        if (values.getAsInteger("read") == 0) {
            unreadCount++;
        }
        ContentValues conversationValues = new ContentValues();
        // Image, audio and feed messages show localized placeholder text instead of their raw
        // content.
        if (messageType == MessageType.IMAGE.getCode()) {
            conversationValues.put("last_message_content", getContext().getString(R.string.message_image));
        } else if (messageType == MessageType.AUDIO.getCode()) {
            conversationValues.put("last_message_content", getContext().getString(R.string.message_audio));
        } else if (messageType == MessageType.FEED.getCode()) {
            conversationValues.put("last_message_content", getContext().getString(R.string.message_feed));
        } else {
            conversationValues.put("last_message_content", values.getAsString("content"));
        }
        conversationValues.put("last_message_timestamp", values.getAsLong("timestamp"));
        conversationValues.put("unread_count", unreadCount);

        if (conversationType == ConversationType.C2C.getCode()) {
            // For one-to-one conversations, the cid is parsed as a long contact id, and the name
            // and avatar come from ContactCache. Other conversation types set neither.
            ChatUser2 contact = ContactCache.INSTANCE.getContact(Long.valueOf(cid));
            conversationValues.put("name", contact.getName());
            conversationValues.put("avatar", contact.getAvatar());
        } else if (conversationType == ConversationType.GROUP.getCode()) {
        }

        // An existing row keeps its cid and type; only a new row gets them written.
        if (conversationExists) {
            db.update("conversation", conversationValues, "cid=?", new String[]{cid});
        } else {
            conversationValues.put("cid", cid);
            conversationValues.put("type", conversationType);
            db.insert("conversation", null, conversationValues);
        }
        // Sent after every update or insert, without checking whether the write succeeded.
        getContext().getContentResolver().notifyChange(ConversationTable.CONVERSATION_URI, null);
    }

    /**
     * Recounts from the message table rather than adjusting the stored number, so unread_count
     * matches the stored read flags. For example, 3 messages with read=0 give 3. An empty cid does
     * nothing.
     */
    private void updateUnreadCount(String cid) {
        if (!TextUtils.isEmpty(cid)) {
            SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
            Cursor cursor = db.query("message", null, "cid=? and read=0", new String[]{cid}, null, null, null);
            if (cursor != null) {
                int unreadCount = cursor.getCount();
                cursor.close();
                ContentValues values = new ContentValues();
                values.put("unread_count", unreadCount);
                int update = db.update("conversation", values, "cid=?", new String[]{cid});
                if (update > 0) {
                    getContext().getContentResolver().notifyChange(ConversationTable.CONVERSATION_URI, null);
                }
            }
        }
    }

    /**
     * Returns only the mids actually deleted. For example, deleting [a, b] when b is not in this
     * cid returns [a]. An empty cid or an empty list returns an empty list without touching the
     * database.
     */
    private ArrayList<String> deleteMessages(String cid, List<String> mids) {
        ArrayList<String> deleteMids = new ArrayList<>();
        if (!TextUtils.isEmpty(cid) && mids != null && mids.size() > 0) {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            db.beginTransaction();
            for (String mid : mids) {
                int delete = db.delete("message", "cid=? and mid=?", new String[]{cid, mid});
                if (delete > 0) {
                    deleteMids.add(mid);
                }
            }

            // These defaults stay when no message remains in the conversation: empty content and
            // timestamp 0.
            ContentValues values = new ContentValues();
            values.put("last_message_content", "");
            values.put("last_message_timestamp", 0);

            // the newest remaining message becomes the conversation's last message
            Cursor cursor = db.query("message", null, "cid=?", new String[]{cid}, null, null, "timestamp DESC", "1");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    MessageType messageType = MessageType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
                    ConversationType conversationType = ConversationType.fromCode(cursor.getInt(cursor.getColumnIndex("ctype")));
                    long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    String content;
                    // Uses the same placeholder mapping as updateConversation.
                    switch (messageType) {
                        case IMAGE:
                            content = getContext().getString(R.string.message_image);
                            break;
                        case AUDIO:
                            content = getContext().getString(R.string.message_audio);
                            break;
                        case FEED:
                            content = getContext().getString(R.string.message_feed);
                            break;
                        default:
                            content = cursor.getString(cursor.getColumnIndex("content"));
                            break;
                    }
                    values.put("last_message_content", content);
                    values.put("last_message_timestamp", timestamp);
                }
                cursor.close();
            }

            // Runs in the same transaction as the deletes, so both commit together; unread_count
            // is not changed here.
            int update = db.update("conversation", values, "cid=?", new String[]{cid});
            db.setTransactionSuccessful();
            db.endTransaction();

            if (update > 0) {
                getContext().getContentResolver().notifyChange(ConversationTable.CONVERSATION_URI, null);
            }
        }
        return deleteMids;
    }
}
