/*
 * Keeps the ConstraintLayout root of one layout as a ViewBinding, set once by the private
 * constructor and returned unchanged by getRoot.
 */
package com.prilenex.triples.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ContentControlModeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private ContentControlModeBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
