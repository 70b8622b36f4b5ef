/*
 * Binds R.layout.activity_bookmarks, whose FrameLayout root is also fragmentContainerBookmark, so
 * both fields hold the same view.
 */
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import org.s401.szmj.R;

public final class ActivityBookmarksBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fragmentContainerBookmark;

  private ActivityBookmarksBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
    this.fragmentContainerBookmark = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated without a parent, so the root gets no layout params from a container.
    return bind(inflater.inflate(R.layout.activity_bookmarks, null, false));
  }

  @NonNull
  public static ActivityBookmarksBinding bind(@NonNull View rootView) {
    // No child lookup is needed; a root that is not a FrameLayout fails with ClassCastException.
    return new ActivityBookmarksBinding((FrameLayout) rootView);
  }
}
