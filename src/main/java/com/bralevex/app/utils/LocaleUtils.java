package com.bralevex.app.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** Contexts whose resources use a chosen locale, and the locale sent to the server. */
public final class LocaleUtils {
    private LocaleUtils() {
    }

    public static Context wrap(Context base, Locale locale) {
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }

    public static Context createLocaleContext(Context base, Locale locale) {
        return wrap(base, locale);
    }

    public static Context setLocale(Context base, Locale locale) {
        return wrap(base, locale);
    }

    public static Context applyLanguage(Context base, Locale locale) {
        return wrap(base, locale);
    }

    /** The language tag of the context's current locale, e.g. "zh-CN" or "en". */
    public static String getLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }
}
