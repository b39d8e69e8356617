/*
 * Shows a splash screen for one second, then opens MainActivity and finishes. When the app reports
 * it is logging out, it goes there at once instead. goToMain sets that flag, so a later splash
 * skips the delay.
 */
package com.bralevex.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.bralevex.app.session.AccountSession;

public class SplashActivity extends AppCompatActivity {

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!VenusApp.getInstance().isLoggingOut()) {
            setContentView(R.layout.activity_splash);

            // Load default dev options if any
            PreferenceManager.setDefaultValues(this, R.xml.pref_dev_options, false);

            handler.postDelayed(() -> goToMain(), 1000);

            VenusApp.getInstance().uploadCrashLogs();
        } else {
            goToMain();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending delayed goToMain so it cannot run after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the back key so the splash cannot be dismissed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void goToMain() {
        VenusApp.getInstance().setLoggingOut(true);

        // A session without an account is cleared before MainActivity starts.
        if (!AccountSession.INSTANCE.hasAccount()) {
            AccountSession.INSTANCE.clearAccount();
        }

        startActivity(new Intent(this, MainActivity.class));

        finish();
    }
}
