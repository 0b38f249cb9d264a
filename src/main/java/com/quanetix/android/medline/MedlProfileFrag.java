/*
 * Builds a profile and settings screen as a vertical RecyclerView whose rows come straight from
 * the ListItem enum, in declaration order. onCreateView first gathers an app id string, base URL,
 * platform and customer key into fields, then inflates the layout and attaches the adapter. The
 * adapter maps each enum position to one of four row kinds (banner, header, tappable item, version
 * line) and derives each label from the constant's name. Item rows hand taps to static UBActivity
 * helpers, passing the fields set in onCreateView. Adding, removing or reordering enum constants
 * therefore changes the screen directly.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.utility.PropsLoader;

public class MedlProfileFrag extends Fragment 
{
    /**
     * These four fields are set in onCreateView and read later by ItemViewHolder.onClick, so they
     * are null until the view has been created.
     */
    private String appIdStr;
    private String baseURL;
    private String customerKey;
    private String platform;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    Activity activity = getActivity();
	    
	    // Kept as the fallback if the package lookup throws, so appIdStr then ends in "_NA"
	    // instead of a version name.
	    String versionStr = "NA";
        try 
        {
            versionStr = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } 
        catch (PackageManager.NameNotFoundException e2) 
        {
            e2.printStackTrace();
        }
	        
		PropsLoader propsLoader = PropsLoader.getProperties(activity);
        baseURL = propsLoader.getBaseUrl(activity);
        platform = UBActivity.getPlatform(activity);
        // Joins creator id, platform and version with underscores, e.g. creator 7, platform
        // "android", version "3.1" gives "7_android_3.1"; the leading "" makes the whole
        // expression string concatenation.
        appIdStr = "" + PropsLoader.getCreatorId(activity) + 
                "_" + platform+ "_" + versionStr;
        customerKey = propsLoader.getCustomerKey();
	    
        Activity activity2 = getActivity();
        // Inflated without a parent; the fragment framework attaches the returned view itself.
        ViewGroup viewGroup = (ViewGroup)activity2.getLayoutInflater().inflate(R.layout.medl_profile_frag, null);

        RecyclerView rv = (RecyclerView)viewGroup.findViewById(R.id.rv);
        // The number of rows is fixed by the enum, so adapter content never changes the
        // RecyclerView's own size.
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(activity2));
        ProfileItemsAdapter theAdapter = new ProfileItemsAdapter();
        rv.setAdapter(theAdapter);
        
        return viewGroup;
	}
	
	/**
	 * Declaration order is display order, since a row's position is used as the constant's
	 * ordinal. The text before the first underscore picks the row's role ("hdr_" for headers,
	 * otherwise a normal item, with top_banner and verck matched by identity), and the rest
	 * becomes the label. The extra indentation is only visual.
	 */
	private enum ListItem
	{
	    top_banner,
	    hdr_APPLICATION_SUPPORT,
	        item_Your_Account,
	        item_Your_Institution,
	        item_Your_Interests,
	        item_Get_Support,
	        item_Give_Feedback,
	        item_Rate_this_App,
	        item_Sign_Out,
	    hdr_UNBOUND_MEDICINE,
	        item_View_All_Unbound_Apps,
	        item_Learn_About_Us,
	    verck,
	}

	private class ProfileItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
	    public ProfileItemsAdapter()
	    {
	    }

	    @Override
	    public int getItemViewType(int position)
	    {
	        // Positions index values() directly, so valid positions are 0 to 12, matching
	        // getItemCount; e.g. position 1 is hdr_APPLICATION_SUPPORT and yields 1.
	        ListItem viewType = ListItem.values()[position];
	        if (viewType == ListItem.top_banner)
	        {
	            // Codes are 3 banner, 2 version line, 1 header, 0 item; onCreateViewHolder and
	            // onBindViewHolder both switch on these same numbers, so they must change
	            // together.
	            return 3;
	        }
	        else if (viewType == ListItem.verck)
	        {
	            return 2;
	        }
	        else if (viewType.name().startsWith("hdr_"))
	        {
	            return 1;
	        }
	        else
	        {
	            return 0;
	        }
	    }
	    
        @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	    {
	        // Stays null only for a code other than 0 to 3, which getItemViewType never returns.
	        RecyclerView.ViewHolder holder = null;
	        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
	      
	        switch (viewType)
	        {
	            case 3:
	                // Each of these layouts must have a RelativeLayout root, or the cast throws
	                // ClassCastException; the variable declared here is reused by the later cases
	                // because a switch shares one scope.
	                RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.medl_profile_list_top_banner_rl, parent, false);
	                holder = new TopBannerHolder(layout);
	                break;
	            case 2:
	                layout = (RelativeLayout)inflater.inflate(R.layout.medl_profile_list_verck_rl, parent, false);
	                holder = new VerckViewHolder(layout);
	                break;
	            case 1:
	                layout = (RelativeLayout)inflater.inflate(R.layout.medl_profile_list_header_rl, parent, false);
	                holder = new HeaderViewHolder(layout);
	                break;
	            case 0:
	                layout = (RelativeLayout)inflater.inflate(R.layout.medl_profile_list_item_rl, parent, false);
	                holder = new ItemViewHolder(layout);
	                break;
	        }
	        
	        return holder;
	    }

	    @Override
	    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	    {
	        ListItem item = ListItem.values()[position];
	        String idName = item.name();
	        // Drops everything up to the first underscore and turns the rest into spaces, e.g.
	        // item_Rate_this_App gives "Rate this App". For verck, indexOf returns -1, so
	        // substring(0) keeps the whole name; neither banner nor version text is used by its
	        // holder.
	        String text = idName.substring(idName.indexOf('_') + 1).replace("_", " ");
	        
	        // The banner (type 3) has no branch because its layout carries no bound data.
	        if (getItemViewType(position) == 0)
	        {
    	        ItemViewHolder itemViewHolder = (ItemViewHolder)holder;

                int resId;
    	        switch (item)
                {
                    case item_Your_Account:
                        resId = R.drawable.ic_profile_account;
                        break;
                    case item_Your_Institution:
                        resId = R.drawable.ic_profile_institution;
                        break;
                    case item_Your_Interests:
                        resId = R.drawable.ic_profile_interests;
                        break;
                    case item_Get_Support:
                        resId = R.drawable.ic_profile_support;
                        break;
                    case item_Give_Feedback:
                        resId = R.drawable.ic_profile_give_feedback;
                        break;
                    case item_Rate_this_App:
                        resId = R.drawable.ic_profile_rate_this_app;
                        break;
                    case item_Sign_Out:
                        resId = R.drawable.ic_profile_sign_out;
                        break;
                    case item_Learn_About_Us:
                        resId = R.drawable.ic_profile_swoosh;
                        break;
                    case item_View_All_Unbound_Apps:
                        resId = R.drawable.ic_profile_unbound_apps;
                        break;
                    default:
                        // Every current item_ constant has a case, so this is not reached today; a
                        // new item_ constant needs its own case, since -1 would otherwise go to
                        // getDrawable in setIconAndText.
                        resId = -1;
                        break;
                }
    	        
    	        itemViewHolder.setIconAndText(resId, text, item);
	        }
	        else if (getItemViewType(position) == 1)
	        {
    	        HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
    	        headerViewHolder.setText(text);
	        }
	        else if (getItemViewType(position) == 2)
	        {
    	        VerckViewHolder verckViewHolder = (VerckViewHolder)holder;
    	        verckViewHolder.setText();
	        }
	    }

	    @Override
	    public int getItemCount()
	    {
	        // One row per enum constant, 13 in all.
	        return ListItem.values().length;
	    }

	    /**
	     * The whole row is the click target; listItem is replaced on every bind, so a recycled
	     * holder always acts for the row it currently shows.
	     */
	    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	    {
	        private ImageView iv;
	        private TextView tv;
	        private ListItem listItem;
	        
	        public ItemViewHolder(RelativeLayout rl)
	        {
	            super(rl);
	            
	            iv = (ImageView)rl.findViewById(R.id.iv);
	            tv = (TextView)rl.findViewById(R.id.tv);
	            
	            rl.setOnClickListener(this);
	        }

	        public void setIconAndText(int resId, String text, ListItem listItem)
	        {
	            // Resolves the icon through the enclosing fragment's resources.
	            iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resId, null));
	            tv.setText(text);
	            
	            // Stored so onClick knows which action this row performs.
	            this.listItem = listItem;
	        }
	        
            @Override
            public void onClick(View view)
            {
                // Requires the host activity to be a UBActivity and its application a UBAndroid,
                // or these casts throw ClassCastException.
                UBActivity ubActivityA = (UBActivity)MedlProfileFrag.this.getActivity();
                UBAndroid app = (UBAndroid)ubActivityA.getApplication();
                // Stays null in the web-dialog and sign-out cases, which don't use it.
                NavDrawerItem.DrawerType iconId = null;
                
                switch (listItem)
                {
                    // The three web-dialog cases differ only in the servlet path and, for Your
                    // Interests, a title string; each URL goes through appendUnboundParams before
                    // the dialog opens.
                    case item_Your_Account:
                        String url = baseURL + UBActivity.getMainServletName() + "/account?";
                        url = UBActivity.appendUnboundParams( ubActivityA, url);
                        
                        UBActivity.showWebDialog(
                                ubActivityA, 
                                url, 
                                null, 
                                true, 
                                null, 
                                false, 
                                true,
                                null);
                        break;
                    case item_Your_Institution:
                        url = baseURL +  UBActivity.getMainServletName() + "/select-insts?";
                        url = UBActivity.appendUnboundParams( ubActivityA, url);
                        
                        UBActivity.showWebDialog(
                                ubActivityA, 
                                url, 
                                null, 
                                true, 
                                null, 
                                false, 
                                true,
                                null);
                        break;
                    case item_Your_Interests:
                        url = baseURL + UBActivity.getMainServletName() + "/select-topics?";
                        url =         UBActivity.appendUnboundParams( ubActivityA, url);
                        
                        UBActivity.showWebDialog(
                                ubActivityA, 
                                url, 
                                null, 
                                true, 
                                ubActivityA.getString(R.string.settings_title_your_interests), 
                                false, 
                                true,
                                null);
                        break;
                    // This case and the four other drawer-task cases differ only by DrawerType and
                    // all pass the same values gathered in onCreateView.
                    case item_Get_Support:
                        iconId = NavDrawerItem.DrawerType.GET_SUPPORT;
                        UBActivity.performGeneralAppDrawerTasks(
                                app, 
                                ubActivityA, 
                                iconId, 
                                baseURL,
                                appIdStr, 
                                platform, 
                                customerKey,
                                null);
                        break;
                    case item_Give_Feedback:
                        iconId = NavDrawerItem.DrawerType.GIVE_FEEDBACK;
                        UBActivity.performGeneralAppDrawerTasks(
                                app, 
                                ubActivityA, 
                                iconId, 
                                baseURL,
                                appIdStr, 
                                platform, 
                                customerKey,
                                null);
                        break;
                    case item_Rate_this_App:
                        iconId = NavDrawerItem.DrawerType.RATE_THIS_APP;
                        UBActivity.performGeneralAppDrawerTasks(
                                app, 
                                ubActivityA, 
                                iconId, 
                                baseURL,
                                appIdStr, 
                                platform, 
                                customerKey,
                                null);
                        break;
                    case item_Sign_Out:
                        // Sign Out builds no URL and only opens the delete-content dialog.
                        UBActivity.showDeleteContentDialog(ubActivityA);
                        break;
                    case item_Learn_About_Us:
                        iconId = NavDrawerItem.DrawerType.ABOUT_US;
                        UBActivity.performGeneralAppDrawerTasks(
                                app, 
                                ubActivityA, 
                                iconId, 
                                baseURL,
                                appIdStr, 
                                platform, 
                                customerKey,
                                null);
                        break;
                    case item_View_All_Unbound_Apps:
                        iconId = NavDrawerItem.DrawerType.UNBOUND_APPS;
                        UBActivity.performGeneralAppDrawerTasks(
                                app, 
                                ubActivityA, 
                                iconId, 
                                baseURL,
                                appIdStr, 
                                platform, 
                                customerKey,
                                null);
                        break;
                }
            }	        
	    }

        /**
         * Shows a header label derived from the enum name, e.g. "APPLICATION SUPPORT" or "UNBOUND
         * MEDICINE".
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder
	    {
	        private TextView tv;

	        public HeaderViewHolder(RelativeLayout rl)
	        {
	            super(rl);
	            tv = (TextView)rl.findViewById(R.id.tv);
	        }

	        public void setText(String text)
	        {
	            tv.setText(text);
	        }	        
	    }
        
        /**
         * Holds the single version line at the end of the list.
         */
        private class VerckViewHolder extends RecyclerView.ViewHolder
        {
            private TextView tv;

            public VerckViewHolder(RelativeLayout rl)
            {
                super(rl);
                tv = (TextView)rl.findViewById(R.id.tv);
            }
            
            public void setText()
            {
                Context context = getContext();
                // Reads the customer key again through PropsLoader instead of the customerKey
                // field, using the fragment's context; the text reads "ver ", the build string, a
                // comma and two spaces, then the key.
                String text = "ver " + UBActivity.getDisplayBuildString(context) + ",  " + PropsLoader.getProperties(context).getCustomerKey();
                tv.setText(text);
            }    
        }

	    /**
	     * Banner content comes entirely from its layout, so nothing is bound here.
	     */
	    private class TopBannerHolder extends RecyclerView.ViewHolder
	    {
	        public TopBannerHolder(RelativeLayout rl)
	        {
	            super(rl);
	        }
	    }
    }
}
