/*
 * Wraps the ConstraintLayout root of one layout as a ViewBinding, storing it in the private
 * constructor and returning the same instance from getRoot.
 */
package com.prilenex.triples.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ContentControlConfigBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private ContentControlConfigBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
