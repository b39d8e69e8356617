// Stand-in for Android-Image-Cropper (not served by Maven Central): only the members this app calls.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a screen its resources in a chosen language.
 */
public final class LocaleHelper {

    private LocaleHelper() {
    }

    /** A context whose resources use language ("en", "zh-CN" or "zh_CN"). */
    public static Context wrap(Context context, String language) {
        Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
