/*
 * Exposes a RelativeLayout root through ViewBinding; the private constructor stores it and getRoot
 * returns that same instance each time.
 */
package com.prilenex.triples.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ContentControlOperatorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private ContentControlOperatorBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }
}
