/*
 * AccountManager reaches these methods through the framework. addAccount returns an intent to
 * LoginActivity carrying the response object, so the login screen can report back. getAuthToken
 * reads the "token" user data stored on the account and returns it with the account's name and
 * type, without contacting any server. Four operations return null, and hasFeatures answers false.
 */
package com.bralevex.app.session;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The account authenticator behind SessionService for the "com.bralevex.app" account type:
 * adding an account opens the login screen; a stored token is handed out as it is.
 */
public class SessionBinder extends AbstractAccountAuthenticator {
    private final Context context;

    public SessionBinder(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Bundle result = new Bundle();
        // LoginActivity is named by string, so a rename of that class is not caught at compile
        // time.
        Intent intent = new Intent().setClassName(context, "com.bralevex.app.login.LoginActivity");
        // LoginActivity needs this response to deliver its result to AccountManager's caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // Null when no token is stored on the account, in which case the bundle carries a null
        // token.
        result.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(context).getUserData(account, "token"));
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // False whatever features are asked, including an empty list.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
