/*
 * Exposes a LinearLayout root through the ViewBinding interface; the private constructor keeps the
 * view and getRoot returns that same object.
 */
package com.prilenex.triples.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ContentColorPaletteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ContentColorPaletteBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
