/*
 * Binds R.layout.activity_szmj_web_version to a ConstraintLayout root that doubles as
 * fullscreenLayout. It also binds a FrameLayout container, the nonVideoLayout, a loading
 * ProgressBar, the Toolbar and a VideoEnabledWebView. bind checks five children in a fixed order
 * and throws with the resource name of the first absent one. The root needs no lookup of its own
 * because the constructor reuses it.
 */
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.dravenex.szmj.extend.VideoEnabledWebView;
import org.s401.szmj.R;

public final class ActivitySzmjWebVersionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ConstraintLayout fullscreenLayout;

  @NonNull
  public final LinearLayoutCompat nonVideoLayout;

  @NonNull
  public final ProgressBar pbWebviewLoadingProgress;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final VideoEnabledWebView webView;

  private ActivitySzmjWebVersionBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout container, @NonNull LinearLayoutCompat nonVideoLayout,
      @NonNull ProgressBar pbWebviewLoadingProgress, @NonNull Toolbar toolbar,
      @NonNull VideoEnabledWebView webView) {
    this.rootView = rootView;
    this.container = container;
    // fullscreenLayout is not looked up: it is the root itself, so it and rootView are one object.
    this.fullscreenLayout = rootView;
    this.nonVideoLayout = nonVideoLayout;
    this.pbWebviewLoadingProgress = pbWebviewLoadingProgress;
    this.toolbar = toolbar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySzmjWebVersionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent and not attached, so the caller places the root.
    return bind(inflater.inflate(R.layout.activity_szmj_web_version, null, false));
  }

  @NonNull
  public static ActivitySzmjWebVersionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order is container, nonVideoLayout, pbWebviewLoadingProgress, toolbar, webView. id
      // is updated before each step, so the exception names the view that stopped the chain.
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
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

      // The cast to ConstraintLayout runs only after all five children were found.
      return new ActivitySzmjWebVersionBinding((ConstraintLayout) rootView, container,
          nonVideoLayout, pbWebviewLoadingProgress, toolbar, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
