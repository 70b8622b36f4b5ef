/*
 * Holds a FrameLayout root for view binding, and getRoot returns whatever the rootView field
 * currently holds.
 */
package org.dravenex.szmj.databinding;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ExoVideoViewBinding implements ViewBinding {
  @NonNull
  private FrameLayout rootView;

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }
}
