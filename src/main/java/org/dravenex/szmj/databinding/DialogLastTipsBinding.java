/*
 * Holds a LinearLayoutCompat root for view binding, and getRoot returns whatever the rootView
 * field currently holds.
 */
package org.dravenex.szmj.databinding;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;

public final class DialogLastTipsBinding implements ViewBinding {
  @NonNull
  private LinearLayoutCompat rootView;

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }
}
