/*
 * Holds a LinearLayout root for view binding, and getRoot returns whatever the rootView field
 * currently holds.
 */
package org.dravenex.szmj.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class DialogParseQcodeBinding implements ViewBinding {
  @NonNull
  private LinearLayout rootView;

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
