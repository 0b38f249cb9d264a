/*
 * Shows one record at a time in a WebView and keeps its header, action bar and record buttons in
 * step with that record. setRecord stores the record, fills the header, logs view statistics and
 * analytics, then posts to postRecordLoadHandler, which updates history, sets each button's
 * visibility and listener according to the record kind (journal, web or index) and starts loading
 * the content. For index records the page URL is parked in urlForLaterLoading until the client's
 * loading_finished callback fires postLoadHandler 400 ms later, which draws note highlights, jumps
 * to an anchor and highlights search words. The owning screen is told about navigation, loaded
 * data and note changes through the Handlers passed to the constructor, while page scripts call
 * back through the "android" JavaScript bridge. Back and forward movement walks recentModel and
 * re-enters setRecord without adding history.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.SavedItemTabletActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.alerts.UBAppSkill;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.flashcards.GraspDatabaseHelper;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.model.RecentListModel;
import com.quanetix.android.model.RecordDBListModel;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.record.WebRecord;
import com.quanetix.android.resource.CalcRes;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.RecordWebChromeClient;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;

public class RecordView implements JavascriptInterface {
	protected static final String TAG = "UB_RecView";
	
	/**
	 * Owning screen; used for contexts, the support action bar, starting activities and running
	 * bridge callbacks on the UI thread.
	 */
	protected UBActivity activity = null;
	/**
	 * Root layout that every button, title and container id is looked up in; replaced by
	 * setNewRecordViewGroup.
	 */
	protected ViewGroup recordViewVG = null;
	/**
	 * Container around the WebView; its old children are cleared on each setNewRecordViewGroup and
	 * it is made visible when loading finishes.
	 */
	protected FrameLayout wvFL = null;
	/**
	 * Found once in the constructor under R.id.wv; setUpWVAndButtons and every JavaScript call
	 * need it to be non-null.
	 */
	protected WebView wv = null;
	/**
	 * Current record; only setRecord replaces it, and a record from another category leaves it
	 * unchanged because that record opens in a new activity instead.
	 */
	protected Record r = null;
	/**
	 * Back/forward stack of visited records; goBack, goForward and the recently viewed list read
	 * it, and postRecordLoadHandler appends to it.
	 */
	protected RecentListModel recentModel = null;
	/**
	 * Persistent history; journals are never added to it.
	 */
	protected RecordDBListModel historyModel = null;
	/**
	 * Favorites list; its contents decide the favorite icon and are changed by the favorite and
	 * tag buttons.
	 */
	protected RecordDBListModel favoritesModel = null;
	/**
	 * Notes of the current record, rebuilt on each index record load and in updateNotes; its count
	 * decides whether the notes button is shown.
	 */
	protected NotesListAdapter notesAdapter = null;
	
	/**
	 * Container that holds the journal table-of-contents list; shown only for journals.
	 */
	protected FrameLayout journalTOCViewFL = null;
	/**
	 * Created once and moved between containers when the layout root changes.
	 */
	protected JournalTOCView journalTOCView = null;
	
	/**
	 * Action bar row showing the category name; swapped with actionBarTitle2LL by the phone scroll
	 * listener.
	 */
	protected LinearLayout actionBarTitle1LL = null;
	/**
	 * Action bar row showing the record title; starts hidden and appears once the page is scrolled
	 * down.
	 */
	protected LinearLayout actionBarTitle2LL = null;
	
	//index record only buttons
	protected RelativeLayout recordTitleRL = null;
	/**
	 * Title text shown on tablets; may be a TopTitleView, which gets its title through setTitle.
	 */
	protected TextView recordTV = null;
	/**
	 * Category name in the record header; hidden when no record is set.
	 */
	protected TextView catTV = null;
	/**
	 * Bottom button bar on phones; shown only for index records.
	 */
	protected LinearLayout bottomRecButtonsLL = null;
	protected Button favB = null;
	protected Button sectionsB = null;
	protected Button notesB = null;
	protected Button findInPageB = null;
	protected Button graspInPageB = null;
	protected Button crosslinksB = null;
	protected Button calculatorsB = null;
	protected Button tagB = null;
	//end index record only buttons
	
	protected OnClickListener crosslinksOCL = null;
	protected OnClickListener favoritesOCL = null;
	protected OnClickListener sectionsOCL = null;
	protected OnClickListener notesOCL = null;
	protected OnClickListener findInPageOCL = null;
	protected OnClickListener graspInPageOCL = null;
	protected OnClickListener calculatorOCL = null;
	protected OnClickListener tagOCL = null;
	
	/**
	 * Non-null only between starting an index record load and the next postLoadHandler run;
	 * postLoadHandler does its work only while this is set and clears it, so the post-load steps
	 * run once per load.
	 */
	protected String urlForLaterLoading = null;

    /**
     * Receives record changes (message obj is the record) and bundles keyed by BundleKey names for
     * sections, crosslinks, favorites and opening an index.
     */
    protected Handler navigationHandler = null;
	/**
	 * Receives bundles holding the crosslink or section data loaded for the owning screen.
	 */
	protected Handler dataLoadedHandler = null;
	/**
	 * Sent an empty message after any note save or delete.
	 */
	protected Handler updateNotesHandler = null;
	/**
	 * Handed to RecordWebChromeClient together with the notes, glimpse, full-text and medline
	 * handlers.
	 */
	protected Handler updateSectionsIndexHandler = null;
	protected Handler fulltextSearchHandler = null;
	/**
	 * Receives the IndexRecord each time an index record is set.
	 */
	protected Handler updateSectionsIndexNewRecord = null;
	/**
	 * Sent an empty message by showGraspForm.
	 */
	protected Handler showGraspFormDialogHandler = null;
	protected Handler glimpseEnableHandler = null;
	protected Handler medlSearchHandler = null;
	/**
	 * Keyed by the client's callback types and handed to RecordViewClient, so the client reaches
	 * these handlers for new records, sections, note edits, navigation and load completion.
	 */
	protected HashMap<RecordViewClient.CallbackType, Handler> handlers = null;
	/**
	 * WebView client that owns the pending page search string read by postLoadHandler.
	 */
	protected RecordViewClient rvc = null;
	/**
	 * Runs the post-load steps; fired with a 400 ms delay by the loading_finished callback.
	 */
	protected Handler postLoadHandler = null;

	/**
	 * Used only when the client has no page search of its own, then cleared so it applies to the
	 * first load only.
	 */
	protected String initialQSearch = null; //when loading a new RecordView, this holds the qsearch that needs to be displayed on the new record
	protected String initialLinkAnchor = null; //when loading a new RecordView, this holds the anchor to jump to
	protected boolean showingFind = false; //whether the find in page bar is displayed
	
	/**
	 * Each constant's name() is used as a Bundle key in messages to navigationHandler and
	 * dataLoadedHandler.
	 */
	public enum BundleKey {
		NOTE_ID,
		SECTIONS_NAV,
		SECTIONS_ARRAY,
		CROSSLINKS_NAV,
		CROSSLINKS_ARRAY,
		WEB_LINK,
		INTERNAL_WEB_LINK,
		MAILTO,
		PHONE,
		IMAGE_LINK_INFO,
		FAVORITE_ADDED,
		FAVORITE_REMOVED,
		AUDIO_MEDIA_URL,
		VIDEO_MEDIA_URL,
		SEARCH_LINK,
		GLIMPSE_LINK,
		MEDLINE_LINK,
		BUY_ACTION,
		OPEN_INDEX
	}
	
	/**
	 * Separate from RecordViewClient.CallbackType, which is the type used as keys in the handlers
	 * map.
	 */
	public enum CallbackType {
		NAVIGATION,
		DATA_LOADED,
		UPDATE_ACTION_BAR,
		UPDATE_NOTES,
		UPDATE_SECTIONS_INDEX,
		UPDATE_SECTIONS_NEW_RECORD
	}
	
	public enum LayoutConfig {
		tablet_land,
		tablet_port,
		non_tablet_land,
		non_tablet_port,
		none
	}
	
	/**
	 * Combines tablet mode and orientation; it returns one of the four real layouts and never
	 * returns none.
	 */
	public static LayoutConfig getLayoutConfig(UBActivity activity) {
        if(UBActivity.getTabMode()) {
        	if(UBActivity.isLandscape(activity)) {
        		return LayoutConfig.tablet_land;
        	} else {
        		return LayoutConfig.tablet_port;
        	}
        } else {
        	if(UBActivity.isLandscape(activity)) {
        		return LayoutConfig.non_tablet_land;
        	} else {
        		return LayoutConfig.non_tablet_port;
        	}
        }
	}
	
	/**
	 * Leaves every field at its default, so methods that use wv, rvc or the list models need the
	 * full constructor.
	 */
	public RecordView(){}
	
	/**
	 * Order matters: the models and WebView come first, the callback map is filled before
	 * RecordViewClient is built from it, and setNewRecordViewGroup runs last because
	 * setUpWVAndButtons needs both rvc and wv. notesHandler and postRecordLoadHandler are instance
	 * field initializers, so they already exist when this body runs.
	 */
	public RecordView(UBActivity activity, ViewGroup recordViewVG,
			Handler navigationHandler, Handler dataLoadedHandler, Handler updateActionBarHandler,
			Handler updateNotesHandler, Handler updateSectionsIndexHandler,
			Handler updateSectionsIndexNewRecord, Handler fulltextSearchHandler,
			Handler glimpseEnableHandler, Handler medlSearchHandler,
			Handler showGraspFormDialogHandler) {
		this.activity = activity;
		this.navigationHandler = navigationHandler;
		this.dataLoadedHandler = dataLoadedHandler;
		this.updateNotesHandler = updateNotesHandler;
		this.updateSectionsIndexHandler = updateSectionsIndexHandler;
		this.fulltextSearchHandler = fulltextSearchHandler;
		this.updateSectionsIndexNewRecord = updateSectionsIndexNewRecord;
		this.medlSearchHandler = medlSearchHandler;
		this.glimpseEnableHandler = glimpseEnableHandler;
		this.showGraspFormDialogHandler = showGraspFormDialogHandler;
		
		recentModel = new RecentListModel(activity);
		historyModel = new RecordDBListModel(activity, HistoryDB.getInstance(activity));
		favoritesModel = new RecordDBListModel(activity, FavoritesDB.getInstance(activity));
		
		this.recordViewVG = recordViewVG;
		// With a null root, wv stays null and the view group setup below is skipped.
		if(recordViewVG != null) {
			wv = (WebView)recordViewVG.findViewById(R.id.wv);
		}
		
		handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
		postLoadHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// Web records and journals never set urlForLaterLoading, so for them a finished
				// load does nothing here.
				if(urlForLaterLoading != null) {
					//since we have a loaded webview, call the JS function to highlight any
					//notes that exist on this page. We're waiting for the record to load
					//since the highlighting won't work unless the page is fully loaded
					if(UBActivity.hasNotesResource(activity)) {
						// The notes JSON goes inside a single-quoted JavaScript literal, which is
						// why getJSONForNoteHighlight escapes backslashes and quotes.
						wv.loadUrl("javascript: listNotes('"+getJSONForNoteHighlight()+"')");
						
						//report the selected HTML on a long press
						wv.loadUrl("javascript: $(document).taphold(function(event) {" +
								"alert(JSON.stringify(getHTMLOfSelection(0)));" +
								"});");
					}
					
					wv.loadUrl("javascript: pageScrollListener()");
					
					// Anchor precedence: the record's own anchor, then the anchor handed in at
					// creation (used once), then the fragment of the pending URL. For
					// "rec.html#page3", split on "#" gives parts[1] = "page3".
					String theAnchor = null;
					if(!r.getAnchor().equals("")) { //check to see if the record has an anchor in it
						theAnchor = r.getAnchor();
					} else if(initialLinkAnchor != null) { //check for an anchor passed in when this view was created
						theAnchor = initialLinkAnchor;
						initialLinkAnchor = null; //clear it out now that we've used it
					} else if(urlForLaterLoading.contains("#")) { //check the url for the anchor location
						String[] parts = urlForLaterLoading.split("#");
						if(parts.length > 1) {
							theAnchor = parts[1];
						}
					}

					//only jump to the anchor if the webview has been scrolled or if the anchor is
					//not the first page
					if(theAnchor != null && (wv.getScrollY() > 0 || !theAnchor.equals("page0"))) {
						jumpToAnchorWithJS(theAnchor, wv);
					}
					
					// A search string held by the client wins over initialQSearch; both are
					// cleared so each is applied to one load only.
					String pageQ = rvc.getPageQ();
					rvc.setPageQ(null);
					if(pageQ == null && initialQSearch != null) {
						pageQ = initialQSearch;
						initialQSearch = null;
					}
					if(pageQ != null) {
						r.setSearchString(pageQ);
					}
					
					urlForLaterLoading = null;
					
					// The record may still hold a search string from an earlier setting, so
					// highlighting runs even when no new query arrived.
					if(r.getSearchString() != null) {
						highlightWords(r.getSearchString());
					}
				}
				return false;
			}
		});
		// A record supplied by the client replaces the current one, and any find-in-page state is
		// cleared.
		handlers.put(RecordViewClient.CallbackType.new_rec,
			new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					setRecord((Record)msg.obj);
					resetActionBarFindDialog();
					return false;
				}
			})
		);
		// The client passes a section position string, handled like a section picked from the
		// index.
		handlers.put(RecordViewClient.CallbackType.new_section, 
		new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				setSection((String)msg.obj);
				return false;
			}
		}));
		handlers.put(RecordViewClient.CallbackType.note_edit, 
		new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Context con = activity.getApplicationContext();
				
				// The message carries the note's database id as text; a non-numeric string makes
				// parseInt throw NumberFormatException.
				int noteDBID = Integer.parseInt((String)msg.obj);
				
				//grab the note out of the DB
				NotesDB ndb = new NotesDB(con);
    			Note editNote = ndb.getNoteById(noteDBID);
				
				// The dialog reports save or delete back through notesHandler, codes 1 and 2.
				NotesView noteView = new NotesView(activity, notesHandler, editNote, -1, true);
				noteView.showNotesDialog(noteView);
				return false;
			}
		}));
		handlers.put(RecordViewClient.CallbackType.navigation, navigationHandler);
		// The delay gives the loaded page time to settle before the post-load scripts run; the
		// WebView container is revealed at the same time.
		handlers.put(RecordViewClient.CallbackType.loading_finished, 
		new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				postLoadHandler.sendMessageDelayed(new Message(), 400L);
				if(wvFL != null) {
					wvFL.setVisibility(View.VISIBLE);
				}
				return false;
			}
		}));
		rvc = new RecordViewClient(activity, handlers);

		if(recordViewVG != null) {
			setNewRecordViewGroup(recordViewVG);
		}
	}
	
	/**
	 * Moves this view onto a new layout root. The TOC list is removed from its old container
	 * before being added to the new one because an Android View can have only one parent, and
	 * adding it twice throws IllegalStateException. wv is not looked up again here;
	 * setUpWVAndButtons configures the WebView found in the constructor.
	 */
	public void setNewRecordViewGroup(ViewGroup svg) {
		if(recordViewVG != svg) {
			recordViewVG = svg;
		}

		if(journalTOCViewFL != null) {
			journalTOCViewFL.removeAllViews();
		}
		journalTOCViewFL = (FrameLayout)svg.findViewById(R.id.journal_toc_lv_fl);
		// The new root must contain journal_toc_lv_fl, since this line dereferences it without a
		// check.
		journalTOCViewFL.removeAllViews();
		if(journalTOCView == null) {
			journalTOCView = new JournalTOCView(activity);
		}
		journalTOCViewFL.addView(journalTOCView.getListView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if(wvFL != null) {
			wvFL.removeAllViews(); //remove old views
		}
		wvFL = (FrameLayout)svg.findViewById(R.id.record_wv_fl);
		if(wvFL != null) {
			wvFL.removeAllViews(); //remove old views
		}
		
		//everything must be set up before this one		
        setUpWVAndButtons();
	}
	
	/**
	 * Bridge methods are called on a background thread, so the dialog is shown on the UI thread;
	 * only messages containing "ubjs:" are handled.
	 */
	@JavascriptInterface
	public void onData(final String message) {
		if(message.contains("ubjs:")) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					RecPopupViews.displayAlgorithmDialog(message, rvc, wv);
				}
			});

		}
	}

	@JavascriptInterface
	public void audioIsPlayed(String n) {
		Log.i("jjj", "RecordView.audio n = " + n);
		String mediaName = n.substring(n.lastIndexOf('/')+1);
		new Statistics().incrementMediaStat(activity, r.getCatCode(),
				r.getCategory(activity).getVersion(), r.id, Statistics.MediaType.audio.name(), mediaName);
	}
	
	@JavascriptInterface 
	public void videoIsPlayed(String n) {
		Log.i("jjj", "RecordView.video n = " + n);
		String mediaName = n.substring(n.lastIndexOf('/')+1);
		new Statistics().incrementMediaStat(activity, r.getCatCode(),
				r.getCategory(activity).getVersion(), r.id, Statistics.MediaType.video.name(), mediaName);
	}
    
	/**
	 * JavaScript must be on because every later step drives the page through javascript: URLs. The
	 * touch listener returns false so the WebView still handles the touch after grabbing focus.
	 * Button lookups return null in layouts that lack them, which is why later code checks each
	 * button for null.
	 */
	protected void setUpWVAndButtons() {
    	RecordWebChromeClient rwcc = new RecordWebChromeClient(activity, rvc,
    			updateSectionsIndexHandler, notesHandler, glimpseEnableHandler, 
    			fulltextSearchHandler, medlSearchHandler);
        wv.setWebChromeClient(rwcc);
        wv.setWebViewClient(rvc);      
        
        wv.clearCache(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false); //hide the in-WebView zoom controls
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_UP)) {
					if(!v.hasFocus()) {
						v.requestFocus();
					}
				}
				return false;
			}
        });

        // Exposes this object to page scripts as window.android, so they can call onData,
        // audioIsPlayed and videoIsPlayed.
        wv.addJavascriptInterface(this, "android");
        wv.getSettings().setAllowFileAccess(true);
        
        //allows videos to be autoplayed
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        
        //swap the action bar title between category and record title while scrolling
        if(!UBActivity.getTabMode()) {
	        // The swap uses two thresholds: past 150 px the record title shows, scrolling back to
	        // 50 px keeps it, and only at 0 does the category title return.
	        wv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				public void onScrollChanged() {
					if(actionBarTitle1LL != null && actionBarTitle2LL != null) {
						if(actionBarTitle1LL.getVisibility() == View.VISIBLE) {
							if(wv.getScrollY() > 100) {
								actionBarTitle1LL.setVisibility(View.GONE);
								actionBarTitle2LL.setVisibility(View.VISIBLE);
							}
						} else if(actionBarTitle2LL.getVisibility() == View.VISIBLE) {
							if(wv.getScrollY() <= 0) {
								actionBarTitle1LL.setVisibility(View.VISIBLE);
								actionBarTitle2LL.setVisibility(View.GONE);
							}
						}
					}		
				}
	        });
        }
		
		catTV = (TextView)recordViewVG.findViewById(R.id.category_tv);
		recordTitleRL = (RelativeLayout) recordViewVG.findViewById(R.id.record_title_rl);
		recordTV = (TextView)recordViewVG.findViewById(R.id.record_title_tv);
		bottomRecButtonsLL = (LinearLayout)recordViewVG.findViewById(R.id.rec_buttons_ll);
		favB = (Button)recordViewVG.findViewById(R.id.favorite_b);
		sectionsB = (Button)recordViewVG.findViewById(R.id.sections_b);
		notesB = (Button) recordViewVG.findViewById(R.id.notes_b);
		findInPageB = (Button) recordViewVG.findViewById(R.id.find_in_page_b);
		graspInPageB = (Button) recordViewVG.findViewById(R.id.grasp_in_page_b);
		crosslinksB = (Button) recordViewVG.findViewById(R.id.crosslinks_b);
		calculatorsB = (Button) recordViewVG.findViewById(R.id.calculators_b);
		tagB = (Button) recordViewVG.findViewById(R.id.tag_b);
	}

    /**
     * Both values are consumed and cleared by postLoadHandler on the next index record load.
     */
    public void setInitialLoadAnchorStrings(String pageQ, String lA) {
    	initialQSearch = pageQ;
    	initialLinkAnchor = lA;
    }
    
    /**
     * Default path for new records: the record is also added to recent and history.
     */
    public void setRecord(Record r) {
    	setRecord(r, true);
    }

	/**
	 * Null records are ignored. addToHistory is false when moving through the recent list so that
	 * revisiting does not push new entries.
	 */
	public void setRecord(Record r, boolean addToHistory) {
		if(r == null) {
			return;
		}
		
		//a record from another category opens in its own activity
		if(this.r != null && this.r.getCatCode() != r.getCatCode() && !(activity instanceof SavedItemTabletActivity)) {
			Intent intent = new Intent();
			Class<?> recClass = UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class;
	    	intent.setClass(activity, recClass);
	    	intent.putExtra(UBActivity.IntentExtraField.record.name(), r);
	    	activity.startActivityForResult(intent, 0);
	    	return;
		}
		
		this.r = r;

		// Must follow the assignment above because the header reads this.r.
		setUpRecordHeader();
    	if(this.r != null) {
    		// Resets the current URL to the base URL so the equality check in setSection starts
    		// from the new record.
    		this.r.setCurUrl(r.getUrl());
    		Category curCat = this.r.getCategory(activity);
    		if(curCat != null) {
    			new Statistics().incrementRecCount(activity, curCat.getName(), this.r.id);
    			UBActivity.incrementDocViewCount(activity);
    		}
    		// Index records also become the client's current record, and the section index is told
    		// about the new record.
    		if(this.r instanceof IndexRecord) {
    			rvc.setCurrentRecord(this.r);
    			
    			Message m = new Message();
    			m.obj = (IndexRecord)r;
    			if(m.obj != null) {
	    			m.setTarget(updateSectionsIndexNewRecord);
	    			m.sendToTarget();
    			}
    		}
    		
    		// Runs before postRecordLoadHandler, which loads the record's HTML; the handler
    		// message is queued and runs after setRecord returns.
    		this.r.processHTML(activity);
    		
			if(curCat != null && this.r != null) {
	    		//Firebase analytics
	    		UBAndroid UBA = (UBAndroid) activity.getApplication();
	    		// Categories that are not content categories report cat_code 0.
	    		int catCode = curCat instanceof ContentCategory ? ((ContentCategory)curCat).getCatCode()
						: 0;
				String catName = curCat.getName();
				
				String[] views = new String[]{"title_and_catname",
						"content_id",
						"content_group",
						"cat_code"};

				String[] vals = new String[]{this.r.getTitle(activity) + " | " + catName,
						String.valueOf(this.r.id),
						catName,
						String.valueOf(catCode)};
				
				String clazz = activity.getClass().getSimpleName();
				String desc = "r.title: " + this.r.getTitle(activity);
				UBA.logFirebaseAnalyticsEventMultiParam(UBAndroid.AnalyticsView.topic_view,
						views, vals, clazz, desc);
	    		
	    		//Firebase screen_view
				String[] screenViews = new String[]{"screen_name",
						"screen_class",
						"content_id",
						"content_group",
						"cat_code"};
				
				String[] screenVals = new String[]{this.r.getTitle(activity) + " | " + catName,
							activity.getClass().getSimpleName(),
							String.valueOf(this.r.id),
							catName,
							String.valueOf(catCode)};
				
				clazz = activity.getClass().getSimpleName();
				
				UBA.logFirebaseAnalyticsEventMultiParam(
						UBAndroid.AnalyticsView.screen_view,
						screenViews,
						screenVals,
						clazz,
						null);
			}

    		Message m = new Message();
    		// arg1 asks for recent and history entries; arg2 = 1 tells the handler to load the
    		// content.
    		m.arg1 = addToHistory? 1 : 0;
    		m.arg2 = 1;
    		postRecordLoadHandler.sendMessage(m);
    		
    		String title = r.getTitle(activity.getApplicationContext());
    		
        	// Tablets show the title inside the record layout; phones rely on the action bar title
        	// set below.
        	if(UBActivity.getTabMode()) {
        		LinearLayout ll = (LinearLayout) this.recordViewVG.findViewById(R.id.buttons_ll);
        		if(ll != null) {
        			ll.setVisibility(View.VISIBLE);
        		}
        		
        		TextView tv = (TextView) this.recordViewVG.findViewById(R.id.record_title_tv);
        		if(tv != null) {
        			tv.setVisibility(View.VISIBLE);
        			tv.setText(title);
        		}
        	}
        	
        	AppSkillsManager.recordCatSkill(activity, curCat);
        	setActionBarTitleToCurCatName();
    	}
	}
	
	/**
	 * Updates the record buttons and loads the record's content once a record has been set.
	 * arg1 == 1 adds the record to the recent list and history, arg2 == 1 loads the content.
	 */
    private final Handler postRecordLoadHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Context con = recordViewVG.getContext();
			int addToHistory = msg.arg1;
			int hiddenViewWebView = msg.arg2;
			
			// Journals go into the recent list so back and forward still work, but are kept out of
			// history; rotateHistory runs after each history add.
			if(addToHistory == 1) {
	    		recentModel.addRecord(r);

				if(!(r instanceof Journal)) {
		    		historyModel.addRecord(r);
					historyModel.rotateHistory();
	    		}
			}

			if(r instanceof Journal) {
				journalTOCViewFL.setVisibility(View.VISIBLE);
				
				if(crosslinksB != null) {
					crosslinksB.setVisibility(View.GONE);
				}
				if(favB != null) {
					favB.setVisibility(View.GONE);
				}
				if(sectionsB != null) {
					sectionsB.setVisibility(View.GONE);
				}
				if(notesB != null) {
					notesB.setVisibility(View.GONE);
				}
				if(tagB != null) {
					tagB.setVisibility(View.GONE);
				}
			} else {
				journalTOCViewFL.setVisibility(View.GONE);
				if(wv != null) { //in case the user was viewing the TOC before.
					wv.setVisibility(View.VISIBLE);
				}
				// When loading failed, the buttons are hidden here because nothing will arrive
				// later to set them.
				if(!r.successfullyLoaded()) { //nothing was actually loaded, clean up here directly
					if(crosslinksB != null) {
						crosslinksB.setVisibility(View.GONE);
					}
					if(favB != null) {
						favB.setVisibility(View.GONE);
					}
					if(sectionsB != null) {
						sectionsB.setVisibility(View.GONE);
					}
					if(notesB != null) {
						notesB.setVisibility(View.GONE);
					}
					if(tagB != null) {
						tagB.setVisibility(View.GONE);
					}
				} else {
					if(favB != null) {
						favB.setVisibility(View.VISIBLE);
					}
					if(tagB != null) {
						tagB.setVisibility(View.VISIBLE);
					}
					if(UBActivity.hasGrasp() && graspInPageB != null) {
						// A connection type of -1 hides the grasp button; otherwise it shows only
						// when the record's category is a grasp category.
						if(UBActivity.getConnectionType(activity) == -1) {
							graspInPageB.setVisibility(View.GONE);
						} else {
							GraspDatabaseHelper gdbh = GraspDatabaseHelper.getInstance(con);
							boolean partOfGrasp = gdbh.isGraspCategory(getRecord().getCatCode());
							graspInPageOCL = new View.OnClickListener() {
								public void onClick(View view) {
									showGraspForm();
								}
							};
							graspInPageB.setVisibility(partOfGrasp ? View.VISIBLE : View.GONE);
							graspInPageB.setOnClickListener(graspInPageOCL);
						}
					}
					
					Button homeB = (Button) recordViewVG.findViewById(R.id.home_b);
					if(homeB != null) {
						homeB.setOnClickListener(new OnClickListener() {
							public void onClick(View view) {
								if(activity != null) {
									UBActivity.goHome(activity);
								}
							}
						});
					}
					
					Button indexB = (Button) recordViewVG.findViewById(R.id.index_b);
					if(indexB != null) {
		    			if(!UBActivity.getTabMode()) {
		    				indexB.setVisibility(View.VISIBLE);
							indexB.setOnClickListener(new OnClickListener() {
								public void onClick(View view) {
									// Always false here, unlike the action bar title tap, which
									// passes true; a non-index record passes category code -1.
									boolean goBackToPrevRec = false;

									//pop back to the index list
									int catCode = -1;
									if(r instanceof IndexRecord) {
										catCode = ((IndexRecord)r).getCatCode();
									}
		    	    		    	
		    	    		    	UBActivity.goBackToIndex(activity, catCode, -1, goBackToPrevRec);
								}
							});
		    			} else {
		    				indexB.setVisibility(View.GONE);
		    			}
					}
				}
			}
			
			if (r instanceof Journal) {
				// A pick in the journal TOC arrives as a WebRecord and becomes the current record.
				if(hiddenViewWebView == 1) {
	    			journalTOCView.displayTOC(activity.getLayoutInflater(), 
	    					new Handler(new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							setRecord((WebRecord)msg.obj);
							resetActionBarFindDialog();
							return false;
						}			
					}), (Journal)r);
	    		}
    		} else if (r instanceof WebRecord) {
    			// Web records load straight from their URL; urlForLaterLoading stays null, so
    			// postLoadHandler does nothing for them.
    			if(hiddenViewWebView == 1) {
	    			wv.loadUrl(r.getUrl());
	    		}
			} else if (r instanceof IndexRecord) {
    			// Local of the same name shadows the field for the rest of this branch, and the
    			// closures below capture this record rather than whatever the field holds later.
    			IndexRecord r = (IndexRecord)RecordView.this.r;
				
	    		if(hiddenViewWebView == 1) {
	    			String stringUrl = r.getUrlForWebView();
	    			
					// When no section number is set and the URL has no "#page" hash, the pending
					// URL is passed through RecordUrl.appendSectionHash with section 0;
					// postLoadHandler reads its fragment as a fallback anchor.
					if(r.getSectionNum() <= 0 && stringUrl != null &&
	    					stringUrl.length() != 0 && !stringUrl.contains("#page")) {
			    		urlForLaterLoading = RecordUrl.appendSectionHash(stringUrl, null, 0);
			       	} else {
			    		urlForLaterLoading = stringUrl;
			    	}
					// The page is rendered from the record's HTML; the record URL acts as base so
					// relative resources resolve against it.
					wv.loadDataWithBaseURL(r.getUrl(), r.getHTML(), "text/html", "utf-8", null);
	    		}

				if(r.getHasCrosslinks(con)) {
					// A tap tells the owner to open crosslink navigation at once, then loads the
					// crosslinks on a background thread and sends the list to dataLoadedHandler;
					// nothing is sent when the list is null.
					crosslinksOCL = new OnClickListener() {
						public void onClick(View view) {
				    		Bundle b = new Bundle();
				    		b.putBoolean(BundleKey.CROSSLINKS_NAV.name(), true);
				            Message m = new Message();
				            m.setData(b);
							navigationHandler.sendMessage(m);
				    		//Firebase analytics
				            ((UBAndroid) activity.getApplication())
		    					.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.record_icons,
		    							null, 
		    							"crosslinks",
		    							RecordView.this == null ? "RecordView" : RecordView.this.getClass().getSimpleName(), 
		    							"");
				    		new Thread(new Runnable() {
								public void run() {
									Bundle data = new Bundle();
						            r.loadCrosslinks(con);
						            ArrayList<IndexRecord> l = r.getCrosslinks();
						            if(l != null) {
							            data.putParcelableArrayList(BundleKey.CROSSLINKS_ARRAY.name(), l);
							            Message m = new Message();
							            m.setData(data);
										dataLoadedHandler.sendMessage(m);
						            }
								}
				    		}).start();
						}
					};
					if(crosslinksB != null) {
						crosslinksB.setVisibility(View.VISIBLE);
						crosslinksB.setOnClickListener(crosslinksOCL);
					}
				} else {
					if(crosslinksB != null) {
						crosslinksB.setVisibility(View.GONE);
					}
				}

				final IndexRecord finalRec = (IndexRecord) r;
				// Always true when built by the full constructor, since it creates favoritesModel.
				boolean showFavBtn = false;
				if(favoritesModel != null) {
					showFavBtn = true;
				}
				favB.setVisibility(showFavBtn ? View.VISIBLE : View.GONE);
				favB.setFocusable(showFavBtn);
				
				if(showFavBtn) {
					// The icon starts from the saved state, so a record that is already a favorite
					// opens with the icon on.
					favB.setBackgroundResource(favoritesModel.containsRecord(r) ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
					favoritesOCL = new OnClickListener() {
						public void onClick(View view) {
				    		Bundle b = new Bundle();
				    		// Toggles membership and sends the record title under FAVORITE_ADDED
				    		// or FAVORITE_REMOVED to the owner. Removing also turns the tag icon
				    		// off; adding records the favorites skill once.
				    		boolean previouslyContainedRec = favoritesModel.containsRecord(finalRec);
				    		if(!previouslyContainedRec) {
					    		favoritesModel.addRecord(finalRec);				    			
					    		b.putString(BundleKey.FAVORITE_ADDED.name(), finalRec.getTitle(con));
					    		view.setBackgroundResource(R.drawable.ic_favorite_on);
					    		
					    		if(!AppSkillsManager.isSkillCompleted(activity, UBAppSkill.SkillType.favorites.name())) {
					    			AppSkillsManager.recordSkill(activity, UBAppSkill.SkillType.favorites.name());
					    		}
				    		} else {
				    			favoritesModel.remove(finalRec);
				    			b.putString(BundleKey.FAVORITE_REMOVED.name(), finalRec.getTitle(con));
								view.setBackgroundResource(R.drawable.ic_favorite_off);
								tagB.setBackgroundResource(R.drawable.btn_states_tag_off);
				    		}
				    		//Firebase analytics
				            ((UBAndroid) activity.getApplication())
		    					.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.record_icons, 
		    							null,
		    							"favorite",
		    							RecordView.this == null ? "RecordView" : RecordView.this.getClass().getSimpleName(), 
		    							previouslyContainedRec ? "remove" : "add");
				    		
				    		
				            Message m = new Message();
				            m.setData(b);
							navigationHandler.sendMessage(m);
						}
					};
					favB.setOnClickListener(favoritesOCL);
					
					// The tag dialog reports back through updateTagB, which can also add the
					// record to favorites.
					tagOCL = new OnClickListener() {
						public void onClick(final View view) {
							FavMedRecord f = new FavMedRecord(activity, finalRec);
							TagDialogView tdv = new TagDialogView(activity, f);
							
							tdv.show(activity, new Handler (new Handler.Callback() {
								public boolean handleMessage(Message msg) {
									updateTagB(activity, finalRec, favoritesModel, tagB, favB);
									return false;
								}
							}));
							//Firebase analytics
				            ((UBAndroid) activity.getApplication())
		    					.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.record_icons, 
		    							null, 
		    							"tag",
		    							RecordView.this == null ? "RecordView" : RecordView.this.getClass().getSimpleName(), 
		    							"");
						}
					};
					tagB.setOnClickListener(tagOCL);
					// Tag icon reflects the record's saved tagged state on each load.
					tagB.setBackgroundResource(finalRec.isTagged(con) ? R.drawable.btn_states_tag_on : R.drawable.btn_states_tag_off);
				}
				
				//notes button displays only if there exist notes in the first place
				if(UBActivity.hasNotesResource(activity)) {
					NotesDB ndb = new NotesDB(con);
					notesAdapter = new NotesListAdapter(activity,
							ndb.getNotesListByCode(getRecordCode()), null);
					// Notes are read per record code, so the button appears only when this page
					// already has notes.
					final boolean notesExist = notesAdapter.getCount() > 0;
					notesB.setVisibility(notesExist ? View.VISIBLE : View.GONE);
					
					notesOCL = new OnClickListener() {
						public void onClick(View view) {								
							//create a new intent for the Notes activity
				    		Intent intent = new Intent(activity, NotesActivity.class);
				    		
				    		String params = "";
				    		intent.putExtra(UBActivity.IntentExtraField.notes_list.name(), params);
				    		// NotesActivity receives the record code as a string plus an empty
				    		// list parameter.
				    		intent.putExtra(UBActivity.IntentExtraField.notes_record.name(), getRecordCode()+"");
				    		
				    		activity.startActivityForResult(intent, NotesActivity.NOTES_LIST_REQUEST_CODE);
							
							//Firebase analytics
				            ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.record_icons, 
		    							null, 
		    							"notes",
		    							RecordView.this == null ? "RecordView" : RecordView.this.getClass().getSimpleName(), 
		    							"");
						}
					};
					if(notesB != null) {
						notesB.setOnClickListener(notesOCL);
					}
				} else {
					if(notesB != null) {
						notesB.setVisibility(View.GONE);
					}
				}
								
				//This is the find in page listener set here
				findInPageOCL = new OnClickListener() {
					public void onClick(final View v) {
						showFindDialog();
					}
				};
				if(findInPageB != null) {
					// On tablets the find button opens the find bar; on phones it is hidden.
					if(UBActivity.getTabMode()) {
						findInPageB.setVisibility(View.VISIBLE);
						findInPageB.setOnClickListener(findInPageOCL);
					} else {
						findInPageB.setVisibility(View.GONE);
					}
				}

				//the sections button is shown only if the record has sections
				final IndexRecordSection sections = r.getSections(con);
				if(sections != null && sections.getNumSections() > 0) {
					sectionsOCL = new OnClickListener() {
						public void onClick(View view) {
				    		Bundle b = new Bundle();
				    		b.putBoolean(BundleKey.SECTIONS_NAV.name(), true);
				            Message m = new Message();
				            m.setData(b);
							navigationHandler.sendMessage(m);
				    		//Firebase analytics
				            ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.record_icons, 
		    							null, 
		    							"sections",
		    							RecordView.this == null ? "RecordView" : getClass().getSimpleName(),
		    							"");
				    		new Thread(new Runnable() {
								public void run() {
									Bundle data = new Bundle();
						            data.putParcelable(BundleKey.SECTIONS_ARRAY.name(), sections);
						            Message m = new Message();
						            m.setData(data);
									dataLoadedHandler.sendMessage(m);
								}
				    		}).start();
						}
					};
					if(sectionsB != null) {
						sectionsB.setVisibility(View.VISIBLE);
						sectionsB.setOnClickListener(sectionsOCL);
					}
				} else {
					if(sectionsB != null) {
						sectionsB.setVisibility(View.GONE);
					}
				}

				//handle the calculator button here
				final CalcRes calcRes = new CalcRes(con, r.getCatCode());
				if(calculatorsB != null && calcRes.hasCalcs()) {
					calculatorsB.setVisibility(View.VISIBLE);
					calculatorOCL = new OnClickListener() {
						public void onClick(View view) {
				    		Bundle b = new Bundle();
				    		b.putBoolean(BundleKey.OPEN_INDEX.name(), true);
				            Message m = new Message();
				            // The owner is told which category and index to open for the
				            // calculators.
				            m.arg1 = calcRes.getCalcCatCode(); //pass the catCode to move to
				            m.arg2 = calcRes.getCalcIndexNum(); //pass the index of the calculators
				            m.setData(b);
							navigationHandler.sendMessage(m);
							//Firebase analytics
				            ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.record_icons, 
	    							null,
	    							"calculator",
									RecordView.this == null ? "RecordView" : RecordView.this.getClass().getSimpleName(), "");
							// Reads this.r at tap time, which is the current record.
							AppSkillsManager.recordCatSkill(activity, RecordView.this.r.getCategory(activity));
						}
					};
					calculatorsB.setOnClickListener(calculatorOCL);
				} else {
					if(calculatorsB != null) {
						calculatorsB.setVisibility(View.GONE);
					}
				}
			}
			if(r instanceof Journal) {
				// Also hides grasp and calculator buttons, which the first journal branch leaves
				// alone.
				removeAllButtons();
			}
			// Runs after every visibility change above, since it depends on which buttons ended up
			// showing.
			hideIndexButtonIfNoRoom();
			
    		if(hiddenViewWebView == 1) {
    			// A record as obj with no bundle is how the owner tells a record change from the
    			// bundle-based messages.
    			Message newMessage = new Message();
    			newMessage.obj = r;
				navigationHandler.sendMessage(newMessage);
    		}
			return false;
		}		
    });
	
	/**
	 * what 0 is cancel, 1 save (new or edited), 2 delete. Returns true for those codes and false
	 * for others or when no record is set.
	 */
	protected Handler notesHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Context con = activity.getApplicationContext();
			NotesDB ndb = new NotesDB(con);
			Note n = (Note) msg.obj;
			switch(msg.what) {
				case 0: //cancelled
					break;
				case 1: //save, whether highlight or edit
					Record theRecord = getRecord();
					if(theRecord == null) {
						return false;
					}
					Category theCat = theRecord.getCategory(con);
					// The category code comes from the categories database by name when the
					// category is known, otherwise from the record.
					int theCatCode = theCat != null ? CategoriesDB.getCategoriesDB(activity).getCatCode(theCat.getName())
							: theRecord.getCatCode();

					RecordUrl parser = new RecordUrl(theRecord.getUrl());
					// Blue notes are stored as type MBN, every other color as FTD.
					n.setType(n.getColorInfo().getColorEnum() == Note.ColorEnum.blue ?
							Note.Type.MBN : Note.Type.FTD);
					n.setCatcode(theCatCode);
					n.setCode(parser.getCode());
					n.setTitle(theRecord.getTitle(activity));
					// A DB id of -1 marks a new note. The id returned by addNote goes into the
					// page highlight so later color changes and deletes can find it; id 42 and
					// length 17 give androidHighlight(42, '<start>', 17, '<rgb>').
					if(n.getDBID() == -1) { //new note, add its highlight to the webView too
						int dbid = ndb.addNote(n);
						String colorRgbStr = n.getColorInfo().getColorRGB();
						String startLoc = n.getStartLocation();
						int length = n.getLength();
						String highlightUrl = "javascript: androidHighlight("+dbid+", '" + startLoc + "', "
						+ length + ", '" + colorRgbStr + "')";
						wv.loadUrl(highlightUrl); //highlight JS
						
						notesAdapter.addNote(n);
						
						if(activity != null) {
							UBAndroid UBA = (UBAndroid) activity.getApplication();
    						UBA.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.note_created, null,
    								"add", getClass().getSimpleName(), "");
    					}
					} else {
						String updateUrl = "javascript: androidChangeColor(" + n.getDBID() + ", '" + n.getColorInfo().getColorRGB() + "')";
						wv.loadUrl(updateUrl); //change the text's color
						
						ndb.updateNote(n); //update in the DB
					}
					notesAdapter.notifyDataSetChanged();
					// A save cannot lower the count, so the button is only ever turned on here.
					if(notesAdapter.getCount() > 0) {
						notesB.setVisibility(View.VISIBLE);
						hideIndexButtonIfNoRoom();						
					}
					updateNotesHandler.sendEmptyMessage(0); //notify the owner
					break;
				case 2: //delete
					// Removes the page highlight by id, deletes the row, then updateNotes redraws
					// all highlights and rebuilds the adapter.
					String updateUrl = "javascript: androidUnHighlight(" + n.getDBID() + ")";
					wv.loadUrl(updateUrl);
					ndb.removeNote(n);
					updateNotes(); //update the notes adapter and buttons
					updateNotesHandler.sendEmptyMessage(0); //notify the owner
					break;
				default:
					return false;
			}
			return true;
		}
	});
	
    public boolean canGoBack() {
		if(recentModel != null) {
			return recentModel.canGoBack();
		}
		return false;
    }

    /**
     * Loads the previous record without adding history, clears find, and tells the owner about the
     * change.
     */
    public void goBack() {
		if(recentModel != null) {
			Record r = recentModel.moveBack();
			if(r != null) {
				setRecord(r, false);
				resetActionBarFindDialog();
                Message m = new Message();
                m.obj = r;
				navigationHandler.sendMessage(m);
			}
		}
    }

    /**
     * Steps back until the stack's start; if already there, r stays null and nothing happens.
     */
    public void goBackAllTheWay() {
		if(recentModel != null) {
			Record r = null;
			while(recentModel.canGoBack()) {
				r = recentModel.moveBack();
			}
			if(r != null) {
				setRecord(r, false);
				resetActionBarFindDialog();
                Message m = new Message();
                m.obj = r;
				navigationHandler.sendMessage(m);
			}
		}
    }
	
    public boolean canGoForward() {
		if(recentModel != null) {
			return recentModel.canGoForward();
		}
		return false;    	
    }

    /**
     * Mirror of goBack, moving one record forward.
     */
    public void goForward() {
		if(recentModel != null) {
			Record r = recentModel.moveForward();
			if(r != null) {
				setRecord(r, false);
				resetActionBarFindDialog();
                Message m = new Message();
                m.obj = r;
                navigationHandler.sendMessage(m);
			}
		}
    }

    /**
     * Journals show a TOC list rather than page content, so no context menu is registered for
     * them.
     */
    public void registerWebViewForContextMenu(Activity callingActivity) {
    	if(r instanceof Journal) {
    		return;
    	}
    	callingActivity.registerForContextMenu(wv);
    }

	/**
	 * Returns false when only the current record is in the list. A tap on another row moves the
	 * recent position and hands the record to recentlyViewedHandler; it does not call setRecord
	 * itself.
	 */
	public boolean setUpRecentlyViewedList(ListView recentUBAList, final Handler recentlyViewedHandler) {
        if(recentModel.getCount() > 1) { //because it always includes the current record
        	recentUBAList.setAdapter(recentModel);
        	recentUBAList.setOnItemClickListener(
        		new AdapterView.OnItemClickListener() {
        			@Override
            		public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {
        				//only move when a different item than the current one is clicked
        				if(recentModel.getCurPosition() != position) {
	        				Record record = (Record) recentModel.getItem(position);
	                    	recentModel.setPosition(position);
	                    	
	                    	Message m = new Message();
	                    	m.obj = record;
	                    	recentlyViewedHandler.sendMessage(m);
        				}
        			}
        		}
            );
        	return true;
        }
        return false;
	}
	
	public void removeFavorite(Record rec) {
		this.favoritesModel.remove(rec);
	}
	
	public void removeAllFavorites() {
		this.favoritesModel.removeAll();
	}
	
	public Record getRecord() {
		return r;
	}

    public View findChildViewById(int id) {
   		return recordViewVG.findViewById(id);
    }
    
    public void requestFocus() {
    	this.recordViewVG.requestFocus();
    }

	/**
	 * Sets showingFind and invalidates the options menu so it is rebuilt. Each text change reruns
	 * findAllAsync, so matches update while typing, and the next arrow searches forward. The final
	 * requestFocus fires the focus listener, which shows the keyboard. Needs a non-null support
	 * action bar.
	 */
	public void showFindDialog() {
        setShowingFind(true);
        //force the menu to be rebuilt so that the various icon buttons can be removed
        activity.invalidateOptionsMenu();
        
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.show();
        View findView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        		.inflate(R.layout.find_on_page, null);
        actionBar.setCustomView(findView);
        
        final EditText oldQueryET = (EditText) findView.findViewById(R.id.find_on_page_search_query);
        ImageView findNextIV = (ImageView) findView.findViewById(R.id.find_next);
        oldQueryET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	@Override
            public void onFocusChange(View v, boolean hasFocus) {
		        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(hasFocus) {
	    	        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
		
		oldQueryET.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				wv.findAllAsync(s.toString());
			}
		});
		
		findNextIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wv.findNext(true);
			}
		});
        
        oldQueryET.requestFocus(); //show the keyboard once the view is inflated
	}
	
	public void showGraspForm() {
		showGraspFormDialogHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Order matters: backslashes are doubled first, then single quotes escaped, so the backslashes
	 * added for quotes are not doubled again. A note containing a\b becomes a\\b, and it's becomes
	 * it\'s.
	 */
	private String getJSONForNoteHighlight() {
		Context con = activity.getApplicationContext();
		NotesDB ndb = new NotesDB(con);
		String stringVers = ndb.getNotesByCode(con, getRecordCode()).toString();
		
		//.replaceAll treats the input as a REGEX so the backslashes must be escaped twice
		String stageOne = stringVers.replaceAll("\\\\", "\\\\\\\\"); //double every backslash
		//escape single quotes for the JS string literal
		String stageTwo = stageOne.replace("\'","\\'");
		return stageTwo;
	}
	
	/**
	 * Requires a current record; the code is parsed from the record URL by RecordUrl.
	 */
	public int getRecordCode() {
		Record r = getRecord();
		RecordUrl parser = new RecordUrl(r.getUrl());
		return parser.getCode();
	}
	
	/**
	 * Clears every page highlight, redraws them from the database, and rebuilds the adapter so the
	 * notes button matches the new count.
	 */
	public void updateNotes() {
		wv.loadUrl("javascript: unHighlightAllNotes()");
		
		Context con = activity.getApplicationContext();

		wv.loadUrl("javascript: listNotes('" + getJSONForNoteHighlight() + "')");
		
		NotesDB ndb = new NotesDB(con);
		notesAdapter = new NotesListAdapter(activity,
				ndb.getNotesListByCode(getRecordCode()), null);
		notesB.setVisibility(notesAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		hideIndexButtonIfNoRoom();
	}
	
	/**
	 * With no record, the category and tablet title area are hidden.
	 */
	private void setUpRecordHeader() {
		//Display the category and title on the screen
		if(r != null) {
			Category c = r.getCategory(activity);
			String catStr = c == null ? null : c.getName();
			
			if(catTV != null) {
				catTV.setVisibility(View.VISIBLE);
				catTV.setText(catStr);
			}
			
			if(!UBActivity.getTabMode()) {
				if(bottomRecButtonsLL != null) {
					bottomRecButtonsLL.setVisibility(r instanceof IndexRecord ? View.VISIBLE : View.GONE);
				}
			}

			String title = r.getTitle(activity);
			if(UBActivity.getTabMode()) {
				if(recordTitleRL != null) {
					recordTitleRL.setVisibility(View.VISIBLE);
				}
				if(recordTV != null) {
					if(recordTV instanceof TopTitleView) {
						((TopTitleView)recordTV).setTitle(title);
					} else {
						recordTV.setText(title);
					}
				}
			}
		} else {
			if(catTV != null) {
				catTV.setVisibility(View.GONE);
			}
			
			if(recordTitleRL != null) {
				recordTitleRL.setVisibility(View.GONE);
			}
		}
	}
	
	public void refreshActionBar() {
		setActionBarTitleToCurCatName();
		resetActionBarFindDialog();
		
		if(activity != null) {
			activity.invalidateOptionsMenu();
		}
	}
	
	/**
	 * Requires a current record. Each call inflates a fresh custom title view, hidden at first and
	 * shown 200 ms later by the handler below. On phones, tapping while the category title shows
	 * returns to the category index, with goBackToPrevRec true.
	 */
	private void setActionBarTitleToCurCatName() {
		Category c = r.getCategory(activity);
		if(c != null) {
        	//now set the action bar title
			ActionBar toolbar = activity.getSupportActionBar();
			toolbar.setDisplayShowCustomEnabled(true);
			toolbar.setDisplayShowTitleEnabled(false);
			
			RelativeLayout actionBarRL = 
	    			(RelativeLayout)activity.getLayoutInflater().inflate(R.layout.actionbar_title_rl, null);
			actionBarRL.setVisibility(View.INVISIBLE); //made visible by the delayed handler below
			
			actionBarTitle1LL = (LinearLayout)actionBarRL.findViewById(R.id.title_1_ll);
			actionBarTitle2LL = (LinearLayout)actionBarRL.findViewById(R.id.title_2_ll);
			
			TextView title1TV = (TextView) actionBarRL.findViewById(R.id.title_1_tv);
			TextView title2TV = (TextView) actionBarRL.findViewById(R.id.title_2_tv);
			title1TV.setText(c.getName());
			title2TV.setText(r.getTitle(activity));
			
			actionBarTitle1LL.setVisibility(View.VISIBLE);
			actionBarTitle2LL.setVisibility(View.GONE);
			
			toolbar.setCustomView(actionBarRL);
			
			if(!UBActivity.getTabMode()) {
				actionBarRL.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(actionBarTitle1LL.getVisibility() == View.VISIBLE) {
		        			//pop back to the index list
		    				int catCode = r instanceof IndexRecord ? ((IndexRecord)r).getCatCode() : -1;
		    				
		        			UBActivity.goBackToIndex(activity, catCode, -1, true);
						}
					}
				});
			}
				
			Handler h = new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					ActionBar toolbar2 = activity.getSupportActionBar();
					// Reads the action bar's current custom view instead of the one built above,
					// so it reveals whatever title is set when it runs.
					RelativeLayout actionBarRL = (RelativeLayout) toolbar2.getCustomView();
					actionBarRL.setVisibility(View.VISIBLE);
					
					TextView title1TV = (TextView) actionBarRL.findViewById(R.id.title_1_tv);
					if(title1TV != null) {
						Layout l = title1TV.getLayout();
						if(l != null) {
							int lines = l.getLineCount();
							if(lines > 0) {
								l.getEllipsisCount(lines - 1);
							}
						}
					}
					return false;
				}
			});
			h.sendEmptyMessageDelayed(0, 200);
		}
	}
	
	/**
	 * Only resets the flag and the WebView's find matches; the action bar custom view is replaced
	 * by the next title update.
	 */
	public void resetActionBarFindDialog() {
		setShowingFind(false);	
		if(wv != null) {
			wv.clearMatches();
		}
	}

	/**
	 * Scrolls with a 100 ms animation to 100 px above the element. Dots in the id are escaped for
	 * the jQuery selector: "sec.2" becomes #sec\\.2 in the JavaScript source, which the JavaScript
	 * string turns into the selector #sec\.2.
	 */
	public static void jumpToAnchorWithJS(String position, WebView wv) {
		//scroll to the anchor with jQuery, leaving 100px above it
    	wv.loadUrl("javascript: $('html, body').animate({scrollTop: $(\"#" + position.replace(".", "\\\\.") + "\").offset().top - 100},100);");
	}

	/**
	 * newPos must be non-null. "#abc" gives position "abc"; "3" on "rec.html#page1" gives
	 * "rec.html#page3", and on "rec.html" also "rec.html#page3". A target equal to the current
	 * URL, ignoring case, does nothing.
	 */
	public void setSection(String newPos) {
        //sections are not used on journals
		if(r != null && r instanceof Journal) {
    		return;
    	}

    	if(r != null) {
    		String hashUrl = null;
    		String position = null;
    		if(newPos.startsWith("#")) {
    			position = newPos.length() > 1 ? newPos.substring(1) : "";
    			hashUrl = r.getUrl() + newPos;
    		} else {
				if(r.getUrl().contains("#")) {
					position = "page" + newPos;
					//slice out the current anchor, then append our anchor
					hashUrl = r.getUrl().substring(0, r.getUrl().indexOf("#")) + "#"
							+ position;
				} else {
					position = "page" + newPos;
	    			hashUrl = r.getUrl() + "#" + position;
				}
    		}
    		
    		if(r.getCurUrl().equalsIgnoreCase(hashUrl)) {
    			return;
    		}
    		r.setCurUrl(hashUrl);

    		jumpToAnchorWithJS(position, wv);
    	}
	}
	
	/**
	 * Being tagged implies being a favorite: a tagged record missing from favorites is added, and
	 * the favorite icon reflects the model after that add.
	 */
	public static void updateTagB(Context con, IndexRecord ir, RecordDBListModel favoritesModel, Button tagB,
			Button favButton) {
		boolean isTagged = ir.isTagged(con);
		boolean containsFav = favoritesModel.containsRecord(ir);
		if(isTagged && !containsFav) {
			favoritesModel.addRecord(ir);
		}
		tagB.setBackgroundResource(isTagged ? R.drawable.btn_states_tag_on : R.drawable.btn_states_tag_off);
		
		favButton.setBackgroundResource(favoritesModel.containsRecord(ir) ? R.drawable.ic_favorite_on
				: R.drawable.ic_favorite_off);
	}
	
	public WebView getWV() {
		return wv;
	}
	
	/**
	 * Backslashes are escaped before quotes for the same reason as in getJSONForNoteHighlight;
	 * O'Neil is sent as O\'Neil.
	 */
	public void highlightWords(String q) {
		//escape the words for the JS string literal
		String escaped = q == null ? null : q.replace("\\", "\\\\").replace("'", "\\'");
		wv.loadUrl("javascript: highlightWords('" + escaped + "')");
	}

	public void setShowingFind(boolean showingFind) {
		this.showingFind = showingFind;
	}
	
	public boolean getShowingFind() {
		return this.showingFind;
	}
	
	/**
	 * Required because the class implements an annotation type; nothing in this class reads it.
	 */
	@Override
	public Class<? extends Annotation> annotationType() {
		return null;
	}
	
	/**
	 * Phones only. The index button hides when all six of favorite, sections, grasp, crosslinks,
	 * calculators and tag are visible, and shows if any one is gone; the notes button does not
	 * count.
	 */
	private void hideIndexButtonIfNoRoom() {
		if(!UBActivity.getTabMode()) {
			Button indexB = (Button) recordViewVG.findViewById(R.id.index_b);
			//hide the index button only when all the other buttons are showing
			boolean favShowing = favB != null && favB.getVisibility() == View.VISIBLE;
			boolean secShowing = sectionsB != null && sectionsB.getVisibility() == View.VISIBLE;
			boolean grsShowing = graspInPageB != null && graspInPageB.getVisibility() == View.VISIBLE;
			boolean cloShowing = crosslinksB != null && crosslinksB.getVisibility() == View.VISIBLE;
			boolean colShowing = calculatorsB != null && calculatorsB.getVisibility() == View.VISIBLE;
			boolean tagShowing = tagB != null && tagB.getVisibility() == View.VISIBLE;
			if(favShowing && secShowing && grsShowing && cloShowing && colShowing && tagShowing) {
				if(indexB != null) {
					indexB.setVisibility(View.GONE);
				}
			} else {
				if(indexB != null) {
					indexB.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Does not touch crosslinksB or findInPageB; the journal branch hides crosslinks earlier.
	 */
	private void removeAllButtons() {
		if(graspInPageB != null) {
			graspInPageB.setVisibility(View.GONE);
		}
		if(notesB != null) {
			notesB.setVisibility(View.GONE);
		}
		if(calculatorsB != null) {
			calculatorsB.setVisibility(View.GONE);
		}
		if(favB != null) {
			favB.setVisibility(View.GONE);
		}
		if(tagB != null) {
			tagB.setVisibility(View.GONE);
		}
		if(sectionsB != null) {
			sectionsB.setVisibility(View.GONE);
		}
	}
}
