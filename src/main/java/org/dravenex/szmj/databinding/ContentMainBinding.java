/*
 * Binds a ConstraintLayout-rooted layout holding a web view, its loading progress bar, a
 * swipe-to-refresh container, a toolbar, a fullscreen container and a non-video container. bind
 * casts the root, then looks up seven children in a fixed order. It wraps the included
 * loading-state view in LoadingStateBinding and builds one binding from all of them. The first
 * lookup that finds nothing ends the search and raises an exception naming that id.
 */
package org.dravenex.szmj.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.s401.szmj.R;
import org.dravenex.szmj.extend.VideoEnabledWebView;

public final class ContentMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView, exposed publicly under the name layout.
   */
  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final RelativeLayout fullscreenLayout;

  @NonNull
  public final LoadingStateBinding incLoading;

  @NonNull
  public final LinearLayoutCompat nonVideoLayout;

  @NonNull
  public final ProgressBar pbWebviewLoadingProgress;

  @NonNull
  public final SwipeRefreshLayout swlRefresh;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Typed as the app's VideoEnabledWebView, so the view carrying this id must be of that class for
   * the lookup's cast to succeed.
   */
  @NonNull
  public final VideoEnabledWebView webView;

  private ContentMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout layout, @NonNull RelativeLayout fullscreenLayout,
      @NonNull LoadingStateBinding incLoading, @NonNull LinearLayoutCompat nonVideoLayout,
      @NonNull ProgressBar pbWebviewLoadingProgress, @NonNull SwipeRefreshLayout swlRefresh,
      @NonNull Toolbar toolbar, @NonNull VideoEnabledWebView webView) {
    this.rootView = rootView;
    this.layout = layout;
    this.fullscreenLayout = fullscreenLayout;
    this.incLoading = incLoading;
    this.nonVideoLayout = nonVideoLayout;
    this.pbWebviewLoadingProgress = pbWebviewLoadingProgress;
    this.swlRefresh = swlRefresh;
    this.toolbar = toolbar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    ConstraintLayout layout = (ConstraintLayout) rootView;

    // The cast of rootView above runs first, so a root that is not a ConstraintLayout fails with
    // ClassCastException before any id is checked.
    int id;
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
      // The loading-state include is bound immediately, so a view missing inside it fails there,
      // before nonVideoLayout and the later ids are looked up.
      LoadingStateBinding binding_incLoading = LoadingStateBinding.bind(incLoading);

      id = R.id.nonVideoLayout;
      LinearLayoutCompat nonVideoLayout = ViewBindings.findChildViewById(rootView, id);
      if (nonVideoLayout == null) {
        break missingId;
      }

      id = R.id.pbWebviewLoadingProgress;
      ProgressBar pbWebviewLoadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbWebviewLoadingProgress == null) {
        break missingId;
      }

      id = R.id.swlRefresh;
      SwipeRefreshLayout swlRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swlRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.webView;
      VideoEnabledWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ContentMainBinding((ConstraintLayout) rootView, layout, fullscreenLayout,
          binding_incLoading, nonVideoLayout, pbWebviewLoadingProgress, swlRefresh, toolbar,
          webView);
    }
    // getResourceName turns the failed id into its package:type/entry name, so a missing toolbar
    // gives a message ending in id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
