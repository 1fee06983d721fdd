package com.prilenex.triples;

import android.content.Context;

/** The app's string settings (SharedPreferences). */
public class PreferenceManager {
    private static final String PREFERENCES_NAME = "triples_preferences";

    public static void setString(Context context, String key, String value) {
        // apply() writes to disk in the background, but a getString right after already sees the
        // new value.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** The value under key, "" when there is none. */
    public static String getString(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
