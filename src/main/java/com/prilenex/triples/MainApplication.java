package com.prilenex.triples;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.classmodels.DataManagement;
import com.prilenex.triples.classmodels.ThemeData;
import com.prilenex.triples.viewmodels.ApiViewModel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The application: holds the process-wide data, the BeatSync service manager (created by
 * MainActivity) and the API view model, and loads the theme from the asset theme.json at start.
 */
public class MainApplication extends Application {
    public static DataManagement dataManagement;
    public static BeatSyncServiceManager beatSyncServiceManager;
    public static ApiViewModel apiViewModel;
    /** The application context, for the requests of ApiViewModel. */
    public static Context appContext;

    public enum checkPermissionType { REQUIRED, REALSYNC, OPTIONAL }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        dataManagement = new DataManagement();
        // UTF-8 is stated outright so the theme does not depend on the platform's default charset.
        // The try-with-resources closes the asset stream even when parsing throws.
        try (Reader reader = new InputStreamReader(getAssets().open("theme.json"), StandardCharsets.UTF_8)) {
            dataManagement.setThemeData(new Gson().fromJson(reader, ThemeData.class));
        } catch (IOException e) {
            LogHelper.log(false, "MainApplication", "onCreate", "theme not loaded : " + e);
        }
    }
}
