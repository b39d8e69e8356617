/*
 * Turns database cursor rows into chat model objects and makes message ids. parseMessage reads one
 * message row and picks a concrete message class from the type column. For non-text types it fills
 * the type-specific fields by parsing the content column as JSON through the apply helpers, then
 * it sets the fields common to all messages. parseConversation reads one conversation row into a
 * Conversation with a text-only last-message preview. Both read the cursor's current row, so the
 * caller must move the cursor to a row before each call. Both resolve names or senders through
 * ContactCache, which needs the id column to hold a decimal number.
 */
package com.bralevex.app.message;

import android.database.Cursor;
import android.util.Log;

import com.bralevex.app.message.model.AudioMessage;
import com.bralevex.app.message.model.ChatUser2;
import com.bralevex.app.message.model.Conversation;
import com.bralevex.app.message.model.ConversationType;
import com.bralevex.app.message.model.FeedMessage;
import com.bralevex.app.message.model.ImageMessage;
import com.bralevex.app.message.model.Message2;
import com.bralevex.app.message.model.MessageStatus;
import com.bralevex.app.message.model.MessageType;
import com.bralevex.app.message.model.TextMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtils {
    /**
     * Returns a random UUID as 32 hexadecimal characters, with its four dashes removed.
     */
    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static Message2 parseMessage(Cursor cursor) {
        // Columns are looked up by name on every call, so the row must come from a query that
        // selects every column read below.
        String id = cursor.getString(cursor.getColumnIndex("mid"));
        String from = cursor.getString(cursor.getColumnIndex("cid"));
        String content = cursor.getString(cursor.getColumnIndex("content"));
        MessageType type = MessageType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
        MessageStatus status = MessageStatus.fromCode(cursor.getInt(cursor.getColumnIndex("status")));
        long created = cursor.getLong(cursor.getColumnIndex("timestamp"));
        String uid = cursor.getString(cursor.getColumnIndex("sender"));
        int read = cursor.getInt(cursor.getColumnIndex("read"));
        long seq = cursor.getLong(cursor.getColumnIndex("raw_id"));
        ConversationType ctype = ConversationType.fromCode(cursor.getInt(cursor.getColumnIndex("ctype")));

        Message2 message = null;
        // Only text, audio, image and feed types produce a message; any other type leaves message
        // null, and the caller gets null back. Each branch parses the sender column with
        // Long.valueOf, so a non-numeric sender throws NumberFormatException.
        switch (type) {
            case TEXT:
                message = new TextMessage(id, content, ContactCache.INSTANCE.getContact(Long.valueOf(uid)));
                break;
            case AUDIO:
                message = new AudioMessage(id, ContactCache.INSTANCE.getContact(Long.valueOf(uid)));
                // For non-text types the content column holds a JSON string, and the helper copies
                // its fields onto the new message.
                applyAudioExtra((AudioMessage) message, content);
                break;
            case IMAGE:
                message = new ImageMessage(id, null, ContactCache.INSTANCE.getContact(Long.valueOf(uid)));
                applyImageExtra((ImageMessage) message, content);
                break;
            case FEED:
                message = new FeedMessage(id, ContactCache.INSTANCE.getContact(Long.valueOf(uid)));
                applyFileExtra((FeedMessage) message, content);
                break;
            default:
                break;
        }

        // These common fields are set on every built message. So text ends up as the raw content
        // column even for audio, image and feed messages, where it is the JSON string. The
        // conversation id goes into url and raw_id goes into timestamp.
        if (message != null) {
            message.setText(content);
            message.setUrl(from);
            message.setCreatedAt(new Date(created));
            message.setStatus(status);
            // Only a stored value of exactly 1 counts as read; 0, 2 or any other value gives
            // false.
            message.setRead(read == 1);
            message.setTimestamp(seq);
            message.setConversationType(ctype);
        }

        return message;
    }

    public static Conversation parseConversation(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("cid"));
        // The conversation id must be decimal for Long.valueOf; the display name comes from the
        // contact cache, not from a column.
        String name = ContactCache.INSTANCE.getDisplayName(Long.valueOf(id));
        Log.i("xxx", " name is :" + name);
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
        String lastMessage = cursor.getString(cursor.getColumnIndex("last_message_content"));
        cursor.getString(cursor.getColumnIndex("last_message_name"));
        long lastTimestamp = cursor.getLong(cursor.getColumnIndex("last_message_timestamp"));
        int unread = cursor.getInt(cursor.getColumnIndex("unread_count"));

        Conversation dialog = new Conversation();
        dialog.setConversationId(id);
        dialog.setDialogName(name);
        dialog.setDialogPhoto(avatar);
        dialog.setType(ConversationType.fromCode(type));
        dialog.setUnreadCount(unread);
        // Users start as an empty, mutable list.
        dialog.setUsers(new ArrayList<ChatUser2>());

        // The preview is a bare TextMessage that carries only text and date. A timestamp of 0 or
        // below gives a null date instead of the epoch.
        TextMessage lastMsg = new TextMessage();
        lastMsg.setText(lastMessage);
        lastMsg.setCreatedAt(lastTimestamp > 0 ? new Date(lastTimestamp) : null);
        dialog.setLastMessage(lastMsg);

        return dialog;
    }

    /**
     * Missing keys fall back to org.json defaults: an empty string for optString and 0 for
     * optLong. Content that is not a JSON object throws JSONException, which is printed, and every
     * field keeps its prior value.
     */
    private static void applyImageExtra(ImageMessage message, String extra) {
        try {
            JSONObject json = new JSONObject(extra);
            message.setOriginalImageUrl(json.optString("original_image_url"));
            message.setBigImageUrl(json.optString("big_image_url"));
            message.setThumbnailUrl(json.optString("thumbnail_url"));
            message.setLocalPath(json.optString("local_path"));
            message.setWidth(json.optLong("width"));
            message.setHeight(json.optLong("height"));
            message.setSize(json.optLong("size"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same fallback as the image helper. A missing duration reads as 0, which formats as 0'' and
     * gives a zero-width placeholder in the audio holders.
     */
    private static void applyAudioExtra(AudioMessage message, String extra) {
        try {
            JSONObject json = new JSONObject(extra);
            message.setDuration(json.optLong("duration"));
            message.setPath(json.optString("path"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every field, size included, is read as a string, and a missing key gives an empty string.
     */
    private static void applyFileExtra(FeedMessage message, String extra) {
        try {
            JSONObject json = new JSONObject(extra);
            message.setFid(json.optString("fid"));
            message.setCode(json.optString("code"));
            message.setDesc(json.optString("desc"));
            message.setPicUrl(json.optString("picUrl"));
            message.setSize(json.optString("size"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
