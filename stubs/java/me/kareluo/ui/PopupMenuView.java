/*
 * Stand-in for the popup menu library of the player controls (not served here): a PopupWindow
 * that lists the menu entries beside an anchor view, with only the members the app calls.
 */
package me.kareluo.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuView extends PopupWindow {
    public static final int SITE_LEFT = 0;
    public static final int SITE_TOP = 1;
    public static final int SITE_RIGHT = 2;
    public static final int SITE_BOTTOM = 3;

    private final Context context;
    private final LinearLayout container;
    private final List<OptionMenu> items = new ArrayList<>();
    private int[] sites = {SITE_BOTTOM};
    private OptionMenuView.OnOptionMenuClickListener listener;

    /**
     * Here menuRes and menu are ignored and the popup stays empty until setMenuItems, unlike the
     * library, which inflates menuRes into menu for its entries.
     */
    public PopupMenuView(Context context, int menuRes, Menu menu) {
        super(context);
        this.context = context;
        container = new LinearLayout(context);
        container.setBackgroundColor(0xE0202020);
        setContentView(container);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public void setMenuItems(List<OptionMenu> menus) {
        items.clear();
        items.addAll(menus);
        container.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            TextView view = new TextView(context);
            view.setPadding(32, 20, 32, 20);
            view.setText(items.get(i).getTitle());
            view.setOnClickListener(v -> {
                if (listener != null && listener.onOptionMenuClick(position, items.get(position))) {
                    dismiss();
                }
            });
            container.addView(view);
        }
        refreshChecked();
    }

    public void setOrientation(int orientation) {
        container.setOrientation(orientation);
    }

    /** The sides of the anchor to try, first one first. */
    public void setSites(int... sites) {
        this.sites = sites;
    }

    public void setOnMenuClickListener(OptionMenuView.OnOptionMenuClickListener listener) {
        this.listener = listener;
    }

    /** Marks the entry at position as the current choice (the others unmarked). */
    public void setCheckedItem(int position) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setChecked(i == position);
        }
        refreshChecked();
    }

    public void show(View anchor) {
        container.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Only the first listed side is used, with no check that the popup fits there, unlike the
        // library, which tries the sides in turn.
        int site = sites.length > 0 ? sites[0] : SITE_BOTTOM;
        if (site == SITE_TOP) {
            showAsDropDown(anchor, 0, -anchor.getHeight() - container.getMeasuredHeight());
        } else if (site == SITE_LEFT) {
            showAsDropDown(anchor, -container.getMeasuredWidth(), -anchor.getHeight());
        } else if (site == SITE_RIGHT) {
            showAsDropDown(anchor, anchor.getWidth(), -anchor.getHeight());
        } else {
            showAsDropDown(anchor);
        }
    }

    private void refreshChecked() {
        for (int i = 0; i < container.getChildCount(); i++) {
            ((TextView) container.getChildAt(i)).setTextColor(items.get(i).isChecked() ? 0xFFFFC107 : Color.WHITE);
        }
    }
}
