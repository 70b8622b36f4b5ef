/*
 * Binds R.layout.activity_web to a ConstraintLayout root that also serves as container. It also
 * binds a RelativeLayout fullscreenLayout, the nonVideoLayout, a loading ProgressBar, a
 * SwipeRefreshLayout, the Toolbar and a VideoEnabledWebView. bind searches six children in a fixed
 * order and throws with the resource name of the first one it cannot find. Unlike the web version
 * binding above, fullscreenLayout here is a separate child, and the root is the container.
 */
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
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

import org.dravenex.szmj.extend.VideoEnabledWebView;
import org.s401.szmj.R;

public final class ActivityWebBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final RelativeLayout fullscreenLayout;

  @NonNull
  public final LinearLayoutCompat nonVideoLayout;

  @NonNull
  public final ProgressBar pbWebviewLoadingProgress;

  @NonNull
  public final SwipeRefreshLayout swlRefresh;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final VideoEnabledWebView webView;

  private ActivityWebBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout fullscreenLayout, @NonNull LinearLayoutCompat nonVideoLayout,
      @NonNull ProgressBar pbWebviewLoadingProgress, @NonNull SwipeRefreshLayout swlRefresh,
      @NonNull Toolbar toolbar, @NonNull VideoEnabledWebView webView) {
    this.rootView = rootView;
    // container has no lookup of its own; it and rootView are the same ConstraintLayout.
    this.container = rootView;
    this.fullscreenLayout = fullscreenLayout;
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
  public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated without a parent and not attached.
    return bind(inflater.inflate(R.layout.activity_web, null, false));
  }

  @NonNull
  public static ActivityWebBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Order of checks: fullscreenLayout, nonVideoLayout, pbWebviewLoadingProgress, swlRefresh,
      // toolbar, webView. Each step first stores its id for the error message.
      id = R.id.fullscreenLayout;
      RelativeLayout fullscreenLayout = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenLayout == null) {
        break missingId;
      }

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

      // Bound as found; this class sets no listener or enabled state on it.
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

      // The root is cast to ConstraintLayout only after all six children exist, and a different
      // root type fails with ClassCastException.
      return new ActivityWebBinding((ConstraintLayout) rootView, fullscreenLayout, nonVideoLayout,
          pbWebviewLoadingProgress, swlRefresh, toolbar, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
