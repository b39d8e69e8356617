// Test/start stand-in for the app's backend (stubs/server): webservice/user/UserApi endpoints.
package com.bralevex.server;

import com.bralevex.server.Model.Address;
import com.bralevex.server.Model.Info;
import com.bralevex.server.Model.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.bralevex.server.StubServer.API;

/** Register, login, logout, profile, passwords, contacts. */
final class UserEndpoints {
    private UserEndpoints() {}

    /** Fields of RegisterBody, LoginBody, ResetPasswordBody and ChangePasswordBody. */
    static class Body {
        String account, password, vCode, opwd, npwd;
    }

    /** AccountInfo fields the user may change through POST v1/user/info. */
    static final Set<String> EDITABLE = new HashSet<>(Arrays.asList("nick", "name", "phone", "email", "gender",
            "company", "country", "province", "city", "county", "address", "birthday", "salesmanId"));

    static void register(StubServer s) {
        s.post(API + "v1/user/register", UserEndpoints::register);
        s.post(API + "v1/user/login", UserEndpoints::login);
        s.post(API + "v1/user/logout", UserEndpoints::logout);
        s.get(API + "v1/user/info", r -> r.user().info);
        s.get(API + "v1/user/detail", UserEndpoints::detail);
        s.post(API + "v1/user/info", UserEndpoints::updateInfo);
        s.post(API + "v1/user/pwd/reset", UserEndpoints::resetPassword);
        s.post(API + "v1/user/cpwd", UserEndpoints::changePassword);
        s.get(API + "v1/user/contact/list", UserEndpoints::contacts);
        s.get(API + "v1/user/address/list", r -> r.user().addresses);
        s.get(API + "v1/user/address/get", r -> address(r.state, r.user(), r.queryInt("id")));
    }

    private static Object register(Request r) throws ApiError {
        Body b = r.body(Body.class);
        if (b.account == null || b.account.trim().isEmpty()) {
            throw new ApiError(ApiError.BAD_REQUEST, "missing account");
        }
        if (r.state.byAccount(b.account) != null) {
            throw new ApiError(ApiError.ACCOUNT_EXISTS, "account exists");
        }
        String password = Request.password(b.password);
        r.state.outbox.consume(b.account, Outbox.REGISTER, b.vCode);
        r.state.addUser(b.account.trim(), password, 0);
        return null;
    }

    private static Object login(Request r) throws ApiError {
        Body b = r.body(Body.class);
        User u = existing(r.state, b.account);
        if (!u.password.equals(Request.password(b.password))) {
            throw new ApiError(ApiError.WRONG_PASSWORD, "wrong password");
        }
        int isNew = u.loggedInOnce ? 0 : 1;
        u.loggedInOnce = true;
        return StubServer.map("uid", String.valueOf(u.uid()), "account", u.info.account,
                "token", r.state.newToken(u.uid()), "state", u.state, "role", u.info.role,
                "isNew", isNew, "salesmanMail", u.info.salesmanMail);
    }

    private static Object logout(Request r) throws ApiError {
        r.user();
        r.state.tokens.remove(r.header("v-token"));
        return null;
    }

    private static Object detail(Request r) throws ApiError {
        r.user();
        User u = r.state.users.get(r.queryLong("uid"));
        if (u == null) {
            throw new ApiError(ApiError.NO_SUCH_ACCOUNT, "no such user");
        }
        return u.info;
    }

    /** Body: a JSON object of the changed AccountInfo fields (numbers may come as strings). */
    private static Object updateInfo(Request r) throws ApiError {
        User u = r.user();
        JsonObject changes = r.json();
        JsonObject merged = r.state.gson.toJsonTree(u.info).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            if (!EDITABLE.contains(e.getKey())) {
                throw new ApiError(ApiError.BAD_REQUEST, "field " + e.getKey() + " can't be changed");
            }
            merged.add(e.getKey(), e.getValue());
        }
        Info info;
        try {
            info = r.state.gson.fromJson(merged, Info.class);
        } catch (JsonParseException | NumberFormatException e) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad value: " + e.getMessage());
        }
        if (changes.has("salesmanId")) {
            User salesman = r.state.users.get(info.salesmanId);
            if (salesman == null || salesman.info.role != 1) {
                throw new ApiError(ApiError.NO_SUCH_ACCOUNT, "no such salesman");
            }
            info.salesmanMail = salesman.info.account;
        }
        u.info = info;
        return null;
    }

    private static Object resetPassword(Request r) throws ApiError {
        Body b = r.body(Body.class);
        User u = existing(r.state, b.account);
        String password = Request.password(b.password);
        r.state.outbox.consume(b.account, Outbox.RESET_PASSWORD, b.vCode);
        u.password = password;
        return null;
    }

    private static Object changePassword(Request r) throws ApiError {
        User u = r.user();
        Body b = r.body(Body.class);
        if (!u.password.equals(Request.password(b.opwd))) {
            throw new ApiError(ApiError.WRONG_PASSWORD, "wrong password");
        }
        u.password = Request.password(b.npwd);
        return null;
    }

    /**
     * A customer's contact is their salesman; a salesman's contacts are their customers and the
     * other salesmen (ContactsActivity picks salesmen from them).
     */
    private static Object contacts(Request r) throws ApiError {
        User me = r.user();
        List<Info> list = new ArrayList<>();
        for (User u : r.state.users.values()) {
            if (u.uid() == me.info.salesmanId || (me.info.role == 1 && u.uid() != me.uid()
                    && (u.info.salesmanId == me.uid() || u.info.role == 1))) {
                list.add(u.info);
            }
        }
        return list;
    }

    /** The address with the id of the user or, for a salesman, of one of their customers; else 2. */
    static Address address(State state, User me, int id) throws ApiError {
        for (User u : state.users.values()) {
            if (u == me || (me.info.role == 1 && u.info.salesmanId == me.uid())) {
                for (Address a : u.addresses) {
                    if (a.id == id) {
                        return a;
                    }
                }
            }
        }
        throw new ApiError(ApiError.NOT_FOUND, "no such address");
    }

    /** Gives the address the next free id (ids are unique across users) and adds it to the user's. */
    static Address addAddress(State state, User u, Address a) {
        int max = 0;
        for (User other : state.users.values()) {
            for (Address b : other.addresses) {
                max = Math.max(max, b.id);
            }
        }
        a.id = max + 1;
        u.addresses.add(a);
        return a;
    }

    static User existing(State state, String account) throws ApiError {
        User u = state.byAccount(account);
        if (u == null) {
            throw new ApiError(ApiError.NO_SUCH_ACCOUNT, "no such account");
        }
        return u;
    }
}
