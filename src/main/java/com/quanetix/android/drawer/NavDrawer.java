package com.quanetix.android.drawer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.BadgeDrawerToggle;

import java.util.ArrayList;

// the navigation drawer of the home screen: a ListView of NavDrawerItems inside the activity's DrawerLayout
public class NavDrawer {

    private Activity activity;
    private DrawerLayout drawerLayout;
    private ListView listView;
    private BadgeDrawerToggle toggle;
    private InAppAction inAppAction;
    private boolean showUpdateApp = false;
    private ArrayList<NavDrawerItem> items = new ArrayList<NavDrawerItem>();

    // (re)builds the rows from the current state; called again whenever the in-app action or the update flag changes
    public void init(Activity activity, DrawerLayout drawerLayout, ListView listView) {
        this.activity = activity;
        this.listView = listView;

        // The toggle is replaced only when a different DrawerLayout is passed, and the old one is
        // unhooked first so repeated init calls never stack toggles on one layout.
        if (drawerLayout != this.drawerLayout) {
            if (this.drawerLayout != null && toggle != null)
                this.drawerLayout.removeDrawerListener(toggle);
            this.drawerLayout = drawerLayout;
            toggle = null;
            // With no DrawerLayout there is no toggle, and getToggle returns null.
            if (drawerLayout != null) {
                toggle = new BadgeDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
                drawerLayout.addDrawerListener(toggle);
            }
        }

        // Rows are rebuilt from scratch each time, so selectItem positions always refer to the
        // latest build.
        items.clear();
        // Optional rows come first, so positions shift with the flags; callers must look the type
        // up by position, never use a fixed index. The reorder row is only for phones on
        // MainActivity with reordering enabled.
        if (inAppAction != null)
            items.add(new NavDrawerItem(NavDrawerItem.DrawerType.IN_APP_ACTION, inAppAction.getDisplayText(), 0));
        if (showUpdateApp)
            items.add(new NavDrawerItem(NavDrawerItem.DrawerType.UPDATE_APP, activity.getString(R.string.drawer_update_app), 0));
        items.add(new NavDrawerItem(NavDrawerItem.DrawerType.UPDATE_CONTENT, activity.getString(R.string.drawer_update_content), 0));
        if (activity instanceof MainActivity && !UBActivity.getTabMode() && UBActivity.getEnableReOrdering(activity))
            items.add(new NavDrawerItem(NavDrawerItem.DrawerType.REORDER_CHANNELS, activity.getString(R.string.drawer_reorder_channels), 0));
        if (activity instanceof MainActivity && UBActivity.getUseYourAccount((MainActivity) activity))
            items.add(new NavDrawerItem(NavDrawerItem.DrawerType.YOUR_ACCOUNT, activity.getString(R.string.drawer_your_account), R.drawable.ic_profile_account));
        items.add(new NavDrawerItem(NavDrawerItem.DrawerType.GET_SUPPORT, activity.getString(R.string.drawer_get_support), R.drawable.ic_profile_support));
        items.add(new NavDrawerItem(NavDrawerItem.DrawerType.GIVE_FEEDBACK, activity.getString(R.string.drawer_give_feedback), R.drawable.ic_profile_give_feedback));
        items.add(new NavDrawerItem(NavDrawerItem.DrawerType.RATE_THIS_APP, activity.getString(R.string.drawer_rate_this_app), R.drawable.ic_profile_rate_this_app));
        items.add(new NavDrawerItem(NavDrawerItem.DrawerType.UNBOUND_APPS, activity.getString(R.string.drawer_unbound_apps), R.drawable.ic_profile_unbound_apps));
        items.add(new NavDrawerItem(NavDrawerItem.DrawerType.ABOUT_US, activity.getString(R.string.drawer_about_us), R.drawable.ic_profile_swoosh));

        // A new adapter makes the list show the rebuilt rows; without a list the rows are still
        // built for selectItem.
        if (listView != null)
            listView.setAdapter(new DrawerAdapter());
    }

    public BadgeDrawerToggle getToggle() {
        return toggle;
    }

    public InAppAction getInAppAction() {
        return inAppAction;
    }

    /**
     * Does not rebuild the rows; init must run again for the change to show.
     */
    public void setInAppAction(InAppAction inAppAction) {
        this.inAppAction = inAppAction;
    }

    /**
     * Does not rebuild the rows; init must run again for the change to show.
     */
    public void setShowUpdateApp(boolean showUpdateApp) {
        this.showUpdateApp = showUpdateApp;
    }

    // a row was tapped (DrawerItemClickListener): close the drawer and do the row's task
    public void selectItem(int position) {
        // The drawer closes before the row's task runs, including tasks that open other screens.
        if (drawerLayout != null && listView != null)
            drawerLayout.closeDrawer(listView);

        // The activity must be a UBActivity; any other activity fails here with a
        // ClassCastException.
        UBActivity uba = (UBActivity) activity;
        // position must be within the rows of the last init.
        NavDrawerItem.DrawerType type = items.get(position).getType();
        PropsLoader props = PropsLoader.getProperties(activity);
        String baseUrl = props.getBaseUrl(activity);

        switch (type) {
            case IN_APP_ACTION:
                // The in-app action is only carried out from MainActivity; elsewhere the tap just
                // closes the drawer.
                if (activity instanceof MainActivity)
                    ((MainActivity) activity).processInAppAction(inAppAction);
                break;
            case UPDATE_APP:
                UBActivity.marketLaunch(uba, activity.getPackageName());
                break;
            case UPDATE_CONTENT:
                uba.callOpenSync();
                break;
            case REORDER_CHANNELS: // the channel list's reorder mode; MainActivity's reorder buttons end it
                uba.getCatsView().setListDraggable(activity, true);
                activity.findViewById(R.id.reorder_buttons_rl).setVisibility(View.VISIBLE);
                break;
            case YOUR_ACCOUNT:
                String url = UBActivity.appendUnboundParams(activity, baseUrl + UBActivity.getMainServletName() + "/account?");
                UBActivity.showWebDialog(uba, url, null, true, null, false, true, null);
                break;
            default:
                // same arguments as the PRIME profile page (medline/MedlProfileFrag)
                String versionStr = "NA";
                // versionStr stays "NA" when the package info cannot be read.
                try {
                    versionStr = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String platform = UBActivity.getPlatform(activity);
                // For example creator id 7, platform P and version 3.2 give "7_P_3.2".
                String appIdStr = "" + PropsLoader.getCreatorId(activity) + "_" + platform + "_" + versionStr;
                UBActivity.performGeneralAppDrawerTasks((UBAndroid) activity.getApplication(), uba, type,
                        baseUrl, appIdStr, platform, props.getCustomerKey(), null);
                break;
        }
    }

    private class DrawerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; both icon and text are set below, so no old content stays.
            View row = convertView;
            if (row == null)
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.medl_profile_list_item_rl, parent, false);

            NavDrawerItem item = items.get(position);
            ImageView iv = (ImageView) row.findViewById(R.id.iv);
            TextView tv = (TextView) row.findViewById(R.id.tv);
            // Icon id 0 means no icon; the null drawable also clears the icon a recycled row had.
            iv.setImageDrawable(item.getIconResId() == 0 ? null : ResourcesCompat.getDrawable(activity.getResources(), item.getIconResId(), null));
            tv.setText(item.getTitle());
            return row;
        }
    }
}
