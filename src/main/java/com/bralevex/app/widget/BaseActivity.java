package com.bralevex.app.widget;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.bralevex.app.utils.LocaleUtils;
import com.bralevex.app.utils.SettingsUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of the app's screens: applies the language chosen in the settings (index 0 follows the
 * system) and the Calligraphy font wrapper.
 */
public class BaseActivity extends AppCompatActivity {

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
}
