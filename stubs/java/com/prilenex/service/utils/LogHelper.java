/*
 * Stand-in for the light stick's BeatSync SDK (its logger): every line goes to android.util.Log.
 */
package com.prilenex.service.utils;

import android.util.Log;

public class LogHelper {
    /** toFile is accepted for the callers' sake; the stand-in writes to the Android log only. */
    public static void log(boolean toFile, String tag, String where, String msg) {
        Log.d(tag, where + " : " + msg);
    }
}
