package com.prilenex.triples.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.prilenex.triples.PreferenceManager;

import java.util.Locale;

/** The UI language ("ko", "ja" or "en"), kept under "SHARED_LANGUAGE" and applied as the locale. */
public class LanguageUtil {
    private static final String KEY_LANGUAGE = "SHARED_LANGUAGE";
    private final Context context;

    public LanguageUtil(Context context) {
        this.context = context;
    }

    /** The stored language, or the system's when none is stored. */
    public String getLanguage() {
        String language = PreferenceManager.getString(context, KEY_LANGUAGE);
        // An empty stored value means no choice yet.
        return language.isEmpty() ? Locale.getDefault().getLanguage() : language;
    }

    public void setLanguage(String language) {
        PreferenceManager.setString(context, KEY_LANGUAGE, language);
        // Storing "" clears the choice and keeps the current locale.
        if (language.isEmpty()) return;
        Locale locale = new Locale(language);
        // Also the process default, so Locale.getDefault() follows the chosen language.
        Locale.setDefault(locale);
        // A copy, so the resources' configuration changes only through updateConfiguration.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Affects this context's resources from now on; views already built keep their text.
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
}
