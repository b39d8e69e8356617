// Test/start stand-in for the app's backend (stubs/server): its in-memory state and the seed loader.
package com.bralevex.server;

import com.bralevex.server.Model.Category;
import com.bralevex.server.Model.Feed;
import com.bralevex.server.Model.Poster;
import com.bralevex.server.Model.Token;
import com.bralevex.server.Model.User;
import com.bralevex.server.Model.Version;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the server knows. Requests run one at a time under this object's lock (see StubServer);
 * ids count up: uids from 10001, new feed ids after the largest seeded one.
 */
public class State {
    public static final long TOKEN_TTL_MILLIS = 30L * 24 * 3600 * 1000;
    /** Key of the chat user signatures (ChatUser.usersig); public so an IM stand-in can check them. */
    public static final String CHAT_SIG_KEY = "stub-server-chat-key";

    public final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    public final String root;                                    // http://127.0.0.1:PORT/
    public final Outbox outbox = new Outbox();
    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<String, Token> tokens = new HashMap<>();
    public final List<Category> categories = new ArrayList<>();
    public final Map<Long, Feed> feeds = new LinkedHashMap<>();
    public final List<Poster> posters = new ArrayList<>();
    public final OrderV2Endpoints.Orders ordersV2 = new OrderV2Endpoints.Orders();
    public final FeedData feedData = new FeedData();             // error reports, carts
    public final OrderV1Endpoints.Orders ordersV1 = new OrderV1Endpoints.Orders();
    public final Map<String, byte[]> files = new HashMap<>();   // served under /files/
    public Version version;
    private long nextUid = 10001;
    private final SecureRandom random = new SecureRandom();

    State(String root) {
        this.root = root;
    }

    // ---- users and sessions ----

    public User addUser(String account, String password, int role) {
        User u = new User();
        u.info.uid = nextUid++;
        u.info.account = account;
        u.info.email = account;
        u.info.role = role;
        u.password = password;
        users.put(u.uid(), u);
        return u;
    }

    public User byAccount(String account) {
        for (User u : users.values()) {
            if (u.info.account.equalsIgnoreCase(account == null ? "" : account.trim())) {
                return u;
            }
        }
        return null;
    }

    public String newToken(long uid) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), new Token(uid, System.currentTimeMillis() + TOKEN_TTL_MILLIS));
        return token.toString();
    }

    public void expireTokens(long uid) {
        for (Token t : tokens.values()) {
            if (t.uid == uid) {
                t.expiresAt = 0;
            }
        }
    }

    public void dropTokens(long uid) {
        for (Iterator<Token> it = tokens.values().iterator(); it.hasNext(); ) {
            if (it.next().uid == uid) {
                it.remove();
            }
        }
    }

    /** The user of the uid / v-token headers; 43 when they name no live session, 42 when it ran out. */
    public User session(String uid, String token) throws ApiError {
        Token t = token == null ? null : tokens.get(token);
        if (t == null || uid == null || !uid.trim().equals(String.valueOf(t.uid)) || !users.containsKey(t.uid)) {
            throw new ApiError(ApiError.TOKEN_INVALID, "token invalid");
        }
        if (System.currentTimeMillis() > t.expiresAt) {
            throw new ApiError(ApiError.TOKEN_EXPIRED, "token expired");
        }
        return users.get(t.uid);
    }

    /** ChatUser.usersig: Base64url(HMAC-SHA256(CHAT_SIG_KEY, "uid:account")). */
    public String userSig(User u) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(CHAT_SIG_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sig = mac.doFinal((u.uid() + ":" + u.info.account).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(sig);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- files ----

    /** Absolute URL of a path under the server root ("files/x.png" -> http://127.0.0.1:PORT/files/x.png). */
    public String abs(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        if (path.startsWith("files/") && path.endsWith(".png") && !files.containsKey(path.substring(6))) {
            files.put(path.substring(6), placeholderPng(path));
        }
        return root + path;
    }

    /** A plain one-colour PNG, the colour taken from the name, for seeded pictures. */
    static byte[] placeholderPng(String name) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- seed ----

    /** Reads seed.json: users (password in plain text, salesman by account), categories, feeds, posters, version. */
    void loadSeed(Reader reader) {
        JsonObject seed = gson.fromJson(reader, JsonObject.class);
        List<User> seedUsers = gson.fromJson(seed.get("users"), new TypeToken<List<User>>() {}.getType());
        for (User u : seedUsers) {
            u.info.uid = nextUid++;
            if (u.info.email == null) {
                u.info.email = u.info.account;
            }
            users.put(u.uid(), u);
        }
        for (User u : users.values()) {
            User salesman = u.info.salesmanMail == null ? null : byAccount(u.info.salesmanMail);
            u.info.salesmanId = salesman == null ? 0 : salesman.uid();
        }
        categories.addAll(gson.fromJson(seed.get("categories"), new TypeToken<List<Category>>() {}.getType()));
        List<Feed> seedFeeds = gson.fromJson(seed.get("feeds"), new TypeToken<List<Feed>>() {}.getType());
        for (Feed f : seedFeeds) {
            addFeed(f);
        }
        List<Poster> seedPosters = gson.fromJson(seed.get("posters"), new TypeToken<List<Poster>>() {}.getType());
        for (Poster p : seedPosters) {
            p.picUrl = abs(p.picUrl);
            posters.add(p);
        }
        version = gson.fromJson(seed.get("version"), Version.class);
        if (version != null) {
            version.url = abs(version.url);
        }
    }

    /** Adds a feed (fid 0 gets the next free id); fills category title, absolute picture URLs, picUrl. */
    public Feed addFeed(Feed f) {
        if (f.fid == 0) {
            long max = 0;
            for (long fid : feeds.keySet()) {
                max = Math.max(max, fid);
            }
            f.fid = max + 1;
        }
        for (Category c : categories) {
            if (c.id == f.categoryId) {
                f.category = c.title;
            }
        }
        List<String> urls = new ArrayList<>();
        if (f.picUrls != null) {
            for (String p : f.picUrls) {
                urls.add(abs(p));
            }
        }
        f.picUrls = urls;
        f.picUrl = urls.isEmpty() ? abs(f.picUrl) : urls.get(0);
        if (f.modifyTime == 0) {
            f.modifyTime = f.createTime;
        }
        feeds.put(f.fid, f);
        return f;
    }
}
