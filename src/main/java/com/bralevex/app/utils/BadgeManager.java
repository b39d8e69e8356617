package com.bralevex.app.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.bralevex.app.database.ConversationTable;
import com.bralevex.app.message.model2.CounterWrapper;

/**
 * Posts the total unread count of all conversations as a {@link CounterWrapper} on
 * {@link BusType#MESSAGE}: on request and whenever the conversation table changes.
 */
public enum BadgeManager {
    INSTANCE;

    private Context context;

    public void init(Context context) {
        this.context = context.getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        this.context.getContentResolver().registerContentObserver(ConversationTable.CONVERSATION_URI, true,
                new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        requestRefresh();
                    }
                });
    }

    /**
     * Sums unread_count over the conversation table and posts it; call on the main thread.
     */
    public void requestRefresh() {
        if (context == null) {
            return;
        }
        int total = 0;
        Cursor cursor = context.getContentResolver().query(ConversationTable.CONVERSATION_URI,
                new String[]{"unread_count"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                total += cursor.getInt(0);
            }
            cursor.close();
        }
        BusType.MESSAGE.getBus().post(new CounterWrapper(total));
    }
}
