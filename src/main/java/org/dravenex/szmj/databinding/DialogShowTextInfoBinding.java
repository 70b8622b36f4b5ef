/*
 * Holds a ScrollView root for view binding, and getRoot returns whatever the rootView field
 * currently holds.
 */
package org.dravenex.szmj.databinding;

import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class DialogShowTextInfoBinding implements ViewBinding {
  @NonNull
  private ScrollView rootView;

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }
}
