package com.quanetix.android.dif;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.DrugInteractionsCategory;

/**
 * DIF sub-view: flips between the drugs, interactions and effects views.
 */
public class DIFView extends ViewFlipper {
	
	/**
	 * These are child indexes in the flipper, so they depend on the order of the addView calls in
	 * the constructor.
	 */
	public final static int DRUGS_VIEW_DISPLAY = 0;
	public final static int INTERACTIONS_VIEW_DISPLAY = 1;
	public final static int EFFECTS_VIEW_DISPLAY = 2;
	
    private DIFInteractionsView interactionsView;
    private DIFEffectsView effectsView;
    private DIFDrugsView drugsView;
    private DrugInteractionsCategory category;
    private DIFActivity activity;

    /**
     * Initializes the sub-view.
     * @param a owning activity
     * @param category DrugInteractionsCategory object
     */
    public DIFView(DIFActivity a, DrugInteractionsCategory category){
        super(a);
        this.activity = a;
        this.category = category;

        drugsView = new DIFDrugsView(a, category, this);
        interactionsView = new DIFInteractionsView(a, this, null);
        effectsView = new DIFEffectsView(a, category);
        
        // The handler fields are initialized after super(a) and before this body, so
        // updateBannerHandler is already set here. Banner data is only requested outside tab mode.
        if(!activity.getTabMode()){
        	DIFDB.getBannerData(updateBannerHandler, a);
        }
        
        // Children must be added in the order drugs, interactions, effects to match the
        // *_VIEW_DISPLAY indexes. In tab mode only the drugs view is added, so it is the only
        // child.
        this.addView(drugsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        
        if(!activity.getTabMode()){
	        this.addView(interactionsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
	        this.addView(effectsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        }

        this.setDisplayedChild(DRUGS_VIEW_DISPLAY);
		
		DIFDrugsView.logFBEvent(a, this, UBAndroid.AnalyticsView.drugselection_view);
    }
    
    /**
     * Loads and defines the animation for when a side transitions in and out.
     * @param c
     */
    private void setUpAnimations(Context c){
        this.setInAnimation(AnimationUtils.loadAnimation(c, R.anim.slideleftin));
        this.setOutAnimation(AnimationUtils.loadAnimation(c, R.anim.slideleftout));
    }
	
    /**
     * Updates the banner for each view in the predefined categories.
     * @param c DrugInteractionsCategory object
     */
    public void updateBanner(DrugInteractionsCategory c, int num){
    	if(!activity.getTabMode()){
    		this.interactionsView.updateInteractionBannerNum(num);
    		drugsView.updateBanner(c, num, activity);
    	}else{
    		// In tab mode the count goes to the interactions view's effects/duplicates banner
    		// instead of the drug banners.
    		this.interactionsView.updateEffectsDupesBanner(null, num);
    	}
    }
    
    /**
     * Checks if the user can go to the previous view.
     * @return true or false
     */
    public boolean canGoBack(){
        // True only while a child after the drugs view is shown.
        return (getDisplayedChild() > DRUGS_VIEW_DISPLAY) ? true : false;
    }
    
    /**
     * Goes back to the previous view.
     */
    public void goBack(){
        // The animations are set just before stepping back so the previous view slides in from the
        // left.
        this.setUpAnimations(activity);  
        this.showPrevious();
    }
    
    /**
     * Refreshes the interactions list.
     */
    public void refreshInterations(){
    	interactionsView.refreshInteractionsList();
    }
    
    /**
     * Notifies data change to update the effects list
     */
    public void refreshEffectsDupes(){
    	effectsView.refreshEffectsDupes();
    }
    
    /**
     * Refreshes the selected and search lists
     */
    public void refreshBothDrugLists(){
    	drugsView.refreshBothDrugLists();
    }
    
    /**
     * Updates the number in the selected tab.
     */
    public void updateSelectedNumber(){
    	drugsView.updateSelectedNumber();
    }
    
    /**
     * Shows only a single interaction page
     */
    public void showSingleInteractions(Drug drug){
    	
    	DIFDrugsView.logFBEvent(activity, DIFView.this, UBAndroid.AnalyticsView.druginteractions_view);
        drugsView.showLoading();
        // The action bar is given the current child, still the drugs view, while loading shows; it
        // is updated again after the switch.
        activity.updateActionBar(this.getDisplayedChild());
        
        effectsView.refreshEffectsDupesSingle(drug);
        // The switch to the interactions view happens in postShowSingleHandler once this list is
        // built, not here.
        interactionsView.refreshInteractionsListWithSingle(drug, postShowSingleHandler);
    }
    
    /**
     * This is called after the list has been created in the single interactions view.
     * Switches the view to the single interactions view.
     */
    private Handler postShowSingleHandler = new Handler(new Handler.Callback() {
		
		// This handler is bound to the looper of the thread that constructs this view. Loading is
		// hidden first, then the interactions view is shown, then the new index is passed to the
		// action bar.
		public boolean handleMessage(Message msg) {
			
			drugsView.hideLoading();
			DIFView.this.setDisplayedChild(INTERACTIONS_VIEW_DISPLAY);
			activity.updateActionBar(DIFView.this.getDisplayedChild());
			
			//drop the focus on the drug names
			interactionsView.scrollToTop();

			return true;
		}
	});
	
    /**
     * Returns Interactions class
     */
	public DIFInteractionsView getInteractionsView(){
		return interactionsView;
	}
	
	/**
	 * Returns Effects class
	 */
	public DIFEffectsView getEffectsView(){
		return effectsView;
	}
	
	/**
	 * Clears the text in the search drug list
	 */
	public void clearAndResetFindDrugsList(){
		drugsView.clearAndResetFindDrugsList();
	}
	
    /**
     * Updates the banner on the search drug list.
     * @param category
     */
    public void setBanner(DrugInteractionsCategory category){
    	drugsView.setBanner(category);
    }
    
    
    /**
     * Banner update
     */
    private Handler updateBannerHandler = new Handler(new Handler.Callback() {
		
		// Ignored in tab mode, where the interactions and effects views are never added as
		// children.
		public boolean handleMessage(Message msg) {
			if(!activity.getTabMode()){
				interactionsView.updateBanner(category, msg);
				drugsView.updateBanner(category, msg);
			}
			
			return true;
		}
	});
}
