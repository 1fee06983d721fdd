/*
 * Stand-in for Google's OSS-licences screen (play-services-oss-licenses is not served by a registry): lists
 * the open-source libraries the app ships, one "name — licence" line each, from the asset
 * third_party_licenses.txt.
 */
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OssLicensesMenuActivity extends AppCompatActivity {
    private static final String LICENSES_FILE = "third_party_licenses.txt";
    private static String activityTitle;

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null) setTitle(activityTitle);
        List<String> libraries = new ArrayList<>();
        // Reads the list from an asset, unlike the library's screen, which reads the resources its
        // licences plugin generates.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(getAssets().open(LICENSES_FILE), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) libraries.add(line);
            }
        } catch (IOException e) {
            Log.e("OssLicensesMenuActivity", "cannot read " + LICENSES_FILE, e);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, libraries));
        setContentView(listView);
    }
}
