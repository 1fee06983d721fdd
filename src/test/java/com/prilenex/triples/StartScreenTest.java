/*
 * Resolves the app's launcher activity through the package manager after the host setup, builds
 * it, and lets startup work run. It then prints the visible texts of its window and saves a
 * picture. Finally it checks that a Google option and the sign-out icon are on screen and that no
 * Email or Guest option is.
 */
package com.prilenex.triples;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Starts the app the way its host does: the launcher activity named by the manifest, with the API server
 * replacement running. Prints the texts of the screen and writes target/start-screen.png (README "Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {
    @Test
    public void launcherShowsTheSignInScreen() throws Exception {
        TestSupport.startHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; if the manifest named no launcher activity the list would
        // be empty and this would throw IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() runs create, start, resume and makes the activity visible, so its window has a
        // view tree to read and draw.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Runs work posted to the main looper during startup, including delayed tasks up to 500
        // ms, before the screen is read.
        TestSupport.idleFor(500);

        List<String> texts = TestSupport.texts(activity.getWindow().getDecorView());
        System.out.println("Screen of " + info.activityInfo.name + ":");
        for (String text : texts) System.out.println("  " + text);
        TestSupport.savePng(activity, "target/start-screen.png");
        System.out.println("Picture: target/start-screen.png");

        // The whole text list is the failure message, so a failed check shows every text found.
        assertTrue(texts.toString(), texts.contains("Google"));
        assertFalse(texts.toString(), texts.contains("Email") || texts.contains("Guest"));
        assertTrue(activity.findViewById(R.id.image_view_sign_out).isShown());
    }
}
