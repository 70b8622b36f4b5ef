/*
 * Implements ViewBinding for a layout whose root is a RelativeLayout, and getRoot returns that
 * stored root view to callers unchanged.
 */
package org.dravenex.szmj.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class WebPlaybackControlViewForMultipleBinding implements ViewBinding {
    @NonNull
    private RelativeLayout rootView;

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }
}
