/*
 * Logs in against the test server with a wrong and then a right password, and stores the returned
 * session. It then checks that a call needing that session succeeds.
 */
package com.bralevex.app.webservice;

import android.util.Base64;

import com.bralevex.app.ServerTestBase;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.webservice.user.AccountInfo;
import com.bralevex.app.webservice.user.LoginBody;
import com.bralevex.app.webservice.user.LoginResponseValue;

import org.junit.Test;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends ServerTestBase {

    private static LoginBody body(String account, String password) {
        // The password goes over the wire as Base64 with no line break: "secret1" becomes
        // c2VjcmV0MQ==.
        return new LoginBody(account, Base64.encodeToString(password.getBytes(), Base64.NO_WRAP));
    }

    @Test
    public void loginStoresTheSessionThatLaterCallsCarry() throws Exception {
        long uid = server.addUser("login@example.com", "secret1", 0);

        Response<BaseResponse<LoginResponseValue>> wrong =
                ApiClient.INSTANCE.getUserApi().login(body("login@example.com", "nope")).execute();
        // A wrong password still gets an HTTP success. The failure is only in the body's own
        // status.
        assertTrue(wrong.isSuccessful());
        assertFalse(wrong.body().isSuccessful());

        Response<BaseResponse<LoginResponseValue>> right =
                ApiClient.INSTANCE.getUserApi().login(body("login@example.com", "secret1")).execute();
        assertTrue(right.body().isSuccessful());
        // The session is filled from the login value here, and the checks below read uid and token
        // back from it.
        AccountSession.INSTANCE.saveLoginInfo(right.body().value, "secret1");

        assertTrue(AccountSession.INSTANCE.hasAccount());
        assertEquals(uid, AccountSession.INSTANCE.getUid());
        assertEquals(right.body().value.token, AccountSession.INSTANCE.getToken());
        // the interceptor now sends uid and v-token: the session-only endpoint answers
        BaseResponse<AccountInfo> info = ApiClient.INSTANCE.getUserApi().getAccountInfo().execute().body();
        assertTrue(info.isSuccessful());
        assertEquals("login@example.com", info.value.email);
    }
}
