/*
 * Gives typed access to the views of one row built from the item_bookmark layout: an ImageButton,
 * two ImageViews and three TextViews under a LinearLayout root. inflate creates the row without
 * attaching it, adds it to parent only on request, and passes the root to bind. bind finds the six
 * children by ID in declaration order. It throws a NullPointerException naming the first ID that
 * is absent. The root is cast to LinearLayout, so the layout's root has to be one.
 */
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.s401.szmj.R;

public final class ItemBookmarkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton ibDeleteBookmark;

  @NonNull
  public final ImageView ivCheckIcon;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final TextView tvCategory;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvTitle;

  private ItemBookmarkBinding(@NonNull LinearLayout rootView, @NonNull ImageButton ibDeleteBookmark,
      @NonNull ImageView ivCheckIcon, @NonNull ImageView ivIcon, @NonNull TextView tvCategory,
      @NonNull TextView tvDescription, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ibDeleteBookmark = ibDeleteBookmark;
    this.ivCheckIcon = ivCheckIcon;
    this.ivIcon = ivIcon;
    this.tvCategory = tvCategory;
    this.tvDescription = tvDescription;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookmarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_bookmark, parent, false);
    // Passing true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookmarkBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so when a lookup fails and the block is left, id names
    // the missing view.
    missingId: {
      id = R.id.ibDeleteBookmark;
      ImageButton ibDeleteBookmark = ViewBindings.findChildViewById(rootView, id);
      if (ibDeleteBookmark == null) {
        break missingId;
      }
      id = R.id.ivCheckIcon;
      ImageView ivCheckIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivCheckIcon == null) {
        break missingId;
      }
      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }
      id = R.id.tvCategory;
      TextView tvCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvCategory == null) {
        break missingId;
      }
      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }
      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }
      // Reached only when all six lookups succeeded; the cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new ItemBookmarkBinding((LinearLayout) rootView, ibDeleteBookmark, ivCheckIcon, ivIcon,
          tvCategory, tvDescription, tvTitle);
    }
    // The resource name makes the message readable, for example naming tvTitle instead of printing
    // its integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
