package com.bralevex.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric's content resolver records every write and change notice in plain static lists;
 * the app writes from the main thread and its worker threads at once (a device's resolver takes
 * that), which broke those lists. The writes and notices pass here one at a time.
 */
@Implements(ContentResolver.class)
public class ThreadSafeContentResolver extends ShadowContentResolver {
    private static final Object LOCK = new Object();

    @Implementation
    @Override
    protected Uri insert(Uri uri, ContentValues values) {
        synchronized (LOCK) {
            return super.insert(uri, values);
        }
    }

    @Implementation
    @Override
    protected int bulkInsert(Uri uri, ContentValues[] values) {
        synchronized (LOCK) {
            return super.bulkInsert(uri, values);
        }
    }

    @Implementation
    @Override
    protected int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        synchronized (LOCK) {
            return super.update(uri, values, where, selectionArgs);
        }
    }

    @Implementation
    @Override
    protected int delete(Uri uri, String where, String[] selectionArgs) {
        synchronized (LOCK) {
            return super.delete(uri, where, selectionArgs);
        }
    }

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        synchronized (LOCK) {
            super.notifyChange(uri, observer, flags);
        }
    }
}
