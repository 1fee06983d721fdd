/*
 * Wraps a ConstraintLayout root as a ViewBinding, storing it in the private constructor and
 * returning the same instance from getRoot.
 */
package com.prilenex.triples.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ContentControlPaletteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private ContentControlPaletteBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
