package com.bralevex.app.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.bralevex.app.R;
import com.bralevex.app.message.model.ConversationType;

/**
 * Chat message notifications. VenusApp disables them while an activity of the app is started and
 * enables them again when none is.
 */
public enum NotificationHelper {
    INSTANCE;

    private static final String CHANNEL_ID = "message";
    /** Opened by a tap on a notification; named, not referenced, to keep this class a leaf. */
    private static final String MESSAGE_ACTIVITY = "com.bralevex.app.message.MessageActivity";

    private Context context;
    private NotificationManager notificationManager;
    private volatile boolean enabled = true;

    public void init(Context context) {
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    this.context.getString(R.string.notification_channel_message), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public void cancelAll() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Shows one notification per conversation (a newer message replaces the older one); a tap
     * opens the conversation. Does nothing while disabled.
     */
    public void showNotification(String cid, String senderName, String content, ConversationType type) {
        if (!enabled || notificationManager == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(context, MESSAGE_ACTIVITY);
        intent.putExtra("cid", cid);
        intent.putExtra("type", type.getCode());
        // from 1: leaving the conversation opens MainActivity on the message tab
        intent.putExtra("from", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int id = cid == null ? 0 : cid.hashCode();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(senderName)
                .setContentText(content)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);
        notificationManager.notify(cid, 0, builder.build());
    }
}
