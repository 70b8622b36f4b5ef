/*
 * Holds typed references to the views of the fragment_web_view layout. inflate builds the layout
 * without attaching it, adds it to the parent only when asked, then hands the root to bind. bind
 * looks up each required child by ID in a fixed order. It stops at the first one not found and
 * throws a NullPointerException naming that ID's resource. The included loading layout is wrapped
 * in its own LoadingStateBinding, and the root is cast to ConstraintLayout, so the layout's root
 * must be that type.
 */
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dravenex.szmj.extend.VideoEnabledWebView;
import org.s401.szmj.R;

public final class FragmentWebViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout fullscreenLayout;

  @NonNull
  public final LoadingStateBinding incLoading;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final LinearLayoutCompat nonVideoLayout;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final VideoEnabledWebView webView;

  private FragmentWebViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout fullscreenLayout, @NonNull LoadingStateBinding incLoading,
      @NonNull ProgressBar loadingProgress, @NonNull LinearLayoutCompat nonVideoLayout,
      @NonNull VideoEnabledWebView webView) {
    this.rootView = rootView;
    this.fullscreenLayout = fullscreenLayout;
    this.incLoading = incLoading;
    this.loadingProgress = loadingProgress;
    this.nonVideoLayout = nonVideoLayout;
    // rootLayout is the same object as the root view, not a separate child looked up by ID.
    this.rootLayout = rootView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and then calling addView keeps the returned value the
    // inflated view itself. When attachToParent is true, parent must not be null, since addView is
    // called on it directly.
    View root = inflater.inflate(R.layout.fragment_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebViewBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump out with id still holding the ID that was not
    // found.
    missingId: {
      id = R.id.fullscreenLayout;
      RelativeLayout fullscreenLayout = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenLayout == null) {
        break missingId;
      }
      id = R.id.incLoading;
      View incLoading = ViewBindings.findChildViewById(rootView, id);
      if (incLoading == null) {
        break missingId;
      }
      // The included layout is wrapped as soon as it is found, before the later IDs are checked.
      LoadingStateBinding binding_incLoading = LoadingStateBinding.bind(incLoading);
      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }
      id = R.id.nonVideoLayout;
      LinearLayoutCompat nonVideoLayout = ViewBindings.findChildViewById(rootView, id);
      if (nonVideoLayout == null) {
        break missingId;
      }
      id = R.id.webView;
      VideoEnabledWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }
      return new FragmentWebViewBinding((ConstraintLayout) rootView, fullscreenLayout,
          binding_incLoading, loadingProgress, nonVideoLayout, webView);
    }
    // getResourceName turns the numeric ID into its resource name, so a missing webView, for
    // example, is reported by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
