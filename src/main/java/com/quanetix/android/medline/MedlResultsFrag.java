/*
 * Loads pages of citations as JSON from a URL built from the fragment arguments and shows them in
 * a RecyclerView. The first row of the list is a header, and the last row may be a placeholder
 * that pulls in the next page. A load starts in onCreateView and on pull-to-refresh: a worker
 * thread runs getJSON, which retries downloadJSON and passes the text to processJSONFile. The
 * parsed list is then posted to a UI-thread Handler that rebuilds the list and the adapter.
 * Binding the placeholder row calls getMoreCitations, which appends a page unless refreshCount
 * shows a reload happened meanwhile.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quanetix.android.MedlineActivity;
import com.quanetix.android.MedlineTabActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.savables.DataChangedListener;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.PropsLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host passes its settings through the Bundle keys below. When no feed URL is given, a
 * category is needed so that a search URL can be built in onCreate.
 */
public class MedlResultsFrag extends Fragment {
	private static final String TAG = "ub-MedlResultsFrag";
	public static final String PARAM_SAVED_ITEM_TABLET_ACTIVITY = "savedItemTabletAct";
	public static final String PARAM_SEARCH_DATA = "searchData";
	public static final String PARAM_FEED_URL = "feedUrl";
	public static final String PARAM_LIST_TYPE_ORD = "listType";
	public static final String PARAM_CATEGORY = "medlCat";
	public static final String PARAM_LIST_TOP_TEXT = "listTopText";
	private static final int NUM_RESULTS_AT_A_TIME = 30; //number of citations requested per download
	
	/**
	 * The list type travels in the arguments as its ordinal, so reordering these constants changes
	 * how stored or passed values are read.
	 */
	public enum CitListType {
		  search_results, related_articles, foru_feed, journal_article_list
	}
	
	private SearchData searchData = null;
	private String feedUrl = null;
	private CitListType citListType;
	private String listTopText = "";
	private MedlineCategory mCat;	
	private ResultsAdapter ra;
	private SwipeableRecyclerViewTouchListener swipeTouchListener;
	/**
	 * Index 0 holds the header entry added after each load, and the last entry may be the blank
	 * load-more citation. The list is changed only inside Handler callbacks run on the UI thread.
	 */
	private ArrayList<Citation> citations = new ArrayList<Citation>();
	private boolean threadRunning = false; //for expanding citations
	private int refreshCount = 0; //incremented each time the list is reloaded
	private int searchStartPos = 0; //for expanding citations 
	
	private String url;
	private String searchString = "";
	/**
	 * These counts, along with the spelling and error fields, are reset at the start of each parse
	 * and then filled from the most recent response. Appending a page therefore overwrites them
	 * too.
	 */
	private int totalSearchCount = 0;
	private int searchCountThisTime = 0;
	private String spellingMessage = null, spellingString = null;
	private String error = "";
	private FloatingActionButton fab = null;
	private FrameLayout fabFL = null;
	private Button favB = null;
	private Handler listItemClickHandler = null;
	private boolean isSavedItemTabletActivity = false;
	private DataChangedListener dcl = null;
	
	/**
	 * Toggles the current search in the favorites store, updates the button icon to match, and
	 * logs "add" or "remove" to analytics when an activity is still attached.
	 */
	FloatingActionButton.OnClickListener favOCL = new FloatingActionButton.OnClickListener() {
		public void onClick(View view) {
			FavoritesDB fdb = FavoritesDB.getInstance(getContext());
			boolean addedOrRemoved = true; //true means added, false means removed
			if (fdb.containsSavable(searchData)) {
				fdb.removeSavable(searchData);	
				Toast.makeText(getContext(), "Search " +  getString(R.string.removed_from_favs_msg_default), Toast.LENGTH_SHORT).show();	
				addedOrRemoved = false;
				setFavButtonOnOrOff(false);
			} else {
				fdb.addSavable(searchData, true);
				Toast.makeText(getContext(), "Search " + getString(R.string.added_to_favs_msg_default), Toast.LENGTH_SHORT).show();
				addedOrRemoved = true;
				setFavButtonOnOrOff(true);
			}

			Activity a = getActivity();
			if (a != null) {
				((UBAndroid) (a.getApplication())).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.record_icons, null, "favorite", (MedlResultsFrag.this == null) ? "" : MedlResultsFrag.this.getClass().getSimpleName(), (addedOrRemoved) ? "add" : "remove");
			}
		}
	};

	/**
	 * Reads every setting from the arguments and settles the download URL before any view exists.
	 * With no arguments, all fields keep their defaults and url stays null.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getArguments();
		if (b != null) {
			searchData = b.getParcelable(PARAM_SEARCH_DATA);
			feedUrl = b.getString(PARAM_FEED_URL);
			// A missing key makes getInt return 0, so the list type falls back to search_results.
			citListType = CitListType.values()[b.getInt(PARAM_LIST_TYPE_ORD)];
			mCat = b.getParcelable(PARAM_CATEGORY);
			listTopText = b.getString(PARAM_LIST_TOP_TEXT, "");
			isSavedItemTabletActivity = b.getBoolean(PARAM_SAVED_ITEM_TABLET_ACTIVITY, false);
			if (getContext() instanceof DataChangedListener)
				dcl = (DataChangedListener)getContext();
			
			// A feed URL takes priority over the search. If both are null, url stays null and
			// downloadJSON parses to an empty list.
			if (feedUrl != null)
				url = feedUrl;
			else
				url = (searchData == null) ? null : searchData.getURL(mCat.getBaseUrl(), (PropsLoader.getProperties(getContext())).getCustomerKey());
		}
	}
	
	/**
	 * Builds the layout, wires the back, favorite and info buttons, and then starts the first
	 * download. The Handler created here is bound to the UI thread, and the worker thread calls
	 * back through it when a load finishes.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity a = getActivity();
		boolean isTablet = UBActivity.getTabMode();
		LayoutInflater li = a.getLayoutInflater();
		// Tablets use their own layout, and the lookups below allow for that layout lacking the
		// back or info button.
		final ViewGroup vg = (ViewGroup)li.inflate((isTablet) ? R.layout.medl_results_frag_tablet : R.layout.medl_results_frag, null);
		Button backButton = (Button) vg.findViewById(R.id.back_b);
		RelativeLayout pbrl = (RelativeLayout) vg.findViewById(R.id.pbrl);
		RelativeLayout noResultsRL = (RelativeLayout) vg.findViewById(R.id.no_results_rl);
		final RecyclerView rv = (RecyclerView) vg.findViewById(R.id.rv);
		final SwipeRefreshLayout srl = (SwipeRefreshLayout) vg.findViewById(R.id.swipe_container);
	
		// Back is hidden inside the saved-item tablet activity. Elsewhere it steps back within a
		// MedlineTabActivity or finishes any other activity.
		if (backButton != null) {
			if (isSavedItemTabletActivity)
				backButton.setVisibility(View.GONE);
			else {
				backButton.setVisibility(View.VISIBLE);
				backButton.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						Activity a = getActivity();
						if ((a != null) && (a instanceof MedlineTabActivity))
							((MedlineTabActivity)a).goBack();
						else if (a != null)
							a.finish();
					}
				});
			}
		}
		
		// The floating button is preferred. When the layout has none, a plain favorite button is
		// expected instead, and both share favOCL.
		fab = (FloatingActionButton) vg.findViewById(R.id.search_fav_fab);
		fabFL = (FrameLayout) vg.findViewById(R.id.search_fav_fab_fl);
		if (fab != null)
			fab.setOnClickListener(favOCL);
		else {
			favB = (Button) vg.findViewById(R.id.favorite_b);
			favB.setOnClickListener(favOCL);
		}
		  
		final Button infoButton = (Button) vg.findViewById(R.id.info_b);
		if (infoButton != null) {
			infoButton.setVisibility((citListType == CitListType.journal_article_list) ? View.GONE : View.VISIBLE);
			infoButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					MedlineActivity.showTipsDialog(a, mCat, "Key", UBActivity.appendUnboundParams(a, "citationkey?"));
				}
			});
		}

		// The progress panel stays visible, and the list and favorite button stay hidden, until
		// the first load posts its result.
		pbrl.setVisibility(View.VISIBLE);
		rv.setVisibility(View.GONE); 		
		setFavButtonVisibility(View.GONE);
		
		final Handler postThreadHandler = new Handler(new Handler.Callback() { //this Handler will be called by the new thread to call back onto the UI thread
			public boolean handleMessage(Message msg) {				
				// The load may finish after the fragment has been detached. In that case there is
				// no context, so nothing is built.
				final Context context = getContext();
				if (context == null)
					return false;
				
				if (citListType == CitListType.foru_feed) { //just for foru: show the intro dialog once and tell the server it has been seen
					final Activity a = getActivity();
					final ForuProfile fp = ForuProfile.getInstance(context);
					// The intro shows only for a feed with no search attached. The local flag is
					// set at once so that later loads skip the dialog, and the server call runs on
					// its own thread because network work may not run on the UI thread.
					if ((fp.getHasSeenForuIntro() == false) && (searchData == null)) {
						MedlineActivity.showTipsDialog(a, mCat, "For You", UBActivity.appendUnboundParams(a, "foru-intro?"));
						fp.setHasSeenForuIntro(true);
						final Runnable seenIntroRunnable = new Runnable() {
							public void run() {
								String seenForuIntroToTrueUrl = ForuCategory.getSeenForuIntroToTrueUrl(getContext(), mCat); 
								String customerKey = null, deviceID = null, platform = null;
                                String creatorId = null;
								String partnerId = null;
								if (a != null) {
									customerKey = (PropsLoader.getProperties(a)).getCustomerKey();
									deviceID = UBActivity.getDeviceID(a);	
									platform = UBActivity.getPlatform(a);
									creatorId = PropsLoader.getCreatorId(a);
									partnerId = UBActivity.getPartnerId(a);
								}
								HttpConn.readUrlToString(seenForuIntroToTrueUrl, false, ((customerKey != null) && (customerKey.isEmpty() == false)), customerKey, deviceID, platform, creatorId, partnerId);	
							}	
						};
						new Thread(seenIntroRunnable).start();
					}
					
					if (searchData != null) 
	                    searchString = searchData.getDisplayString();
	                    
					//still on UI thread. Thus, analytics call is okay
				    if (a != null) {
						((UBAndroid) (a.getApplication())).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.foryou_view, null, "displayed", (MedlResultsFrag.this == null) ? "" : MedlResultsFrag.this.getClass().getSimpleName(), "");
					}
				}
				
				// A header entry is always put at index 0, so the list has at least one row even
				// when the download fails.
				if (searchData != null) {
					searchData.setTitle(searchString);
					if (spellingMessage != null) {
						searchData.setSpellingString(spellingMessage, spellingString);
					}
					
					String headerText = ((error != null) && (error.length() > 0)) ? error : searchString; //an error message replaces the search string in the header
					Citation descCitation = new Citation(headerText, true);
					citations.add(0, descCitation);
				} else 	{			      		          		
					String headerText = searchString;
					citations.add(0, new Citation(headerText, true));
				}
				
				// A fresh adapter is created for each load. Because onCreateViewHolder builds the
				// header's content, the header picks up the counts and spelling from this
				// response.
				ra = new ResultsAdapter();
			    rv.setHasFixedSize(false);
			    rv.setLayoutManager(new LinearLayoutManager(context));
			    rv.setAdapter(ra);
			    
			    pbrl.setVisibility(View.GONE); 
			    // A count above 1 means at least one row beyond the header. For example, a header
			    // plus the load-more node gives a count of 2.
			    boolean foundResults = ra.getItemCount() > 1;
			    rv.setVisibility(View.VISIBLE); 
				// The favorite-search button applies only to searches and related-article lists,
				// and its icon reflects whether the search is already saved.
				if ((citListType == CitListType.search_results) || (citListType == CitListType.related_articles)) {				
					boolean inFavs = FavoritesDB.getInstance(a).containsSavable(searchData);						
					setFavButtonOnOrOff(inFavs);
					setFavButtonVisibility(View.VISIBLE);
				}
	
				//swiping a citation reveals its favorite/tag buttons
				swipeTouchListener = new SwipeableRecyclerViewTouchListener(
						getContext(),
				        rv, //RecyclerView recyclerView,
				        R.id.list_item_foreground, //int foregroundViewID,
				        R.id.list_item_background, //int backgroundViewID,
				        new SwipeableRecyclerViewTouchListener.SwipeListener() {
				            @Override
				            public boolean canSwipe(int position) { //only citation rows can be swiped
				            	// Returning false for the header row keeps it from sliding open.
				            	int itemType = ra.getItemViewType(position);
				            	boolean shouldAllowSwipe = (itemType == ViewType.citation.ordinal());
				            	return shouldAllowSwipe;
				            }
				
				            @Override
				            public void onDismissedBySwipe(RecyclerView recyclerView, int[] reverseSortedPositions) {
				            }
				        });
				
				rv.addOnItemTouchListener(swipeTouchListener);		
				
				Log.i("jjj", "hasResults: " + foundResults);
				
				noResultsRL.setVisibility((foundResults == false) ? View.VISIBLE : View.GONE);	
				if (foundResults && (searchData != null)) { //if no results found for that search, we shouldn't add it to the history
					HistoryDB hdb = HistoryDB.getInstance(context);
					hdb.addSavable(searchData, false);
				}
				
				// Stops the pull-to-refresh spinner for both the first load and later refreshes.
				srl.setRefreshing(false);
				return false;
			}
		});
		
		srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Pull-to-refresh reloads from the first page through the same Handler as the
            	// initial load.
            	callResultsWebCallThread(postThreadHandler);
        	}
        });
		
		callResultsWebCallThread(postThreadHandler);

		return vg;
	}
	
	/**
	 * Downloads and parses on a new thread, then moves the result onto the Handler's thread. Only
	 * there are the shared list and the adapter changed.
	 */
	private void callResultsWebCallThread(final Handler postThreadHandler) {
		new Thread(new Runnable() {
			public void run() { 	
				// Paging restarts at 0 here, before the download builds its URL from this value.
				searchStartPos = 0;
				final ArrayList<Citation> newCitations = getJSON();
				postThreadHandler.post(new Runnable() {
					public void run() {
						// Bumping the generation makes any getMoreCitations result still in flight
						// throw its page away instead of appending it to the new list.
						refreshCount++;
						citations.clear();
						citations.addAll(newCitations);
						// dispatchMessage runs handleMessage at once on this same UI-thread turn,
						// so the header and adapter are built right after the list is replaced.
						postThreadHandler.dispatchMessage(Message.obtain(postThreadHandler, 0));
					}
				});
			}
		}).start();
	}
	
	//makes multiple download attempts until a usable response is read or 5 tries are used up
	private ArrayList<Citation> getJSON() {
		String readUrlStr = "";
		int MAX_TRIES = 5;
		int tries = 0;
		// A reply shorter than 5 characters is retried, up to 5 attempts. An exception's text
		// starts with its class name, which is longer than that, so a failed connection ends the
		// loop and then fails JSON parsing, giving an empty list.
		while ((readUrlStr.length() < 5) && (tries < MAX_TRIES)) {
			readUrlStr = downloadJSON();
			tries++;
		}
		
		ArrayList<Citation> citations = processJSONFile(readUrlStr);
		return citations;
	}
	
	/**
	 * Fetches the next page on a worker thread and appends it on the UI thread. It is called while
	 * the load-more row is being bound, so the threadRunning flag stops later rebinds of that row
	 * from starting a second download.
	 */
	private void getMoreCitations() {
		if (threadRunning == true) //if a thread is already loading more results, wait until that finishes first to avoid duplicated results
			return;
		threadRunning = true;
		// This records the list generation at the start. If a refresh bumps refreshCount before
		// the page arrives, the page is dropped.
		final int loadGen = refreshCount;

		final ArrayList<Citation> moreCitations = new ArrayList<Citation>();
		final Handler postThreadHandler = new Handler(new Handler.Callback() { //this Handler will be called by the new thread to call back onto the UI thread
			public boolean handleMessage(Message msg) {
				if ((citations.size() == 0) || (loadGen != refreshCount)) { //list was reloaded since this download started
					threadRunning = false;
					if (ra != null)
						ra.notifyDataSetChanged();
					return false;
				}
				
				citations.remove(citations.size() - 1); //remove the "Loading..." list item once you load more
				citations.addAll(moreCitations);
				ra.notifyDataSetChanged();
				threadRunning = false;
				return false; 
			}
		});
		
		new Thread(new Runnable() {
			public void run() { 
				// This advances the request by one page size, for example from 0 to 30.
				// processJSONFile then replaces the value with the START the server reports.
				searchStartPos += NUM_RESULTS_AT_A_TIME;
				ArrayList<Citation> citations = getJSON();
				moreCitations.addAll(citations);
				postThreadHandler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	/**
	 * Returns the raw response body, or an exception's text when the request fails. When url is
	 * null, it returns a fixed RESULTS object whose ROWS has no MEDCIT array. Parsing that yields
	 * no citations but sets searchString from its SEARCH value.
	 */
	private String downloadJSON() {		
		String readUrlStr = "";
		String strHMSUrl = null;
		if (url != null) {
			switch (citListType) {
			  // Each list type uses its own paging parameters. With searchStartPos 60, a search
			  // URL gets "&maxAmount=30&start=60" appended, while a feed gets
			  // "&start=60&count=30".
			  case foru_feed: strHMSUrl = url + "&start=" + searchStartPos + "&count=" + NUM_RESULTS_AT_A_TIME; break;
			  default: strHMSUrl = url + "&maxAmount=" + NUM_RESULTS_AT_A_TIME + "&start=" + searchStartPos; break;
			}
		} else
			return "{RESULTS:{START:0, RETURNED:0, COUNT: 0, SEARCH: \"null url\", ROWS: {}}}";
		
		Log.i(TAG, "url: " + strHMSUrl);

		HttpURLConnection urlConnection = null;
		try {
			URL readUrl = new URL(strHMSUrl);
			urlConnection = (HttpURLConnection) readUrl.openConnection();
			
			// getInputStream throws IOException for a failed connection or an HTTP error status,
			// and that exception is caught below.
			InputStream reader = new BufferedInputStream(urlConnection.getInputStream());
		    StringBuilder sb = new StringBuilder();
		    String aDataRow;
		    
		    byte[] buffer = new byte[2 * 1024]; //2 KB read buffer
		    int length = 0;
		    do {		      
		      // The loop appends chunks until read returns -1 at the end of the stream.
		      length = reader.read(buffer, 0, buffer.length);
		      if (length > 0) {
		    	aDataRow = new String(buffer, 0, length);
		    	sb.append(aDataRow);
		      }
		    } while (length > 0);
		    
		    readUrlStr = sb.toString();
		} catch (MalformedURLException e) {
			// The exception text is returned in place of a body, which ends the retry loop in
			// getJSON.
			readUrlStr = e.toString();
		} catch (IOException e) {
			readUrlStr = e.toString();
		} finally {
		    if (urlConnection != null)
		    	urlConnection.disconnect();
		}  
		  
		return readUrlStr;
	}
	
	/*Two response formats are handled:
	search results: {RESULTS: {START, RETURNED, COUNT, SEARCH, ROWS: {MEDCIT: [...]}, optional SPELLING: {MESSAGE, SEARCH}, optional ERROR: {TEXT}}}
	foru feed: {"foru-citations": {"metadata": {start, returned, count, ...}, "citation-list": {"MEDCIT": [...]}}}
	*/
	private ArrayList<Citation> processJSONFile(String readUrlStr) {
		// Clears the previous response's fields first, so a failed parse leaves them empty rather
		// than stale.
		searchString = "";
		totalSearchCount = 0;
		spellingMessage = null;
		spellingString = null;
		error = "";
		ArrayList<Citation> parsedCitations = new ArrayList<Citation>(); //stays empty if the response can't be parsed

		try {
			JSONObject allData = new JSONObject(readUrlStr);
			String topArray = null;
			String citationArray = null;
			
			// A search reply puts its paging data under RESULTS, while a feed reply uses
			// "foru-citations" with a lower-case "metadata" object. Any other shape produces an
			// empty list.
			if (allData.has("RESULTS")) {
				topArray = allData.getString("RESULTS");
				if (topArray != null) {
					JSONObject allDataA = new JSONObject(topArray);
					searchString = allDataA.getString("SEARCH"); 
					searchString = SearchData.decode(searchString);
					if (allDataA.has("START")) {
						// START, RETURNED, COUNT and ROWS are read only when START is present.
						// Without it, citationArray stays null and the reply adds no rows.
						searchStartPos = allDataA.getInt("START");
						searchCountThisTime = allDataA.getInt("RETURNED"); //tells us how many results were loaded this time
						totalSearchCount = allDataA.getInt("COUNT");
						citationArray = allDataA.getString("ROWS");
					}
					
					if (allDataA.has("SPELLING")) {
						JSONObject sub = new JSONObject(allDataA.getString("SPELLING"));
						spellingMessage = sub.getString("MESSAGE");
						spellingString = sub.getString("SEARCH");
					}
					
					if (allDataA.has("ERROR")) {
						JSONObject sub = new JSONObject(allDataA.getString("ERROR"));
						error = sub.getString("TEXT");
					}
				}
			} else if (allData.has("foru-citations")) { //status info at the top, then info on actual documents/citations
				topArray = allData.getString("foru-citations");
				JSONObject allDataA = new JSONObject(topArray);
				if (allDataA.has("metadata")) {
					String metadata = allDataA.getString("metadata");
					JSONObject metaA = new JSONObject(metadata);
					
					searchStartPos = metaA.getInt("start");
					searchCountThisTime = metaA.getInt("returned"); //tells us how many results were loaded this time
					totalSearchCount = metaA.getInt("count");
				}
				
				if (allDataA.has("citation-list"))
					citationArray = allDataA.getString("citation-list");
			}

			// A missing MEDCIT key makes getString throw JSONException. The catch below then
			// returns whatever rows were added so far, which is none.
			if (citationArray != null) {				
				String rowsA = null;
				JSONObject mainObj = new JSONObject(citationArray);
			    if ((rowsA = mainObj.getString("MEDCIT")) != null) { 
			    	JSONArray dataArray = new JSONArray(rowsA);
			    	int len = dataArray.length();
			        for (int indx = 0; indx < len; indx++) {
			        	Object jsonCit = dataArray.get(indx);
			        	Citation cit = null;		        	
			        	// Array entries that are not JSON objects are skipped.
			        	if (jsonCit instanceof JSONObject) {
			        		cit = new Citation((JSONObject)jsonCit);		        		
			        	}
			        	if (cit != null)
			        		parsedCitations.add(cit);			        	
			        }
			    }

				// With COUNT 75 and 30 returned per page, the first two pages (0+30 and 30+30)
				// each end with a load-more node. At start 60 with 15 returned, 75 is not below
				// 75, so no node is added.
				if ((searchStartPos + searchCountThisTime) < totalSearchCount) { //add the "get more results..." option if there's more citations available
					parsedCitations.add(new Citation()); //blank citation is treated as the 'Load More Results' node
				}
			}
				
			return parsedCitations;
		} catch (JSONException e) {
			Log.e("ub", "processJSONFile: " + e.toString());
		}
		return parsedCitations;
	}
	
	/**
	 * The ordinals of this enum serve as the adapter's view-type integers, and onCreateViewHolder
	 * maps them back with values().
	 */
	private enum ViewType {
		  string_pos, citation
	}

	/**
	 * Fills one citation row for the entry at pos, returning quietly when pos is out of range. The
	 * load-more node shows a spinner and starts the next page download, so that the download
	 * happens when the row scrolls into view.
	 */
	private void populateCitRVItem(ViewGroup vg, int pos, OnClickListener ocl) {
		int citSize = citations.size();
		Citation cit = (citSize > 0) && (pos < citSize) ? citations.get(pos) : null;
		if (cit == null) 
			return;
			
		LinearLayout searchStringLL        = (LinearLayout) vg.findViewById(R.id.search_string_ll);
		RelativeLayout loadingLayout       = (RelativeLayout) vg.findViewById(R.id.loading_layout);
		RelativeLayout listItemLayout       = (RelativeLayout) vg.findViewById(R.id.list_item_layout);
		if (cit.isLoadMoreNode()) { // dummy citation meaning - 'Get More Results...'
			searchStringLL.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			listItemLayout.setVisibility(View.GONE);
			getMoreCitations();
		} else {
			searchStringLL.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			listItemLayout.setVisibility(View.VISIBLE);
		    TextView authorsTV     = (TextView) vg.findViewById(R.id.authors_tv);
		    RelativeLayout titleRL       = (RelativeLayout) vg.findViewById(R.id.title_rl);
		    TextView titleTV       = (TextView) vg.findViewById(R.id.title_tv);
		    TextView sourceTV     = (TextView) vg.findViewById(R.id.source_tv);
		    TextView journalCodeTV = (TextView) vg.findViewById(R.id.jrnl_code_tv);
		    TextView abstractTV    = (TextView) vg.findViewById(R.id.abstract_tv);
		    LinearLayout citFeaturesLL    = (LinearLayout) vg.findViewById(R.id.cit_features_ll);
		    ImageView pdfIV    = (ImageView) vg.findViewById(R.id.pdf_iv);
		    ImageView fullTextIV    = (ImageView) vg.findViewById(R.id.fulltext_iv);
		    
		    String authorsText = cit.getAuthors(), titleText = cit.getTitle(), sourceText = cit.getSource(), journalCodeText = cit.getJournalCode(), abstractText = cit.getAbstractOrConclusion();
	        Context context = getContext();
	        
	        if (authorsText != null) {
	        	authorsTV.setVisibility(View.VISIBLE);
	        	authorsTV.setText(authorsText);
	        } else
	        	authorsTV.setVisibility(View.GONE);
	        
	        if (titleText != null) {
	        	titleRL.setVisibility(View.VISIBLE);
	        	titleTV.setText(titleText);     		
	     		String fgColor = cit.getTitleFGColor(), bgColor = cit.getTitleBGColor();
	     		// Title and journal colors come from the citation as color strings. Surrounding
	     		// spaces are trimmed before Color.parseColor reads them.
	     		if (fgColor != null)
	     			titleTV.setTextColor(Color.parseColor(fgColor.trim()));
	     		if (bgColor != null)
	     			titleRL.setBackgroundColor(Color.parseColor(bgColor.trim()));
	        } else
	        	titleRL.setVisibility(View.GONE);
	        
	        if (sourceText != null) {
	        	sourceTV.setVisibility(View.VISIBLE);
	            SpannableString resSString = new SpannableString(sourceText);
	            resSString.setSpan(new StyleSpan(Typeface.ITALIC), 0, sourceText.length(), 0);
	        	sourceTV.setText(resSString);
	        } else
	        	sourceTV.setVisibility(View.GONE);
	        
	        if (journalCodeText != null) {
	        	journalCodeTV.setVisibility(View.VISIBLE);
	        	journalCodeTV.setText(journalCodeText);
				String jrnlFGColor = cit.getJournalFGColor(), jrnlBGColor = cit.getJournalBGColor();
	     		if (jrnlFGColor != null)
	     			journalCodeTV.setTextColor(Color.parseColor(jrnlFGColor.trim()));
	     		// A malformed hex value makes parseColor throw NumberFormatException. The error is
	     		// logged and the background is left as it was.
	     		if (jrnlBGColor != null) {
	     			try {
						journalCodeTV.setBackgroundColor(Color.parseColor(jrnlBGColor.trim())); 
	     			} catch (NumberFormatException nfe) {
	     				Log.e("jjj", "journal code bgColorStr: " + jrnlBGColor + ", error: " + nfe.toString());
	     			}	     		
	     		}
	        } else
	        	journalCodeTV.setVisibility(View.GONE);
	        
	        if (abstractText != null) { 
	            abstractTV.setVisibility(View.VISIBLE);
	            abstractTV.setText(abstractText);
	        } else
	        	abstractTV.setVisibility(View.GONE);
	        
	        //set visibilities just below
			boolean fullTextVisible = cit.hasFullText();
			boolean pdfVisible = cit.hasPDF();
			citFeaturesLL.setVisibility((fullTextVisible || pdfVisible) ? View.VISIBLE : View.GONE);
			fullTextIV.setVisibility(fullTextVisible ? View.VISIBLE : View.GONE);
			pdfIV.setVisibility(pdfVisible ? View.VISIBLE : View.GONE);

	        ImageView favBehindIV = (ImageView) vg.findViewById(R.id.fav_behind_button_iv);
	        // The favorite and tag images sit behind the sliding foreground of the row. The small
	        // favorited marker and the seen marker appear on the visible foreground.
	        favBehindIV.setImageResource(cit.isFavorited(context) ? R.drawable.btn_medl_results_list_fav_on : R.drawable.btn_medl_results_list_fav_off); 
	        ImageView tagBehindIV = (ImageView) vg.findViewById(R.id.tag_behind_button_iv);
	        tagBehindIV.setImageResource(cit.isTagged(context) ? R.drawable.btn_medl_results_list_tag_on : R.drawable.btn_medl_results_list_tag_off);
	        ImageView topFavoritedIV = (ImageView) vg.findViewById(R.id.top_favorited_iv);
	        topFavoritedIV.setVisibility(cit.isFavorited(context) ? View.VISIBLE : View.GONE);
	        ImageView seenIV = (ImageView) vg.findViewById(R.id.seen_iv);
	        seenIV.setVisibility(cit.getSeen() ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Holds one row. A header holder keeps no view and ignores binding, while a citation holder
	 * records its position and takes clicks from the row and from both hidden buttons.
	 */
	public class ResultViewHolder extends RecyclerView.ViewHolder implements OnClickListener {		
		private ViewGroup vg = null;
		private boolean isCitation;
		private int pos;
		 
		/**
		 * The view group is kept only when the row's click listener is installed. Citation rows
		 * always pass true for this, so vg is set for every citation row.
		 */
		public ResultViewHolder(ViewGroup v, boolean isCitation, boolean installOnClickListener) {
	        super(v);
	        this.isCitation = isCitation;
	        if (installOnClickListener) {
	        	vg = v;
		        vg.setOnClickListener(this);
	        }
	        if (isCitation) {
		        ImageView favBehindIB = (ImageView) v.findViewById(R.id.fav_behind_button_iv);
		        favBehindIB.setOnClickListener(this);
		        ImageView tagBehindIB = (ImageView) v.findViewById(R.id.tag_behind_button_iv);
		        tagBehindIB.setOnClickListener(this);
	        }	
	    }
		/**
		 * The position is saved here so that onClick can look up the citation this row currently
		 * shows.
		 */
		public void setStrings(int pos) {
			if (isCitation) {
				this.pos = pos;
				populateCitRVItem(vg, pos, this);
			}
		}
		
		/**
		 * Takes its action from where the user tapped. When the row is slid open, the hidden
		 * favorite button toggles the favorite and the hidden tag button opens the tag dialog. Any
		 * other tap marks the citation seen and opens it.
		 */
		public void onClick(View v) {
			final Context context = getContext();
			int citSize = citations.size();
			final Citation cit = (citSize > 0) && (pos < citSize) ? citations.get(pos) : null;
			if (cit == null) 
				return;
			
			final ImageView tagIV = (ImageView) vg.findViewById(R.id.tag_behind_button_iv);
			final ImageView favIV = (ImageView) vg.findViewById(R.id.fav_behind_button_iv);
			final ImageView topFavoritedIV = (ImageView) vg.findViewById(R.id.top_favorited_iv); 
			
			// The translation is read from the one listener shared by the whole list, and -100
			// means slid more than 100 pixels to the left.
			boolean showingBacksideButtons = (swipeTouchListener.getTranslationX() < -100); //row is swiped open far enough to expose the fav/tag buttons
			if (showingBacksideButtons && (v.getId() == R.id.fav_behind_button_iv)) {
				if (cit.isFavorited(context)) {
					MedlCitationFrag.removeFavoriteCitation(context, cit, tagIV, favIV, topFavoritedIV, true);
				} else {
					MedlCitationFrag.addFavoriteCitation(context, cit, favIV, topFavoritedIV, true);
				}
				
				if (dcl != null)
					dcl.notifyFavoritesChanged();
			} else if (showingBacksideButtons && (v.getId() == R.id.tag_behind_button_iv)) {
				final FragmentActivity a = getActivity();
				TagDialogView tagDV = new TagDialogView(a, new FavMedRecord(getContext(), cit));
				Handler tagDialogFinishedHandler = new Handler(new Handler.Callback() { 
					public boolean handleMessage(Message msg) {
						Context context = getContext();
						boolean isTagged = cit.isTagged(context);
						boolean isFavorited = cit.isFavorited(context);
						// When the tag dialog closes and the citation is tagged, it is also
						// favorited if it was not already. The tag icon is then refreshed.
						if (isTagged && (isFavorited == false)) {
							MedlCitationFrag.addFavoriteCitation(context, cit, favIV, topFavoritedIV, true);
						}
						
						tagIV.setImageResource(isTagged ? R.drawable.btn_medl_results_list_tag_on : R.drawable.btn_medl_results_list_tag_off);
						return false;
					}
				});
				tagDV.show(a, tagDialogFinishedHandler);
			} else { //default handler: pass the citation to the listener if there is one, else open it
				// The citation is marked seen before it is handed off, so the seen marker shows
				// when the row is next bound.
				cit.setSeen();
				if (listItemClickHandler != null) {
					Message msg = new Message(); 
					msg.obj = cit; 
					listItemClickHandler.sendMessage(msg);
				} else {
					UBActivity.openMedlineActivity(getActivity(), mCat, cit, false, false, null, MedlCitationFrag.UIMode.citation_view, null);
				}
			}
		}
	}
	
	
	/**
	 * Serves the shared citations list directly: position 0 is the header and every other position
	 * is a citation row. The header is filled once, when it is created, rather than in
	 * onBindViewHolder.
	 */
	private class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder rvh = null;
			ResultViewHolder rvhr = null;
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			// The header shows the search text and the total count. Tapping the text switches it
			// between 3 and 20 visible lines.
			if (ViewType.values()[viewType] == ViewType.string_pos) {
				ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.medl_result_list_top_tv, parent, false);
				TextView tv = (TextView) vg.findViewById(R.id.search_results_header_tv);
				TextView spellingTV = (TextView) vg.findViewById(R.id.spelling_suggestion_header_tv);
				tv.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						TextView tvp = (TextView) view;
						if (tvp.getMaxLines() == 20) {
							tvp.setMaxLines(3);
						} else {
							tvp.setMaxLines(20);
						}
						tvp.invalidate();
					}
				});
				
				// Without a search, a feed shows its own banner layout in place of the header, and
				// any other list shows the caller's top text.
				if (searchData == null) {
					if (citListType == CitListType.foru_feed) {
						vg = (ViewGroup) inflater.inflate(R.layout.medl_top_banner_foru_feed_ll, parent, false);
					} else
						tv.setText(listTopText);
				} else {
					// Formatting uses the US locale, so a total of 12345 shows as "12,345".
					String totalCountStr = NumberFormat.getNumberInstance(Locale.US).format(totalSearchCount);
					if (citListType == CitListType.foru_feed) {
						tv.setText(searchData.getDisplayString() + " (" + totalCountStr + ")");
						Button searchButton = (Button) vg.findViewById(R.id.search_live_b);
						searchButton.setVisibility(View.VISIBLE);
						searchButton.setOnClickListener(new OnClickListener() {
							public void onClick(View view) {
								if (listItemClickHandler != null) {
									Message msg = new Message(); 
									msg.obj = searchData; 
									listItemClickHandler.sendMessage(msg);
								} else {
									UBActivity.openMedlineActivity(getActivity(), mCat, searchData);
								}
							}
						});
					} else {
						tv.setText(citations.get(0).getSearchStringForList() + " (" + totalCountStr + ")"); //the header node: the search string, or the error that replaces it
						
						if (spellingMessage != null) {
							spellingTV.setVisibility(View.VISIBLE);
							spellingTV.setText(searchData.getSpellingDisplayString());
							
							spellingTV.setOnClickListener(new OnClickListener() {
								public void onClick(View view) {
									SearchData spellingData = null;
									try {									
										// Tapping the spelling suggestion builds a new search from
										// the suggested string, with its spelling data cleared. If
										// parsing fails, nothing happens.
										spellingData = new SearchData(searchData.getParamsString(spellingString));
										spellingData.setSpellingString(null, null); //eliminate spelling data from this newbie SearchData
									} catch (ParseException pe) {}
									if (spellingData != null) {
										if (listItemClickHandler != null) {
											Message msg = new Message(); 
											msg.obj = spellingData; 
											listItemClickHandler.sendMessage(msg);
										} else {
											UBActivity.openMedlineActivity(getActivity(), mCat, spellingData);
										}
									}
								}
							});
						}
					}
				}
				
				// Header holders are created without a click listener and without stored views, so
				// the row taps handled in onClick never apply to the header.
				rvhr = new ResultViewHolder(vg, false, false);
					
			} else { //default (citation)
				ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.medl_result_rl, parent, false);
				rvhr = new ResultViewHolder(vg, true, true);
			}
			
			rvh = rvhr;
			return rvh;
		}
		 
	    @Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	    	// Only citation rows are bound here, because header content is set in
	    	// onCreateViewHolder.
	    	if (getItemViewType(position) == ViewType.citation.ordinal()) {
	    		ResultViewHolder rvh = (ResultViewHolder) holder;
		        rvh.setStrings(position);
	    	}
	    }
	    
	    @Override
		public int getItemCount() {
	        return citations.size();
	    }
	    
	    @Override
		public int getItemViewType(int position) { //the first row is the header, all others are citations
	        // This split matches canSwipe, which forbids swiping position 0.
	        if (position == 0)
	            return ViewType.string_pos.ordinal(); 
	        else
	        	return ViewType.citation.ordinal();
	    }
	}
	
	/**
	 * Once a handler is set, row and header taps send it a Message whose obj is the Citation or
	 * SearchData, instead of opening an activity. The field is read at tap time, so it may be set
	 * at any point.
	 */
	public void setListItemClickHandler(Handler h) {
		listItemClickHandler = h;
	}
	
	/**
	 * Lets the host redraw rows, for example the favorite or tag icons, after the stored data
	 * changes. Before the first load finishes there is no adapter, and the call does nothing.
	 */
	public void notifyDataSetChanged() {
		if (ra != null)
			ra.notifyDataSetChanged();
	}
	
	/**
	 * fabFL wraps the floating button. When the layout has no such wrapper, the plain favorite
	 * button is shown or hidden instead.
	 */
	private void setFavButtonVisibility(int visibility) {
		if (fabFL != null)
			fabFL.setVisibility(visibility);
		else if (favB != null)
			favB.setVisibility(visibility);		
	}

	/**
	 * The floating button switches its image, while the plain button switches its background,
	 * using the same pair of drawables.
	 */
	private void setFavButtonOnOrOff(boolean on) {
		if (fab != null)
			fab.setImageResource((on == false) ? R.drawable.ic_medl_fav_btn_off : R.drawable.ic_medl_fav_btn_on);	
		else if (favB != null)
			favB.setBackgroundResource((on == false) ? R.drawable.ic_medl_fav_btn_off : R.drawable.ic_medl_fav_btn_on);
	}
}
