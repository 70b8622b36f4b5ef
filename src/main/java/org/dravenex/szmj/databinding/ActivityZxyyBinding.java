/*
 * Binds the activity_zxyy layout to typed fields. inflate builds the view tree and hands its root
 * to bind. bind casts that root, looks up the content view and the included loading-state view,
 * and wraps the include in its own LoadingStateBinding. It either returns one binding that holds
 * all of them or throws an exception naming the first id it could not find.
 */
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.s401.szmj.R;

public final class ActivityZxyyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final LinearLayoutCompat content;

  /**
   * Wraps the included loading-state layout as its own binding rather than exposing the raw root
   * view of the include.
   */
  @NonNull
  public final LoadingStateBinding incLoading;

  private ActivityZxyyBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout layout, @NonNull LinearLayoutCompat content,
      @NonNull LoadingStateBinding incLoading) {
    this.rootView = rootView;
    this.layout = layout;
    this.content = content;
    this.incLoading = incLoading;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityZxyyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityZxyyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes the inflater return this layout's own root rather
    // than the parent, which bind needs. The view is attached afterwards, and attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_zxyy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityZxyyBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    ConstraintLayout layout = (ConstraintLayout) rootView;

    int id;
    missingId: {
      id = R.id.content;
      LinearLayoutCompat content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.incLoading;
      View incLoading = ViewBindings.findChildViewById(rootView, id);
      if (incLoading == null) {
        break missingId;
      }
      LoadingStateBinding binding_incLoading = LoadingStateBinding.bind(incLoading);

      return new ActivityZxyyBinding((ConstraintLayout) rootView, layout, content,
          binding_incLoading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
