package com.prilenex.triples.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/** Facts about the installed app. */
public class AppInfoUtil {

    /** The versionName of the manifest, "" if it cannot be read. */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 suffice for versionName, which is null when the manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
