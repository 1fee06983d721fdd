/*
 * Wraps the ConstraintLayout root of one layout as a ViewBinding, keeping it from the private
 * constructor and returning it from getRoot.
 */
package com.prilenex.triples.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ContentControlFilterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private ContentControlFilterBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
