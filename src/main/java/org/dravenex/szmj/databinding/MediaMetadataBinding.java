/*
 * Implements ViewBinding for a layout rooted in a LinearLayout, and getRoot returns that stored
 * root view as is.
 */
package org.dravenex.szmj.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class MediaMetadataBinding implements ViewBinding {
    @NonNull
    private LinearLayout rootView;

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
