/*
 * Wraps one non-cancelable dialog with a transparent background and a spinner over the given
 * activity. show and hide check the showing state first, so repeated calls are harmless.
 */
package com.prilenex.triples.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/** A modal busy indicator over an activity. */
public class ProgressBarUtil {
    private final Activity activity;
    private final Dialog dialog;

    public ProgressBarUtil(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        // Back and outside touches cannot close it; only hide does.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void show() {
        // Skipped while the activity is finishing, where attaching a new window can fail.
        if (!activity.isFinishing() && !dialog.isShowing()) dialog.show();
    }

    public void hide() {
        if (dialog.isShowing()) dialog.dismiss();
    }
}
