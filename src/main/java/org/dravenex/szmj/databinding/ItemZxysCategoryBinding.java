/*
 * Wraps the item_zxys_category layout, whose only view is its root, so binding happens inside
 * inflate with no ID lookup. inflate casts the inflated root straight to TextView and exposes it
 * both as the root and as tvCategory.
 */
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.s401.szmj.R;

/** Binding for R.layout.item_zxys_category, whose root is the category's TextView. */
public final class ItemZxysCategoryBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView tvCategory;

    private ItemZxysCategoryBinding(@NonNull TextView rootView) {
        this.rootView = rootView;
        // tvCategory and rootView are the same view object, so text set through one is what
        // getRoot shows.
        this.tvCategory = rootView;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemZxysCategoryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_zxys_category, parent, false);
        if (attachToParent) {
            // Passing true requires a non-null parent.
            parent.addView(root);
        }
        return new ItemZxysCategoryBinding((TextView) root);
    }
}
