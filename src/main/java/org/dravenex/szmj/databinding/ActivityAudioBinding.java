/*
 * Binds R.layout.activity_audio to typed fields: a FrameLayout root, the fragmentContainer frame,
 * and the included loading state wrapped as a LoadingStateBinding. inflate creates the layout
 * without a parent and hands it to bind. bind looks up each required child and fails with the
 * resource name of any that is missing.
 */
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.s401.szmj.R;

public final class ActivityAudioBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final LoadingStateBinding incLoading;

  private ActivityAudioBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout fragmentContainer,
      @NonNull LoadingStateBinding incLoading) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.incLoading = incLoading;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAudioBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_audio, null, false));
  }

  @NonNull
  public static ActivityAudioBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so breaking out of the block names the first
    // child that was not found.
    missingId: {
      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }
      id = R.id.incLoading;
      View incLoading = ViewBindings.findChildViewById(rootView, id);
      if (incLoading == null) {
        break missingId;
      }
      // The root is cast to FrameLayout, and the include is wrapped only after both lookups
      // succeed.
      return new ActivityAudioBinding((FrameLayout) rootView, fragmentContainer,
          LoadingStateBinding.bind(incLoading));
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
