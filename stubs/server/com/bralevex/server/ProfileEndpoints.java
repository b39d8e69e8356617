// Test/start stand-in for the app's backend (stubs/server): the webservice/user/UserApi endpoints of the profile screens.
package com.bralevex.server;

import com.bralevex.server.Model.Address;
import com.bralevex.server.Model.Info;
import com.bralevex.server.Model.User;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static com.bralevex.server.StubServer.API;

/**
 * Avatar upload, invitations, the admin's default password, the salesman and user lists, and
 * adding, changing and deleting delivery addresses (listing them is UserEndpoints'). The
 * invitations are kept here, per server, under the State lock as every request is.
 */
public final class ProfileEndpoints {
    /** BaseResponse.RESPONSE_INVITE_AUTHORIZATION_RESTRICTED: the caller may not do this. */
    public static final int NOT_ALLOWED = 901;
    /** The password v1/user/pwd/default gives an account. */
    public static final String DEFAULT_PASSWORD = "123456";

    private static final Map<State, ProfileEndpoints> BY_STATE = new WeakHashMap<>();

    /** An invited account: who invited it, whether it was to be told, the password it was given. */
    public static class Invitation {
        public String account;
        public long inviter;
        public boolean notify;
        public String password;
    }

    /** webservice/user/SalesmanListValue */
    static class Page {
        int currentPageNo, pageSize, totalPages, totalRecord;
        List<Info> data = new ArrayList<>();
    }

    /** webservice/user/GetUserListBody */
    static class UserListBody {
        int role;
        long sales;
    }

    public final List<Invitation> invitations = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int avatars;

    private ProfileEndpoints() {}

    /** This server's profile data; read and change it under the State lock (synchronized (state)). */
    public static ProfileEndpoints of(State state) {
        synchronized (BY_STATE) {
            return BY_STATE.computeIfAbsent(state, s -> new ProfileEndpoints());
        }
    }

    static void register(StubServer s) {
        s.post(API + "v1/user/avatar", r -> of(r.state).avatar(r));
        s.post(API + "v1/user/invite", r -> of(r.state).invite(r, false));
        s.post(API + "v1/user/invite2", r -> of(r.state).invite(r, true));
        s.post(API + "v1/user/pwd/default", ProfileEndpoints::defaultPassword);
        s.get(API + "v1/user/salesman/plist", ProfileEndpoints::salesmen);
        s.post(API + "v1/user/prop/plist", ProfileEndpoints::users);
        s.post(API + "v1/user/address/add", ProfileEndpoints::addAddress);
        s.post(API + "v1/user/address/update", ProfileEndpoints::updateAddress);
        s.post(API + "v1/user/address/delete", ProfileEndpoints::deleteAddress);
    }

    /** Multipart "file": kept under /files/ and made the user's avatar; answers AvatarResponseValue. */
    private Object avatar(Request r) throws ApiError {
        User me = r.user();
        byte[] image = firstPart(r);
        String name = "avatar-" + me.uid() + "-" + (++avatars) + ".jpg";
        r.state.files.put(name, image);
        me.info.avatar = r.state.abs("files/" + name);
        return StubServer.map("avatar", me.info.avatar);
    }

    /** The content of the first part of a multipart/form-data body; 1 when there is none. */
    private static byte[] firstPart(Request r) throws ApiError {
        String type = r.contentType();
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at >= 0) {
            String boundary = type.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
            String body = new String(r.bytes(), StandardCharsets.ISO_8859_1);
            int start = body.indexOf("--" + boundary);
            int headersEnd = start < 0 ? -1 : body.indexOf("\r\n\r\n", start);
            int end = headersEnd < 0 ? -1 : body.indexOf("\r\n--" + boundary, headersEnd);
            if (end > headersEnd + 4) {
                return Arrays.copyOfRange(r.bytes(), headersEnd + 4, end);
            }
        }
        throw new ApiError(ApiError.BAD_REQUEST, "missing file");
    }

    /**
     * ?account[&notify]: adds the account as a customer of the inviter (a salesman) or of the
     * inviter's salesman, with a generated password; 103 when it exists. invite2 (the password
     * comes back Base64-encoded) is for salesmen only: 901 for anyone else.
     */
    private Object invite(Request r, boolean withPassword) throws ApiError {
        User me = r.user();
        String account = r.queryRequired("account").trim();
        if (withPassword && me.info.role != 1) {
            throw new ApiError(NOT_ALLOWED, "only salesmen may invite with a password");
        }
        if (!account.contains("@")) {
            throw new ApiError(ApiError.BAD_REQUEST, "account is no e-mail address");
        }
        if (r.state.byAccount(account) != null) {
            throw new ApiError(ApiError.ACCOUNT_EXISTS, "account exists");
        }
        Invitation invitation = new Invitation();
        invitation.account = account;
        invitation.inviter = me.uid();
        invitation.notify = !withPassword || !"0".equals(r.query("notify"));
        invitation.password = String.format("%08d", random.nextInt(100_000_000));
        invitations.add(invitation);
        User invitee = r.state.addUser(account, invitation.password, 0);
        User salesman = me.info.role == 1 ? me : r.state.users.get(me.info.salesmanId);
        if (salesman != null) {
            invitee.info.salesmanId = salesman.uid();
            invitee.info.salesmanMail = salesman.info.account;
        }
        return withPassword ? StubServer.map("pwd", Base64.getEncoder()
                .encodeToString(invitation.password.getBytes(StandardCharsets.UTF_8))) : null;
    }

    /** ?account: an order admin gives the account DEFAULT_PASSWORD; 901 for anyone else. */
    private static Object defaultPassword(Request r) throws ApiError {
        User me = r.user();
        if (me.orderAdmin != 1) {
            throw new ApiError(NOT_ALLOWED, "only order admins may reset passwords");
        }
        UserEndpoints.existing(r.state, r.queryRequired("account")).password = DEFAULT_PASSWORD;
        return null;
    }

    /** ?pageNo&pageSize: every salesman, a page of them. */
    private static Object salesmen(Request r) throws ApiError {
        r.user();
        List<Info> all = new ArrayList<>();
        for (User u : r.state.users.values()) {
            if (u.info.role == 1) {
                all.add(u.info);
            }
        }
        return page(all, r.queryInt("pageNo"), r.queryInt("pageSize"));
    }

    /** ?pageNo&pageSize, body {role, sales}: the users of the role (of that salesman when sales > 0); salesmen only. */
    private static Object users(Request r) throws ApiError {
        User me = r.user();
        if (me.info.role != 1) {
            throw new ApiError(NOT_ALLOWED, "only salesmen may list users");
        }
        UserListBody filter = r.body(UserListBody.class);
        List<Info> all = new ArrayList<>();
        for (User u : r.state.users.values()) {
            if (u.info.role == filter.role && (filter.sales <= 0 || u.info.salesmanId == filter.sales)) {
                all.add(u.info);
            }
        }
        return page(all, r.queryInt("pageNo"), r.queryInt("pageSize"));
    }

    /** Page pageNo (from 1) of pageSize items. */
    private static Page page(List<Info> all, int pageNo, int pageSize) throws ApiError {
        if (pageNo < 1 || pageSize < 1) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad page");
        }
        Page page = new Page();
        page.currentPageNo = pageNo;
        page.pageSize = pageSize;
        page.totalRecord = all.size();
        page.totalPages = (all.size() + pageSize - 1) / pageSize;
        int from = Math.min(all.size(), (pageNo - 1) * pageSize);
        page.data.addAll(all.subList(from, Math.min(all.size(), from + pageSize)));
        return page;
    }

    /** Body DeliveryAddress (id ignored): name, phone, address and zip code are required. */
    private static Object addAddress(Request r) throws ApiError {
        User me = r.user();
        Address a = complete(r.body(Address.class));
        UserEndpoints.addAddress(r.state, me, a);
        return null;
    }

    /** Body DeliveryAddress: replaces the fields of the user's own address with that id. */
    private static Object updateAddress(Request r) throws ApiError {
        User me = r.user();
        Address changed = complete(r.body(Address.class));
        Address a = own(me, changed.id);
        a.name = changed.name;
        a.phone = changed.phone;
        a.address = changed.address;
        a.zipCode = changed.zipCode;
        a.company = changed.company;
        return null;
    }

    /** ?id: removes the user's own address. */
    private static Object deleteAddress(Request r) throws ApiError {
        User me = r.user();
        me.addresses.remove(own(me, r.queryInt("id")));
        return null;
    }

    private static Address complete(Address a) throws ApiError {
        for (String field : new String[]{a.name, a.phone, a.address, a.zipCode}) {
            if (field == null || field.trim().isEmpty()) {
                throw new ApiError(ApiError.BAD_REQUEST, "name, phone, address and zip code are required");
            }
        }
        return a;
    }

    private static Address own(User me, int id) throws ApiError {
        for (Address a : me.addresses) {
            if (a.id == id) {
                return a;
            }
        }
        throw new ApiError(ApiError.NOT_FOUND, "no such address");
    }
}
