/*
 * Wraps a ConstraintLayout root as a ViewBinding; the private constructor stores the view and
 * getRoot returns that same object each call.
 */
package com.prilenex.triples.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ContentControlInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private ContentControlInfoBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
