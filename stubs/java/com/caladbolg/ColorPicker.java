/*
 * Stand-in for the Caladbolg colour picker (the library is not served by a registry): a dialog with red,
 * green, blue and alpha bars and a swatch. OK hands the colour and alpha to the target fragment's
 * ColorPickerCallback.onPickColor, Cancel (or back) calls its onCancel.
 */
package com.caladbolg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class ColorPicker extends DialogFragment {
    private static final String KEY_COLOR = "color";
    private static final String[] LABELS = {"A", "R", "G", "B"};

    public interface ColorPickerCallback {
        void onPickColor(int color, int alpha);

        void onCancel();
    }

    private int color = Color.WHITE;
    // Alpha, red, green, blue, as the bars show them.
    private final SeekBar[] bars = new SeekBar[4];

    public static ColorPicker newInstance(Fragment target, int color) {
        ColorPicker picker = new ColorPicker();
        picker.setTargetFragment(target, 0);
        picker.setColor(color);
        return picker;
    }

    /** Sets the colour the picker starts with. */
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) color = savedInstanceState.getInt(KEY_COLOR, color);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        layout.setPadding(pad, pad, pad, 0);
        View swatch = new View(requireContext());
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 3));
        int[] values = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 4; i++) {
            TextView label = new TextView(requireContext());
            SeekBar bar = new SeekBar(requireContext());
            bar.setMax(255);
            String name = LABELS[i];
            label.setText(name + " " + values[i]);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    label.setText(name + " " + progress);
                    color = currentColor();
                    swatch.setBackgroundColor(color);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bars[i] = bar;
            layout.addView(label);
            layout.addView(bar);
        }
        // Set once every bar exists: each change rebuilds the colour from all four.
        for (int i = 0; i < 4; i++) bars[i].setProgress(values[i]);
        swatch.setBackgroundColor(color);
        return new AlertDialog.Builder(requireContext())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        callback().onPickColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)), Color.alpha(color)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback().onCancel())
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        callback().onCancel();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_COLOR, color);
    }

    private int currentColor() {
        return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
    }

    private ColorPickerCallback callback() {
        return (ColorPickerCallback) getTargetFragment();
    }
}
