/*
 * Shows one record in a RecordView inside this screen and turns the view's events into dialogs,
 * new screens and menu changes. RecordView receives a set of Handler callbacks when it is built,
 * and reports taps, loaded data, titles and section changes through them; handleRecNavigation
 * decodes a tapped link's Bundle and is shared with other activities through its static form. The
 * sections, crosslinks, media and glimpse dialogs all use the one dialog field, and each method
 * that replaces it first dismisses the one showing. The text-selection action menu is built either
 * right away or after an asynchronous glimpse search. PDF and CAD files open in outside viewers,
 * and each launch is counted in the usage statistics.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.alerts.UBAppSkill;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.flashcards.GraspRecordFormFrag;
import com.quanetix.android.glimpse.GlimpseSearcher;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.model.RecordListModel;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.search.SearchHistoryDB;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.MediaView;
import com.quanetix.android.view.RecPopupViews;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.SectionsIndexView;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * The Handler fields further down are set by field initialisers while the activity is constructed,
 * so they all exist before onCreate calls init() and passes them to RecordView.
 */
public class RecordActivity extends UBActivity {
	private final static String TAG				= "RecordActivity";

	private RecordView recordView				= null;
	private GlimpseSearcher glimpseSearcher		= null;
	private Dialog dialog						= null;
	/**
	 * A reference to this activity, used inside the anonymous handlers and passed to static
	 * helpers that take an Activity or Context.
	 */
	private Activity activity					= this;
	/**
	 * Set to true only by moveSomeRecButtonsIfNoRoom when the index button is hidden;
	 * onCreateOptionsMenu reads it to show the index item in the action bar instead.
	 */
	private boolean showIndexMenuItem			= false;
	/**
	 * The text-selection action mode this activity is filling, or null; cleared in
	 * onActionModeFinished so a new selection builds its menu again.
	 */
	private ActionMode curActionMode			= null;
	/**
	 * The category of the record passed in at start; the sections adapter and the sections dialog
	 * cast it to ContentCategory and are only built when it is one.
	 */
	private Category cat						= null;
	/**
	 * Built in onCreate or in updateSectionsIndexNewRecord from the first record that has
	 * sections, and refreshed in place after that.
	 */
	private SectionsIndexAdapter sectionsIndexAdapter;
	private SectionsIndexView siv;
	private Menu mMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        // Everything below, including init() and the RecordView it creates, runs only when the
        // starting intent carries extras.
        Bundle extras = getIntent().getExtras();
        
        if (extras != null){
			init();

        	// A searcher that reports it is not OK is dropped, and the null value then chooses the
        	// non-glimpse paths in the action mode and dialog code.
        	glimpseSearcher = new GlimpseSearcher(this, null, navigationHandler);
        	if (!glimpseSearcher.isOK())
        		glimpseSearcher = null;
	        Record record = null;
	        String anchor = null;
	        String search = null;
	        try{
	        	// If unparcelling throws, every value not yet read stays null, and the record-null
	        	// branch below logs the failure.
	        	record = (Record) extras.get(IntentExtraField.record.name());
	        	anchor = extras.getString(IntentExtraField.link_anchor.name());
	        	search = extras.getString(IntentExtraField.link_search.name());
	        }catch (BadParcelableException bpe){
	        	Log.e("jjj", "RecordActivity(), bpe: " + bpe);
	        }
	        if (record != null){
	        	// The search and anchor strings are set before setRecord so they are in place when
	        	// the record loads.
	        	recordView.setInitialLoadAnchorStrings(search, anchor);
	        	recordView.setRecord(record);
    			cat = record.getCategory(getApplicationContext());
    			if (cat != null){
    				// Categories that are not ContentCategory leave the sections adapter null;
    				// sections can still be set up later by updateSectionsIndexNewRecord.
    				if(!(cat instanceof ContentCategory))
    					return;

    				// get parcelable sections from record
    				if (record instanceof IndexRecord){
	    				IndexRecord ir = (IndexRecord) record;
	    				IndexRecordSection sections = ir.getSections(this);
	    				if (sections != null){
	    					// The section tree is flattened into one list for the adapter, and the
	    					// category's level styles are set up once the adapter exists.
	    					sectionsIndexAdapter = new SectionsIndexAdapter(this, sections.flatten(), (ContentCategory) cat);
	    					((ContentCategory) cat).initSectionsIndexLevelStyles();
	    				}
    				}
    			}else{
    				Log.e("jjj", "RecordActivity onCreate, cat is null");
    			}
	        }else{
	        	Log.e("jjj", "RecordActivity onCreate, record is null");
	        }
        }
	}
	
	
	@Override
	public void init(){
		// Inflates the layout and installs the toolbar as the action bar with an up arrow; the up
		// arrow is handled as android.R.id.home in onOptionsItemSelected.
		ViewGroup ll = (ViewGroup) getLayoutInflater().inflate(R.layout.record_view_rl, null);
		setContentView(ll);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// RecordView is created only once, so a second call to init() keeps the view and its
		// handlers; it is given every Handler that it reports through.
		if (recordView == null)
			recordView = new RecordView(this, ll, 
										navigationHandler,
										dataLoadedHandler,
										updateActionBarHandler,
										updateNotesHandler,
										updateSectionsIndexHandler,
										updateSectionsIndexNewRecord,
										fulltextSearchHandler, 
										glimpseEnableHandler, 
										medlSearchHandler,
										graspDialogHandler);
		
		// Registration lets long-presses in the page reach the context menu and selection code of
		// this activity.
		recordView.registerWebViewForContextMenu(this);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}
	
	
	@Override
    public void onStart(){
    	super.onStart();
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
    	// comingBack is an inherited flag, and the menu is rebuilt so item visibility matches the
    	// current record.
    	comingBack = true;
    	invalidateOptionsMenu();

    	Record record = null;
    	Bundle extras = null;
    	if (intent != null)
    		extras = intent.getExtras();
		
    	if (extras != null){
    		// A returned record either goes on to an exam screen, when a non-empty exam link came
    		// with it, or replaces the record shown here.
    		record = (Record) extras.get(IntentExtraField.record.name());
    		String examLink = extras.getString(IntentExtraField.exam_link.name());
    		if (examLink != null && examLink.length() > 0){
    			Intent i = new Intent();
    			i.setClass(this, ExamActivity.class);
    			i.putExtra(IntentExtraField.record.name(), (Parcelable) record);
    			i.putExtra(IntentExtraField.exam_link.name(), examLink);
    			startActivityForResult(i, 0);
    		}else
    			recordView.setRecord(record);
    	}
    	
    	// Only results from the notes list refresh the notes in the page.
    	if (requestCode == NotesActivity.NOTES_LIST_REQUEST_CODE)
    		recordView.updateNotes();
    	
		super.onActivityResult(requestCode, resultCode, intent);
    }
    
    
    @Override
    public void onDestroy(){
    	if (glimpseSearcher != null)
    		glimpseSearcher.unregister();
    	super.onDestroy();
    }
    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back is handled in layers: first it closes find-in-page, then it steps back through the
		// page history, and only after that does the default back handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (recordView.getShowingFind()){
				recordView.refreshActionBar();
				return true;
			}
			if (recordView.canGoBack()){
        		recordView.goBack();
        		return true;
        	}
		}

  		return super.onKeyDown(keyCode, event);
	}
    
    
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // menu stuff
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	PropsLoader props = PropsLoader.getProperties(this);

        MenuInflater mi = getMenuInflater();
    	mi.inflate(R.menu.main, menu);
    	
    	// only super users or test customers can write records
    	if (props.getSuperUser().equalsIgnoreCase("true") || props.getCustomerKey().startsWith("vt9n"))
    		menu.findItem(R.id.action_write_record).setVisible(true);
    	
    	Record record = recordView.getRecord();

    	boolean findShowing = recordView.getShowingFind();
    	// While find-in-page is showing, the search item is hidden; the find item is hidden
    	// whenever no record is loaded.
    	if (findShowing)
    		menu.findItem(R.id.action_search).setVisible(false);
    	boolean findButtonVisible = true;
    	if (record == null)
    		findButtonVisible = false;
		menu.findItem(R.id.action_find_in_page).setVisible(findButtonVisible);

		// Follows the flag set when the index button did not fit in the bottom bar.
		menu.findItem(R.id.action_index).setVisible(showIndexMenuItem);
		
        return true;
    }
	
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
   		// Up follows the same order as the back key, but when there is nothing to go back to it
   		// finishes the activity instead of deferring to the default handling.
   		if (itemId == android.R.id.home){
   			if (recordView.getShowingFind()){
				recordView.refreshActionBar();
			}else if (recordView.canGoBack())
   				recordView.goBack();
   			else
   				finish();
        	return true;
    	}else if (itemId == R.id.action_write_record){
    		Record record = recordView.getRecord();
			record.writeHTML(getApplicationContext());
			return true;
    	}else if (itemId == R.id.action_find_in_page){
    		recordView.showFindDialog();
    		return true;
    	}else if (itemId == R.id.action_index){
    		Record record = recordView.getRecord();
    		// catCode stays -1 unless the current record is an IndexRecord, and that value is
    		// passed on to goBackToIndex.
    		int catCode = -1;
    		if (record instanceof IndexRecord){
    			IndexRecord rec = (IndexRecord) record;
    			catCode = rec.getCatCode();
    		}
    		goBackToIndex(activity, catCode, -1, false);
    		return true;
    	}else if (itemId == R.id.action_search){
    		Intent i = new Intent();
    		i.setClass(activity, SearchActivity.class);
    		// The record extra carries its own key name as its value, so SearchActivity can tell
    		// it was opened from a record.
    		i.putExtra(IntentExtraField.record.name(), IntentExtraField.record.name());
    		startActivityForResult(i, 0);
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // dialog methods
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// The dialog id is used as an ordinal into DialogType, so ids passed to showDialog must be
    	// valid indexes into that enum.
    	DialogType type = DialogType.values()[id];
    	
    	switch (type) {
    		case no_connection:
    			return getNoConnectionDialog(this);
    	}
    	return super.onCreateDialog(id);
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	// The shared dialog is dismissed on a configuration change, so a dialog sized from the
    	// earlier display metrics does not stay on screen.
    	if (dialog != null && dialog.isShowing())
			dialog.dismiss();
    	super.onConfigurationChanged(newConfig);
    }
    
    
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // action mode stuff
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    
    
	public void onActionModeStarted(ActionMode mode) {
		// The menu is filled only for the first mode of a selection and never while find-in-page
		// is showing; otherwise the system menu is left as it is.
		if (curActionMode == null && !recordView.getShowingFind())
			curActionMode = actionModeStarted(this, glimpseSearcher, recordView, mode);
		super.onActionModeStarted(mode);		
	}
	
	
	public void onActionModeFinished(ActionMode mode){
		curActionMode = null;
		super.onActionModeFinished(mode);
	}
    
    
    public static ActionMode actionModeStarted(Activity activity, 
    										GlimpseSearcher glimpseSearcher,
    										RecordView recordView,
    										ActionMode actionMode){
    	// With a searcher, the menu is not filled here: the page returns its selection through an
    	// alert, the glimpse search runs, and glimpsePostSearchHandler fills the menu. Without
    	// one, the menu is filled at once with the glimpse item hidden.
    	if (glimpseSearcher != null){
			WebView wv = recordView.getWV();
			// ask the page for the selected html; it comes back as a 'ubglimpse:' alert
			wv.loadUrl("javascript: alert('ubglimpse:' + JSON.stringify(getHTMLOfSelection(50)))");
		}else{
			actionMode = actionModeStarted(activity, actionMode, false);
			if (actionMode != null)
				actionMode.invalidateContentRect();
		}
		
    	// When glimpse is enabled the action mode is returned without changes, and its menu is
    	// filled later.
    	return actionMode;
    }
    
    
    /**
     * Replaces the mode's menu with the record action items and shows only those with a backing
     * feature: glimpse as passed in, notes when a notes resource exists, full-text search when
     * available, and the literature search when that category is enabled.
     */
    public static ActionMode actionModeStarted(Context context, ActionMode actionMode, boolean glimpseEnabled){
    	Menu menu = null;
    	if (actionMode != null)
    		menu = actionMode.getMenu();
    	if (menu != null){   
    		// The menu is cleared before inflating, so calling this again after a glimpse search
    		// rebuilds the menu instead of adding the items twice.
    		menu.clear();
    		try{
	    		boolean hasNotesResource = UBActivity.hasNotesResource(context);
	    		boolean hasFulltextSearch = UBActivity.hasFulltextSearch();
	
	    		MenuInflater mi = new MenuInflater(context);
	            mi.inflate(R.menu.rec_view_action, menu);
	
	            menu.findItem(R.id.action_glimpse).setVisible(glimpseEnabled);
	            menu.findItem(R.id.action_note).setVisible(hasNotesResource);
	            menu.findItem(R.id.action_fts).setVisible(hasFulltextSearch);             
	            boolean medlineEnabled = (new MedlineCategory(context)).getMedlineEnabled();
	            menu.findItem(R.id.action_medlsearch).setVisible(medlineEnabled);
    		}catch (Exception e){
    			Log.e(TAG, "onActionModeStarted() -> " + e.getMessage());
    		}
    	}
    	
		return actionMode;
    }

    
    public void onContextualMenuItemClicked(MenuItem item){
		WebView wv = recordView.getWV();
		int id = item.getItemId();
		// Each action runs script in the page that raises an alert with a prefix such as 'ubcopy:'
		// or 'fts:', followed by the selection, so the page's alert handling can tell the results
		// apart.
		if (id == R.id.action_copy)
			wv.loadUrl("javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))");
		else if (id == R.id.action_glimpse)
			showGlimpseDialog();
		else if (id == R.id.action_note)
			wv.loadUrl("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
		else if (id == R.id.action_fts)
			wv.loadUrl("javascript: alert('fts:' + window.getSelection().toString())");
		else if (id == R.id.action_medlsearch)
			wv.loadUrl("javascript: alert('medlsearch:' + window.getSelection().toString())");

		// The Handler is bound to the calling thread's looper, and curActionMode is read when the
		// message runs; a mode already cleared by onActionModeFinished is skipped.
		Handler handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message message){
            	if (curActionMode != null)
					curActionMode.finish();
				return false;
		}});
		
		// finish the action mode after a short delay
		handler.sendEmptyMessageDelayed(0, 50);
    }
    
    
    
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// "handleRecNavigation": navigation events coming from RecordView,
	// the inner handler is the return handler here
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~	
    
    
    public static boolean handleRecNavigation(FragmentActivity activity, 
    											Bundle data, 
    											Record record, 
    											final int catCode,
    											final int indexNode, 
    											final Handler responseHandler){
		// Returns true when the tap was handled here, and false when the caller should go on
		// handling it: a bundle index that does not parse, or a bundle matching none of the keys
		// checked below.
		switch (RecPopupViews.getPopupViewType(data)){
			case audio_media_player:
				// The audio URL is passed back through responseHandler as message.obj; with no
				// handler nothing plays, but the tap still counts as handled.
				if (responseHandler != null){
					String mediaURL = data.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name());
					
					Message message = new Message();
					message.obj = mediaURL;
					responseHandler.sendMessage(message);
				}
				break;
			case video_media_player:
				Intent videoIntent = new Intent();
				videoIntent.setClass(activity, VideoActivity.class);
				videoIntent.putExtra(IntentExtraField.url.name(), data.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name()));
				videoIntent.putExtra(IntentExtraField.record.name(), (Parcelable) record);
				activity.startActivity(videoIntent);

				break;
			case crosslinks:
			// Crosslinks and sections taps are reported as handled without any action here.
			case sections:
				break;
			default:
				// The image link parts are read by position: [0] kind, [1] resource bundle number,
				// [2] image id, which is also passed as the concept string.
				String[] links = data.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
    			if (links != null){
    				// Only PDF, DXF and DWG names, in all-lower or all-upper case, go to an
    				// outside viewer; every other image opens in ImageActivity.
    				String imageID = links[2];
    				// pdf and CAD files are opened in an external viewer
    				if (imageID.endsWith(".pdf") || imageID.endsWith(".PDF") || 
    						imageID.endsWith(".dxf") || imageID.endsWith(".DXF") ||
    							imageID.endsWith(".dwg") || imageID.endsWith(".DWG")){
    					StringBuilder logMessage = new StringBuilder();
    					String resBundleStr = links[1];
    					String conceptStr = links[2];
    					int resBundleInt = -1;
    					try{
    						// For example, "12" selects bundle 12; a part such as "x12" throws,
    						// the parts are logged as [a][b][c], and false lets the caller treat
    						// the tap as not handled.
    						resBundleInt = Integer.parseInt(resBundleStr);
    					}catch (NumberFormatException nfe){
    						String m = "";
    						for (int i = 0, len = links.length; i < len; i++)
    							m += "[" + links[i] + "]";
    						Log.e("ub", "RecordActivity: could not display image: " + m);
    						return false;
    					}
    					ResourceBundle resourceBundle = ResourceBundle.getResourceBundle(activity, resBundleInt);

    					String kind = links[0];
    					// The bundle writes the image out as a file, which the launchers then
    					// share through FileProvider.
    					File imageFile = resourceBundle.createImage(activity, kind, resBundleStr, conceptStr, logMessage).getImageFile();
    					if (imageID.endsWith(".pdf") || imageID.endsWith(".PDF"))
    						launchPDF(activity, imageFile, record);
    					else
    						launchCAD(activity, imageFile, record);
    				}else{
	    				Intent intent = new Intent();
	    				intent.setClass(activity, ImageActivity.class);
	    				intent.putExtra(IntentExtraField.image_link_info.name(), links);
	    				intent.putExtra(IntentExtraField.record.name(), (Parcelable) record);
	    				activity.startActivityForResult(intent, 0);
    				}
    			}else{
    				// After image links, the keys are tried in a fixed order: literature citation,
    				// purchase, open index, web link, mailto, phone, favourite added. The first
    				// key that is present wins.
    				String medlineStr = data.getString(RecordView.BundleKey.MEDLINE_LINK.name());
    				if (medlineStr != null){
    					try{
							MedlineCategory medlineCat = new MedlineCategory(activity);
							if (medlineCat.getMedlineEnabled()){
								// The citation is parsed before opening, and a malformed string
								// only prints a stack trace, so nothing opens for it.
								Citation cit = new Citation(medlineStr);	// parse to make sure it is well formed
								UBActivity.openMedlineActivity(activity, medlineCat, cit);
							}
						}catch (ParseException e){
							e.printStackTrace();
						}
    				}else{
    					InAppAction action = data.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
						if (action != null){
							// A purchase is passed back to the calling activity as result code 1
							// with the action in the iap_buy extra, and this activity then
							// finishes.
							Intent data1 = new Intent();
							data1.putExtra(UBActivity.IntentExtraField.iap_buy.name(), action);
							activity.setResult(1, data1);
							activity.finish();
    					}else{
	    					boolean openIndex = data.getBoolean(RecordView.BundleKey.OPEN_INDEX.name(), false);
	    					if (openIndex){
	    						ContentCategory cat = CategoriesDB.getCategoriesDB(activity).getCategory(activity, catCode);
	    						Intent intent = new Intent();
	    						// Tab mode opens the combined index-and-record screen; other modes
	    						// open the plain index, at the node passed in.
	    						intent.setClass(activity, getTabMode() ? IndexAndRecActivity.class : IndexActivity.class);
	    						intent.putExtra(IntentExtraField.category.name(), cat);
	    						intent.putExtra(IntentExtraField.index_node.name(), indexNode);
	    						activity.startActivityForResult(intent, 0);
	    					}else{
	    						String webLink = data.getString(RecordView.BundleKey.WEB_LINK.name());
	    						String internalWebLink = data.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
	    						// An outside web link goes to the device browser. An internal link
	    						// is first offered to the PDF launcher and, if that does not take
	    						// it, opens in an in-app web dialog.
	    						if (webLink != null || internalWebLink != null){
	    							if (webLink != null)
	    								UBUrl.launchInDeviceBrowser(activity, webLink);
	    							else{
	    								boolean launched = UBUrl.launchIfPDF(activity, internalWebLink, false);
	    								if (!launched)
	    									showWebDialog(activity, internalWebLink, null, false, null, false, false, null);
	    							}
	    						}else{
	    							final String mailto = data.getString(RecordView.BundleKey.MAILTO.name());
	    							if (mailto != null){
	    								emailLaunch(mailto, activity);
	    							}else{
		    							final String phone = data.getString(RecordView.BundleKey.PHONE.name());
		    							if (phone != null){
		    								phoneLaunch(phone, activity);
		    							}else{
					    					String favAdded = data.getString(RecordView.BundleKey.FAVORITE_ADDED.name());
					    					if (favAdded != null){
				    							String partnerId = PropsLoader.getCreatorId(activity);
				    							// The toast joins the favourite's name and a message
				    							// chosen by the creator id from the properties, and
				    							// is shown centred on screen.
				    							Toast toast = Toast.makeText(activity, favAdded + " " + 
				    								activity.getString(partnerId.equals("CQfd") ? R.string.added_to_favs_msg_cqfd : R.string.added_to_favs_msg_default), Toast.LENGTH_SHORT);
				    							toast.setGravity(Gravity.CENTER, 0, 0);
				    							toast.show();
					    					}else
					    						return false;
		    							}
	    							}
	    						}
	    					}
	    				}
    				}
    			}    	
		}
    	
		return true;
	}

	
	/**
	 * Only in non-tab mode: compares the widths of the visible bottom buttons with the width of
	 * the bar, in dp, and hides the index button in favour of the menu item when they do not fit.
	 */
	private void moveSomeRecButtonsIfNoRoom(){
		boolean moveIndexButton = false;
		LinearLayout ll = (LinearLayout) findViewById(R.id.rec_buttons_ll);
		if (!getTabMode()){
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			if (metrics == null)
				return;
			float xdpi = metrics.xdpi;
		    // A zero or negative xdpi ends the check here, so pxToDp never divides by zero.
		    if (!(xdpi <= 0)){
	    		LinearLayout bottomButtonsLL = ll != null ? (LinearLayout) ll.findViewById(R.id.rec_buttons_inner_ll) : null;
	
		    	if (ll != null && bottomButtonsLL != null){
		    		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomButtonsLL.getLayoutParams();
		    		int leftMargin = 0;
		    		int rightMargin = layoutParams.rightMargin;
		    		// At xdpi 320 a 720 px wide bar with no right margin gives 720 / (320 / 160) =
		    		// 360 dp.
		    		int tlLeftWidth = pxToDp(ll.getWidth() + (leftMargin + rightMargin), xdpi, 160f);
					Log.i("jjjscr", "bottomButtonsLLW: " + tlLeftWidth);
		
		    		int totalWidth = 0;
		        	int numButtons = bottomButtonsLL.getChildCount();
		        	for (int i = 0; i < numButtons; i++){
		        		View b = bottomButtonsLL.getChildAt(i);
		        		if (b.getVisibility() == View.VISIBLE){
		        			// Only visible buttons add to the total; gone or invisible ones take
		        			// no room.
		        			int buttonWidth = pxToDp(b.getWidth(), xdpi, 160f);
		        			totalWidth += buttonWidth;
		        			Log.i("jjjscr", " i: " + i + ", totalWidth: " + totalWidth);
		        		}
		        	}
		        	Button c = ((Button) ll.findViewById(R.id.home_b));
		    		if (c != null){
		    			layoutParams = (ViewGroup.MarginLayoutParams) c.getLayoutParams();
						leftMargin = layoutParams.leftMargin;
		    			// Example at xdpi 320: three 200 px buttons give 300 dp, and a 100 px home
		    			// button with no margin adds 50, for 350 dp; that is not over 360, so the
		    			// index button stays.
		    			totalWidth += pxToDp(c.getWidth() + leftMargin, xdpi, 160f);
		    			Log.i("jjjscr", " i: h, totalWidth: " + totalWidth);
		    		}
		        	if (totalWidth > tlLeftWidth)
		        		moveIndexButton = true;
		    	}
		
				Log.i("jjjscr", "moveIndexButton: " + moveIndexButton);
				// The button is hidden and the menu item shown in the same step, and
				// invalidateOptionsMenu makes onCreateOptionsMenu read the new flag.
				if (moveIndexButton){
					Button b = ((Button) ll.findViewById(R.id.index_b));
					if (b != null)
						b.setVisibility(View.GONE);
					showIndexMenuItem = true;
					invalidateOptionsMenu();
				}
	    	}
		}
	}
    
	
	/**
	 * Scales a pixel width by the ratio of the screen dpi to the base dpi; for example 480 px at
	 * 240 dpi with base 160 gives 480 / 1.5 = 320.
	 */
	public int pxToDp(int tlWidth, float des_screen_dpi, float or_app_dpi){
		float denSC = des_screen_dpi / or_app_dpi;
		int newWidth = Math.round(tlWidth / denSC);
		return newWidth;
	}



	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// handlers
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    
    
    private Handler navigationHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message message){
			Bundle data = message.getData();
			Record record = null;
			if (recordView != null)
				record = recordView.getRecord();
			
			// message.arg1 and arg2 carry the category code and index node; the inner handler
			// receives an audio URL and opens it in the media dialog.
			boolean consumed = RecordActivity.handleRecNavigation(RecordActivity.this, data, record, 
					message.arg1, message.arg2, new Handler(new Handler.Callback() {
		            	public boolean handleMessage(Message message){
		            		String mediaURL = (String) message.obj;
		            		showMediaDialog(mediaURL);
		            		return false;
					}}));
			
			// A tap handled in handleRecNavigation stops here, so the record switch below only
			// runs for taps that were not handled there.
			if (consumed)
				return false;

			Record newRec = (Record) message.obj;
			
			// The button fit is checked again on each unhandled navigation message, after the
			// layout has widths to measure.
			moveSomeRecButtonsIfNoRoom();

			// A glimpse link closes the open glimpse dialog before the record it names is shown.
			if (data.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())){
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}
			
			// Only search and glimpse links replace the shown record with message.obj; for other
			// messages the record is left unchanged.
			if (data.getBoolean(RecordView.BundleKey.SEARCH_LINK.name()) || 
					data.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name()))
				recordView.setRecord(newRec);
			
			return false;
		}
    });
		
	
	private Handler dataLoadedHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message message){

			Bundle data = message.getData();
			// A sections array takes priority: when present it builds and shows the sections
			// dialog, and crosslinks are looked at only when it is absent.
			IndexRecordSection iSection = data.getParcelable(RecordView.BundleKey.SECTIONS_ARRAY.name());
			if (iSection != null){
				ArrayList<IndexRecordSection> sA = iSection.flatten(); 
				
				setupSectionsDialog(sA);
				showSectionsDialog();
			}else{
				ArrayList<Parcelable> links = data.getParcelableArrayList(RecordView.BundleKey.CROSSLINKS_ARRAY.name());
				if (links != null)
					showCrosslinksDialog(links);
			}
			return false;
		}				
	});
	
	
	private Handler graspDialogHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message m){
        	showGraspFormDialog();
        	return false;
		}});
	
	
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // sections dialog stuff
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    
private void showSectionsDialog(){
	// Works as a toggle: a showing dialog is closed, otherwise the dialog is shown. After
	// setupSectionsDialog has built a new, hidden dialog, this call shows it.
	if (dialog != null && dialog.isShowing()){
		dialog.dismiss();
	}else{
		dialog.show();
	}
}

private void setupSectionsDialog(ArrayList<IndexRecordSection> iSectionArray){

	if (dialog != null && dialog.isShowing())
		dialog.dismiss();

	// The sections view shares the adapter built from the record's sections, and both of its
	// handler arguments report section choices back to updateSectionsIndexHandler.
	dialog = new Dialog(this, R.style.DialogSlideAnim);
		
	siv = new SectionsIndexView(this, sectionsIndexAdapter, updateSectionsIndexHandler, (ContentCategory) cat, updateSectionsIndexHandler);
	dialog.setContentView(siv);
	dialog.setTitle(getString(R.string.sections));
	
	
	dialog.setCanceledOnTouchOutside(true);
	WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
	DisplayMetrics metrics = getDisplayMetrics(this);
	int screenHeight = metrics.heightPixels;
	int topPadding = 40;
	params.width = WindowManager.LayoutParams.MATCH_PARENT;
	// The height is about three inches, as densityDpi times three, but never closer than 40 px to
	// the top. For example, 480 dpi on a 2000 px screen gives min(1440, 1960) = 1440.
	int height = Math.min(metrics.densityDpi * 3, screenHeight - topPadding);
	params.height = height;
	params.gravity = Gravity.BOTTOM;
	params.dimAmount = 0.5f;
	params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		dialog.getWindow().setAttributes(params);
}

	private void showGraspFormDialog(){
    	((UBAndroid) getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.grasp, "action", "grasp-record-iconclick", 
    			this.getClass().getSimpleName(), "");
		FragmentManager fm = getSupportFragmentManager();
		// The shown record is cast to IndexRecord, and a record with no sections gives the form an
		// empty list instead of null.
		IndexRecord iRec = (IndexRecord) recordView.getRecord();
		IndexRecordSection sections = iRec.getSections(this);
		GraspRecordFormFrag graspFrag = GraspRecordFormFrag.newInstance("Grasp", recordView.getRecord().getCatCode(), recordView.getRecordCode(), recordView.getRecord().getAnchor(), sections != null ? sections.flatten() : new ArrayList<IndexRecordSection>());
		graspFrag.show(fm, "fragment_grasp_form_dialog");
	}
	
	
	private Handler updateActionBarHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message message){
			String title = (String) message.obj;
			if (title != null)
	            getSupportActionBar().setTitle(title);
			else{
				// A null title is shown as the literal placeholder text.
				getSupportActionBar().setTitle("Title");
			}
			return false;
		}
	 });
	
    
	private Handler updateNotesHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message){
        	return false;
		}});

        
	private Handler updateSectionsIndexHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message){
        	String section = (String) message.obj;
        	Log.i(TAG, "updateSectionsIndexHandler, section: " + section);
        	// arg1 equal to 1 also closes the sections dialog once the section is set; any other
        	// value leaves the dialog open.
        	boolean dismissDialog = message.arg1 == 1 ? true : false;
        	if (recordView != null){
        		recordView.setSection(section);
        		if (dismissDialog && dialog != null)
	    			dialog.dismiss();
	    		if (siv != null){
		    		try{
		    			// The page prefix is removed before the view is updated, so "page12"
		    			// becomes "12"; a NumberFormatException from the update is logged and
		    			// ignored.
		    			String sectionNumber = section.replaceAll("page", "");
		    			siv.updateView(sectionNumber);
		    		}catch (NumberFormatException nfe){
		    			Log.e(TAG, "" + nfe.getMessage());
		    		}
	    		}
        	}
        	return false;
		}});
	
	
	private Handler updateSectionsIndexNewRecord = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message m){
        	IndexRecord record = (IndexRecord) m.obj;
        	// Section data is taken from each newly loaded record; a record without sections
        	// leaves the adapter as it was.
        	IndexRecordSection sections = record.getSections(activity);
        	if (sections == null)
        		return false;
        	if (sectionsIndexAdapter == null){
        		// The adapter is styled with the category from onCreate, not with the new record's
        		// category, and no adapter is built unless that category is a ContentCategory.
        		if (!(cat instanceof ContentCategory))
        			return false;
        		sectionsIndexAdapter = new SectionsIndexAdapter(activity, sections.flatten(), (ContentCategory) cat);
        		((ContentCategory) cat).initSectionsIndexLevelStyles();
        	}else
        		sectionsIndexAdapter.refreshData(sections.flatten());
        	return false;
		}});
	
	
	private Handler fulltextSearchHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message m){
			String searchText = (String) m.obj;
			
			// Opens the search screen with the selected text and also stores that text in the
			// search history.
			Intent intent = new Intent();
			intent.setClass(RecordActivity.this, SearchActivity.class);
			intent.putExtra(IntentExtraField.search_data.name(), searchText);
			startActivityForResult(intent, 0);
			
			SearchHistoryDB shdb = SearchHistoryDB.getInstance(RecordActivity.this);
			shdb.addSearchTerm(searchText);
			
    		return false;
		}});
	
	
	private Handler medlSearchHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message m){
			String searchText = (String) m.obj;
			MedlSearchFrag.openMedlActivityWithSearchStr(RecordActivity.this, searchText);
    		return false;
		}});
	
	
	private Handler glimpseEnableHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message){
        	String searchText = (String) message.obj;
			// The selected text is handed to the searcher with glimpsePostSearchHandler as the
			// target for its result; without a searcher nothing happens.
			if (glimpseSearcher != null){
				glimpseSearcher.searchThreaded(glimpsePostSearchHandler, searchText);
			}
    		return false;
		}});
	
	
	private Handler glimpsePostSearchHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message m){
        	boolean hasIr = false;
        	// A non-null IndexRecord means the selection matched: it is stored on the searcher for
        	// the glimpse dialog, and the glimpse item is shown.
        	IndexRecord ir = (IndexRecord) m.obj;
        	if (ir != null){
        		glimpseSearcher.setIR(ir);
        		hasIr = true;
        	}
        	
        	// This rebuilds the menu of the current mode, deferred in actionModeStarted; with no
        	// current mode there is no menu to fill, and null is kept.
        	curActionMode = actionModeStarted(RecordActivity.this, curActionMode, hasIr);
        	if (curActionMode != null)
        		curActionMode.invalidateContentRect();
        	
    		return false;
		}});
		
	
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// dialogs
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	
    private void showCrosslinksDialog(final ArrayList<Parcelable> recs){
    	if (dialog != null && dialog.isShowing())
			dialog.dismiss();
    	dialog = new Dialog(this, R.style.DialogSlideAnim);
		LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.crosslinks_ll, null);
		final ListView lv = (ListView) ll.findViewById(R.id.crosslinks_lv);
		RecordListModel rlm = new RecordListModel(this);
		rlm.setRecs(recs);
		lv.setAdapter(rlm);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				Activity activity = RecordActivity.this;
				RecordListModel model = (RecordListModel) lv.getAdapter();
				Record rec = (Record) model.getItem(position);
				
				// Rows for literature search records open the search database link; every other
				// row replaces the shown record, records the crosslinks skill once, and logs the
				// link text and category.
				if (rec instanceof IndexRecord && ((IndexRecord) rec).getIsMedlineSearchRec()){
					IndexRecord ir = (IndexRecord) rec;
					RecordViewClient.handleSearchDBClick(ir.getUrl(), activity);
				}else{					
					recordView.setRecord(rec);
					
					if (!AppSkillsManager.isSkillCompleted(activity, UBAppSkill.SkillType.crosslinks.name()))
						AppSkillsManager.recordSkill(activity, UBAppSkill.SkillType.crosslinks.name());

			    	((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEventMultiParam(UBAndroid.AnalyticsView.crosslink_click,
			    			new String[]{"link_text", "link_category"},
			    			new String[]{rec.getTitle(activity), rec.getCategory(activity).getName()}, 
			    			this.getClass().getSimpleName(), null);
				}
				// The dialog closes after any row is tapped, whichever branch ran.
				dialog.dismiss();
			}});

		dialog.setContentView(ll);
		dialog.setTitle(R.string.crosslinks);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		DisplayMetrics metrics = getDisplayMetrics(this);
		int screenHeight = metrics.heightPixels;
		int topPadding = 40;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		// The crosslinks dialog uses the same height rule as the sections dialog: about three
		// inches, capped at the screen height minus 40 px.
		int height = Math.min(metrics.densityDpi * 3, screenHeight - topPadding);
		params.height = height;
		params.gravity = Gravity.BOTTOM;
		dialog.getWindow().setAttributes(params);
		dialog.show();
	}
    
	
    private void showMediaDialog(final String mediaURL){
    	if (dialog != null && dialog.isShowing())
			dialog.dismiss();
    	
		Record record = recordView.getRecord();
		final int catCode = record.getCatCode();
		Category category = record.getCategory(this);
		int version = category.getVersion();
    	// The media view is keyed by the record's category code, category version and record id.
    	final MediaView mv = new MediaView(this, mediaURL, catCode, version, record.id);
    	dialog = new Dialog(this, R.style.no_heading_dialog_style);
    	FrameLayout fl = new FrameLayout(this);
    	fl.addView(mv.getMediaPlayerRL());
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView((View) fl);

    	dialog.setCanceledOnTouchOutside(true);

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.dimAmount = 0.5f;
		// FLAG_LAYOUT_NO_LIMITS lets the dialog window extend past the screen insets, and the
		// screen behind is dimmed by half.
		params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		dialog.getWindow().setAttributes(params);

		// Stopping the player on dismiss ends playback whenever the dialog closes, including on
		// outside taps and when another dialog replaces it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog){
				mv.stop();
			}});

		dialog.show();
	}
    
    
    private void showGlimpseDialog(){
    	if (dialog != null && dialog.isShowing())
			dialog.dismiss();
    	dialog = new Dialog(this, R.style.large_dialog_style);
    	showGlimpseDialog(this, glimpseSearcher, dialog);
	}
    
    
    /**
     * Puts the searcher's glimpse page into the given dialog, shows it, and logs the view together
     * with the search text.
     */
    public static void showGlimpseDialog(Activity activity, GlimpseSearcher glimpseSearcher, Dialog dialog){
    	if (activity == null || glimpseSearcher == null)
    		return;

    	LinearLayout ll = glimpseSearcher.loadGlimpseWebView();
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView((View) ll);
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		String label = activity == null ? "" : activity.getClass().getSimpleName();
		String searchText = glimpseSearcher.getSearchText();
    	((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.glimpse_view, null, "displayed", 
    			label, "glimpse search, text:" + searchText);
	}
    
    
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// static methods
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	
	public static void launchPDF(Context context, File imageFile, Record record){
		Intent intent = new Intent(Intent.ACTION_VIEW);

		// The FileProvider authority is the package name plus ".provider", so a provider must be
		// declared with that authority or getUriForFile fails.
		String authority = context.getPackageName() + ".provider";

		Uri path = FileProvider.getUriForFile(context, authority, imageFile);

		intent.setDataAndType(path, "application/pdf");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The read grant lets the outside viewer open the content URI without file permissions.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// If no viewer is found, the same intent is offered through a chooser; a failure there
			// is not caught.
			intent = Intent.createChooser(intent, "Open File");
			context.startActivity(intent);
		}

		Statistics stats = new Statistics();

		String imageName = imageFile.getName();
		// The name is stored without its last extension: "scan.pdf" gives "scan", and "notes" with
		// no dot stays "notes".
		int dotIndex = imageName.lastIndexOf('.');
		int endIndex = dotIndex != -1 ? dotIndex : imageName.length();
		imageName = imageName.substring(0, endIndex);
		if (record != null){
			int catCode = record.getCatCode();
			int catVersion = record.getCategory(context).getVersion();
			stats.incrementMediaStat(context, catCode, catVersion, record.id, Statistics.MediaType.pdf.name(), imageName);
		}else{
			// PDFs opened without a record are counted with -1 for category, version and record
			// id.
			stats.incrementMediaStat(context, -1, -1, -1, Statistics.MediaType.pdf.name(), imageName);
		}
	}
		
	public static void launchCAD(Context context, File imageFile, Record record){
		Intent intent = new Intent(Intent.ACTION_VIEW);

		String authority = context.getPackageName() + ".provider";

		Uri path = FileProvider.getUriForFile(context, authority, imageFile);
		// The media type starts as dxf and is changed only when the URI ends in ".dwg"; the
		// comparison is made on the lower-cased URI, so "PLAN.DWG" matches too.
		Statistics.MediaType mediaType = Statistics.MediaType.dxf;	// initialize

		if (path.toString().toLowerCase().endsWith(".dxf")){
			intent.setDataAndType(path, "image/vnd.dxf");
			mediaType = Statistics.MediaType.dxf;
		}else if (path.toString().toLowerCase().endsWith(".dwg")){
			intent.setDataAndType(path, "image/vnd.dwg");
			mediaType = Statistics.MediaType.dwg;
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent = Intent.createChooser(intent, "Open File");
			context.startActivity(intent);
		}

		// The statistics update follows the same naming and no-record rules as launchPDF, with the
		// media type chosen above.
		Statistics stats = new Statistics();

		String imageName = imageFile.getName();
		int dotIndex = imageName.lastIndexOf('.');
		int endIndex = dotIndex != -1 ? dotIndex : imageName.length();
		imageName = imageName.substring(0, endIndex);
		if (record != null){
			int catCode = record.getCatCode();
			int catVersion = record.getCategory(context).getVersion();
			stats.incrementMediaStat(context, catCode, catVersion, record.id, mediaType.name(), imageName);
		}else{
			stats.incrementMediaStat(context, -1, -1, -1, mediaType.name(), imageName);
		}
	}
}
