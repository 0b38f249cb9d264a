/*
 * Builds the ordered list of categories for a list view and tracks each content category's
 * download progress and whether it can be clicked. initCats first gathers synced channels from
 * CategoriesDB, then web, Medline, feed, journal and grasp categories from ResourceDB. In phone
 * mode it then adds Favorites, Notes and History, and CatsInOrder decides the final order. If
 * exactly one synced channel exists, no other channel resource exists and every category is
 * downloaded, processIndexNodes replaces that channel with one entry per index tab.
 * initCatDownloadStates fills the progress and clickable maps from CategoriesDB statuses, and
 * setUpdateProgress keeps them current as downloads report progress.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.util.Log;

import com.quanetix.android.MainActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.IndexNodeCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

abstract public class CategoryListModel extends ListModel {

	/**
	 * Displayed list, rebuilt in place by initCats so that references to it stay valid.
	 */
	protected ArrayList<Category> cats = new ArrayList<Category>();
	/**
	 * Maps catCode to download percentage (0 or 100 here, intermediate values from
	 * setUpdateProgress); only codes present receive progress updates.
	 */
	protected HashMap<Integer, Integer> catCodeToProgMap = new HashMap<Integer, Integer>();
	/**
	 * A code absent from this map counts as clickable in getCatIsClickable.
	 */
	protected HashMap<Integer, Boolean> catCodeClickableMap = new HashMap<Integer, Boolean>();
	/**
	 * Set only in single-channel mode, holding the index read for that channel.
	 */
	protected IndexManager im = null;
	protected boolean showingSingleChannelIndexNodes = false;
	private static final String format = String.format("%%0%dd", 3);
	protected UBActivity activity;

	public CategoryListModel(UBActivity activity) {
		this.activity = activity;
	}

	/** Initializes cats array */
	public void initCats() {
		// The static initCats returns the single channel's catCode or -1, and processIndexNodes
		// acts only on a real code.
		processIndexNodes(initCats(false, activity, cats));
	}

	/**
	 * With tabletModel true, Favorites, Notes and History are left out, so only channel categories
	 * are ordered.
	 */
	public static int initCats(boolean tabletModel, UBActivity activity, ArrayList<Category> cats) {
		cats.clear();
		int singleCatCode = collectCats(cats, activity);

		if (!tabletModel) {
			cats.add(new FavoritesCategory(activity));
		}
		if (!tabletModel) {
			if (UBActivity.hasNotesResource(activity)) {
				cats.add(new NotesCategory(activity));
			}
		}
		if (!tabletModel) {
			if (!cats.isEmpty()) {
				cats.add(new HistoryCategory(activity));
			}
		}

		// order the categories
		CatsInOrder inOrder = new CatsInOrder(activity, cats);
		// Sorting yields a separate list that is copied back, so the caller's list object keeps
		// its identity.
		ArrayList<Category> sortedCats = inOrder.getSortedCats();
		cats.clear();
		cats.addAll(sortedCats);

		Log.i("jjjorder", "n cats: " + cats.size());

		return singleCatCode;
	}

	public boolean initCatDownloadStates() {
		HashMap<Integer, Integer> changeMap = new HashMap<Integer, Integer>();
		// changeMap receives catCode positions but is discarded, and the adapter is null, so only
		// this model is notified.
		boolean catsStillDownloading = initCatDownloadStates(activity, catCodeToProgMap, catCodeClickableMap, changeMap, this,
				null, cats);
		Log.i("jjjsync", "CategoryListModel.initCatDownloadStates, catsStillDownloading: " + catsStillDownloading);
		return catsStillDownloading;

	}

	/**
	 * Initializes cat download states and moves newly downloaded cats to visible content dir
	 * 
	 * @param activity
	 * @param downloadStatusMap
	 * @param clickableMap
	 * @param catCodeToPosMap
	 * @param catsListModel
	 * @param catsAdapter
	 * @param cats
	 * @return true if still downloading
	 */
	public static boolean initCatDownloadStates(Activity activity,
			HashMap<Integer, Integer> downloadStatusMap, HashMap<Integer, Boolean> clickableMap,
			HashMap<Integer, Integer> catCodeToPosMap, CategoryListModel catsListModel, CatsHorizontalAdapter catsAdapter,
			ArrayList<Category> cats) {
		boolean catsStillDownloading = false;

		CategoriesDB catsDB = CategoriesDB.getCategoriesDB(activity);
		HashMap<Integer, Integer> statusMap = catsDB.getCatDownloadStatuses(clickableMap);
		downloadStatusMap.clear();

		// pos counts every category, including non-content ones, so recorded positions match list
		// positions.
		int pos = 0;
		for (Category cat : cats) {
			if (cat instanceof ContentCategory) {
				ContentCategory ccat = (ContentCategory) cat;
				int catCode = ccat.getCatCode();
				// Codes with no stored status get no progress entry, so setUpdateProgress ignores
				// them later.
				if (statusMap.containsKey(catCode)) {
					catCodeToPosMap.put(catCode, pos);
					int status = statusMap.get(catCode);
					Log.i("jjj", "initCatDownloadStates() catCode: " + catCode + ", status: " + status);
					switch (status) {
					case 0: // not yet downloaded
						downloadStatusMap.put(catCode, 0);
						catsStillDownloading = true;
						break;
					case 1: // catCode has just finished downloading, but is still in
							// loading dir
						downloadStatusMap.put(catCode, 100);
						// move from loading dir
						if (MainActivity.activityIsActive) {
							// Runs only while the main activity is active; otherwise progress
							// reads 100 but the category is not yet marked clickable.
							catsDB.moveFromLoadingDir(activity, "" + catCode);
							clickableMap.put(catCode, true);
							// The model is preferred over the adapter; with both null, no view is
							// refreshed.
							if (catsListModel != null) {
								catsListModel.notifyDataSetChanged();
							} else if (catsAdapter != null) {
								catsAdapter.notifyDataSetChanged();
							}
						}
						break;
					case 2: // download complete and moved to content dir
						downloadStatusMap.put(catCode, 100);
						clickableMap.put(catCode, true);
						break;
					}
				}
			}
			pos++;
		}

		return catsStillDownloading;
	}

	/** Sets download progress percentage */
	public void setUpdateProgress(int catCode, int prog) {
		Log.i("jjj", "catCode/prog: " + catCode + "/" + prog + ", activity active: " + MainActivity.activityIsActive);

		// Progress that arrives while the activity is inactive is dropped, not queued.
		if (MainActivity.activityIsActive) {
			if (catCodeToProgMap.containsKey(catCode)) {
				catCodeToProgMap.put(catCode, prog);

				// At 100 the category becomes clickable, and the cached grayed images are cleared
				// before refresh rebuilds cats.
				if (prog == 100) {
					catCodeClickableMap.put(catCode, true);

					// clear cats image cache, so that grayed ones will be updated to normal
					CatImageCache.getCatImageCache().clear();

					// reload, so that grayed out title strings will be updated
					refresh();
				}
			}
			// refresh view
			notifyDataSetChanged();
		}

	}

	public int getNumCats() {
		return cats.size();
	}

	public boolean getCatIsClickable(int catCode) {
		// For example, code 7 absent returns true, and code 7 mapped to false returns false.
		return (!catCodeClickableMap.containsKey(catCode) || catCodeClickableMap.get(catCode));
	}

	/** Collects cats for channels (synced channels, web content, foru, etc); returns catCode for single cat, else -1 */
	private static int collectCats(ArrayList<Category> cats, UBActivity activity) {
		// Synced channels come first; their single code survives only if no other channel resource
		// is found below.
		int singleCatCode = getSingleCatCode(activity, cats);

		ResourceDB resDB = ResourceDB.getResourceDB(activity);
		PropsLoader props = PropsLoader.getProperties(activity);
		String customerKey = (props == null ? null : props.getCustomerKey());
		boolean multiChannel = false;
		// Web categories need a non-empty customer key, and one is added per ICL resource id.
		if (customerKey != null && customerKey.length() > 0) {
			ArrayList<Integer> codes = new ArrayList<Integer>();
			resDB.getResIdsByTypeExtra("ICL", null, codes);
			for (int code : codes) {
				cats.add(new WebCategory(activity, code, customerKey));
				multiChannel = true;
			}
		}

		if (resDB.getResourceByType(activity, "MLC") != null) {
			cats.add(new MedlineCategory(activity));
			multiChannel = true;
		}

		ResourceRec feedRes = resDB.getResourceByType(activity, "FRU");
		if (feedRes != null) {
			cats.add(new ForuCategory(activity, feedRes.getExtra(), ForuCategory.ForuCatType.foru_feed));
			multiChannel = true;
		}
		ResourceRec forURes = resDB.getResourceByType(activity, "JNL");
		if (forURes != null) {
			cats.add(new ForuCategory(activity, forURes.getExtra(), ForuCategory.ForuCatType.foru_journals));
			multiChannel = true;
		}
		ResourceRec draRec = resDB.getResourceByType(activity, "FCD");
		if (draRec != null) {
			cats.add(new GraspCategory(activity, draRec));
			multiChannel = true;
		}
		// Any extra channel forces -1, even when exactly one synced channel exists.
		if (multiChannel) {
			singleCatCode = -1;
		}
		return singleCatCode;
	}

	/** Adds synced cats to the list; returns catCode for single cat, else -1 */
	private static int getSingleCatCode(UBActivity activity, ArrayList<Category> cats) {
		if (cats == null)
			cats = new ArrayList<Category>();
		ArrayList<Category> catargs = new ArrayList<Category>();
		CategoriesDB catsDB = CategoriesDB.getCategoriesDB(activity);
		catsDB.collectListModelItems(activity, catargs, true);
		cats.addAll(catargs);

		// if not tab mode, and only one channel, then return catCode
		// (otherwise return -1)
		if (!(UBActivity.getTabMode() || UBActivity.getForceMultiChannel(activity)) && catargs.size() == 1) {
			Category catarg = catargs.get(0);
			if (catarg != null && catarg instanceof ContentCategory) {
				ContentCategory catArg = (ContentCategory) catarg;
				return catArg.getCatCode();
			}
		}
		return -1;
	}

	/** For single channel */
	public static boolean hasSingleCat(UBActivity activity) {
		// Applies the same conditions as collectCats without building categories: only a count is
		// requested from CategoriesDB.
		if (!(UBActivity.getTabMode() || UBActivity.getForceMultiChannel(activity))) {
			CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(activity);
			if (categoriesDB.collectListModelItems(activity, null, true) == 1) {
				ResourceDB resDB = ResourceDB.getResourceDB(activity);
				if (resDB.getResourceByType(activity, "MLC") == null && resDB.getResourceByType(activity, "FRU") == null
						&& resDB.getResourceByType(activity, "JNL") == null && resDB.getResourceByType(activity, "FCD") == null) {
					ArrayList<Integer> codes = new ArrayList<Integer>();
					resDB.getResIdsByTypeExtra("ICL", null, codes);
					if (codes.isEmpty())
						return true;
				}
			}
		}
		return false;
	}

	/*****************************
	 * ListModel functions
	 ********************/

	public void refresh() {
		initCats();
		notifyDataSetChanged();
	}

	private void processIndexNodes(int catCode) {
		showingSingleChannelIndexNodes = false;
		CategoriesDB catsDB = CategoriesDB.getCategoriesDB(activity);
		boolean allCatsDownloaded = catsDB.areAllCatsDownloaded();
		Log.i("singchan", "initCats, all cats downloaded: " + allCatsDownloaded + ", cat: " + catCode);
		// Index nodes are shown only once all categories are downloaded, so the single channel's
		// index can be read.
		if (allCatsDownloaded && catCode != -1) { // single channel mode
			ContentCategory cat = null;
			int pos = 0;
			for (Category category : cats) {
				// Drug interaction and Medline categories are never expanded into index nodes.
				if (category instanceof ContentCategory && !(category instanceof DrugInteractionsCategory)
						&& !(category instanceof MedlineCategory)) {
					ContentCategory ccat = (ContentCategory) category;
					if (ccat.getCatCode() == catCode) {
						cat = ccat;
						// Removing during iteration is followed immediately by break, so the loop
						// never advances over the changed list.
						cats.remove(category);
						Log.i("singchan", " pos: " + pos);
						break;
					}
				}
				// pos stops at the removed item's index, so the index nodes are inserted exactly
				// where the channel was.
				pos++;
			}
			// If no matching category is found, cats stays as built and single-channel mode stays
			// off.
			if (cat != null) {
				showingSingleChannelIndexNodes = true;
				im = new IndexManager();
				im.read(activity, cat.getName(), false, PropsLoader.getCreatorId(activity));
				int nodes = im.getNumberOfTabs();
				ArrayList<Category> indexNodes = new ArrayList<Category>();
				for (int i = 0; i < nodes; ++i) {
					// Each node keeps its parent channel and its tab index i, ranging from 0 to
					// nodes minus 1.
					indexNodes.add(new IndexNodeCategory(cat, im.getIndexNode(i), i));
				}
				cats.addAll(pos, indexNodes);
			}
		}
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the list is rebuilt.
		return position;
	}

}
