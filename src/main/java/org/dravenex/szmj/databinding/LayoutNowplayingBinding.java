/*
 * Gives typed access to a playback panel: seven child views under a LinearLayout root, namely a
 * SeekBar, an ImageView, a plain View and four TextViews. Only bind is offered, so the caller
 * supplies an already inflated root. bind looks up each child by ID in declaration order and
 * throws a NullPointerException with the resource name of the first missing one. The root is then
 * cast to LinearLayout.
 */
package org.dravenex.szmj.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.s401.szmj.R;

public final class LayoutNowplayingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView durationText;

  @NonNull
  public final ImageView playButton;

  /**
   * Typed as plain View, so a view of any class with this ID satisfies the lookup.
   */
  @NonNull
  public final View playingIndicator;

  @NonNull
  public final TextView positionText;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView subTitleText;

  @NonNull
  public final TextView titleText;

  private LayoutNowplayingBinding(@NonNull LinearLayout rootView, @NonNull TextView durationText,
      @NonNull ImageView playButton, @NonNull View playingIndicator, @NonNull TextView positionText,
      @NonNull SeekBar seekBar, @NonNull TextView subTitleText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.durationText = durationText;
    this.playButton = playButton;
    this.playingIndicator = playingIndicator;
    this.positionText = positionText;
    this.seekBar = seekBar;
    this.subTitleText = subTitleText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNowplayingBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first stores its ID in id, so breaking out of this block leaves id naming the
    // missing view.
    missingId: {
      id = R.id.durationText;
      TextView durationText = ViewBindings.findChildViewById(rootView, id);
      if (durationText == null) {
        break missingId;
      }
      id = R.id.playButton;
      ImageView playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }
      id = R.id.playingIndicator;
      View playingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (playingIndicator == null) {
        break missingId;
      }
      id = R.id.positionText;
      TextView positionText = ViewBindings.findChildViewById(rootView, id);
      if (positionText == null) {
        break missingId;
      }
      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }
      id = R.id.subTitleText;
      TextView subTitleText = ViewBindings.findChildViewById(rootView, id);
      if (subTitleText == null) {
        break missingId;
      }
      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }
      // Reached only after all seven lookups succeeded; a root that is not a LinearLayout makes
      // the cast throw ClassCastException.
      return new LayoutNowplayingBinding((LinearLayout) rootView, durationText, playButton,
          playingIndicator, positionText, seekBar, subTitleText, titleText);
    }
    // The message names the view by its resource name, e.g. seekBar, rather than by its integer
    // ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
