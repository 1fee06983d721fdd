package com.prilenex.triples.utils;

import android.text.InputFilter;
import android.text.Spanned;

/** An input filter that rejects an edit whose result is neither empty nor a whole number in [min, max]. */
public class InputFilterMinMaxUtil implements InputFilter {
    private final int min;
    private final int max;

    /**
     * Bounds must be decimal integers; anything else throws NumberFormatException here.
     */
    public InputFilterMinMaxUtil(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text as it would read after the edit: "12" with "3" typed at the end gives "123".
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        // An empty field is always allowed, so the user can clear it.
        if (result.isEmpty()) return null;
        try {
            // Text beyond int range fails to parse and is rejected like non-digits.
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) return null;
        } catch (NumberFormatException ignored) {
        }
        // "" drops the inserted text; a deletion inserts nothing, so it always goes through.
        return "";
    }
}
