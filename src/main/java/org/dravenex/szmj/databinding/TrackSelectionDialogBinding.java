/*
 * Implements ViewBinding for a layout whose root is a ScrollView, and getRoot returns that stored
 * root view unchanged.
 */
package org.dravenex.szmj.databinding;

import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class TrackSelectionDialogBinding implements ViewBinding {
    @NonNull
    private ScrollView rootView;

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }
}
