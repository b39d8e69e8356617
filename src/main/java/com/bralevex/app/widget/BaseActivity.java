package com.bralevex.app.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.bralevex.app.R;
import com.bralevex.app.profile.UpdateService;
import com.bralevex.app.utils.LocaleUtils;
import com.bralevex.app.utils.SettingsUtils;
import com.bralevex.app.webservice.update.VersionInfo;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of the app's screens: applies the language chosen in the settings (index 0 follows the
 * system) and the Calligraphy font wrapper. While a screen is in front it receives UpdateService's
 * "check_new_version_complete" broadcast: it calls onVersionCheckFinished and, when a newer version
 * exists, offers to download it.
 */
public class BaseActivity extends AppCompatActivity {

    private final BroadcastReceiver versionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onVersionCheckFinished();
            VersionInfo info = intent.getParcelableExtra("new_version_info");
            if (intent.getBooleanExtra("has_new_version", false) && info != null) {
                showNewVersionDialog(info);
            }
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        int languageIndex = SettingsUtils.getSettings(base).getInt("language", 0);
        if (languageIndex > 0) {
            Context context = LocaleUtils.createLocaleContext(base, SettingsUtils.languages.get(languageIndex));
            super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
        } else {
            super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(versionReceiver, new IntentFilter("check_new_version_complete"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(versionReceiver);
        super.onPause();
    }

    /** Called when a version check started by this app has finished, whatever its result. */
    protected void onVersionCheckFinished() {
    }

    private void showNewVersionDialog(VersionInfo info) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.new_version_found, info.versionName))
                .setMessage(info.description)
                .setPositiveButton(R.string.alert_yes, (dialog, which) -> {
                    Intent intent = new Intent(this, UpdateService.class);
                    intent.setAction("download_apk");
                    intent.putExtra("new_version_info", info);
                    startService(intent);
                })
                .setNegativeButton(R.string.alert_no, null)
                .show();
    }
}
