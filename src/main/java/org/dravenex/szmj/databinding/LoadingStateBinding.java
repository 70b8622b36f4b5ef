/*
 * Binds a loading-state layout whose root is a ConstraintLayout holding a progress bar and a
 * message text view. The static bind method looks up each child by resource ID. The private
 * constructor stores the views that were found as public fields, which callers read after bind
 * returns.
 */
package org.dravenex.szmj.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.s401.szmj.R;

public final class LoadingStateBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout container;

    @NonNull
    public final ProgressBar pbProgress;

    @NonNull
    public final TextView messageView;

    private LoadingStateBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout container, @NonNull ProgressBar pbProgress,
            @NonNull TextView messageView) {
        this.rootView = rootView;
        this.container = container;
        this.pbProgress = pbProgress;
        this.messageView = messageView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LoadingStateBinding bind(@NonNull View rootView) {
        // Holds the ID most recently searched for, so after a failed lookup it names the view that
        // was missing.
        int id;
        // Any failed lookup breaks out of this block to the throw below, and only a full set of
        // views reaches the return.
        missingId: {
            // The root itself serves as container, so a non-ConstraintLayout root throws
            // ClassCastException here.
            ConstraintLayout container = (ConstraintLayout) rootView;

            id = R.id.pbProgress;
            ProgressBar pbProgress = ViewBindings.findChildViewById(rootView, id);
            if (pbProgress == null) {
                break missingId;
            }

            id = R.id.tvMsg;
            TextView messageView = ViewBindings.findChildViewById(rootView, id);
            if (messageView == null) {
                break missingId;
            }

            // The same root view fills both rootView and container.
            return new LoadingStateBinding(container, container, pbProgress, messageView);
        }
        // For example, if tvMsg is absent, id still equals R.id.tvMsg, and its resource name goes
        // into the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
