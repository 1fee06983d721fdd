/*
 * Wraps a LinearLayout root as a ViewBinding; the private constructor stores it and getRoot
 * returns that stored view.
 */
package com.prilenex.triples.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class FragmentControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private FragmentControlBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
