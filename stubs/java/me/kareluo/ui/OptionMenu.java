/*
 * Stand-in for the popup menu library of the player controls (not served here): one menu entry,
 * only the members the app calls.
 */
package me.kareluo.ui;

public class OptionMenu {
    private final String title;
    private int id;
    private boolean checked;

    public OptionMenu(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
