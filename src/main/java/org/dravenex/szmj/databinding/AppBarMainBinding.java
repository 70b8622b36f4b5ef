/*
 * Binds a CoordinatorLayout-rooted layout. bind looks up the included main-content view and binds
 * it through ContentMainBinding, then finds the progress bar. It returns a binding only when both
 * exist; otherwise it throws an exception naming the first id whose lookup found nothing.
 */
package org.dravenex.szmj.databinding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.s401.szmj.R;

public final class AppBarMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ContentMainBinding incContentMain;

  @NonNull
  public final ProgressBar progressBar;

  private AppBarMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ContentMainBinding incContentMain, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.incContentMain = incContentMain;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppBarMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.incContentMain;
      View incContentMain = ViewBindings.findChildViewById(rootView, id);
      if (incContentMain == null) {
        break missingId;
      }
      // The include is bound here, so a view missing inside it is reported by ContentMainBinding
      // before the progress bar is checked.
      ContentMainBinding binding_incContentMain = ContentMainBinding.bind(incContentMain);

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      return new AppBarMainBinding((CoordinatorLayout) rootView, binding_incContentMain, progressBar);
    }
    // id still holds the last id assigned, which is the one that failed, for example
    // R.id.progressBar when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
