// Test/start stand-in for the app's backend (stubs/server): the verify-code mails it "sends".
package com.bralevex.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/** Every verify code the server generated, newest last; tests read the codes from here. */
public class Outbox {
    public static final int RESET_PASSWORD = 0;   // webservice/vcode/VcodeType values
    public static final int REGISTER = 1;
    public static final long CODE_TTL_MILLIS = 10 * 60 * 1000L;

    public static class Mail {
        public final String account;
        public final int vType;
        public final String code;
        public final long sentAt;
        long expiresAt;
        boolean used;

        Mail(String account, int vType, String code, long sentAt) {
            this.account = account;
            this.vType = vType;
            this.code = code;
            this.sentAt = sentAt;
            this.expiresAt = sentAt + CODE_TTL_MILLIS;
        }
    }

    private final List<Mail> mails = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public synchronized List<Mail> mails() {
        return new ArrayList<>(mails);
    }

    /** The last code sent to the account (any type), or null. */
    public synchronized String lastCode(String account) {
        Mail m = last(account, -1);
        return m == null ? null : m.code;
    }

    public synchronized String lastCode(String account, int vType) {
        Mail m = last(account, vType);
        return m == null ? null : m.code;
    }

    /** Lets every code sent to the account run out (the next use answers 601). */
    public synchronized void expire(String account) {
        for (Mail m : mails) {
            if (m.account.equalsIgnoreCase(account)) {
                m.expiresAt = 0;
            }
        }
    }

    synchronized Mail send(String account, int vType) {
        Mail m = new Mail(account, vType, String.format("%06d", random.nextInt(1_000_000)), System.currentTimeMillis());
        mails.add(m);
        return m;
    }

    /** Uses up the latest code of this account and type; only that one is valid. */
    synchronized void consume(String account, int vType, String code) throws ApiError {
        Mail m = last(account, vType);
        if (m == null || m.used || code == null || !m.code.equals(code.trim())) {
            throw new ApiError(ApiError.VCODE_INVALID, "invalid verify code");
        }
        if (System.currentTimeMillis() > m.expiresAt) {
            throw new ApiError(ApiError.VCODE_EXPIRED, "verify code expired");
        }
        m.used = true;
    }

    private Mail last(String account, int vType) {
        for (int i = mails.size() - 1; i >= 0; i--) {
            Mail m = mails.get(i);
            if (m.account.equalsIgnoreCase(account) && (vType < 0 || m.vType == vType)) {
                return m;
            }
        }
        return null;
    }
}
