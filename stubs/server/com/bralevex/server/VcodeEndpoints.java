// Test/start stand-in for the app's backend (stubs/server): webservice/vcode/VcodeApi endpoint.
package com.bralevex.server;

import static com.bralevex.server.StubServer.API;

/** GET v1/vcode/generate?account=&vType= : a fresh random code, "mailed" to the outbox. */
final class VcodeEndpoints {
    private VcodeEndpoints() {}

    static void register(StubServer s) {
        s.get(API + "v1/vcode/generate", VcodeEndpoints::generate);
    }

    private static Object generate(Request r) throws ApiError {
        String account = r.queryRequired("account").trim();
        int vType = r.queryInt("vType");
        if (vType == Outbox.REGISTER) {
            if (r.state.byAccount(account) != null) {
                throw new ApiError(ApiError.ACCOUNT_EXISTS, "account exists");
            }
        } else if (vType == Outbox.RESET_PASSWORD) {
            UserEndpoints.existing(r.state, account);
        } else {
            throw new ApiError(ApiError.BAD_REQUEST, "bad vType");
        }
        r.state.outbox.send(account, vType);
        return null;
    }
}
