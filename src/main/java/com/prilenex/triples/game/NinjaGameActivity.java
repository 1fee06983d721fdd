/*
 * Hosts the game screen: onCreate drops the title bar, locks landscape orientation and sets the
 * content layout, while the other lifecycle callbacks only log before calling through to the
 * superclass.
 */
package com.prilenex.triples.game;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.prilenex.service.utils.LogHelper;

public class NinjaGameActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Back ends this activity directly with finish instead of using the default back handling.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first; the window feature must then be requested before
        // setContentView adds content, or the request is rejected.
        super.onCreate(savedInstanceState);
        // Remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Force the screen into landscape mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Set the view to our activity
        setContentView(2131492897);
    }

    @Override
    protected void onDestroy() {
        // Each lifecycle callback logs its own name with the first flag false before delegating to
        // the superclass.
        LogHelper.log(false, "NinjaGameActivity","ACTIVITY","onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        LogHelper.log(false, "NinjaGameActivity","ACTIVITY","onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        LogHelper.log(false, "NinjaGameActivity","ACTIVITY","onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        LogHelper.log(false, "NinjaGameActivity","ACTIVITY","onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        LogHelper.log(false, "NinjaGameActivity","ACTIVITY","onStop");
        super.onStop();
    }
}
