package com.quanetix.android.drawer;

// one row of the navigation drawer
public class NavDrawerItem {

    // what a drawer row does; the general app tasks (support, feedback, rate, apps, about) go to UBActivity.performGeneralAppDrawerTasks
    public enum DrawerType { IN_APP_ACTION, UPDATE_APP, UPDATE_CONTENT, REORDER_CHANNELS, YOUR_ACCOUNT, GET_SUPPORT, GIVE_FEEDBACK, RATE_THIS_APP, UNBOUND_APPS, ABOUT_US }

    private DrawerType type;
    private String title;
    private int iconResId;

    /**
     * iconResId 0 means the row shows no icon; title is already the text to show.
     */
    public NavDrawerItem(DrawerType type, String title, int iconResId) {
        this.type = type;
        this.title = title;
        this.iconResId = iconResId;
    }

    public DrawerType getType() { return type; }

    public String getTitle() { return title; }

    public int getIconResId() { return iconResId; }
}
