package com.bralevex.app.development;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.bralevex.app.R;

/**
 * Developer options (opened from AboutActivity): the default preferences of R.xml.pref_dev_options,
 * such as the image search server.
 */
public class DevOptionsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_dev_options);
    }
}
