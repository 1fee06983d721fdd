/*
 * Builds a clickable horizontal row from XML attributes: an icon taken from android:src and a
 * label taken from android:text, coloured by android:textColor when that attribute is given.
 */
package com.prilenex.triples.auth;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A sign-in button: the provider's icon (android:src) beside its name (android:text, in
 * android:textColor).
 */
public class AuthButton extends LinearLayout {
    public AuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Framework attrs in ascending id order, as obtainStyledAttributes expects.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor, android.R.attr.src, android.R.attr.text});
        // 24 dp converted to pixels; at density 3.0 the icon is 72 px square and the label is
        // padded 36 px away from it.
        int iconSize = (int) (24 * getResources().getDisplayMetrics().density);
        ImageView icon = new ImageView(context);
        // The indices follow the attribute array: 0 is textColor, 1 is src, 2 is text.
        icon.setImageDrawable(a.getDrawable(1));
        TextView label = new TextView(context);
        ColorStateList textColor = a.getColorStateList(0);
        if (textColor != null) label.setTextColor(textColor);
        label.setText(a.getText(2));
        label.setPadding(iconSize / 2, 0, 0, 0);
        // Every value is read by this point, so the TypedArray can go back to the pool.
        a.recycle();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The row itself takes the presses, so one click listener on it covers both icon and
        // label.
        setClickable(true);
        addView(icon, new LayoutParams(iconSize, iconSize));
        addView(label);
    }
}
