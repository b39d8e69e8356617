/*
 * Robolectric tests that drive the account screens end to end against the base class's test
 * server, then check the visible outcome and the session or server state behind it. guestToLogin
 * reaches Login from the Order tab's need-login dialog, and logIn completes a sign-in from there.
 * Each test follows the started screens with next(...). Shared state sits in
 * AccountSession.INSTANCE, ChatManager.INSTANCE, ContactCache.INSTANCE and the server's outbox and
 * token map, so checks come after waitFor rather than straight after a click. The per-user
 * database test needs startWorkDone before every logout.
 */
package com.bralevex.app.start;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.VenusApp;
import com.bralevex.app.database.SearchHistoryTable;
import com.bralevex.app.login.ForgetPasswordActivity;
import com.bralevex.app.login.LoginActivity;
import com.bralevex.app.login.RegisterActivity;
import com.bralevex.app.login.RegisterEmailActivity;
import com.bralevex.app.login.ResetPasswordActivity;
import com.bralevex.app.message.ContactCache;
import com.bralevex.app.profile.SettingsActivity;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.session.SessionService;
import com.bralevex.chat.ChatManager;
import com.bralevex.server.Outbox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register, reset the password, log out, be signed out, per-user data, the Android account. */
public class AccountJobsTest extends StartTestBase {

    /** Main as guest › Order tab › need-login › Yes › Login. */
    private LoginActivity guestToLogin() {
        MainActivity main = startApp();
        click(main, R.id.tab_bar_order);
        // A guest's switch to the Order tab raises the need-login dialog; its positive button is
        // what starts Login.
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);
        return next(LoginActivity.class);
    }

    /** Types the account and password on Login and signs in; returns the Main screen it opens. */
    private static MainActivity logIn(LoginActivity login, String email, String password) {
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.btn_email_sign_in);
        // Waiting for Login to finish comes first, because Main is only started once the sign-in
        // reply has been handled.
        waitFor(login::isFinishing);
        return next(MainActivity.class);
    }

    @Test
    public void logInWithEmailAndPassword() {
        // The server's uid is read up front so the session's uid can be compared with it after the
        // good sign-in.
        long uid = server.user("customer@example.com").uid();
        LoginActivity login = guestToLogin();
        type(login, R.id.email, "customer@example.com");
        type(login, R.id.password, "wrong-password");
        click(login, R.id.btn_email_sign_in);
        // A wrong password must only show the login_fail toast and leave no account in the
        // session, so the same screen can be retried.
        waitFor(() -> app.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AccountSession.INSTANCE.hasAccount());

        // Only the password is retyped; the email typed for the failed attempt is still in its
        // field.
        type(login, R.id.password, "customer123");
        click(login, R.id.btn_email_sign_in);
        waitFor(login::isFinishing);
        assertEquals(uid, AccountSession.INSTANCE.getUid());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The default of true makes this pass only when Login explicitly sends false, not when the
        // extra is missing.
        assertFalse(main.getBooleanExtra("update_user_info", true));
    }

    @Test
    public void registerWithAnEmailedCodeAndLandSignedIn() {
        LoginActivity login = guestToLogin();
        clickText(login, R.string.label_register);
        RegisterEmailActivity emailStep = next(RegisterEmailActivity.class);
        type(emailStep, R.id.email, "fresh@example.com");
        click(emailStep, R.id.next_button);
        waitFor(emailStep::isFinishing);
        // The first code is kept so the resend step can be recognised by the outbox holding a
        // different code.
        String firstCode = server.outbox().lastCode("fresh@example.com", Outbox.REGISTER);

        RegisterActivity register = next(RegisterActivity.class);
        // Advances the main looper by 60 seconds of simulated time, so anything it had scheduled
        // within that span has run before resend is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        click(register, R.id.resend_button);
        // Once the newer code arrives it is the one typed, so the test shows the resent code is
        // accepted.
        waitFor(() -> !firstCode.equals(server.outbox().lastCode("fresh@example.com", Outbox.REGISTER)));
        type(register, R.id.vcode, server.outbox().lastCode("fresh@example.com", Outbox.REGISTER));
        type(register, R.id.password, "fresh-pass");
        type(register, R.id.repeat_password, "fresh-pass");
        click(register, R.id.confirm_button);
        waitFor(register::isFinishing);

        // Reading the stored password back proves the register step, not just the email step,
        // reached the server.
        assertEquals("fresh-pass", server.user("fresh@example.com").password);
        assertEquals(server.user("fresh@example.com").uid(), AccountSession.INSTANCE.getUid());
        next(MainActivity.class);
    }

    @Test
    public void resetAForgottenPasswordWithAnEmailedCode() {
        // A user of its own keeps this test from changing the seeded users' passwords.
        server.addUser("forgetful@example.com", "old-pass", 0);
        LoginActivity login = guestToLogin();
        clickText(login, R.string.label_forget_password);
        ForgetPasswordActivity forget = next(ForgetPasswordActivity.class);
        type(forget, R.id.email, "forgetful@example.com");
        click(forget, R.id.next_button);
        waitFor(forget::isFinishing);

        ResetPasswordActivity reset = next(ResetPasswordActivity.class);
        // The code is looked up under the RESET_PASSWORD kind, separately from registration codes
        // for the same address.
        type(reset, R.id.vcode, server.outbox().lastCode("forgetful@example.com", Outbox.RESET_PASSWORD));
        type(reset, R.id.new_password, "new-pass");
        type(reset, R.id.confirm_password, "new-pass");
        click(reset, R.id.confirm_button);
        waitFor(reset::isFinishing);
        assertEquals(app.getString(R.string.reset_password_succeeded), ShadowToast.getTextOfLatestToast());
        assertEquals("new-pass", server.user("forgetful@example.com").password);
    }

    @Test
    public void logOutFromSettingsEndsTheSessionAndOpensLogin() {
        long uid = signIn("customer@example.com");
        String token = AccountSession.INSTANCE.getToken();
        MainActivity main = startApp();
        // The chat login is awaited first, so the later -1 shows logout cleared it rather than
        // that it never happened.
        waitFor(() -> ChatManager.INSTANCE.getLoginUserId() == uid);
        click(main, R.id.tab_bar_profile);
        click(main, R.id.settings);
        SettingsActivity settings = next(SettingsActivity.class);
        click(settings, R.id.logout_btn);
        assertEquals(app.getString(R.string.logout_confirm), dialogMessage(dialog()));
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> !AccountSession.INSTANCE.hasAccount());
        next(LoginActivity.class);
        // The token map is read while holding server.state()'s lock so the check doesn't race the
        // server's own updates to it.
        synchronized (server.state()) {
            assertFalse(server.state().tokens.containsKey(token));
        }
        // Idling the main looper lets queued callbacks run before the chat user id is checked; -1
        // means no chat user is signed in.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, ChatManager.INSTANCE.getLoginUserId());
    }

    @Test
    public void expiredTokenSignsTheUserOutToLogin() {
        long uid = server.addUser("expired@example.com", "expired1", 0);
        signIn("expired@example.com");
        // Invalidating the user's tokens on the server makes the app's start requests fail, which
        // must drop the session and open Login.
        server.expireTokens(uid);
        startApp();
        waitFor(() -> !AccountSession.INSTANCE.hasAccount());
        next(LoginActivity.class);
    }

    @Test
    public void eachUserKeepsLocalDataInTheirOwnDatabase() throws Exception {
        long customer = server.user("customer@example.com").uid();
        long sales = server.user("sales@example.com").uid();
        logIn(guestToLogin(), "customer@example.com", "customer123");
        // Start-up work for the customer must be done before any local write, so the row lands in
        // the customer's database.
        startWorkDone(customer, sales);
        ContentValues search = new ContentValues();
        search.put("search_string", "silk");
        search.put("search_time", 1L);
        // One search row written while the customer is signed in; its count is the marker for
        // which database is open.
        app.getContentResolver().insert(SearchHistoryTable.uri, search);

        VenusApp.getInstance().logout();
        logIn(next(LoginActivity.class), "sales@example.com", "sales123");
        startWorkDone(sales, customer);
        // The salesman sees none of the customer's rows, so his data lives apart.
        assertEquals(0, searchHistoryCount());

        VenusApp.getInstance().logout();
        logIn(next(LoginActivity.class), "customer@example.com", "customer123");
        // Back as the customer the single row is there again, so his database survived the other
        // session.
        assertEquals(1, searchHistoryCount());
        // Databases are named after the uid, e.g. uid 42 gives 42.db.
        assertTrue(app.getDatabasePath(customer + ".db").exists());
        assertTrue(app.getDatabasePath(sales + ".db").exists());
    }

    /**
     * Waits for the start's own work on the user's database (the contacts reply, and the sweep of
     * pending messages that a chat sign-in runs on ChatManager's executor): one landing after a
     * logout would reopen the provider for nobody (-1.db), which the next login's "init" keeps.
     */
    private static void startWorkDone(long uid, long contact) throws InterruptedException {
        // The other user showing up in ContactCache marks the contacts reply as handled; the chat
        // check makes sure the sign-in is for this uid.
        waitFor(() -> ContactCache.INSTANCE.findAccount(contact) != null && ChatManager.INSTANCE.getLoginUserId() == uid);
        shadowOf(Looper.getMainLooper()).idle();   // the chat sign-in's callback queues the sweep
        Thread.sleep(200);                          // a single query on an idle executor
    }

    private int searchHistoryCount() {
        // A null projection and selection count every row; try-with-resources closes the cursor.
        try (Cursor cursor = app.getContentResolver().query(SearchHistoryTable.uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void loginIsHeldAsAnAndroidAccountServedByTheAuthenticator() throws Exception {
        signIn("customer@example.com");
        // Signing in must register exactly one account of type "com.bralevex.app", named by the
        // email.
        Account[] accounts = AccountManager.get(app).getAccountsByType("com.bralevex.app");
        assertEquals(1, accounts.length);
        assertEquals("customer@example.com", accounts[0].name);

        // The authenticator's binder checks the caller for ACCOUNT_MANAGER before serving
        // getAuthToken, so the permission is granted first.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCOUNT_MANAGER);
        // Binding with ACTION_AUTHENTICATOR_INTENT returns the binder the Android account system
        // would use for this authenticator.
        IBinder binder = Robolectric.buildService(SessionService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        // A one-slot array lets the anonymous response hand its Bundle out; it is read right after
        // getAuthToken returns, so the reply must arrive within that call.
        Bundle[] result = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(binder).getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
            }
        }, accounts[0], "", new Bundle());
        assertEquals(AccountSession.INSTANCE.getToken(), result[0].getString(AccountManager.KEY_AUTHTOKEN));
    }
}
