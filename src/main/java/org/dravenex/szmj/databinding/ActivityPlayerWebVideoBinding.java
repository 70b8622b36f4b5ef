/*
 * Binds R.layout.activity_player_web_video to the FrameLayout root, also exposed as contentLayout,
 * and the ExoVideoViewForWebVideo child. With only one required child, bind checks it directly,
 * without a labeled block, and throws with its resource name when it is absent.
 */
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dravenex.szmj.exoplayer.ui.ExoVideoViewForWebVideo;
import org.s401.szmj.R;

public final class ActivityPlayerWebVideoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout contentLayout;

  @NonNull
  public final ExoVideoViewForWebVideo evvWebVideo;

  private ActivityPlayerWebVideoBinding(@NonNull FrameLayout rootView,
      @NonNull ExoVideoViewForWebVideo evvWebVideo) {
    this.rootView = rootView;
    // contentLayout and rootView hold the same FrameLayout.
    this.contentLayout = rootView;
    this.evvWebVideo = evvWebVideo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerWebVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_player_web_video, null, false));
  }

  @NonNull
  public static ActivityPlayerWebVideoBinding bind(@NonNull View rootView) {
    int id = R.id.evvWebVideo;
    ExoVideoViewForWebVideo evvWebVideo = ViewBindings.findChildViewById(rootView, id);
    if (evvWebVideo == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root cast happens only after the video view was found.
    return new ActivityPlayerWebVideoBinding((FrameLayout) rootView, evvWebVideo);
  }
}
