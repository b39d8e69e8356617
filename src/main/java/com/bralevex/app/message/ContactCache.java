/*
 * Keeps an in-memory index of user profiles so chat code can resolve a uid to a name or avatar
 * without waiting. Two sources feed it: full accounts read from the contact provider table, and
 * lighter ChatUser2 entries read from the stranger table, fetched from the server or pushed in by
 * cacheContact. init must run before anything else, because it sets the context and store and
 * starts the worker thread on which every provider-triggered reload runs. The accounts list, the
 * contacts map and the listener list are guarded by one lock, and listeners are notified while
 * that lock is held, after every reload and after every successful fetch.
 */
package com.bralevex.app.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.ArrayMap;

import com.bralevex.app.R;
import com.bralevex.app.database.ContactTable;
import com.bralevex.app.database.StrangerTable;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.user.AccountInfo;
import com.bralevex.chat.ChatStorage;
import com.bralevex.app.message.model.ChatUser2;

import java.util.ArrayList;
import java.util.List;

/**
 * Single process-wide instance, so all callers share the same lists, lock and listeners.
 */
public enum ContactCache {
    INSTANCE;

    /**
     * Called while the cache lock is held, on whatever thread produced the change, so an
     * implementation that blocks also holds up every lookup.
     */
    public interface ContactListener {
        void onContactsChanged();
    }

    /**
     * Must be called before any lookup or sync, since context and contactStore stay null until
     * then and each later method dereferences one of them.
     */
    public void init(Context context, ChatStorage contactStore) {
        this.context = context;
        this.contactStore = contactStore;
        workerThread = new HandlerThread("ContactCache");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // The first load is posted rather than run directly so the provider query stays off the
        // caller's thread.
        workerHandler.post(this::reloadAccounts);
        // The observer is bound to workerHandler, so every reload it triggers runs one at a time
        // on the same worker thread as the initial load.
        ContentObserver observer = new ContentObserver(workerHandler) {
            @Override
            public void onChange(boolean selfChange) {
                reloadAccounts();
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                reloadAccounts();
            }
        };
        // Passing true also reports changes to URIs below CONTACT_URI, so a change to a single
        // contact row still causes a full reload.
        context.getContentResolver().registerContentObserver(ContactTable.CONTACT_URI, true, observer);
    }

    /**
     * Reads every contact row into a new list outside the lock, then swaps it in under the lock,
     * so readers see either the old list or the new one and never a half-filled one. If the query
     * returns null, the old data stays and no listener is called.
     */
    private void reloadAccounts() {
        Cursor cursor = context.getContentResolver().query(ContactTable.CONTACT_URI, null, null, null, null, null);
        if (cursor != null) {
            List<AccountInfo> accountInfo = new ArrayList<>();
            while (cursor.moveToNext()) {
                AccountInfo account = new AccountInfo();
                account.account = cursor.getString(cursor.getColumnIndex("account"));
                account.role = cursor.getInt(cursor.getColumnIndex("role"));
                account.address = cursor.getString(cursor.getColumnIndex("address"));
                account.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                account.birthday = cursor.getLong(cursor.getColumnIndex("birthday"));
                account.city = cursor.getString(cursor.getColumnIndex("city"));
                account.company = cursor.getString(cursor.getColumnIndex("company"));
                account.country = cursor.getString(cursor.getColumnIndex("country"));
                account.county = cursor.getString(cursor.getColumnIndex("county"));
                account.email = cursor.getString(cursor.getColumnIndex("email"));
                account.gender = cursor.getInt(cursor.getColumnIndex("gender"));
                account.name = cursor.getString(cursor.getColumnIndex("name"));
                account.phone = cursor.getString(cursor.getColumnIndex("phone"));
                account.province = cursor.getString(cursor.getColumnIndex("province"));
                account.uid = cursor.getLong(cursor.getColumnIndex("uid"));

                accountInfo.add(account);
            }
            cursor.close();
            synchronized (lock) {
                accounts.clear();
                accounts.addAll(accountInfo);
                // Stranger rows are merged into the contacts map without clearing it first, so
                // fetched entries survive a reload and a stranger row replaces any map entry with
                // the same uid; the caller already holds the lock this needs.
                loadCachedContacts();
                for (ContactListener listener : listeners) {
                    listener.onContactsChanged();
                }
            }
        }
    }

    /**
     * Looks in a fixed order: the logged-in user, then the contact accounts, then the contacts
     * map. For an unknown uid, say 42, the first call starts a server fetch and returns the
     * unknown-user string; once the fetch succeeds, listeners fire and the next call for 42
     * returns the fetched name.
     */
    public String getDisplayName(long uid) {
        synchronized (lock) {
            if (uid == AccountSession.INSTANCE.getUid()) { // 自己的名字
                return AccountSession.INSTANCE.getName();
            }
            for (AccountInfo accountInfo: accounts) {
                if (accountInfo.uid == uid) {
                    return accountInfo.name;
                }
            }
            if (contacts.containsKey(uid)) {
                return contacts.get(uid).getName();
            }
            // Nothing ever removes a uid from pendingUids, not even clearCache, so each uid is
            // requested at most once per process, whether or not that request succeeded.
            if (!pendingUids.contains(uid)) {
                fetchAccount(uid);
            }
            return context.getString(R.string.unknown_user);
        }
    }

    /**
     * Uses the same lookup order as getDisplayName but never starts a fetch. An unknown uid gets a
     * new placeholder contact on each call, and that placeholder is not stored.
     */
    public ChatUser2 getContact(long uid) {
        synchronized (lock) {
            if (uid == AccountSession.INSTANCE.getUid()) { // 自己的名字
                return new ChatUser2(String.valueOf(uid), AccountSession.INSTANCE.getName(), AccountSession.INSTANCE.getAvatar());
            }
            for (AccountInfo accountInfo: accounts) {
                if (accountInfo.uid == uid) {
                    return toContact(accountInfo);
                }
            }
            if (contacts.containsKey(uid)) {
                return contacts.get(uid);
            }
            return new ChatUser2(String.valueOf(uid), context.getString(R.string.unknown_user), "res:///2131230849");
        }
    }

    /**
     * Searches only the contact accounts, not the contacts map, and returns the stored object
     * itself, so changes made by the caller alter the cache.
     */
    public AccountInfo findAccount(long uid) {
        synchronized (lock) {
            for (AccountInfo accountInfo: accounts) {
                if (accountInfo.uid == uid) {
                    return accountInfo;
                }
            }
            return null;
        }
    }

    /**
     * Compares the given string with each stored account field, and returns a new ChatUser2 built
     * from the match or null when no account matches.
     */
    public ChatUser2 getContactByAccount(String account) {
        synchronized (lock) {
            for (AccountInfo accountInfo : accounts) {
                if (accountInfo.account.equals(account)) {
                    return toContact(accountInfo);
                }
            }
            return null;
        }
    }

    /**
     * Adds the uid to pendingUids and queues the request on the client's own threading;
     * getDisplayName calls this while holding the lock, other callers do not.
     */
    public void fetchAccount(long uid) {
        pendingUids.add(uid);
        retrofit2.Call<BaseResponse<AccountInfo>> call = ApiClient.INSTANCE.getUserApi().getAccountInfo(uid);
        call.enqueue(new retrofit2.Callback<BaseResponse<AccountInfo>>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse<AccountInfo>> call, retrofit2.Response<BaseResponse<AccountInfo>> response) {
                // Success needs all three: an HTTP success status, a non-null body and a success
                // flag inside the body. A successful response whose value is null is dropped
                // without logging.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    AccountInfo info = response.body().value;
                    if (info != null) {
                        ChatUser2 contact = new ChatUser2(String.valueOf(uid), info.name, info.avatar);
                        // The profile is persisted through the store before it goes into the map,
                        // so it can be reloaded from storage later.
                        contactStore.saveProfile(contact);
                        synchronized (lock) {
                            contacts.put(uid, contact);
                            for (ContactListener listener : listeners) {
                                listener.onContactsChanged();
                            }
                        }
                    }
                }
                else {
                    Logger.common(LogFormatter.responseToString(response));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse<AccountInfo>> call, Throwable t) {
                t.printStackTrace();
                Logger.common(LogFormatter.stackTraceToString(t));
            }
        });
    }

    /**
     * Does nothing when no account is logged in. Results are written only to the contact provider,
     * so the in-memory list changes only when the observer registered in init triggers a reload.
     */
    public void syncAccounts() {
        if (!AccountSession.INSTANCE.hasAccount()) {
            return;
        }
        retrofit2.Call<BaseResponse<List<AccountInfo>>> call = ApiClient.INSTANCE.getUserApi().getContacts();
        call.enqueue(new retrofit2.Callback<BaseResponse<List<AccountInfo>>>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse<List<AccountInfo>>> call, retrofit2.Response<BaseResponse<List<AccountInfo>>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    List<AccountInfo> accountInfo = response.body().value;
                    if (accountInfo != null) {
                        // Uses one ContentValues per account, with the same column names that
                        // reloadAccounts reads back. An empty list gives a zero-length array.
                        ContentValues[] values = new ContentValues[accountInfo.size()];
                        for (int i = 0; i < accountInfo.size(); i++) {
                            AccountInfo account = accountInfo.get(i);

                            values[i] = new ContentValues();
                            values[i].put("account", account.account);
                            values[i].put("role", account.role);
                            values[i].put("address", account.address);
                            values[i].put("avatar", account.avatar);
                            values[i].put("birthday", account.birthday);
                            values[i].put("city", account.city);
                            values[i].put("company", account.company);
                            values[i].put("country", account.country);
                            values[i].put("county", account.county);
                            values[i].put("email", account.email);
                            values[i].put("gender", account.gender);
                            values[i].put("name", account.name);
                            values[i].put("phone", account.phone);
                            values[i].put("province", account.province);
                            values[i].put("uid", account.uid);

                        }
                        context.getContentResolver().bulkInsert(ContactTable.CONTACT_URI, values);
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse<List<AccountInfo>>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Ignores null, and ignores uids that are already contact accounts, so an account entry is
     * never shadowed by a lighter copy. getId must parse as a long or Long.valueOf throws.
     */
    public void cacheContact(ChatUser2 contact) {
        synchronized (lock) {
            if (contact != null) {
                boolean added = false;
                long uid = Long.valueOf(contact.getId());
                for (AccountInfo accountInfo : accounts) {
                    if (accountInfo.uid == uid) {
                        added = true;
                    }
                }
                if (!added) {
                    contacts.put(uid, contact);
                }
            }
        }
    }

    /**
     * Empties both lookups but keeps the listeners and pendingUids; stranger entries return on the
     * next reload.
     */
    public void clearCache() {
        synchronized (lock) {
            accounts.clear();
            contacts.clear();
        }
    }

    /**
     * Called only from reloadAccounts, inside the lock.
     */
    private void loadCachedContacts() {
        Cursor cursor = context.getContentResolver().query(StrangerTable.uri, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long uid = cursor.getLong(cursor.getColumnIndex("uid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                contacts.put(uid, new ChatUser2(String.valueOf(uid), name, avatar));
            }
            cursor.close();
        }
    }

    /**
     * Builds a new object on each call, so a caller can change the result without touching the
     * cached AccountInfo.
     */
    private ChatUser2 toContact(AccountInfo accountInfo) {
        ChatUser2 contact = new ChatUser2();
        contact.setId(String.valueOf(accountInfo.uid));
        contact.setName(accountInfo.name);
        contact.setAvatar(accountInfo.avatar);
        return contact;
    }

    public void addListener(ContactListener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    /**
     * Removes one occurrence of the listener; a listener that was never added is ignored.
     */
    public void removeListener(ContactListener listener) {
        synchronized (lock) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Guarded by lock and iterated under it during every notification.
     */
    private List<ContactListener> listeners = new ArrayList<>();

    private Context context;
    private ChatStorage contactStore;

    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Guards accounts, contacts and listeners, and also covers pendingUids when fetchAccount is
     * reached through getDisplayName.
     */
    private Object lock = new Object();
    /**
     * Holds the uids for which a fetch has been started, so getDisplayName does not start a second
     * fetch for the same uid.
     */
    private List<Long> pendingUids = new ArrayList<>();
    private List<AccountInfo> accounts = new ArrayList<>();
    /**
     * Holds ChatUser2 entries keyed by uid for users outside the contact accounts list.
     */
    private ArrayMap<Long, ChatUser2> contacts = new ArrayMap<>();
}
