/*
 * Stand-in for the popup menu library's click callback (not served here).
 */
package me.kareluo.ui;

public final class OptionMenuView {
    public interface OnOptionMenuClickListener {
        boolean onOptionMenuClick(int position, OptionMenu menu);
    }

    private OptionMenuView() {
    }
}
