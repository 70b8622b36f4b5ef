/*
 * Binds the fragment_mediaitem_list layout, made of a RecyclerView plus two included layouts.
 * inflate builds the tree and passes the root to bind. bind finds the list, then finds the
 * loading-state and now-playing includes and binds each through its own binding class. Any missing
 * view stops the chain and raises an exception naming its id; otherwise one binding holding all
 * three is returned.
 */
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.s401.szmj.R;

public final class FragmentMediaitemListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView list;

  /**
   * A typed child binding for the included loading-state layout, not its raw root view.
   */
  @NonNull
  public final LoadingStateBinding loadingState;

  @NonNull
  public final LayoutNowplayingBinding nowPlaying;

  private FragmentMediaitemListBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView list, @NonNull LoadingStateBinding loadingState,
      @NonNull LayoutNowplayingBinding nowPlaying) {
    this.rootView = rootView;
    this.list = list;
    this.loadingState = loadingState;
    this.nowPlaying = nowPlaying;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMediaitemListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // An unattached inflate keeps root as this layout's own root for bind; attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_mediaitem_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMediaitemListBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loadingState;
      View loadingState = ViewBindings.findChildViewById(rootView, id);
      if (loadingState == null) {
        break missingId;
      }
      // Binding the include straight away means a view missing inside it fails in
      // LoadingStateBinding before nowPlaying is checked.
      LoadingStateBinding binding_loadingState = LoadingStateBinding.bind(loadingState);

      id = R.id.nowPlaying;
      View nowPlaying = ViewBindings.findChildViewById(rootView, id);
      if (nowPlaying == null) {
        break missingId;
      }
      LayoutNowplayingBinding binding_nowPlaying = LayoutNowplayingBinding.bind(nowPlaying);

      return new FragmentMediaitemListBinding((ConstraintLayout) rootView, list,
          binding_loadingState, binding_nowPlaying);
    }
    // id holds the lookup that failed, for example R.id.nowPlaying when only that include is
    // absent from the tree.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
