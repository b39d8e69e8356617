package com.bralevex.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Robolectric's account manager keeps user data in plain hash maps; the app writes it on the main
 * thread while OkHttp's threads read the uid and token for each call's headers (a device's
 * account service takes that), and a read during a write could miss a key that is there. The
 * reads and writes pass here one at a time.
 */
@Implements(AccountManager.class)
public class ThreadSafeAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected synchronized boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        return super.addAccountExplicitly(account, password, userdata);
    }

    @Implementation
    @Override
    protected synchronized boolean removeAccountExplicitly(Account account) {
        return super.removeAccountExplicitly(account);
    }

    @Implementation
    @Override
    protected synchronized String getUserData(Account account, String key) {
        return super.getUserData(account, key);
    }

    @Implementation
    @Override
    protected synchronized void setUserData(Account account, String key, String value) {
        super.setUserData(account, key, value);
    }
}
