/*
 * Binds the fragment_mediaitem layout. inflate builds the tree unattached, adds it to the parent
 * if asked, and hands the root to bind. bind looks up the album-art, item-state and download image
 * views and the subtitle and title text views, in that order. It returns a binding only if all
 * five exist and otherwise throws an exception naming the first missing id.
 */
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.s401.szmj.R;

public final class FragmentMediaitemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView albumArt;

  @NonNull
  public final ImageView itemState;

  @NonNull
  public final ImageView ivDownload;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private FragmentMediaitemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView albumArt,
      @NonNull ImageView itemState, @NonNull ImageView ivDownload, @NonNull TextView subtitle,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.albumArt = albumArt;
    this.itemState = itemState;
    this.ivDownload = ivDownload;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMediaitemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here, so the inflater returns this layout's root rather than parent; the
    // addView below attaches it only when requested.
    View root = inflater.inflate(R.layout.fragment_mediaitem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMediaitemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.albumArt;
      ImageView albumArt = ViewBindings.findChildViewById(rootView, id);
      if (albumArt == null) {
        break missingId;
      }

      // The field is named itemState but the layout id is item_state, so a rename on either side
      // has to keep these two matched.
      id = R.id.item_state;
      ImageView itemState = ViewBindings.findChildViewById(rootView, id);
      if (itemState == null) {
        break missingId;
      }

      id = R.id.ivDownload;
      ImageView ivDownload = ViewBindings.findChildViewById(rootView, id);
      if (ivDownload == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast only here, after all five lookups, so a missing child is reported before
      // a root of the wrong type would be.
      return new FragmentMediaitemBinding((ConstraintLayout) rootView, albumArt, itemState,
          ivDownload, subtitle, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
