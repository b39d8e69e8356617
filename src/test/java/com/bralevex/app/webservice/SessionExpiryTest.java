/*
 * Registers the test on the app's Otto bus and collects each SessionExpiredEvent posted. A call
 * made with a fresh token must post none. The same call made after the server expires that user's
 * tokens must post exactly one and still return a body.
 */
package com.bralevex.app.webservice;

import com.bralevex.app.ServerTestBase;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.BusProvider;
import com.bralevex.app.webservice.user.LoginResponseValue;
import com.squareup.otto.Subscribe;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class SessionExpiryTest extends ServerTestBase {
    private final List<SessionExpiredEvent> events = new ArrayList<>();

    /**
     * Otto finds this method when register(this) runs and calls it once for each event posted.
     */
    @Subscribe
    public void onSessionExpired(SessionExpiredEvent event) {
        events.add(event);
    }

    @Test
    public void expiredTokenPostsSessionExpiredEvent() throws Exception {
        long uid = server.addUser("expiry@example.com", "secret2", 0);
        // The session is built by hand from a server-issued token, with no login call.
        LoginResponseValue value = new LoginResponseValue();
        value.uid = String.valueOf(uid);
        value.account = "expiry@example.com";
        value.token = server.newToken(uid);
        AccountSession.INSTANCE.saveLoginInfo(value, "secret2");
        BusProvider.DEFAULT.getBus().register(this);
        try {
            // Code 0 and no event confirm that the session works before the tokens are expired.
            assertEquals(0, ApiClient.INSTANCE.getUserApi().getAccountInfo().execute().body().code);
            assertEquals(0, events.size());

            server.expireTokens(uid);
            // posted from the worker thread of the call, with the body still returned
            assertEquals(42, ApiClient.INSTANCE.getUserApi().getAccountInfo().execute().body().code);
            assertEquals(1, events.size());
        } finally {
            // Unregistering in finally keeps the bus from holding this test instance even when an
            // assert fails.
            BusProvider.DEFAULT.getBus().unregister(this);
        }
    }
}
