/*
 * Keeps the signed-in user's session in one Android account of type "com.bralevex.app" and stores
 * each profile field as a string in that account's user data. initialize binds the context and
 * picks up an existing account. After login, saveLoginInfo creates the account if none is cached
 * and writes the login fields. init then fires three independent network calls that refresh the
 * profile, the order admin flag and the warehouse admin flag; a refreshed role of 1 triggers a
 * fourth call for the first-two-steps permission. Getters and setters use the same user data keys
 * and do nothing, or return a default, when no account is cached, and a ProfileCompletionTask is
 * posted on the default bus whenever a required profile field is found empty.
 */
package com.bralevex.app.session;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.user.AccountInfo;
import com.bralevex.app.webservice.user.LoginResponseValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Account session, backed by the system AccountManager.
 * initialize must be called before any other method.
 */
public enum AccountSession {
    INSTANCE;

    /**
     * Context from initialize, used for every AccountManager lookup.
     */
    private Context context;
    /**
     * Cached account that all per-user reads and writes go through. Null means signed out or not
     * yet saved, and clearAccount resets it to null.
     */
    private Account account;


    public void initialize(Context context) {
        this.context = context;
        AccountManager accountManager = AccountManager.get(context);
        // When several accounts of this type exist, only the first one returned is used.
        Account[] accounts = accountManager.getAccountsByType("com.bralevex.app");
        if (accounts != null && accounts.length > 0) {
            account = accounts[0];
        }
    }

    /**
     * Creates the system account, with the password, only when none is cached. An existing account
     * keeps its name and password and just has its uid, token, isNew, role and salesmanMail
     * overwritten. Numbers are stored as strings, so uid 42 becomes "42".
     */
    public void saveLoginInfo(LoginResponseValue value,
                              String password) {
        AccountManager accountManager = AccountManager.get(context);
        if (account == null) {
            account = new Account(value.account, "com.bralevex.app");
            accountManager.addAccountExplicitly(account, password, null);
        }
        accountManager.setUserData(account, "uid", String.valueOf(value.uid));
        accountManager.setUserData(account, "token", value.token);
        accountManager.setUserData(account, "isNew", String.valueOf(value.isNew));
        accountManager.setUserData(account, "role", String.valueOf(value.role));
        accountManager.setUserData(account, "salesmanMail", value.salesmanMail);
    }

    /**
     * Returns early unless the device holds an account of this type. The three requests below run
     * in parallel and each writes only its own keys, so they can finish in any order.
     */
    public void init() {
        if (!hasAccount()) {
            return;
        }
        // get user biz info
        ApiClient.INSTANCE.getUserApi()
                .getAccountInfo()
                .enqueue(new Callback<BaseResponse<AccountInfo>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<AccountInfo>> call,
                                           Response<BaseResponse<AccountInfo>> response) {
                        // When the refresh is rejected, the profile completion check runs on the
                        // cached values instead, so an empty name, company or phone still posts
                        // the task.
                        if (!response.isSuccessful() ||
                                response.body() == null ||
                                !response.body().isSuccessful()) {
                            if (TextUtils.isEmpty(getName()) ||
                                TextUtils.isEmpty(getCompany()) ||
                                TextUtils.isEmpty(getPhone()) ||
                                (getRole() == 0 && TextUtils.isEmpty(getSalesmanMail()))
                                ) {
                                BusType.DEFAULT.getBus().post(new ProfileCompletionTask());
                            }
                            Logger.common(LogFormatter.responseToString(response));
                            return;
                        }
                        AccountInfo info = response.body().value;
                        // The account may have been cleared by clearAccount while the request was
                        // in flight; in that case nothing is written.
                        if (info == null || account == null) {
                            return;
                        }
                        AccountManager accountManager = AccountManager.get(context);
                        // Numbers are stored with String.valueOf, and getBirthday, getGender and
                        // getRole parse those same strings back.
                        accountManager.setUserData(account, "uid", String.valueOf(info.uid));
                        accountManager.setUserData(account, "phone", info.phone);
                        accountManager.setUserData(account, "email", info.email);
                        accountManager.setUserData(account, "nick", info.nick);
                        accountManager.setUserData(account, "gender", String.valueOf(info.gender));
                        accountManager.setUserData(account, "avatar", info.avatar);
                        accountManager.setUserData(account, "company", info.company);
                        accountManager.setUserData(account, "name", info.name);
                        accountManager.setUserData(account, "country", info.country);
                        accountManager.setUserData(account, "province", info.province);
                        accountManager.setUserData(account, "city", info.city);
                        accountManager.setUserData(account, "county", info.county);
                        accountManager.setUserData(account, "address", info.address);
                        accountManager.setUserData(account, "birthday", String.valueOf(info.birthday));
                        accountManager.setUserData(account, "salesmanMail", info.salesmanMail);
                        accountManager.setUserData(account, "role", String.valueOf(info.role));
                        // Only role 1 fetches the first-two-steps permission; other roles keep
                        // whatever value is already stored.
                        if (info.role == 1) {
                            fetchFirstTwoStepsPermission();
                        }

                        // Same check as the failure paths, but on the fresh values. A role 0 user
                        // also needs a salesman mail: role 0 with name, company and phone set but
                        // no salesmanMail still posts the task, while role 1 in the same state
                        // does not.
                        if (TextUtils.isEmpty(info.name) ||
                            TextUtils.isEmpty(info.company) ||
                            TextUtils.isEmpty(info.phone) ||
                            (info.role == 0 && TextUtils.isEmpty(info.salesmanMail))
                            ) {
                            BusType.DEFAULT.getBus().post(new ProfileCompletionTask());
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<AccountInfo>> call, Throwable t) {
                        // A network failure gets the same cached-value check as a rejected
                        // response.
                        if (TextUtils.isEmpty(getName()) ||
                            TextUtils.isEmpty(getCompany()) ||
                            TextUtils.isEmpty(getPhone()) ||
                            (getRole() == 0 && TextUtils.isEmpty(getSalesmanMail()))
                            ) {
                            BusType.DEFAULT.getBus().post(new ProfileCompletionTask());
                        }
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });

        // get order admin status
        ApiClient.INSTANCE.getOrderV2Api()
            .isOrderAdmin()
            .enqueue(new Callback<BaseResponse<Integer>>() {
                @Override
                public void onResponse(Call<BaseResponse<Integer>> call, Response<BaseResponse<Integer>> response) {
                    if (!response.isSuccessful() ||
                        response.body() == null ||
                        !response.body().isSuccessful()) {
                        Logger.common(LogFormatter.responseToString(response));
                        return;
                    }
                    // Stored as the Integer's string, for example "1", which isOrderAdmin compares
                    // with 1.
                    if (account != null) {
                        AccountManager accountManager = AccountManager.get(context);
                        accountManager.setUserData(account, "isOrderAdmin", String.valueOf(response.body().value));
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<Integer>> call, Throwable t) {
                    Logger.common(LogFormatter.stackTraceToString(t));
                }
            });

        // get warehouse admin status
        ApiClient.INSTANCE.getWarehouseApi()
            .isWarehouseAdmin()
            .enqueue(new Callback<BaseResponse<Integer>>() {
                @Override
                public void onResponse(Call<BaseResponse<Integer>> call, Response<BaseResponse<Integer>> response) {
                    if (!response.isSuccessful() ||
                        response.body() == null ||
                        !response.body().isSuccessful()) {
                        Logger.common(LogFormatter.responseToString(response));
                        return;
                    }
                    // Same handling as the order admin flag, under the key isWarehouseAdmin.
                    if (account != null) {
                        AccountManager accountManager = AccountManager.get(context);
                        accountManager.setUserData(account, "isWarehouseAdmin", String.valueOf(response.body().value));
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<Integer>> call, Throwable t) {
                    Logger.common(LogFormatter.stackTraceToString(t));
                }
            });
    }

    public void clearAccount() {
        // The cached account is dropped first, so per-user getters and setters fall back to their
        // defaults from here on.
        account = null;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.bralevex.app");
        if (accounts != null) {
            for (Account account0 : accounts) {
                // Removes each account of this type: removeAccountExplicitly on API 22 and later,
                // and the older removeAccount below that, whose returned future is not awaited
                // here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    accountManager.removeAccountExplicitly(account0);
                } else {
                    accountManager.removeAccount(account0, null, null);
                }
            }
        }
    }

    public String getAccountName() {
        if (account != null) {
            return account.name;
        }
        return null;
    }

    /**
     * Expects uid to have been stored by saveLoginInfo or init, since missing text
     * makes Long.valueOf throw. Returns -1 without an account.
     */
    public long getUid() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            return Long.valueOf(accountManager.getUserData(account, "uid"));
        }
        return -1;
    }

    public String getToken() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            return accountManager.getUserData(account, "token");
        }
        return null;
    }

    /**
     * Setters like this one change only the account's local user data, and do nothing when no
     * account is cached.
     */
    public void setPhone(String phone) {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            accountManager.setUserData(account, "phone", phone);
        }
    }

    public String getPhone() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            return accountManager.getUserData(account, "phone");
        }
        return null;
    }

    public String getEmail() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            return accountManager.getUserData(account, "email");
        }
        return null;
    }

    public void setGender(int gender) {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            accountManager.setUserData(account, "gender", String.valueOf(gender));
        }
    }

    public int getGender() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            // Expects gender to have been stored, as getUid does for uid; a missing value makes
            // Integer.valueOf throw NumberFormatException. Returns 0 without an account.
            return Integer.valueOf(accountManager.getUserData(account, "gender"));
        }
        return 0;
    }

    public int getRole() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            // A missing role is written back as "0" and returned as 0, so later reads find it set.
            String roleStr = accountManager.getUserData(account, "role");
            if (!TextUtils.isEmpty(roleStr)) {
                return Integer.valueOf(roleStr);
            } else {
                accountManager.setUserData(account, "role", String.valueOf(0));
                return 0;
            }
        }
        return 0;
    }

    public void setAvatar(String url) {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            accountManager.setUserData(account, "avatar", url);
        }
    }

    public String getAvatar() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            return accountManager.getUserData(account, "avatar");
        }
        return null;
    }

    public void setCompany(String company) {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            accountManager.setUserData(account, "company", company);
        }
    }

    public String getCompany() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            return accountManager.getUserData(account, "company");
        }
        return null;
    }

    public void setName(String name) {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            accountManager.setUserData(account, "name", name);
        }
    }

    public String getName() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            return accountManager.getUserData(account, "name");
        }
        return null;
    }

    public void setBirthday(long timestamp) {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            accountManager.setUserData(account, "birthday", String.valueOf(timestamp));
        }
    }

    public long getBirthday() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            // Expects birthday to have been stored; a missing value makes Long.valueOf throw
            // NumberFormatException. Returns 0 without an account.
            return Long.valueOf(accountManager.getUserData(account, "birthday"));
        }
        return 0;
    }

    public void setCountry(String country) {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            accountManager.setUserData(account, "country", country);
        }
    }

    public void setProvince(String province) {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            accountManager.setUserData(account, "province", province);
        }
    }

    public String getProvince() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            return accountManager.getUserData(account, "province");
        }
        return null;
    }

    public void setCity(String city) {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            accountManager.setUserData(account, "city", city);
        }
    }

    public String getCity() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            return accountManager.getUserData(account, "city");
        }
        return null;
    }

    public void setCounty(String county) {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            accountManager.setUserData(account, "county", county);
        }
    }

    public String getCounty() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            return accountManager.getUserData(account, "county");
        }
        return null;
    }

    public String getSalesmanMail() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            return accountManager.getUserData(account, "salesmanMail");
        }
        return null;
    }

    public void setUserSig(String userSig) {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            // Stored under the key "usersig"; init does not refresh it, so it holds whatever was
            // last set.
            accountManager.setUserData(account, "usersig", userSig);
        }
    }

    public String getUserSig() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            return accountManager.getUserData(account, "usersig");
        }
        return null;
    }

    public boolean isOrderAdmin() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            try {
                // A missing key or a non-numeric value throws NumberFormatException, which is
                // caught so the result falls back to false; only the stored string "1" gives true.
                int isOrderAdmin = Integer.valueOf(accountManager.getUserData(account, "isOrderAdmin"));
                return isOrderAdmin == 1;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean isWarehouseAdmin() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            try {
                // Same parsing and fallback as isOrderAdmin, for the warehouse admin key.
                int isWarehouseAdmin = Integer.valueOf(accountManager.getUserData(account, "isWarehouseAdmin"));
                return isWarehouseAdmin == 1;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Set user data
     * @param key data key
     * @param value data value
     */
    public void setUserData(String key, String value) {
        // Does nothing when no account is cached.
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            accountManager.setUserData(account, key, value);
        }
    }

    /**
     * Returns true if there is already an account
     */
    public boolean hasAccount() {
        // Queries the system rather than the cached field, so it reflects the accounts on the
        // device even while the cached account is null.
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.bralevex.app");
        return accounts != null && accounts.length > 0;
    }

    public boolean hasFirstTwoStepsPermission() {
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            String data = accountManager.getUserData(account, "hasFirstTwoStepsPermission");
            // Missing or empty data returns false without parsing. Otherwise only "1" gives true,
            // and a non-numeric value is caught and gives false.
            if (!TextUtils.isEmpty(data)) {
                try {
                    int i = Integer.parseInt(data);
                    return i == 1;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private void fetchFirstTwoStepsPermission() {
        ApiClient.INSTANCE.getOrderV2Api()
            .fetchFirstTwoStepsPermission()
            .enqueue(new Callback<BaseResponse<Integer>>() {
                @Override
                public void onResponse(Call<BaseResponse<Integer>> call, Response<BaseResponse<Integer>> response) {
                    if (!response.isSuccessful() ||
                        response.body() == null ||
                        !response.body().isSuccessful()) {
                        Logger.common(LogFormatter.responseToString(response));
                        return;
                    }
                    if (account != null) {
                        AccountManager accountManager = AccountManager.get(context);
                        // Saved as the Integer's string, which hasFirstTwoStepsPermission parses
                        // back.
                        accountManager.setUserData(account, "hasFirstTwoStepsPermission", response.body().value.toString());
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<Integer>> call, Throwable t) {
                    Logger.common(LogFormatter.stackTraceToString(t));
                }
            });
    }

    /**
     * Marker event with no fields, posted on the default bus when the profile lacks a required
     * field.
     */
    public static class ProfileCompletionTask {

    }
}
