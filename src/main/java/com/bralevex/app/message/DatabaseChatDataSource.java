/*
 * Implements ChatStorage on the app's content providers. Messages are written to the message
 * table, and profiles are written to the stranger table unless the uid already belongs to a
 * contact. After each successful write, an event bus post is queued on the injected handler; a new
 * message also raises a notification whose preview depends on the message type. Profile reads are
 * answered from ContactCache and not from the database.
 */
package com.bralevex.app.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.bralevex.app.R;
import com.bralevex.app.database.ContactTable;
import com.bralevex.app.database.MessageTable;
import com.bralevex.app.database.StrangerTable;
import com.bralevex.app.message.model2.MessageEntry;
import com.bralevex.app.message.model2.MessageWrapper;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.utils.NotificationHelper;
import com.bralevex.chat.ChatStorage;
import com.bralevex.app.message.model.ChatUser2;
import com.bralevex.app.message.model.Message2;
import com.bralevex.app.message.model.MessageStatus;

import java.util.ArrayList;
import java.util.List;

public class DatabaseChatDataSource implements ChatStorage {

    /**
     * The handler decides which thread the bus events are posted on.
     */
    public DatabaseChatDataSource(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void saveMessage(Message2 msg) {
        // A null message is ignored; every getter used below must return non-null, since each
        // result is dereferenced.
        if (msg == null) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("mid", msg.getId());
        // The conversation id is stored from getUrl, and getTimestamp fills raw_id, separate from
        // the created-at time stored in timestamp.
        values.put("cid", msg.getUrl());
        values.put("content", msg.getText());
        values.put("sender", msg.getUser().getId());
        values.put("status", msg.getStatus().getCode());
        values.put("read", msg.isRead()?1:0);
        values.put("type", msg.getMessageType().getCode());
        values.put("timestamp", msg.getCreatedAt().getTime());
        values.put("raw_id", msg.getTimestamp());
        values.put("ctype", msg.getConversationType().getCode());
        Uri uri = context.getContentResolver().insert(MessageTable.uri, values);
        // A null URI means the insert did not happen, so neither an event nor a notification
        // follows.
        if (uri != null) {
            handler.post(() -> notifyMessageAdded(msg));

            String content;
            // Non-text types get a localized label instead of their text; for example an AUDIO
            // message shows the message_audio string, and every other type shows getText.
            switch (msg.getMessageType()) {
                case IMAGE:
                    content = context.getString(R.string.message_image);
                    break;
                case AUDIO:
                    content = context.getString(R.string.message_audio);
                    break;
                case FEED:
                    content = context.getString(R.string.message_feed);
                    break;
                default:
                    content = msg.getText();
                    break;
            }
            NotificationHelper.INSTANCE.showNotification(msg.getUrl(), msg.getUser().getName(), content, msg.getConversationType());
        }

    }

    private static void notifyMessageAdded(Message2 message) {
        BusType.MESSAGE.getBus().post(new MessageWrapper(message));
    }

    /**
     * Rewrites every column of the row whose mid matches. A MessageEntry event is posted only when
     * at least one row changed, while new messages post a MessageWrapper instead.
     */
    @Override
    public void updateMessage(Message2 msg) {
        ContentValues values = new ContentValues();
        values.put("mid", msg.getId());
        values.put("cid", msg.getUrl());
        values.put("content", msg.getText());
        values.put("sender", msg.getUser().getId());
        values.put("status", msg.getStatus().getCode());
        values.put("read", msg.isRead()?1:0);
        values.put("type", msg.getMessageType().getCode());
        values.put("timestamp", msg.getCreatedAt().getTime());
        values.put("raw_id", msg.getTimestamp());
        values.put("ctype", msg.getConversationType().getCode());
        if (context.getContentResolver().update(MessageTable.uri, values, "mid=?", new String[] {msg.getId()}) > 0) {
            handler.post(() -> notifyMessageUpdated(msg));
        }
    }

    private static void notifyMessageUpdated(Message2 message) {
        BusType.MESSAGE.getBus().post(new MessageEntry(message));
    }

    @Override
    public ChatUser2 getProfile(String userId) {
        // Only non-empty, all-digit ids are looked up; "" or "abc" gives null.
        if (!TextUtils.isEmpty(userId) && TextUtils.isDigitsOnly(userId)) {
            return ContactCache.INSTANCE.getContact(Long.valueOf(userId));
        }
        return null;
    }

    @Override
    public String getLoginUser() {
        return MessageUtils.generateId();
    }

    @Override
    public List<Message2> getPendingMessages() {
        List<Message2> messages = new ArrayList<>();
        // The status code is concatenated straight into the selection, so only rows still marked
        // SENDING are returned.
        Cursor cursor = context.getContentResolver().query(MessageTable.uri, null, "status="+ MessageStatus.SENDING.getCode(), null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                messages.add(MessageUtils.parseMessage(cursor));
            }
            cursor.close();
        }
        return messages;
    }

    /**
     * A uid already in the contact table is skipped. Otherwise an existing stranger row is updated
     * or a new one inserted, and the in-memory cache is updated only when that write reports
     * success.
     */
    @Override
    public void saveProfile(ChatUser2 user) {
        if (user != null) {
            ContentValues values = new ContentValues();
            values.put("uid", Long.valueOf(user.getId()));
            values.put("name", user.getName());
            values.put("avatar", user.getAvatar());

            boolean saved = false;

            Cursor cursor = context.getContentResolver().query(ContactTable.CONTACT_URI, null, "uid=?", new String[] {user.getId()}, null);
            if (cursor != null) {
                int count = cursor.getCount();
                cursor.close();
                if (count > 0) {
                    // known contacts are not stored as strangers
                    return;
                }
            }

            String selection = "uid=?";
            String[] selectionArgs = new String[] {user.getId()};
            cursor = context.getContentResolver().query(StrangerTable.uri, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (context.getContentResolver().update(StrangerTable.uri, values, selection, selectionArgs) > 0) {
                        saved = true;
                    }
                } else {
                    if (context.getContentResolver().insert(StrangerTable.uri, values) != null) {
                        saved = true;
                    }
                }
                cursor.close();
            } else {
                if (context.getContentResolver().insert(StrangerTable.uri, values) != null) {
                    saved = true;
                }
            }
            if (saved) {
                ContactCache.INSTANCE.cacheContact(user);
            }
        }
    }

    private Context context;
    private Handler handler;
}
