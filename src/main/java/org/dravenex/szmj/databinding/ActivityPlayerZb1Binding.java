/*
 * Binds R.layout.activity_player_zb1 to the FrameLayout root, the included loading state as a
 * LoadingStateBinding, and the ExoVideoView. bind looks up the include, then the video view, and
 * throws with the resource name of the first one missing.
 */
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dravenex.szmj.exoplayer.ui.ExoVideoView;
import org.s401.szmj.R;

public final class ActivityPlayerZb1Binding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LoadingStateBinding incLoading;

  @NonNull
  public final ExoVideoView videoView;

  private ActivityPlayerZb1Binding(@NonNull FrameLayout rootView,
      @NonNull LoadingStateBinding incLoading, @NonNull ExoVideoView videoView) {
    this.rootView = rootView;
    this.incLoading = incLoading;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerZb1Binding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_player_zb1, null, false));
  }

  @NonNull
  public static ActivityPlayerZb1Binding bind(@NonNull View rootView) {
    int id;
    // The id is recorded before each lookup, so the message after the block names the view that
    // was absent.
    missingId: {
      id = R.id.incLoading;
      View incLoading = ViewBindings.findChildViewById(rootView, id);
      if (incLoading == null) {
        break missingId;
      }
      // The include is wrapped before videoView is searched, so a missing video view still throws
      // after that wrap.
      LoadingStateBinding binding_incLoading = LoadingStateBinding.bind(incLoading);
      id = R.id.videoView;
      ExoVideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }
      // The root is cast to FrameLayout only when both children exist.
      return new ActivityPlayerZb1Binding((FrameLayout) rootView, binding_incLoading, videoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
