package com.quanetix.android.model;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.alerts.AlertList;
import com.quanetix.android.alerts.UBAlert;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.utility.BadgePropsLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the horizontal list of cats. Download progress is tracked
 * and shown for content cats.
 */
public class CatsHorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Progress and clickability are tracked only for cat codes present as keys. Codes absent from
	 * catCodeClickableMap count as clickable, and setUpdateProgress ignores codes absent from
	 * catCodeToProgMap. All three maps go to CategoryListModel.initCatDownloadStates together with
	 * cats.
	 */
	protected ArrayList<Category> cats = new ArrayList<Category>();
	protected HashMap<Integer, Integer> catCodeToProgMap = new HashMap<>();
	protected HashMap<Integer, Boolean> catCodeClickableMap = new HashMap<>();
	private HashMap<Integer, Integer> codeToPosMap = new HashMap<>();
	private ForuProfile foruProfile;
	private UBActivity activity;
	private Handler catClickHandler;
	private Handler catDoneDownloadingHandler;
	
	public CatsHorizontalAdapter(UBActivity activity, Handler catClickHandler, Handler catDoneDownloadingHandler) {

		this.activity = activity;
		this.catClickHandler = catClickHandler;
		this.catDoneDownloadingHandler = catDoneDownloadingHandler;

		foruProfile = ForuProfile.getInstance(activity);
		// Any profile change rebinds every item, so the favorites and foru badge counts are read
		// afresh.
		foruProfile.addListener(CatsHorizontalAdapter.class.getName(), new ForuProfile.ForuProfileChangedListener() {
			@Override
			public void onForuProfileChanged(int foruTimelineTotal, int foruJournalsTotal) {
				CatsHorizontalAdapter.this.notifyDataSetChanged();
			}
		});
        
		CategoryListModel.initCats(true, activity, cats);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

	    ViewGroup itemVG = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.cat_item_fl, parent, false);
	    return new CatsHorizontalItemHolder(itemVG);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		CatsHorizontalItemHolder catItemHolder = (CatsHorizontalItemHolder) holder;
		catItemHolder.setViews(position);
	}
		
	@Override
    public int getItemViewType(int position) {
		// This doesn't do anything right now.
        return 0;
    }
	
	@Override
	public int getItemCount() {
		return cats.size();
	}
	
	public boolean initCatDownloadStates(Activity activity) {
		return CategoryListModel.initCatDownloadStates(activity, catCodeToProgMap, catCodeClickableMap, codeToPosMap, null, this, cats);
	}
	
	/**
	 * This is called when a download has updated download progress for a cat.
	 * @param catCode whose progress has been updated.
	 * @param progress the updated download progress.
	 */
	public void setUpdateProgress(int catCode, int progress) {
		
		Log.i("jjj", "catCode/prog: " + catCode + "/" + progress + ", activity active: " + MainActivity.activityIsActive);
		
		// If the activity isn't active, we don't care.
		if (!MainActivity.activityIsActive) return;
		
		if (catCodeToProgMap.containsKey(catCode)) {
			catCodeToProgMap.put(catCode, progress);
			// Only exactly 100 completes a download. The cat becomes clickable, the whole icon
			// cache is emptied, the done handler gets the cat code in arg1, and cats are reloaded.
			// The progress is stored first so that the rebind after refresh shows the icon rather
			// than the bar.
			if (progress == 100) {
				catCodeClickableMap.put(catCode, true);
				CatImageCache.getCatImageCache().clear();
				Message message = new Message();
				message.arg1 = catCode;
				catDoneDownloadingHandler.sendMessage(message);
				refresh();
			}
			// codeToPosMap must hold the cat's current adapter position, since the item is
			// refreshed by position, not by code.
			notifyItemChanged(codeToPosMap.get(catCode));
		}
	}
	
	/**
	 * Is called by the item holders to determine if the cat with the
	 * specified cat code is clickable.
	 * @param catCode is the cat code of the cat being clicked.
	 * @return whether or not the cat being clicked is clickable.
	 */
	public boolean getCatIsClickable(int catCode) {
		
		// If this request is for a cat that isn't downloading, return true.
		// If it's downloading, return whether or not it's clickable.
		return
				!catCodeClickableMap.containsKey(catCode) ||
				catCodeClickableMap.get(catCode);
	}
	
	/**
	 * Based on new resource data, refresh the cats.
	 */
	public void refresh() {
		
		// cats is refilled in place, then every item is rebound; codeToPosMap is not updated here.
		CategoryListModel.initCats(true, activity, cats);
		notifyDataSetChanged();
	}
	
	/**
	 * This actually repopulates the alerts on all scenarios involving alerts
	 * in the main activity screens.
	 * @param fragMan is the main activity's fragment manager.
	 * @param justError whether only error alerts are shown.
	 */
	public void updateAlerts(UBActivity activity, FragmentManager fragMan, boolean refresh, boolean justError) {
		
		// Nothing happens in layouts without the alert container. The container and fragment
		// manager come from the passed activity, while the analytics call below uses the adapter's
		// own.
		FrameLayout alertsListFL = (FrameLayout) activity.findViewById(R.id.alert_list_fl);
		
		if (alertsListFL != null) {
			
			UBAlertsDB ubAlertsDB = UBAlertsDB.getInstance(activity);
			
			ArrayList alerts = null;
			
			// If we're only looking for alerts of type error (for example for the bookshelf),
			// look for them.
			if (justError) {

				alerts = (ArrayList) ubAlertsDB.getErrorMessageAlert();
			}
			// Else we're basically looking for any alerts.
			else {

				alerts = (ArrayList) ubAlertsDB.getAlertsOfTypeAndName(UBAlert.EXTRA_BLANK_INT, UBAlert.EXTRA_BLANK_INT);
			} 
			
			try {

				Fragment preExistingFrag = fragMan.findFragmentByTag("alert_list_tag");
				
				if (preExistingFrag == null) {
					
					Log.i("UB_UserSetting", "updateAlerts, preExistingFrag == null");
				}
		        else {
		        	
					Log.i("UB_UserSetting", "updateAlerts, preExistingFrag != null");
		        	// The old alert list is removed before the new one is added under the same
		        	// tag, so only one fragment should carry that tag.
		        	fragMan.beginTransaction().remove(preExistingFrag).commit();
		        }				
				
		        alertsListFL.removeAllViews();

				AlertList alertList = AlertList.newInstance(alerts);
		        fragMan.beginTransaction().add(R.id.alert_list_fl, alertList, "alert_list_tag").commit();

				((UBAndroid) this.activity.getApplication()).logFirebaseAnalyticsEvent( 
					UBAndroid.AnalyticsView.alertcenter_view, null, "displayed", this.getClass().getSimpleName(), "tablet displaying alerts");

			} 
			catch (IllegalStateException e) {
				
				Log.e("UB_UserSetting", "main activity alert list frag: " + e.toString());
			}
		}
	}
		
	/**
	 * This class derives from ViewHolder and defines the view structure
	 * of the items in the main activity's horizontal cats recycler view.  
	 *
	 */
	public class CatsHorizontalItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		/**
		 * Stays -1 until setViews runs. onClick indexes cats with it, so a holder must be bound
		 * before it can be clicked.
		 */
		private int pos = -1;
		private ViewGroup vg;
		
		public CatsHorizontalItemHolder(ViewGroup vg) {
			
			super(vg);
			this.vg = vg;
			
			Log.i("jjj", "CatsHorizontalAdapter, CatsHorizontalItemHolder()");

			vg.setOnClickListener(this);
		}
		
		/**
		 * Sets up the various views that correspond to the item's cat at the
		 * specified position.  (The cat list should already be set up with
		 * the passed position.) 
		 * @param pos is the position of the associated cat in the cat list, 
		 *         and the position of the item in the recycler view.
		 */
		public void setViews(int pos) {
			
			this.pos = pos;

			Category cat = cats.get(pos);
			// This cat code comes from the name via CategoriesDB, and it keys both the progress
			// map and the badge lookup below.
			int catCode = CategoriesDB.getCategoriesDB(activity).getCatCode(cat.getName());

			// Set up the progress bar.
			ProgressBar progBar = (ProgressBar) vg.findViewById(R.id.pb);
			progBar.setVisibility(View.GONE);

			// Set up the cat's icon.
			ImageView catIconIV = (ImageView) vg.findViewById(R.id.icon_iv);
			catIconIV.setVisibility(View.VISIBLE);
			CatImageCache catImageCache = CatImageCache.getCatImageCache();
			catImageCache.getCatIcon(activity, cat, catIconIV, true);

			boolean isStatic = true;
			
			if (cat instanceof ContentCategory) {

				if (catCodeToProgMap.containsKey(catCode)) {

					int progress = catCodeToProgMap.get(catCode);
					// Only 0 to 99 counts as downloading, and the bar then replaces the icon. A
					// negative value or 100 leaves the cat static; for example, 100 shows the icon
					// and the normal badge.
					if (progress >= 0 && progress < 100) {
	
						isStatic = false;
						progBar.setVisibility(View.VISIBLE);
						catIconIV.setVisibility(View.GONE);
						progBar.setProgress(progress);
					}
				}
			}
			if (isStatic) {

				progBar.setVisibility(View.GONE);
				catIconIV.setVisibility(View.VISIBLE);
				catImageCache.getCatIcon(activity, cat, catIconIV, true);
			}
			
			// Set up the cat name.
			TextView catNameTV = (TextView) vg.findViewById(R.id.list_item_text);
			catNameTV.setText(cat.getName());

			// Set up notifications for the cat.
			TextView badge = (TextView) vg.findViewById(R.id.badge);
			BadgePropsLoader bpl = BadgePropsLoader.getProperties(activity);

			// Handle favorites.
			if (cat instanceof FavoritesCategory) {

				int numUpdatedFavorites = foruProfile.getTotalUpdatedForFavorites();
				BadgePropsLoader.getProperties(activity).applyBadgeSearchFeed(badge, numUpdatedFavorites);
			}
			else if (cat instanceof ForuCategory) {
				
				ForuCategory foruCat = (ForuCategory) cat;
				if (foruCat.getForuType() == ForuCategory.ForuCatType.foru_journals) {

					int numUpdatedJournals = foruProfile.getTotalUpdatedForU();
					bpl.applyBadgeSearchFeed(badge, numUpdatedJournals);
				}
				else if (foruCat.getForuType() == ForuCategory.ForuCatType.foru_feed) {
					
					bpl.applyBadgeForu(badge, foruProfile.getTimelineUpdated());
				}
				else {
					
					// Foru types other than journals and feed carry no badge.
					badge.setVisibility(View.GONE);
				}
			}
			else {

				// If it's updating.
				if (!isStatic) {
				
					// Cats other than favorites and foru that are mid-download show this fixed
					// label in place of their badge.
					badge.setText("UPDATING");
					badge.setVisibility(View.VISIBLE);
				}
				else {
					
					bpl.applyBadge(badge, catCode);
				}
			}
		}
		
		@Override
		public void onClick(View v) {
			
			Log.i("jjj", "CatsHorizontalAdapter.CatsHorizontalItemHolder, onClick(), catClickHandler: " + (catClickHandler == null ? "IS NULL" : "NOT NULL"));
			
			if (catClickHandler != null) {
			
				Category cat = cats.get(pos);
				
				if (cat instanceof ForuCategory) {
					
					if (((ForuCategory) cat).getForuType() == ForuCategory.ForuCatType.foru_feed) {
						
						// Opening the feed clears its timeline-updated flag, and this happens
						// before the clickability test.
						ForuProfile.getInstance(activity).setTimelineUpdated(false);
					}
				}
				
				boolean isClickable = true;

				if (cat instanceof ContentCategory) {
					
					ContentCategory cCat = (ContentCategory) cat;
					
					isClickable = getCatIsClickable(cCat.getCatCode());
	
					Log.i("jjj", "CatsHorizontalAdapter.CatsHorizontalItemHolder, cat " + cCat.getCatCode() + " clickable: " + isClickable);
				}

				if (isClickable) {
					
					CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(activity);
					BadgePropsLoader bpl = BadgePropsLoader.getProperties(activity);
					String catCodeStr = categoriesDB.getCatCode(cat.getName()) + "";
					
					BadgePropsLoader.Status status = bpl.getBadgeStatus(catCodeStr);
					
					// Only NEW and UPDATED badges are consumed on click. The property is removed
					// and the badge hidden at once, without waiting for a rebind.
					if (status == BadgePropsLoader.Status.NEW ||
						status == BadgePropsLoader.Status.UPDATED) {
						
						bpl.removeProperty(catCodeStr, activity);
						
						TextView badgeView = (TextView) v.findViewById(R.id.badge);
						
						if (badgeView != null) {
							
							badgeView.setVisibility(View.GONE);
						}
					}
				
					Message message = new Message();
					// The click handler receives the Category itself in obj.
					message.obj = cat;
					
					catClickHandler.sendMessage(message);
				}
			}
		}
	}
}
