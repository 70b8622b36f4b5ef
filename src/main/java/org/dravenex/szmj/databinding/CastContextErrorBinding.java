/*
 * Holds a TextView root for view binding, and getRoot returns whatever the rootView field holds.
 */
package org.dravenex.szmj.databinding;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class CastContextErrorBinding implements ViewBinding {
  @NonNull
  private TextView rootView;

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }
}
