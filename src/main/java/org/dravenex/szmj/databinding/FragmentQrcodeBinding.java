/*
 * Binds R.layout.fragment_qrcode, whose root is a ScrollView, to typed fields. These are the tips
 * and title texts, a refresh button, and for each slot a text view, an image, a progress bar and
 * an info button. The constructor fills every field through find, so a binding only exists when
 * all of them were found. inflate inflates against the optional parent, attaches the root itself
 * when asked, and casts the root to ScrollView.
 */
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.s401.szmj.R;

/** Binding for R.layout.fragment_qrcode: the tips, the nine QR slots and the Refresh button. */
public final class FragmentQrcodeBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView tvShareTips;

    @NonNull
    public final TextView tvQcTitle;

    @NonNull
    public final Button btnRefresh;

    /**
     * Slot fields share a suffix from 1 to 9: tvQcN, ivQcN, pbQcN and btnQcInfoN are bound from
     * ids with the same suffix.
     */
    @NonNull
    public final TextView tvQc1;

    @NonNull
    public final TextView tvQc2;

    @NonNull
    public final TextView tvQc3;

    @NonNull
    public final TextView tvQc4;

    @NonNull
    public final TextView tvQc5;

    @NonNull
    public final TextView tvQc6;

    @NonNull
    public final TextView tvQc7;

    @NonNull
    public final TextView tvQc8;

    @NonNull
    public final TextView tvQc9;

    @NonNull
    public final ImageView ivQc1;

    @NonNull
    public final ImageView ivQc2;

    @NonNull
    public final ImageView ivQc3;

    @NonNull
    public final ImageView ivQc4;

    @NonNull
    public final ImageView ivQc5;

    @NonNull
    public final ImageView ivQc6;

    @NonNull
    public final ImageView ivQc7;

    @NonNull
    public final ImageView ivQc8;

    @NonNull
    public final ImageView ivQc9;

    @NonNull
    public final ProgressBar pbQc1;

    @NonNull
    public final ProgressBar pbQc2;

    @NonNull
    public final ProgressBar pbQc3;

    @NonNull
    public final ProgressBar pbQc4;

    @NonNull
    public final ProgressBar pbQc5;

    @NonNull
    public final ProgressBar pbQc6;

    @NonNull
    public final ProgressBar pbQc7;

    @NonNull
    public final ProgressBar pbQc8;

    @NonNull
    public final ProgressBar pbQc9;

    @NonNull
    public final Button btnQcInfo1;

    @NonNull
    public final Button btnQcInfo2;

    @NonNull
    public final Button btnQcInfo3;

    @NonNull
    public final Button btnQcInfo4;

    @NonNull
    public final Button btnQcInfo5;

    @NonNull
    public final Button btnQcInfo6;

    @NonNull
    public final Button btnQcInfo7;

    @NonNull
    public final Button btnQcInfo8;

    @NonNull
    public final Button btnQcInfo9;

    /**
     * Lookups run in field order. The first missing id throws out of the constructor, so no
     * half-bound instance is ever returned.
     */
    private FragmentQrcodeBinding(@NonNull ScrollView rootView) {
        this.rootView = rootView;
        tvShareTips = find(rootView, R.id.tvShareTips);
        tvQcTitle = find(rootView, R.id.tvQcTitle);
        btnRefresh = find(rootView, R.id.btnRefresh);
        tvQc1 = find(rootView, R.id.tvQc1);
        tvQc2 = find(rootView, R.id.tvQc2);
        tvQc3 = find(rootView, R.id.tvQc3);
        tvQc4 = find(rootView, R.id.tvQc4);
        tvQc5 = find(rootView, R.id.tvQc5);
        tvQc6 = find(rootView, R.id.tvQc6);
        tvQc7 = find(rootView, R.id.tvQc7);
        tvQc8 = find(rootView, R.id.tvQc8);
        tvQc9 = find(rootView, R.id.tvQc9);
        ivQc1 = find(rootView, R.id.ivQc1);
        ivQc2 = find(rootView, R.id.ivQc2);
        ivQc3 = find(rootView, R.id.ivQc3);
        ivQc4 = find(rootView, R.id.ivQc4);
        ivQc5 = find(rootView, R.id.ivQc5);
        ivQc6 = find(rootView, R.id.ivQc6);
        ivQc7 = find(rootView, R.id.ivQc7);
        ivQc8 = find(rootView, R.id.ivQc8);
        ivQc9 = find(rootView, R.id.ivQc9);
        pbQc1 = find(rootView, R.id.pbQc1);
        pbQc2 = find(rootView, R.id.pbQc2);
        pbQc3 = find(rootView, R.id.pbQc3);
        pbQc4 = find(rootView, R.id.pbQc4);
        pbQc5 = find(rootView, R.id.pbQc5);
        pbQc6 = find(rootView, R.id.pbQc6);
        pbQc7 = find(rootView, R.id.pbQc7);
        pbQc8 = find(rootView, R.id.pbQc8);
        pbQc9 = find(rootView, R.id.pbQc9);
        btnQcInfo1 = find(rootView, R.id.btnQcInfo1);
        btnQcInfo2 = find(rootView, R.id.btnQcInfo2);
        btnQcInfo3 = find(rootView, R.id.btnQcInfo3);
        btnQcInfo4 = find(rootView, R.id.btnQcInfo4);
        btnQcInfo5 = find(rootView, R.id.btnQcInfo5);
        btnQcInfo6 = find(rootView, R.id.btnQcInfo6);
        btnQcInfo7 = find(rootView, R.id.btnQcInfo7);
        btnQcInfo8 = find(rootView, R.id.btnQcInfo8);
        btnQcInfo9 = find(rootView, R.id.btnQcInfo9);
    }

    /** A required child; a missing one is reported by its resource name. */
    private static <T extends View> T find(View rootView, int id) {
        T view = ViewBindings.findChildViewById(rootView, id);
        if (view == null) {
            // The resource name is looked up only on failure, so a found view costs a single
            // search.
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentQrcodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed for layout params while attachment is forced off. When
        // attachToParent is true, the root is added afterward with addView.
        View root = inflater.inflate(R.layout.fragment_qrcode, parent, false);
        if (attachToParent) {
            // Attaching requires a non-null parent.
            parent.addView(root);
        }
        // The cast fails with ClassCastException if the layout's root is not a ScrollView, before
        // any child is looked up.
        return new FragmentQrcodeBinding((ScrollView) root);
    }
}
