package com.quanetix.android;

import android.view.View;
import android.widget.AdapterView;

import com.quanetix.android.drawer.NavDrawer;

// taps on the rows of the navigation drawer's ListView
public class DrawerItemClickListener implements AdapterView.OnItemClickListener {

    private NavDrawer drawer;

    public DrawerItemClickListener(NavDrawer drawer) {
        this.drawer = drawer;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the row position is passed on; the drawer works out which item that row is.
        drawer.selectItem(position);
    }
}
