/*
 * Wraps a RelativeLayout root as a ViewBinding; the private constructor keeps the view and getRoot
 * returns that same object.
 */
package com.prilenex.triples.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class DialogControlPixelmaskSetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private DialogControlPixelmaskSetBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }
}
