/*
 * Exposes the ConstraintLayout root of an inflated layout through the ViewBinding interface; the
 * private constructor stores it and getRoot hands back that same instance.
 */
package com.prilenex.triples.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ActivityGameBinding implements ViewBinding {
  @NonNull
  private ConstraintLayout rootView;

  private ActivityGameBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
