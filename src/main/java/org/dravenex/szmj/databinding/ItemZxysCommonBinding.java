/*
 * Gives typed access to one row of the item_zxys_common layout: two ImageViews and two TextViews
 * under a ConstraintLayout root. inflate creates the row unattached, adds it to parent only on
 * request and passes it to bind. bind resolves ivPicture, tvTitle, tvSubTitle and ivDownload in
 * that order. At the first one that cannot be found, it throws a NullPointerException carrying
 * that view's resource name.
 */
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.s401.szmj.R;

/** Binding for R.layout.item_zxys_common: thumbnail, title, subtitle and download icon. */
public final class ItemZxysCommonBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView ivPicture;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvSubTitle;

    @NonNull
    public final ImageView ivDownload;

    private ItemZxysCommonBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivPicture,
            @NonNull TextView tvTitle, @NonNull TextView tvSubTitle, @NonNull ImageView ivDownload) {
        this.rootView = rootView;
        this.ivPicture = ivPicture;
        this.tvTitle = tvTitle;
        this.tvSubTitle = tvSubTitle;
        this.ivDownload = ivDownload;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemZxysCommonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_zxys_common, parent, false);
        // Passing true requires a non-null parent, since addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemZxysCommonBinding bind(@NonNull View rootView) {
        int id;
        // Leaving this block early means a lookup failed, and id then still holds the ID of the
        // view that was not found.
        missingId: {
            id = R.id.ivPicture;
            ImageView ivPicture = ViewBindings.findChildViewById(rootView, id);
            if (ivPicture == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.tvSubTitle;
            TextView tvSubTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvSubTitle == null) {
                break missingId;
            }

            id = R.id.ivDownload;
            ImageView ivDownload = ViewBindings.findChildViewById(rootView, id);
            if (ivDownload == null) {
                break missingId;
            }

            // Reached only after all four views were found; the root must be a ConstraintLayout or
            // the cast throws ClassCastException.
            return new ItemZxysCommonBinding((ConstraintLayout) rootView, ivPicture, tvTitle, tvSubTitle, ivDownload);
        }
        // getResourceName turns the failing integer ID into its resource name for the error
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
