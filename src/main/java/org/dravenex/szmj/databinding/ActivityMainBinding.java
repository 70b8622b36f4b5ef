/*
 * Binds R.layout.activity_main to the DrawerLayout root, the included app bar wrapped as
 * AppBarMainBinding, and the NavigationView. bind casts the root, then looks children up in order
 * and throws with the resource name of the first one missing.
 */
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;

import org.s401.szmj.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final AppBarMainBinding incAppBarMain;

  @NonNull
  public final NavigationView navView;

  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout,
      @NonNull AppBarMainBinding incAppBarMain, @NonNull NavigationView navView) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.incAppBarMain = incAppBarMain;
    this.navView = navView;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_main, null, false));
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The cast comes first, so a root that is not a DrawerLayout fails with ClassCastException
    // before any id is checked.
    DrawerLayout drawerLayout = (DrawerLayout) rootView;
    int id;
    missingId: {
      id = R.id.incAppBarMain;
      View incAppBarMain = ViewBindings.findChildViewById(rootView, id);
      if (incAppBarMain == null) {
        break missingId;
      }
      // The app bar is wrapped before navView is looked up, so its binding is built even when
      // navView turns out missing.
      AppBarMainBinding binding_incAppBarMain = AppBarMainBinding.bind(incAppBarMain);

      id = R.id.navView;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      // The same DrawerLayout fills both rootView and drawerLayout.
      return new ActivityMainBinding(drawerLayout, drawerLayout, binding_incAppBarMain, navView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
