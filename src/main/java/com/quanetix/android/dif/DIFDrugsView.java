package com.quanetix.android.dif;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.images.CatIcon;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.model.IndexNodeModel;

import java.io.ByteArrayInputStream;

/**
 * This view represents the first tab in the DIF section.
 */
public class DIFDrugsView extends LinearLayout {

    private DIFActivity activity;
    private LinearLayout drugsView;
    private RelativeLayout progressBarHolder;
    private TextView selectedBadge;
    public DIFView df;
    public DIFFragmentPagerAdapter difFragmentPagerAdapter;
    private int mShortAnimationDuration;

    public static final int ALL_DRUGS_TAB_POS = 0;
    public static final int SELECTED_DRUGS_TAB_POS = 1;

    public enum DrugKeys {
        SELECTED_SIZE,
        INTERACTIONS_SIZE,
        EFFECTS_SIZE,
        DUPES_SIZE
    }

    /**
     * Public constructor.  Creates 2 tabs for 'All Drugs List and Selected Drugs List'.
     * The 1st tab will be the list of all drugs.
     * The 2nd tab will be the list of the drugs that have been selected, with a badge showing their number.
     * @param activity - The containing activity of this view.
     * @param category - The current category.
     */
    public DIFDrugsView(DIFActivity activity, DrugInteractionsCategory category, DIFView df) {
        super(activity);
        this.activity = activity;
        this.df = df;

        drugsView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.dif_drugs_ll, null);
        progressBarHolder = (RelativeLayout) drugsView.findViewById(R.id.progressBarHolder);

        difFragmentPagerAdapter = new DIFFragmentPagerAdapter(activity.getFragmentManager(), this.activity);
        ViewPager viewPager = (ViewPager) drugsView.findViewById(R.id.viewpager);
        viewPager.setAdapter(difFragmentPagerAdapter);
        TabLayout tabLayout = (TabLayout) drugsView.findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        RelativeLayout customTab = (RelativeLayout)LayoutInflater.from(activity).inflate(R.layout.dif_custom_tab, null);
        RelativeLayout selctedCustomTab = (RelativeLayout)LayoutInflater.from(activity).inflate(R.layout.dif_custom_tab, null);

        // remove the badge from the All drugs tab.
        customTab.findViewById(R.id.tab_badge).setVisibility(View.GONE);

        selectedBadge = (TextView) selctedCustomTab.findViewById(R.id.tab_badge);

        TextView textView = (TextView) customTab.findViewById(R.id.tab_text);
        TextView selectedtextView = (TextView) selctedCustomTab.findViewById(R.id.tab_text);

        textView.setText(com.quanetix.android.R.string.dif_all_drugs);
        selectedtextView.setText(com.quanetix.android.R.string.dif_selected_drugs);

        tabLayout.getTabAt(ALL_DRUGS_TAB_POS).setCustomView(customTab);
        tabLayout.getTabAt(SELECTED_DRUGS_TAB_POS).setCustomView(selctedCustomTab);

        // Retrieve and cache the system's default "short" animation time.
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        LinearLayout vg = (LinearLayout) tabLayout.getChildAt(0);
        vg.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(activity, R.color.dif_tab_layout_divider));
        drawable.setSize(5, 1);
        vg.setDividerPadding(35);
        vg.setDividerDrawable(drawable);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) { }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) { }

            @Override
            public void onPageSelected(int position) {
                // Repopulate both lists.
                difFragmentPagerAdapter.refreshSelected();
                difFragmentPagerAdapter.refreshAll();
            }
        });

        // Initialize the tablet if necessary.
        if( DIFActivity.getTabMode() )
        {
            initializeBannerTablet(category);
            updateSelectedNumber();
        }

        this.addView(drugsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void updateBanner(DrugInteractionsCategory category, final Message msg)
    {
        boolean tab = UBActivity.getTabMode();

        Bundle data = msg.getData();
        Integer selectedSize = data.getInt(DrugKeys.SELECTED_SIZE.name());
        Integer interactionsSize = data.getInt(DrugKeys.INTERACTIONS_SIZE.name());
        Integer effectsSize = data.getInt(DrugKeys.EFFECTS_SIZE.name());
        Integer dupesSize = data.getInt(DrugKeys.DUPES_SIZE.name());

        updateSelectedNumber();

        FrameLayout banner = IndexNodeModel.getBanner(drugsView);
        FrameLayout interactionsBanner = (FrameLayout) drugsView.findViewById(R.id.interactions_banner_ll);
        ImageView catIcon = (ImageView) drugsView.findViewById(R.id.cat_iv);

        if( tab )
        {
            banner.setVisibility(View.VISIBLE);
            setBannerForDIF(activity, category, banner);

            interactionsBanner.setVisibility(View.GONE);
        }
        else
        {
            if( interactionsSize <= 0 && selectedSize <= 1 )
            {
                banner.setVisibility(View.VISIBLE);
                setBannerForDIF(activity, category, banner);

                interactionsBanner.setVisibility(View.GONE);
            }
            else
            {
                catIcon.setImageDrawable(new CatIcon(activity, activity.getString(R.string.dif_category_name), Color.WHITE, false).getBd());
                TextView interactionsTV = (TextView)interactionsBanner.findViewById(R.id.interactions_banner_tv);

                if( interactionsSize == 1 )
                {
                    interactionsTV.setText(interactionsSize + " " + activity.getString(R.string.dif_interaction_found) + " found");
                }
                else
                {
                    String interactionsBannerText = "";

                    if( effectsSize > 0 )
                    {
                        interactionsBannerText = "" + effectsSize + " " + (effectsSize == 1 ? activity.getString(R.string.dif_effect_found) : activity.getString(R.string.dif_effects_found));
                    }

                    if( interactionsSize == 0 && dupesSize > 0 )
                    {
                        if( effectsSize > 0 )
                        {
                            interactionsBannerText += " / ";
                        }

                        interactionsBannerText += "" + dupesSize + " " + ((dupesSize == 1) ? activity.getString(R.string.dif_duplicate_found) : activity.getString(R.string.dif_duplicates_found));
                    }

                    if( interactionsSize > 1 )
                    {
                        interactionsBannerText = interactionsSize + " " + activity.getString(R.string.dif_interactions_found);
                    }
                    ImageView arrow = (ImageView)drugsView.findViewById(R.id.interactions_arrow_iv );

                    if( effectsSize == 0 && dupesSize == 0 && interactionsSize == 0 )
                    {
                        arrow.setVisibility(GONE);
                        interactionsBannerText = "NO " + activity.getString(R.string.dif_interactions_found);
                    }else
                    {
                        arrow.setVisibility(VISIBLE);
                    }
                    interactionsTV.setText(interactionsBannerText + " found");
                }

                banner.setVisibility(View.GONE);
                interactionsBanner.setVisibility(View.VISIBLE);

                // Apply an effect to make the interactions banner move into view.
                pulsateView(interactionsBanner);

                // Add an onClick() listener to the banner.
                if( interactionsSize <= 0 && dupesSize <= 0 && effectsSize <= 0)
                {
                    interactionsBanner.setOnClickListener(null);
                }
                else
                {
                    interactionsBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            df.refreshInterations();
                            df.refreshEffectsDupes();
                            df.showNext();
                            activity.updateActionBar(DIFView.INTERACTIONS_VIEW_DISPLAY);

                            if (interactionsSize == 0) {
                                df.showNext();
                                activity.updateActionBar(DIFView.EFFECTS_VIEW_DISPLAY);
                                logFBEvent(activity, DIFDrugsView.this, UBAndroid.AnalyticsView.drugeffects_view);
                            } else {
                                logFBEvent(activity, DIFDrugsView.this, UBAndroid.AnalyticsView.druginteractions_view);
                            }
                        }
                    });
                }
            }
        }
    }

    public static void logFBEvent(Activity activity, View view, UBAndroid.AnalyticsView analyticsView)
    {
        UBAndroid app = (UBAndroid) activity.getApplication();
        String className = view == null ? "view" : view.getClass().getSimpleName();
        app.logFirebaseAnalyticsEvent(analyticsView, null, "displayed", className, "");
    }

    public void updateBanner(DrugInteractionsCategory category, final int numInteractions, final DIFActivity activity)
    {
        final DrugInteractionsCategory fCategory = category;
        final boolean tab = UBActivity.getTabMode();

        DIFDB.getBannerData( new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                Bundle data = msg.getData();

                Integer selectedSize = data.getInt(DrugKeys.SELECTED_SIZE.name());
                Integer interactionsSize = numInteractions;
                Integer effectsSize = data.getInt(DrugKeys.EFFECTS_SIZE.name());
                Integer dupesSize = data.getInt(DrugKeys.DUPES_SIZE.name());

                updateSelectedNumber();

                FrameLayout banner = IndexNodeModel.getBanner(drugsView);
                FrameLayout interactionsBanner = (FrameLayout)drugsView.findViewById(R.id.interactions_banner_ll);
                ImageView catIcon = (ImageView)drugsView.findViewById(R.id.cat_iv);

                if( tab )
                {
                    banner.setVisibility(View.VISIBLE);
                    setBannerForDIF(activity, fCategory, banner);
                    interactionsBanner.setVisibility(View.GONE);
                }
                else
                {
                    if( interactionsSize <= 0 && selectedSize <= 1 && effectsSize <= 0 && dupesSize <= 0 )
                    {
                        banner.setVisibility(View.VISIBLE);
                        setBannerForDIF(activity, fCategory, banner);
                        interactionsBanner.setVisibility(View.GONE);
                    }
                    else
                    {
                        catIcon.setImageDrawable(new CatIcon(activity, activity.getString(R.string.dif_category_name), Color.WHITE, false).getBd());
                        TextView interactionsTV = (TextView)interactionsBanner.findViewById(R.id.interactions_banner_tv);

                        if( interactionsSize == 1 )
                        {
                            interactionsTV.setText(interactionsSize + " " + activity.getString(R.string.dif_interaction_found) + " found");
                        }
                        else
                        {
                            String interactionsBannerText = "";

                            if( effectsSize > 0 )
                            {
                                interactionsBannerText = "" + effectsSize + " " + (effectsSize == 1 ? activity.getString(R.string.dif_effect_found) : activity.getString(R.string.dif_effects_found));
                            }

                            if( interactionsSize == 0 && dupesSize > 0 )
                            {
                                if( effectsSize > 0 )
                                {
                                    interactionsBannerText += " / ";
                                }

                                interactionsBannerText += "" + dupesSize + " " + ((dupesSize == 1) ? activity.getString(R.string.dif_duplicate_found) : activity.getString(R.string.dif_duplicates_found));
                            }

                            if( interactionsSize > 1 )
                            {
                                interactionsBannerText = interactionsSize + " " + activity.getString(R.string.dif_interactions_found);
                            }

                            ImageView arrow = (ImageView)drugsView.findViewById(R.id.interactions_arrow_iv );

                            if( effectsSize == 0 && dupesSize == 0 && interactionsSize == 0 )
                            {
                                arrow.setVisibility(GONE);
                                interactionsBannerText = "NO " + activity.getString(R.string.dif_interactions_found);
                            }else
                            {
                                arrow.setVisibility(VISIBLE);
                            }
                            interactionsTV.setText(interactionsBannerText + " found");
                        }

                        banner.setVisibility(View.GONE);
                        interactionsBanner.setVisibility(View.VISIBLE);

                        // Apply an effect to make the interactions banner move into view.
                        pulsateView(interactionsBanner);

                        // Add an onClick() listener to the banner.
                        if( interactionsSize <= 0 && dupesSize <= 0 && effectsSize <= 0)
                        {
                            interactionsBanner.setOnClickListener(null);
                        }
                        else
                        {
                            interactionsBanner.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    df.refreshInterations();
                                    df.refreshEffectsDupes();
                                    df.showNext();
                                    activity.updateActionBar(DIFView.INTERACTIONS_VIEW_DISPLAY);

                                    if(interactionsSize == 0)
                                    {
                                        df.showNext();
                                        activity.updateActionBar(DIFView.EFFECTS_VIEW_DISPLAY);
                                        DIFDrugsView.logFBEvent(activity, DIFDrugsView.this, UBAndroid.AnalyticsView.drugeffects_view);
                                        df.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                df.refreshEffectsDupes();
                                            }
                                        });
                                    }else
                                    {
                                        logFBEvent(activity, DIFDrugsView.this, UBAndroid.AnalyticsView.druginteractions_view);
                                    }
                                }
                            });
                        }
                    }
                }
                return true;
            }
        }), activity);
    }

    public void refreshBothDrugLists()
    {
        difFragmentPagerAdapter.refreshSelected();
        difFragmentPagerAdapter.refreshAll();
    }

    private int panelHeight =- 1;

    /**
     * Simple, update the number of drugs selected in the badge.
     */
    public void updateSelectedNumber()
    {
        int userSelections = DIFSelectedDB.getInstance(this.activity).size();
        if (userSelections > 0)
        {
            selectedBadge.setVisibility(VISIBLE);
            selectedBadge.setText("" + userSelections);
        }
        else
        {
            selectedBadge.setVisibility(View.GONE);
        }
    }

    /**
     * A lazy progress view.
     */
    public void showLoading()
    {
        progressBarHolder.setVisibility(VISIBLE);
    }

    public void hideLoading()
    {
        progressBarHolder.setVisibility(GONE);
    }

    private void pulsateView(View v)
    {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, View.ALPHA, new float[] { 0f, 1f });
        animator.setDuration(800);
        animator.start();
    }

    public void clearAndResetFindDrugsList() {
        difFragmentPagerAdapter.clearAndResetFindDrugsList();
    }

    /**
     * On tablets, the banner is populated automatically.
     * @param category
     */
    private void initializeBannerTablet(DrugInteractionsCategory category)
    {
        // This is the frame for the banner.
        FrameLayout banner = IndexNodeModel.getBanner(drugsView);
        FrameLayout interactionsBanner = (FrameLayout)drugsView.findViewById(R.id.interactions_banner_ll);
        // Make it visible.
        banner.setVisibility(View.VISIBLE);
        // Get the banner for this child category or use the default.
        setBannerForDIF(activity, category, banner);
        // Make the interactions banner hidden.
        interactionsBanner.setVisibility(View.GONE);
    }

    public void setBanner(DrugInteractionsCategory category)
    {
        FrameLayout banner = IndexNodeModel.getBanner(drugsView);
        setBannerForDIF(activity, category, banner);
    }

    /**
     * Find an image for the banner.  If one exists, show it; else, show the category name and the cat icon.
     *
     * @param activity - The current activity.
     * @param category - The current category.
     * @param banner   - The layout to show the banner in.
     */
    public void setBannerForDIF(Activity activity, DrugInteractionsCategory category, ViewGroup banner)
    {
        banner.removeAllViews();
        if( UBActivity.getTabMode() == false && UBActivity.isLandscape(activity) ){
            setIconAndTextBanner(activity, category, banner);
            return;
        }
        DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
        int screenWidth = dm.widthPixels;
        byte bytes[]=category.getPropertyBytes(activity,"banner1242");

        if(bytes != null && processPanelHeightFromBlob(bytes,screenWidth)){
            BitmapDrawable bd = new BitmapDrawable(new ByteArrayInputStream(bytes));
            // Get an imageview to display this image.
            ImageView bannerContent = new ImageView(activity);
            bannerContent.setImageDrawable(bd);
            // The image is allowed to be sized by the height of its container, but not the width.
            bannerContent.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Add the banner to the frame for the banner.
            banner.addView(bannerContent);
        }else{
            setIconAndTextBanner(activity,category,banner);
        }
    }

    private void setIconAndTextBanner(Activity activity,DrugInteractionsCategory category, ViewGroup banner)
    {
        // Get the image with the text.
        LinearLayout bannerContent = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.cat_list_item, null);
        // Get the text for the category.
        TextView tv = (TextView)bannerContent.findViewById(R.id.list_item_text);
        // Set the name of the category to the text view.
        tv.setText(category.getName());

        ImageView iv = (ImageView)bannerContent.findViewById(R.id.list_item_image);

        CatImageCache.getCatImageCache().getCatIcon(activity, category, iv, false);

        // Add the banner to the frame for the banner.
        banner.addView(bannerContent);
    }

    private boolean processPanelHeightFromBlob( byte[] bytes, int panelWidth ){

        if ( panelHeight != -1 ){
            return true;
        }

        Bitmap image= BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        int imageWidth = image.getWidth();

        if ( imageWidth > 0 ){
            int imageHeight = image.getHeight();
            panelHeight = imageHeight * panelWidth / imageWidth;
            return true;
        }
        return false;
    }
}
