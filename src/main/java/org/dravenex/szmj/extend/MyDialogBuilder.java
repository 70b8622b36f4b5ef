/*
 * Subclasses AppCompat's AlertDialog.Builder without adding behaviour, passing the context
 * straight through.
 */
package org.dravenex.szmj.extend;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public final class MyDialogBuilder extends AlertDialog.Builder {
    protected MyDialogBuilder(Context context) {
        super(context);
    }
}
