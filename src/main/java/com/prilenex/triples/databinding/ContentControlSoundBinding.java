/*
 * Holds the ConstraintLayout root of one layout behind ViewBinding; the private constructor sets
 * it once and getRoot returns it.
 */
package com.prilenex.triples.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ContentControlSoundBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private ContentControlSoundBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
