/*
 * An Android activity that shows a content category as an index panel next to a record viewer, and
 * routes navigation between the two through a set of Handler callbacks. onCreate reads the
 * launching Intent to choose a category and a record, and sends web and drug-interaction
 * categories to other screens. It then builds the layout with init and fills the index with
 * update. The IndexPanel and RecordViewTablet are created only once and are given these handlers.
 * They post Messages back here, and the handlers open records, swap the index for a sections
 * index, show popups or start other activities. Shared flags such as isSections, stayInCategory
 * and isDefaultRecord decide which index update follows each navigation. On a configuration
 * change, the same panel and record view are attached to a newly inflated layout rather than
 * rebuilt.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.alerts.UBAppSkill;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.SectionsIndexCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.dif.DIFActivity;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.flashcards.GraspRecordFormFrag;
import com.quanetix.android.glimpse.GlimpseSearcher;
import com.quanetix.android.images.CatIcon;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.model.RecordListModel;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.search.SearchHistoryDB;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.BadgeDrawerToggle;
import com.quanetix.android.view.FavsAndHistoryView;
import com.quanetix.android.view.GraspNewStudyView;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.IndexPanel;
import com.quanetix.android.view.IndexView;
import com.quanetix.android.view.JournalsView;
import com.quanetix.android.view.MediaView;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.RecordViewTablet;
import com.quanetix.android.view.SearchView;

import java.util.ArrayList;

public class IndexAndRecActivity extends UBActivity {

	private final String TAG = "IndexAndRecActivity";
	/**
	 * Holds the activity itself, so handler code can pass it to database and category lookups
	 * without qualifying the outer class.
	 */
	private Context context = this;
	/**
	 * The category currently shown. It is set from the Intent in onCreate, from a returned record
	 * in onActivityResult, and through setCategory. It decides whether showSectionsIndex can build
	 * a sections index and how the home button behaves.
	 */
	private Category category;

	/**
	 * Container from the current layout that holds indexPanel. After a layout is inflated again it
	 * is looked up anew, and the panel is moved into it.
	 */
	private RelativeLayout indexRL = null;
	private IndexPanel indexPanel = null;

	/**
	 * Stays null until init runs, which does not happen when the activity starts without extras.
	 * For that reason most uses check it first.
	 */
	private RecordViewTablet recordView = null;
	/**
	 * When non-null, navigationHandler opens each new record in a fresh activity instead of
	 * showing it here.
	 */
	private GraspNewStudyView graspStudyView = null;
	/**
	 * update changes the enabled and focus state of the back and forward buttons only when both of
	 * them are non-null.
	 */
	private Button backButton = null;
	private Button forwardButton = null;
	/**
	 * Set to null in onCreate when isOK reports false. glimpseEnableHandler checks it before
	 * starting a search.
	 */
	private GlimpseSearcher glimpseSearcher = null;
	/**
	 * The one glimpse popup. A new one replaces it in showGlimpseDialog, and it is dismissed on a
	 * configuration change or when a glimpse link is followed.
	 */
	private Dialog glimpseDialog = null;
	/**
	 * Set true just before the record view is told to open a record that was picked from the index
	 * or from favorites. The next navigationHandler message then passes a null category to update
	 * instead of the record's category, and resets the flag.
	 */
	private boolean stayInCategory = false;


	private SearchView searchView = null;

	private boolean isGrasp = false;
	/**
	 * True when the Intent asked for favorites, history or notes. The home button then finishes
	 * the activity instead of walking back through the index.
	 */
	private boolean isFavs = false;
	/**
	 * When true, navigationHandler refreshes the index only if the new record has no sections.
	 */
	private boolean showSpecificRecord = false; 

	/**
	 * True while the index panel shows a sections index for the open record. The home button
	 * closes that index before doing anything else, and dataLoadedHandler builds the index only
	 * while this is false.
	 */
	private boolean isSections = false;
	/**
	 * True when onCreate substituted the category's default record because no record was given.
	 * The next showSectionsIndex call then skips the sections index and clears the flag, so this
	 * applies to one call only.
	 */
	private boolean isDefaultRecord = false;

	/**
	 * Only its toggle is used, to sync the drawer indicator after the home button reopens the
	 * index panel.
	 */
	private NavDrawer drawer;

	/**
	 * The WebView text-selection action mode, or null when none is active. onActionModeStarted
	 * sets it only when it is null.
	 */
	private ActionMode curActionMode = null;

	/**
	 * Handlers from here down are passed to IndexPanel and RecordViewTablet in init. Each callback
	 * returns false, so Handler's own handleMessage also runs, and in these anonymous Handlers
	 * that method does nothing.
	 */
	private Handler updateNotesHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message updateIndex) {
			/* This is called when the user enters into or removes a Note. 
			 * The current page is updated. */

			if (indexPanel != null) {
				indexPanel.updateNotes();
			}


			return false;
		}
	});

	/**
	 * obj is a section code string, for example "page3" as built by setDefaultSectionIndex.
	 */
	private Handler updateSectionsIndexHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message updateIndex) {
			/* Updates the index panel to the given section. */

			String sectionCode = (String)updateIndex.obj;

			if (indexPanel != null) {
				indexPanel.updateSection(sectionCode);
			}


			return false;
		}
	});

	/**
	 * obj is the IndexRecord now being shown. The old sections view is removed first, so the panel
	 * holds no stale sections when the new record has none.
	 */
	private Handler updateSectionsIndexNewRecord = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message updateIndex) {

			IndexRecord ir = (IndexRecord) updateIndex.obj;

			if (indexPanel != null) {
				indexPanel.removeSectionsView();
			}

			// A record without sections clears isSections, so the home button goes back to its
			// normal behaviour.
			if (!showSectionsIndex(ir)) {
				isSections = false;
			}

			return false;
		}
	});


	/**
	 * obj is the selected text from the page.
	 */
	private Handler fulltextSearchHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message fullTextSearch) {
			/* This is called when the user starts a full-text search from the context menu. */

			String query = (String) fullTextSearch.obj;

			// The query is saved to search history before the search dialog opens prefilled with
			// it.
			SearchHistoryDB.getInstance(IndexAndRecActivity.this).addSearchTerm(query);

			// recordView is used without a null check. This handler reaches the code only through
			// the RecordViewTablet built in init, so recordView already exists.
			MainActivity.showSearchDialogForTablet(IndexAndRecActivity.this, navigationHandler, recordView.getWV().getWindowToken(), indexPanel, query, true);

			return false;
		}
	});

	/**
	 * obj is the search string. It opens the Medline search screen.
	 */
	private Handler medlSearchHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message message) {

			MedlSearchFrag.openMedlActivityWithSearchStr(IndexAndRecActivity.this, (String) message.obj);

			return false;
		}
	});

	private Handler updateRecordSection = new Handler(new Handler.Callback() {
		/*
		 * This is called when a user has clicked on a sub section in the index.
		 * It updates the section in the record view.
		 */

		public boolean handleMessage(Message updateRecordSection) {
			String section = (String) updateRecordSection.obj;

			if (recordView != null) {
				recordView.setSection(section);
			}

			return false;
		}
	});

	// this changes the title of the action bar
	private Handler updateActionBarHandler = new Handler(new Handler.Callback() {

		// obj carries the new title.
		public boolean handleMessage(Message updateActionBar) {
			String title = (String) updateActionBar.obj;
			if (title != null) {
				getSupportActionBar().setTitle(title);
			}
			else {
				// A null title falls back to the category name, or to the app title when no
				// category is set yet.
				if (category != null && title == null) {
					getSupportActionBar().setTitle(category.getName());
				}
				else {
					String strTitle = getResources().getString(R.string.app_title);
					getSupportActionBar().setTitle(strTitle);
				}
			}

			return false;
		}
	});

	/**
	 * obj is the URL of the index item that was tapped. A null URL only hides the keyboard.
	 */
	private Handler indexItemHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message indexItem) {
			String url = (String) indexItem.obj;
			if (url != null) {
				// The record is built against the panel's own category, which must be a
				// ContentCategory for this cast to succeed.
				IndexRecord record = new IndexRecord(new RecordUrl(url), (ContentCategory) indexPanel.getCategory());
				// arg1 == 2 marks an exam link
				if (indexItem.arg1 == 2) {
					// An exam link opens ExamActivity and returns at once. The record view, the
					// panel and the keyboard are left as they are.
					Intent recordIntent = new Intent();
					recordIntent.setClass(IndexAndRecActivity.this, ExamActivity.class);
					recordIntent.putExtra(IntentExtraField.record.name(), record);
					recordIntent.putExtra(IntentExtraField.exam_link.name(), url);
					startActivityForResult(recordIntent, 0);
					return false;
				}
				// Set before setRecord, so the navigation message that the record view posts next
				// leaves the current index in place.
				stayInCategory = true;
				if (recordView != null) {
					recordView.setRecord(record);
					recordView.resetActionBarFindDialog();
				}
				// Closes the index panel, so the chosen record takes the screen.
				indexPanel.setOpen(false, true);

				// Replaces the index with the record's sections when there are any. Otherwise
				// isSections is cleared.
				if(!showSectionsIndex(record)) {
					isSections = false;
				}
			}
			// hide the keyboard
			EditText et = indexPanel.getJumpToET();
			// Hides the keyboard that the panel's jump-to field may have opened.
			if (et != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}

			return false;
		}
	});

	private Handler navigationHandler = new Handler(new Handler.Callback() {
		/* This is the handler for all record navigation from other URLs. */




		public boolean handleMessage(Message navigation) {
			Record newRecord;
			Bundle b = navigation.getData();
			Record curRec = recordView == null ? null : recordView.getRecord();

			// handleRecNavigation gets the first look at the bundle. When it returns true it has
			// dealt with the link itself and nothing below runs. The inner Handler receives a
			// media URL in obj and opens the media popup for it.
			if (RecordActivity.handleRecNavigation(IndexAndRecActivity.this, b, curRec, navigation.arg1, navigation.arg2, 
					new Handler(new Handler.Callback()  {

						public boolean handleMessage(Message openMediaDialog) {
							final String mediaURL = (String) openMediaDialog.obj;
							showMediaDialog(mediaURL);
							return false;
						}
					}))) {
				return false;
			}

			// this setups the favorites view in IndexPanel if that is the current index 
			indexPanel.initFAHFV();

			// A notice that a favorite was removed carries no record to open, so the work stops
			// after the favorites view is refreshed.
			if (b.getString(RecordView.BundleKey.FAVORITE_REMOVED.name()) != null) {
				return false;
			}

			// obj holds the record to show. Without one, only the favorites view was refreshed.
			newRecord = (Record) navigation.obj;
			if (newRecord == null) {
				return false;
			}
			// Keeps the index view's current URL in step with the record being opened.
			IndexView indexView = indexPanel.getIndexView();
			if (indexView != null) {
				indexView.setCurURL(newRecord.getCurUrl());
			}
			Category cat = newRecord.getCategory(IndexAndRecActivity.this);
			if (graspStudyView != null) {
				Intent intent = new Intent();
				// type 2 is an exam
				boolean isExam = newRecord.getType(IndexAndRecActivity.this) == 2;
				// Type 2 marks an exam, which goes to ExamActivity. Other records go to a new
				// instance of this activity, and the result comes back in onActivityResult.
				Class<?> cls = isExam ? ExamActivity.class : IndexAndRecActivity.class;
				intent.setClass(IndexAndRecActivity.this, cls);
				intent.putExtra(IntentExtraField.record.name(), newRecord);
				startActivityForResult(intent, 0);
			} 
			else if (showSpecificRecord) {
				// Only a content category can hold a sections index. When the record has sections,
				// showSectionsIndex has already called update, so update runs here only in the
				// no-sections case.
				if (category != null && category instanceof ContentCategory) {
					RecordUrl recUrl = new RecordUrl(newRecord.getUrl());
					IndexRecord ir = new IndexRecord(recUrl, (ContentCategory) category);
					if(!showSectionsIndex(ir)) {
						isSections = false;
						cat = stayInCategory ? null : cat;
						update(cat, null);
					}
				}        		
			} 
			else {


				// Suppose an index item was tapped: stayInCategory is true, so update(null, null)
				// runs. A link followed from within the page leaves the flag false, so the
				// record's own category is passed to update.
				cat = stayInCategory ? null : cat;
				update(cat, null);
			}

			// Cleared after every navigation, so the flag covers exactly the one message that
			// follows an index or favorites tap.
			stayInCategory = false;

			// A glimpse link closes the glimpse popup it was picked from.
			if (b.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())) {
				if (glimpseDialog != null && glimpseDialog.isShowing()) {
					glimpseDialog.dismiss();
				}
			}

			/* here a search query on a page was initiated via a search dialog*/
			if (b.getBoolean(RecordView.BundleKey.SEARCH_LINK.name()) || b.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())) {
				if (recordView != null) {
					recordView.setRecord(newRecord);
					recordView.resetActionBarFindDialog();
				}
			}

			return false;

		}
	});

	private Handler dataLoadedHandler = new Handler(new Handler.Callback()  {
		/* This is called when a record is finished loading in the WebView. */

		public boolean handleMessage(Message datLoaded) {
			// While the panel is animating, this load result is dropped, so neither sections nor
			// crosslinks are shown for it.
			if (indexPanel != null && indexPanel.getCurrentlyAnimating()) {
				return false;
			}

			Bundle b = datLoaded.getData();
			// The bundle carries either a sections tree or a crosslinks list. When sections are
			// present, crosslinks are not looked at.
			IndexRecordSection section = b.getParcelable(RecordView.BundleKey.SECTIONS_ARRAY.name());

			if (section != null) {
				Log.i("jjjsections", "showSectionsIndex 4, isSections: " + isSections);
				// The sections index is built only when it is not already showing, so reloads of
				// the same record do not rebuild it. It casts the current record to IndexRecord.
				if(!isSections){
					showSectionsIndex((IndexRecord) recordView.getRecord());
				}
				// In portrait the index panel may be closed, so it is opened to make the new
				// sections visible.
				if (!isLandscape(IndexAndRecActivity.this) && indexPanel != null && !indexPanel.isOpen()) {
					indexPanel.setOpen(true, false);
				}
			} 
			else {
				// Crosslinks are shown in the popup built by showCrosslinksDialog.
				ArrayList<Parcelable> crosslinks = b.getParcelableArrayList(RecordView.BundleKey.CROSSLINKS_ARRAY.name());
				if (crosslinks != null) {
					showCrosslinksDialog(crosslinks);
				}
			}

			return false;
		}
	});

	/**
	 * Opens the Grasp record form for the current record.
	 */
	private Handler graspDialogHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message graspDialog) {

			showGraspFormDialog();
			return false;
		}
	});

	private Handler journalItemHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message journalItem) {
			// The Journal is built from arg1, the panel's category and the title string in obj,
			// with 0 as the last argument. It then replaces the record shown, and the panel
			// closes.
			Journal journal = new Journal(journalItem.arg1, (ContentCategory) indexPanel.getCategory(), (String) journalItem.obj, 0);

			if (recordView != null) {
				recordView.setRecord(journal);
				recordView.resetActionBarFindDialog();
			}
			indexPanel.setOpen(false, true);
			return false;
		}
	});

	/**
	 * Fires when a favorite is removed from the favorites list.
	 */
	private Handler unfavoriteHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message unfavorite) { // the FavMedRecord holds either a record or a MedlineDBSavable
			FavMedRecord favMed = (FavMedRecord) unfavorite.obj;
			Record favRecord = favMed.getRecord();
			MedlineDBSavable favMedline = favMed.getMedlineSavable();
			Record curRec = recordView == null ? null : recordView.getRecord();
			// The favorite button is turned off when the removed favorite is the record on screen,
			// or when no single record is given, as with a Medline item or all favorites. Here
			// recordView is used without a null check.
			if (favRecord == null || (curRec != null && curRec.isSameAs(favRecord))) {
				Button favoriteButton = (Button) recordView.findChildViewById(R.id.favorite_b);
				favoriteButton.setBackgroundResource(R.drawable.btn_favorite_normal_off);
			}

			// There are three cases. A record favorite is removed through the record view. A
			// Medline favorite is removed straight from FavoritesDB. When neither is present, all
			// favorites are removed.
			if (favRecord != null) {
				if(recordView != null){
					recordView.removeFavorite(favRecord);
				}
			} 
			else {
				if (favMedline != null) {
					FavoritesDB.getInstance(context).removeRecord(favMed);
				} 
				else {  
					if(recordView != null){
						recordView.removeAllFavorites();
					}
				}
			}
			return false;
		}
	});

	/**
	 * Works like indexItemHandler for favorites taps, but it does not rebuild a sections index or
	 * hide the keyboard.
	 */
	private Handler favRecClickHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message favRecClick) {
			Record record = (Record) favRecClick.obj;
			if (record != null) {
				stayInCategory = true;
				if (recordView != null) {
					recordView.setRecord(record);
					recordView.resetActionBarFindDialog();
				}
				indexPanel.setOpen(false, true);
			}
			return false;
		}
	});

	/**
	 * A Medline favorite opens in the Medline activity, not in this record view.
	 */
	private Handler medlineClickHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message medlineClick) {
			MedlineDBSavable medro = (MedlineDBSavable) medlineClick.obj;
			if (medro != null) {
				openMedlineActivity(IndexAndRecActivity.this, new MedlineCategory(context), medro);
			}
			return false;
		}
	});

	/**
	 * Passed to IndexPanel as null.
	 */
	private Handler deckItemHandler = null;

	/**
	 * arg1 is handed to the panel's updateDeck.
	 */
	private Handler progChangedHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message progChanged) {
			if (indexPanel != null) {
				indexPanel.updateDeck(progChanged.arg1);
			}
			return false;
		}
	});

	/**
	 * obj is the selected term. The search result arrives later as a message to
	 * glimpsePostSearchHandler.
	 */
	private Handler glimpseEnableHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message glimpseEnable) {
			String term = (String) glimpseEnable.obj;
			if (glimpseSearcher != null) {
				glimpseSearcher.searchThreaded(glimpsePostSearchHandler, term);
			}
			return false;
		}
	});

	/**
	 * A non-null IndexRecord means the selection matched. It is stored on the searcher for
	 * showGlimpseDialog, and the action mode is rebuilt with the glimpse item enabled. A null
	 * result rebuilds the mode with the item disabled.
	 */
	private Handler glimpsePostSearchHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message glimpsePostSearch) {
			IndexRecord ir = (IndexRecord) glimpsePostSearch.obj;
			boolean isEnabled = false;
			if (ir != null) {
				glimpseSearcher.setIR(ir);
				isEnabled = true;
			}
			// actionModeStarted returns the action mode to keep, which may differ from the old
			// one. invalidateContentRect makes the menu position itself again.
			curActionMode = RecordActivity.actionModeStarted(IndexAndRecActivity.this, curActionMode, isEnabled);
			if (curActionMode != null) {
				curActionMode.invalidateContentRect();
			}
			return false;
		}
	});

	/**
	 * Returning true marks every message it gets as handled.
	 */
	private Handler postCheckHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message postCheck) {
			return true;
		}
	}); 

	// this is called only when the activity or category is initially loaded
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Phones are locked to portrait, while tablets may rotate and reach
		// onConfigurationChanged.
		if (getTabMode() == false)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    
		}
		drawer = new NavDrawer();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The activity window is made fullscreen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Bundle extras = getIntent().getExtras();

		// Without extras, no layout is inflated and indexPanel and recordView stay null. The menu
		// callbacks check for this case.
		if (extras == null) {
			return;
		}		

		// A record in the extras decides the category. Otherwise the category extra is used, and a
		// content category opens at its default record, marked by isDefaultRecord.
		Record record = (Record) extras.get(IntentExtraField.record.name());

		boolean hasRec = false;
		String linkHash = extras.getString(IntentExtraField.link_anchor.name());
		String linkSearch = extras.getString(IntentExtraField.link_search.name());

		FavsAndHistoryView.ViewAllClickType type = null;

		if (record != null) {
			category = record.getCategory(this);
			hasRec = true;
		} else {
			category = (Category) extras.get(IntentExtraField.category.name());
			if (category != null && category instanceof ContentCategory) {
				isDefaultRecord = true;
				record = IndexRecord.getDefaultRecordForCategory(this, (ContentCategory) category);
			}

			if (category != null) {
				if (category instanceof GraspCategory) {
					getSupportActionBar().setIcon(R.drawable.grasp_category_icon);
				}
				else 
				{
					CatIcon catIcon = new CatIcon(this, category.getName(), -1, false);
					getSupportActionBar().setIcon(catIcon.getBd());
				}
			}
		}

		// When present, this extra overrides any category chosen above. Its int is an ordinal of
		// ViewAllClickType.
		if (extras.containsKey(IntentExtraField.favorites_or_history_or_notes.name())) {
			isFavs = true;
			type = FavsAndHistoryView.ViewAllClickType.values()[extras.getInt(IntentExtraField.favorites_or_history_or_notes.name())];
			category = type == FavsAndHistoryView.ViewAllClickType.history ? new HistoryCategory(this) : new FavoritesCategory(this);
			// history maps to HistoryCategory and notes to NotesCategory. Every other type maps to
			// FavoritesCategory.
			switch (type) {
			case history:
				category = new HistoryCategory(this);
				break;
			case notes:
				category = new NotesCategory(this);
				break;
			default:
				category = new FavoritesCategory(this);
				break;
			}
		}

		if (category == null && !hasRec) { // a record of no channel still shows (its "could not be loaded" page)
			return;
		}

		// this is to see if it's a web category
		if (category instanceof WebCategory) {
			// A web category opens its URL through UBUrl and closes this screen without building
			// any views.
			String url = ((WebCategory) category).getUrl();
			UBUrl.webLaunch(url, this, getString(R.string.home));

			this.finish(); // throw us back to the main page.
			return;
		}
		else if((category instanceof DrugInteractionsCategory) && hasRec==false) {
			// DIF categories are handled by DIFActivity
			Intent difActivity = new Intent(this, DIFActivity.class);
			// A DIF category hands over to DIFActivity only when no record was given. A record in
			// a DIF category is still shown here.
			difActivity.putExtra(IntentExtraField.dif_category.name(), category);
			startActivity(difActivity);
			this.finish(); // throw us back to the main page
			return;
		}
		// init must come before update, because update uses the indexPanel that init creates.
		init(category, type);
		// The glimpse searcher posts the records it finds to navigationHandler.
		glimpseSearcher = new GlimpseSearcher(this, null, navigationHandler);
		if (!glimpseSearcher.isOK()) {
			glimpseSearcher = null;
		}
		// The anchor and search strings from the link are given to the record view before the
		// record, so they apply when the record first loads.
		if (recordView != null) {
			recordView.setInitialLoadAnchorStrings(linkSearch, linkHash);
			recordView.setRecord(record);
		}

		update(category, type);
		boolean linkWentThroughPanel = false;

		// Opened by category alone, so the index panel starts open. linkWentThroughPanel keeps the
		// portrait code below from opening it a second time.
		if (hasRec == false) {
			indexPanel.setOpen(true, false);
			linkWentThroughPanel = true;
		}

		if (category instanceof ContentCategory) {
			ContentCategory cat = (ContentCategory) category;
			// index_node picks the starting index node, with -1 meaning absent. For example, with
			// no node, a "firstindex_mobile" property of "Drugs" is turned into a node number by
			// name, and it is used only if that lookup does not return -1.
			int node = extras.getInt(IntentExtraField.index_node.name(), -1);
			String curURL = extras.getString(IntentExtraField.index_path.name(), null);
			IndexView indexView = indexPanel.getIndexView();
			if (node != -1) {
				indexView.setIndexNode((ContentCategory) category, node, curURL);
				if (!isLandscape(this) && !linkWentThroughPanel) {
					indexPanel.setOpen(true, false);
				}
			} else {
				String firstIndex = cat.getProperty(this, "firstindex_mobile");
				if (firstIndex != null) {
					node = indexView.getNodeNumFromName(firstIndex);
					if (node != -1) {
						indexView.setIndexNode((ContentCategory) category, node, curURL);
						if (!isLandscape(this) && !linkWentThroughPanel) {
							indexPanel.setOpen(true, false);
						}
					}
				}
			}
		}
		// Records a skill for visiting this category.
		AppSkillsManager.recordCatSkill(this, category);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onDestroy() {
		// The glimpse searcher is unregistered before the activity is torn down.
		if (glimpseSearcher != null) {
			glimpseSearcher.unregister();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean kResult = false;
		// Back works in this order: it closes find-on-page, then steps back in the record's
		// history, then in the index panel's history, and only after that falls through to the
		// default, which leaves the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (recordView != null) {
				if(recordView.getShowingFind()){
					recordView.refreshActionBar();
					return true;
				}
				if (recordView.canGoBack()) {
					recordView.goBack();
					return true;
				}
			}
			if (indexPanel != null && indexPanel.isOpen()) {
				kResult = indexPanel.goBack();

				if (kResult) {
					return kResult;
				}
			}
		}


		return super.onKeyDown(keyCode, msg);
	}

	@Override
	/* This is called when an activity was started from within this one and gets a result back.
	 * This will replace the current record with the record from the new Activity. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle extras = null;

		// data is null when the started activity returned without a result Intent.
		if (data != null) {
			extras = data.getExtras();
		}
		// A returned record replaces the one shown, and the category and title follow it. A null
		// record still goes to setRecord, but it leaves the category and title unchanged.
		if (extras != null) {
			Record record = (Record) extras.get(IntentExtraField.record.name());

			if (recordView != null) {
				recordView.setRecord(record);
				recordView.resetActionBarFindDialog();
			}
			if (record != null) {
				category = record.getCategory(this);
				getSupportActionBar().setTitle(record.getTitle(this.getApplicationContext()));
			}
		}

		// Returning from the notes list refreshes notes in both the index panel and the record
		// view.
		if (requestCode == NotesActivity.NOTES_LIST_REQUEST_CODE) {
			indexPanel.updateNotes();
			if (recordView != null) {
				recordView.updateNotes();
			}
		}

		indexPanel.notifyListModelChange();
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Before init, or without extras, neither view exists, so the menu is shown as it is.
		if (recordView == null || indexPanel == null) {
			return true;
		}
		super.onPrepareOptionsMenu(menu);
		// Back and forward are enabled to match the record view's history.
		if (!isGrasp) {
			boolean goBack = recordView != null && recordView.canGoBack();
			boolean goForward = recordView != null && recordView.canGoForward();

			MenuItem forwardItem = menu.findItem(R.id.forward_button);
			forwardItem.setEnabled(goForward);

			MenuItem backItem = menu.findItem(R.id.back_button);
			backItem.setEnabled(goBack);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		PropsLoader props = PropsLoader.getProperties(this);
		if (recordView == null || indexPanel == null) {
			return true;
		}
		getMenuInflater().inflate(R.menu.main, menu);

		// The write-record item is shown for a super user, or for a customer key that starts with
		// the given prefix.
		if (props.getSuperUser().equalsIgnoreCase("true") || props.getCustomerKey().startsWith("vt9n")){
			MenuItem writeRecord = menu.findItem(R.id.action_write_record);
			writeRecord.setVisible(true);
		}    

		if (!isGrasp) {
			(menu.findItem(R.id.back_button)).setVisible(true);
			(menu.findItem(R.id.forward_button)).setVisible(true);

			boolean goBack = recordView.canGoBack();
			boolean goForward = recordView.canGoForward();

			MenuItem forwardItem = menu.findItem(R.id.forward_button);
			forwardItem.setEnabled(goForward);

			MenuItem backItem = menu.findItem(R.id.back_button);
			backItem.setEnabled(goBack);

			(menu.findItem(R.id.action_search)).setVisible(true);
			(menu.findItem(R.id.home_button)).setVisible(true);
		}


		//journal categories get a menu item to add or remove journals
		boolean isJournal = indexPanel.getCategory() instanceof JournalCategory;
		// The add/remove item appears only when a "UAL" resource exists for this journal
		// category's name, because showAddRemoveJournalWeb takes its page from that resource.
		if (isJournal && hasUALResource()) {			
			MenuItem addRemoveJournal = menu.findItem(R.id.action_add_remove_journal);
			addRemoveJournal.setVisible(true);
		}

		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// With no index panel, the activity was started without extras, so any menu choice simply
		// closes it.
		if (this.indexPanel == null && !isGrasp) {
			//finish out of record view when index panel is not set
			finish();
			return true;
		}
		int id = item.getItemId();
		if (id == R.id.back_button) {
			if (recordView != null && recordView.canGoBack()) {
				recordView.goBack();
				// Journal categories step back twice per press.
				if (category instanceof JournalCategory) {
					recordView.goBack();
				}
			}
			return true;
		} else if (id == R.id.forward_button) {
			if (recordView != null) {
				recordView.goForward();
			}
			return true;
		} else if (id == R.id.home_button) {
			goHome(this);
			return true;

		} 
		else if (id == R.id.action_search) {        	
			if (recordView != null) {
				MainActivity.showSearchDialogForTablet(IndexAndRecActivity.this, navigationHandler, recordView.getWV().getWindowToken(), indexPanel, null, false);
			}
			return true;
		}
		else if (id == R.id.action_write_record) {        	
			if (recordView != null) {
				recordView.getRecord().writeHTML(this.getApplicationContext());
			}
			return true;
		}
		else if (id == android.R.id.home) {

			// The up button first closes find-on-page.
			if(recordView != null && recordView.getShowingFind()){
				recordView.refreshActionBar();
				return true;
			}
			if(isSections) // if sections index shown - this is a back button, close it
			{
				// In portrait with the panel closed, the first press reopens the panel over the
				// sections index. A second press then clears isSections and removes the sections
				// view.
				if(!isLandscape(this) && indexPanel != null && !indexPanel.isOpen()) {
					indexPanel.setOpen(true, false);
					BadgeDrawerToggle toggle = drawer == null ? null : drawer.getToggle();
					if (toggle != null) {
						toggle.syncState();
					}	
					return true;
				}
				isSections = false;	
				if (category instanceof DrugInteractionsCategory) {
					this.finish();
					return true;
				}
				else {
					if (indexPanel != null)	{
						indexPanel.removeSectionsView();
					}

					return true;	
				}
			}
			else {
				// On tablets, a DIF category closes this screen.
				if (category instanceof DrugInteractionsCategory && getTabMode()) {
					this.finish(); // close DIF out of IndexAndRec
					return true;
				}
				else if (indexPanel != null) {
					// In tablet portrait, a closed panel is reopened rather than leaving the
					// screen.
					if (getTabMode() && !isLandscape(this) && !indexPanel.isOpen()) {
						indexPanel.setOpen(true, false);
						return true;
					}
					// Journals, favorites and Grasp finish at once. Other categories walk back
					// through the index history and finish only when it is empty.
					if (indexPanel.getCategory() instanceof JournalCategory || isFavs || isGrasp) {
						this.finish();
					} else {
						if (indexPanel.canGoBack()) {
							indexPanel.goBack();
						} else {
							this.finish();
						}
					}
					return true;
				} else {
					continueHome(this);
					return true;
				}
			}

		}  
		else if (id == R.id.action_add_remove_journal) {         
			showAddRemoveJournalWeb(indexPanel.getCategory());
			return true;
		}                

		// Any id not handled above is used as an ordinal of MenuType. Only find_on_page and
		// update_content act, and every case falls through to the superclass.
		MenuType menuItem = MenuType.values()[item.getItemId()];

		switch (menuItem) {
		case find_on_page:
			if (recordView != null) {
				recordView.showFindDialog();
			}
			break;
		case update_content:
			callOpenSync();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog id is used as an ordinal of DialogType. Only no_connection is built here.
		DialogType dialogType = DialogType.values()[id];

		switch (dialogType) {
		case no_connection:
			return getNoConnectionDialog(this);
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);



		// A null category leaves the title alone. init inflates the layout for the new orientation
		// and moves the existing panel and record view into it.
		init(null, null);

		indexPanel.configChanged(this);

		// The panel is moved into the new layout's index container. The old container is cleared
		// first so the panel has no parent, and an IllegalArgumentException from addView is
		// ignored.
		if (indexRL != null) {
			RelativeLayout recordBlack = (RelativeLayout) findViewById(R.id.record_black);
			indexPanel.setRecordBlack(recordBlack);
			indexRL.removeAllViews();
			indexRL = (RelativeLayout) findViewById(R.id.index_layout);
			try {
				indexRL.addView(indexPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
			}
			catch (IllegalArgumentException e) {
			}
		}

		// update(null, null) refreshes the menu, the index and the back and forward state for the
		// new layout.
		update(null, null);

		// The glimpse popup is dismissed.
		if (glimpseDialog != null && glimpseDialog.isShowing()) {
			glimpseDialog.dismiss();
		}		

		indexPanel.changedConfiguration(newConfig);
		isLandscape(this);
	}

	private void init(Category category, FavsAndHistoryView.ViewAllClickType type) { // type could be null

		if (category != null) {
			// Favorites, history and notes show the app title on a flat action bar. Other
			// categories show their own name.
			if (category instanceof HistoryCategory || category instanceof FavoritesCategory || category instanceof NotesCategory) {
				getSupportActionBar().setElevation(0);
				String title = this.getResources().getString(R.string.app_title);
				getSupportActionBar().setTitle(title);
			} else {
				getSupportActionBar().setTitle(category.getName());
			}
		}

		// Picks the landscape or portrait layout each time. Both layouts must provide
		// record_layout, record_black and index_layout.
		int layout_id = isLandscape(this) ? R.layout.index_and_rec_activity_land : R.layout.index_and_rec_activity;
		setContentView(layout_id);

		DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (dl != null) {
			dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);   // don't use the drawer
		}

		LayoutInflater inf = getLayoutInflater();

		RelativeLayout recordBlack = null;
		RelativeLayout recordLL = null;

		recordLL = (RelativeLayout) findViewById(R.id.record_layout);
		recordBlack = (RelativeLayout) findViewById(R.id.record_black);
		// The first call builds the IndexPanel and wires in the handlers. Later calls only
		// reconfigure it, and onConfigurationChanged then moves it into the new container.
		if (indexPanel == null) {
			indexPanel = new IndexPanel(category, this, indexItemHandler, journalItemHandler, favRecClickHandler,
					medlineClickHandler, unfavoriteHandler, deckItemHandler, type, recordBlack, updateActionBarHandler, null);
			indexRL = (RelativeLayout) findViewById(R.id.index_layout);
			indexRL.removeAllViews();
			indexRL.addView(indexPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
		} else {
			indexPanel.configChanged(this);
		}
		// layout is record_view_ll_tab
		LinearLayout recView = (LinearLayout) inf.inflate(R.layout.record_view_ll_tab, null);
		recordLL.addView(recView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The record view is created once. Later calls move it into the newly inflated view group,
		// so its record and history survive a rotation.
		if (recordView == null) {
			recordView = new RecordViewTablet(this, recView, navigationHandler, dataLoadedHandler, 
					updateActionBarHandler, updateNotesHandler, updateSectionsIndexHandler, updateSectionsIndexNewRecord,
					fulltextSearchHandler, glimpseEnableHandler, medlSearchHandler, graspDialogHandler);
		} else {
			recordView.setNewRecordViewGroup(recView);
		}
		// Registration is repeated on every init, since the layout holding the WebView has just
		// been inflated again.
		recordView.registerWebViewForContextMenu(this);
	}

	// Web View contextual menu related code : start --------------------------------------------- 
	@Override
	public void onActionModeStarted(ActionMode mode) {
		// A new selection mode is taken over only when none is active and find-on-page is not
		// showing.
		if (curActionMode == null && recordView != null && !recordView.getShowingFind()) {
			curActionMode = RecordActivity.actionModeStarted(this, glimpseSearcher, recordView, mode);
		}
		super.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		// Cleared so the next selection can start a new contextual menu.
		curActionMode = null;
		super.onActionModeFinished(mode);
	}

	public void onContextualMenuItemClicked(MenuItem item) {
		if (recordView != null) {
			// Each WebView action runs a JavaScript snippet that reports its result through
			// alert(), with a prefix naming the action. Glimpse instead opens a native popup.
			WebView wv = recordView.getWV();

			switch (item.getItemId()) {
			case R.id.action_copy :
				wv.loadUrl("javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))");
				break;
			case R.id.action_fts :
				wv.loadUrl("javascript: alert('fts:' + window.getSelection().toString())");
				break; 		            	
			case R.id.action_medlsearch :
				wv.loadUrl("javascript: alert('medlsearch:' + window.getSelection().toString())");
				break;
			case R.id.action_note :
				wv.loadUrl("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
				break;
			case R.id.action_glimpse:
				showGlimpseDialog();
				break;
			}
		}

		//finish the action mode shortly after the item is handled
		Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {                	
				if (curActionMode != null) curActionMode.finish();
				return false;
			}
		});      	             	       	        	

		// The action mode is finished 50 ms later rather than at once. curActionMode is read at
		// that time, so a mode that was already cleared is skipped.
		int delay = 50;
		handler.sendEmptyMessageDelayed(0, delay);            	 
	}    			

	//Web View contextual menu related code : end --------------------------------------------

	private void update(Category category, FavsAndHistoryView.ViewAllClickType type) {
		// Rebuilding the menu refreshes the back and forward items through onCreateOptionsMenu.
		invalidateOptionsMenu();

		// setContent returns whether the panel must be attached again. It is then moved into the
		// current index_layout, and attach errors are only logged.
		boolean showIndex = indexPanel.setContent(category, type, updateRecordSection);
		if (showIndex) {
			indexRL = (RelativeLayout) findViewById(R.id.index_layout);
			try {
				indexRL.removeAllViews();
				indexRL.addView(indexPanel, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));		
			}
			catch (IllegalArgumentException e) {
				Log.e("ub", e.toString());
			}
			catch (IllegalStateException e) {
				Log.e("jjj", e.toString());
			}
		}

		// Both buttons must exist. Each button is enabled and focusable only when the record view
		// can move in that direction.
		if (backButton != null && forwardButton != null) {
			boolean goBack = recordView != null && recordView.canGoBack();
			boolean goForward = recordView != null && recordView.canGoForward();

			if (goBack) {
				backButton.setEnabled(true);
				backButton.setFocusable(true);
			} else {
				backButton.setEnabled(false);
				backButton.setFocusable(false);
			}
			if (goForward) {
				forwardButton.setEnabled(true);
				forwardButton.setFocusable(true);
			} else {
				forwardButton.setEnabled(false);
				forwardButton.setFocusable(false);
			}
		}
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	/**
	 * Takes the shorter screen side minus 100 pixels. For example, 1200x1920 gives 1100. It serves
	 * as the media popup's width and as its default height.
	 */
	private int getPreferredDialogHeight() {
		DisplayMetrics metrics = getDisplayMetrics(this);
		return Math.min(metrics.widthPixels, metrics.heightPixels) - 100;
	}

	private void showGraspFormDialog() {
		FragmentManager fm = getSupportFragmentManager();
		// The current record must be an IndexRecord. A record without sections gives the form an
		// empty list.
		IndexRecordSection section = ((IndexRecord) recordView.getRecord())
				.getSections(this);
		GraspRecordFormFrag form = GraspRecordFormFrag.newInstance("Grasp",
				recordView.getRecord().getCatCode(), recordView.getRecordCode(), recordView.getRecord().getAnchor(), section != null ? section.flatten() : new ArrayList<IndexRecordSection>());
		form.show(fm, "fragment_grasp_form_dialog");
	}

	private void showCrosslinksDialog(ArrayList<Parcelable> crosslinks) {
		// Builds the crosslinks popup for the page that just loaded.
		final Dialog dialog = new Dialog(this, R.style.right_arrow_dialog_style);
		LinearLayout crosslinksLL = (LinearLayout) getLayoutInflater().inflate(R.layout.crosslinks_ll, null);
		ListView lv = (ListView) crosslinksLL.findViewById(R.id.crosslinks_lv);
		RecordListModel model = new RecordListModel(this);
		model.setRecs(crosslinks);

		lv.setAdapter(model);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RecordListModel model = (RecordListModel) parent.getAdapter();
				Record rec = (Record) model.getItem(position);
				if (recordView !=null) {
					// A Medline search crosslink goes to the search database handler. Any other
					// crosslink opens here, records the crosslinks skill once, and logs an
					// analytics event.
					if (rec instanceof IndexRecord && ((IndexRecord) rec).getIsMedlineSearchRec()) {
						RecordViewClient.handleSearchDBClick(((IndexRecord) rec).getUrl(), IndexAndRecActivity.this);
					} else {
						recordView.setRecord(rec);
						if (!AppSkillsManager.isSkillCompleted(IndexAndRecActivity.this, UBAppSkill.SkillType.crosslinks.name())) {
							AppSkillsManager.recordSkill(IndexAndRecActivity.this, UBAppSkill.SkillType.crosslinks.name());
						}

						/*INSTRUMENTATION: CROSSLINK EVENT*/
						((UBAndroid) getApplication()).logFirebaseAnalyticsEventMultiParam(UBAndroid.AnalyticsView.crosslink_click, 
								new String[] {"link_text", "link_category"}, 
								new String[] {rec.getTitle(IndexAndRecActivity.this), rec.getCategory(IndexAndRecActivity.this).getName()},
								this.getClass().getSimpleName(), null);

						recordView.resetActionBarFindDialog();
					}
				}
				// The popup closes after any tap, whether or not a record was opened.
				dialog.dismiss();
			}
		});

		// first build the dialog here, starting with a border
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(crosslinksLL);
		dialog.setCanceledOnTouchOutside(true);

		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

		DisplayMetrics dm = getDisplayMetrics(this);
		// Sizes are set from the screen density. At densityDpi 320 the scale is 2, which gives a
		// 640x800 popup offset 216 by 174 pixels from the top right.
		float logicalDensity = dm.densityDpi / 160f;   
		int dpi = dm.densityDpi;

		wmlp.width = 2 * dpi;
		wmlp.height = (int) (dpi * 2.5);
		wmlp.x = (int) (108 * logicalDensity); // x position 
		wmlp.y = (int) (87 * logicalDensity);   // y position

		wmlp.gravity = Gravity.RIGHT | Gravity.TOP;
		wmlp.dimAmount = (float) 0.5;
		wmlp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		dialog.getWindow().setAttributes(wmlp);

		dialog.show();		
	}      	

	private boolean showSectionsIndex(IndexRecord ir) {
		boolean haveSections = false;

		// Returns true only for a record that is not the default one, in a content category, with
		// at least one section. The index then becomes a SectionsIndexCategory, and the record's
		// own section is selected.
		if (!isDefaultRecord && category instanceof ContentCategory) {
			IndexRecordSection section = ir.getSections(context);
			((ContentCategory) category).initSectionsIndexLevelStyles();
			if (section != null) {
				SectionsIndexAdapter siAdp = new SectionsIndexAdapter(context, 
						section.flatten(), (ContentCategory) category);
				// A section tree with zero sections leaves the index as it is, and the method
				// returns false.
				haveSections = section.getNumSections() > 0 ? true : false;

				Category iCat;
				if (haveSections) {
					isSections = true; 
					iCat = new SectionsIndexCategory(context, siAdp);
					update(iCat, null);
					// select the record's section in the sections index
					setDefaultSectionIndex(ir);
				}
			}
		}				

		// Cleared on every call, so only the first check after onCreate skips the default record.
		isDefaultRecord = false;

		return haveSections;
	}

	private void setDefaultSectionIndex(IndexRecord rec) {
		Message message = new Message();
		// For example, section number 3 becomes "page3". sendToTarget queues it, so
		// updateSectionsIndexHandler selects it after the current work ends.
		message.obj = "page" + rec.getSectionNum();
		message.setTarget(updateSectionsIndexHandler);
		message.sendToTarget();
	}

	private void showMediaDialog(String url) {
		int catCode = -1;
		int catVersion = -1;
		int recCode = -1;

		Record curRec = recordView == null ? null : recordView.getRecord();

		if (curRec != null) {
			catCode = curRec.getCatCode();
			catVersion = curRec.getCategory(this).getVersion();
			recCode = curRec.id;
			final MediaView mv = new MediaView(this, url, catCode, catVersion, recCode);
			final Dialog dialog = new Dialog(this, R.style.no_heading_dialog_style);
			FrameLayout fl = new FrameLayout(this);
			int height = mv.getPreferredDialogHeight();
			int preferredDialogHeight = getPreferredDialogHeight();
			// A MediaView height of -1 means no preference, and the popup then uses the preferred
			// size as its height too.
			int dialogHeight = height == -1 ? preferredDialogHeight : height;
			fl.addView(mv.getMediaPlayerRL(), new FrameLayout.LayoutParams(preferredDialogHeight, dialogHeight));

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(fl);
			dialog.setCanceledOnTouchOutside(true);            

			WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
			wmlp.gravity = Gravity.CENTER;
			wmlp.dimAmount = (float) 0.5;
			wmlp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			dialog.getWindow().setAttributes(wmlp);

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Stops playback when the popup closes.
					mv.stop();
				}
			});

			dialog.show();
		}
	}

	private void showGlimpseDialog() {
		// Closes any open glimpse popup. Each call then creates a new Dialog, which RecordActivity
		// fills from the searcher's stored record.
		if (glimpseDialog != null && glimpseDialog.isShowing()) {
			glimpseDialog.dismiss();
		}
		glimpseDialog = new Dialog(this, R.style.no_heading_dialog_style);

		RecordActivity.showGlimpseDialog(this, glimpseSearcher, glimpseDialog);
	}    

	// shows the web page for adding or removing journals
	private void showAddRemoveJournalWeb(Category category) {
		ResourceDB db = ResourceDB.getResourceDB(this);
		// The "UAL" resource for this category name holds the page URL. With none, the method does
		// nothing.
		ResourceRec rec = db.getResourceByExtra(this, category.getName(), "UAL");

		if(rec != null) {
			String url = rec.getBlobAsString();        	
			// Every "%id%" in the URL is replaced with the customer key.
			url = url.replace("%id%", PropsLoader.getProperties(this).getCustomerKey());

			// When getConnectionType returns -1, only the no-connection dialog is shown.
			if (UBActivity.getConnectionType(this) == -1) {
				UBActivity.getNoConnectionDialog(this).show();
			}

			else if (getTabMode()) {
				// Tablets show the page in a popup. Phones open it in WebActivity, and the result
				// comes back in onActivityResult.
				Dialog webViewdialog = new Dialog(this);
				webViewdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				InAppWebView iaWV = new InAppWebView(this, url, null, false, null, false, false, null);
				webViewdialog.setContentView(iaWV.getView());
				webViewdialog.setCanceledOnTouchOutside(true);
				webViewdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Closing the popup refreshes the journals list from the web.
						JournalsView.updateJournalsFromWeb(IndexAndRecActivity.this);
					}
				});

				WindowManager.LayoutParams wmlp = webViewdialog.getWindow().getAttributes();
				DisplayMetrics metrics = UBActivity.getDisplayMetrics(this);
				// The popup is a square 70 pixels smaller than the shorter screen side. For
				// example, 1200x1920 gives 1130x1130.
				int dialogSdeLength = Math.min(metrics.widthPixels, metrics.heightPixels) - 70;                 
				wmlp.gravity = Gravity.CENTER;  

				wmlp.width = dialogSdeLength;
				wmlp.height = dialogSdeLength;                
				wmlp.dimAmount = (float) 0.5;                               
				wmlp.flags = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;                
				webViewdialog.getWindow().setAttributes(wmlp);                

				webViewdialog.show();
			}
			else {
				Intent webActivity = new Intent();
				webActivity.putExtra(IntentExtraField.category.name(), category); 
				webActivity.putExtra(IntentExtraField.url.name(), url);
				webActivity.setClass(this, WebActivity.class);
				startActivityForResult(webActivity, 0);
			}
		}
	}       

	/**
	 * Reports whether the panel's category has a "UAL" resource, which onCreateOptionsMenu needs
	 * before it shows the add/remove journals item.
	 */
	private boolean hasUALResource() {
		ResourceDB db = ResourceDB.getResourceDB(this);
		ResourceRec rec = db.getResourceByExtra(this, indexPanel.getCategory().getName(), "UAL");

		return rec != null;    	
	}

}
