/*
 * Exposes a RelativeLayout root through ViewBinding, set by the private constructor and returned
 * unchanged by getRoot on each call.
 */
package com.prilenex.triples.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class DialogControlTimeSetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private DialogControlTimeSetBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }
}
