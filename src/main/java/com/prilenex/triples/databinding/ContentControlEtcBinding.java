/*
 * Holds a ConstraintLayout root behind the ViewBinding interface; the private constructor stores
 * it and getRoot returns that stored instance.
 */
package com.prilenex.triples.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ContentControlEtcBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private ContentControlEtcBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
