// Test/start stand-in for the app's backend (stubs/server): the records the stub server keeps in memory.
package com.bralevex.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Server-side records. Fields sent to the app carry the app's Gson names (webservice models). */
public final class Model {
    private Model() {}

    /** Profile, sent as webservice/user/AccountInfo. */
    public static class Info {
        public long uid;
        public String account, phone, email, nick;
        public int gender;
        public String avatar, company, name, country, province, city, county, address;
        public long birthday;
        public int role;                 // 0 customer, 1 salesman
        public long salesmanId;
        public String salesmanMail;      // account of the salesman
    }

    /** A user: profile plus what only the server knows. Mutate from tests between calls only. */
    public static class User {
        public Info info = new Info();
        public String password;          // plain text; the app sends it Base64-encoded
        public int state;                // LoginResponseValue.state
        public int orderAdmin, salesPermission, warehouseManager;   // 0/1 answers of the v2 checks
        public boolean loggedInOnce;     // drives LoginResponseValue.isNew
        public boolean chatImported;
        public long chatUpdateTime;
        public Set<Long> favorites = new LinkedHashSet<>();
        public List<Address> addresses = new ArrayList<>();

        public long uid() {
            return info.uid;
        }
    }

    /** webservice/user/DeliveryAddress; ids are unique across users. */
    public static class Address {
        public int id;
        public String name, phone, address, zipCode, company;
    }

    public static class Token {
        public final long uid;
        public long expiresAt;

        Token(long uid, long expiresAt) {
            this.uid = uid;
            this.expiresAt = expiresAt;
        }
    }

    /** webservice/feed/FeedCategory */
    public static class Category {
        public int id;
        public String title;
    }

    /** webservice/feed/Feed, plus categoryId (an extra field the app ignores). */
    public static class Feed implements Cloneable {
        public long fid;
        public int categoryId;
        public String title, picUrl;
        public List<String> picUrls;
        public String category, size;
        public float score;
        public String code, technique, composition;
        public boolean favorited;
        public long modifyTime, createTime;
        public boolean hasError;

        /** A copy carrying the favourite flag of one viewer. */
        public Feed forViewer(User viewer) {
            try {
                Feed copy = (Feed) clone();
                copy.favorited = viewer != null && viewer.favorites.contains(fid);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** webservice/poster/Poster */
    public static class Poster {
        public long fid;
        public String code;
        public long createTime;
        public String title, picUrl;
    }

    /** webservice/update/VersionInfo */
    public static class Version {
        public int versionCode;
        public String versionName, description, url;
    }
}
