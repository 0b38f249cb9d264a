/*
 * A tablet split-view screen for Medline content. The left pane holds the search container, the
 * journals list or a For You info panel. The right pane stacks results, citations, journal web
 * pages and saved-item lists. Every right-pane push goes through pushFrag, which records the tag
 * in fragTags and in the fragment back stack, and goBack unwinds both. Fragments report clicks
 * through Handler callbacks that call back into the push methods. A MedlineTabPrimeActivity sets
 * its own layout before calling initMedlTabActivity, because onCreate skips both steps for that
 * type.
 */
package com.quanetix.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.ForuJournal;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlJournalsFrag;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.medline.MedlSearchContainer;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter;
import com.quanetix.android.savables.FavoritesOnlyFragment;
import com.quanetix.android.savables.NotesOnlyFragment;
import com.quanetix.android.savables.RecentsOnlyFragment;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.InAppWebView;

import java.util.Stack;

public class MedlineTabActivity
		extends UBActivity
		implements MedlSearchFrag.OnFragmentInteractionListener {

	/**
	 * Tag for the journal web-page fragment. pushJournalSubFrag removes whatever is under this tag
	 * before adding a new one.
	 */
	private static final String JOURNAL_SUB_FRAG_TAG = "JOURNAL_SUB_FRAG_TAG";
	/**
	 * Tag for the journals list fragment. It is looked up on recreation and by the citation and
	 * journal web handlers to re-run initView.
	 */
	private static final String MJF_TAG = "MJF_TAG";

	protected MedlineCategory mc = null;
	protected MedlSearchContainer msc = null;
	/**
	 * Tags of right-pane fragments, pushed by pushFrag in push order and popped by goBack.
	 * getTopFrag reads the back stack instead of this stack.
	 */
	protected Stack<String> fragTags = new Stack<String>();
	private boolean journals = false;
	/**
	 * True when initialisation already put the screen's first content in place. goBack then
	 * finishes the activity once a single tag remains, instead of removing that fragment.
	 */
	private boolean fragHasBeenPushedOnInit = false;
	/**
	 * Favorites filter state. It is reset from the sticky property when favorites are opened, and
	 * replaced by handleFilterSelection.
	 */
	protected FavoritesFilterRecyclerAdapter.FilterType activeFavsFilter = null;
	protected String activeFavsTag;
	protected NoteFilter activeNoteFilter = null;
	/**
	 * The saved-items kind shown last. removeFilterFragment uses it to derive the filter
	 * fragment's tag.
	 */
	protected SavedItemActivity.SavedItemType siType;

	/**
	 * Cached list fragments. Each is created on first use and reused on later pushes.
	 */
	protected FavoritesOnlyFragment favsFrag;
	protected RecentsOnlyFragment recentsFrag;
	protected NotesOnlyFragment notesFrag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(!(this instanceof MedlineTabPrimeActivity)) {
			setContentView(R.layout.medl_tablet_split_view_ll);
			initMedlTabActivity(false);
		}
	}

	/**
	 * Reads the intent extras and chooses the left pane. With medl_journals it shows the journals
	 * list. For the foru_feed list type it shows the info panel or the search container. Otherwise
	 * it shows the search container and, if the extras carry a citation or search data, opens it
	 * on the right. Needs a content view containing left_view_fl.
	 */
	protected void initMedlTabActivity(boolean isPrimeActivity) {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
		}

		Bundle b = getIntent().getExtras();
		Parcelable citParcelable;
		int medlCitListType;
		SearchData searchData;
		String medlUrl;
		MedlCitationFrag.UIMode uiMode;

		// Without extras nothing is built, and mc stays null for later pushes.
		if(b != null) {
			ViewGroup leftViewFl = (ViewGroup) findViewById(R.id.left_view_fl);

			mc = (MedlineCategory)b.get(IntentExtraField.category.name());
			searchData = b.getParcelable(IntentExtraField.search_data.name());
			// The default -1 matches no list-type ordinal, so a missing extra falls through to the
			// search branch.
			medlCitListType = b.getInt(IntentExtraField.medl_cit_list_type.name(), -1);
			medlUrl = b.getString(IntentExtraField.medl_url.name());
			journals =  b.getBoolean(IntentExtraField.medl_journals.name(), false);
			// The mode travels as an enum ordinal. A missing extra defaults to citation_view.
			uiMode = MedlCitationFrag.UIMode.values()[b.getInt(IntentExtraField.mode.name(), MedlCitationFrag.UIMode.citation_view.ordinal())];

			Button homeButton = (Button) findViewById(R.id.home_b);
			if(homeButton != null) {
				homeButton.setOnClickListener(new Button.OnClickListener() {
					@Override public void onClick(View v) {
						UBActivity.goHome(MedlineTabActivity.this);
					}
				});
			}

			citParcelable = b.getParcelable(IntentExtraField.medline_citation.name());

			int searchContainerLayout;
			searchContainerLayout = isPrimeActivity ? R.layout.medl_prime_layout_vf : R.layout.medl_search_activity_rl;
			LayoutInflater inflater = getLayoutInflater();
			ViewGroup searchFrame = null;

			if(journals) {
				ActionBar supportActionBar = getSupportActionBar();
				if(supportActionBar != null) {
					supportActionBar.setHomeButtonEnabled(true);
					supportActionBar.setDisplayHomeAsUpEnabled(true);
				}

				// The frame is inflated without a parent and then added to the left pane by hand.
				ViewGroup mjfFrame = (ViewGroup) inflater.inflate(R.layout.medl_tablet_frag_w_toolbar, null);
				leftViewFl. addView(mjfFrame);
				// After recreation the fragment manager restores the journals list under MJF_TAG,
				// so a new one is added only when none is found. The handlers are attached in both
				// cases because they belong to this activity instance.
				Fragment f = getSupportFragmentManager().findFragmentByTag(MJF_TAG);
				if (!(f instanceof MedlJournalsFrag)) {
					f = new MedlJournalsFrag();
					Bundle bun = new Bundle();
					bun.putParcelable("medlCat", mc);
					f.setArguments(bun);
					try {
						getSupportFragmentManager().beginTransaction().add(R.id.tablet_frag_fl, f, MJF_TAG).commit();
					} catch(IllegalStateException ex) {
						Log.e("ub-medl", "medline tab activity journals frag: " + ex.toString());
					}
				}

				MedlJournalsFrag mjf = (MedlJournalsFrag) f;
				mjf.setJournalClickHandler(journalClickHandler);
				mjf.setJournalSubsHandler(journalSubsHandler);

				// In the prime layout the frame's own toolbar is hidden.
				if(isPrimeActivity) {
					Toolbar toolbarPrime = mjfFrame.findViewById(R.id.toolbar);
					toolbarPrime.setVisibility(View.GONE);
				}

				fragHasBeenPushedOnInit = true;
			} else if (MedlResultsFrag.CitListType.foru_feed.ordinal() == medlCitListType) {
				// With no search data, the left pane gets the For You info panel and the right
				// pane gets the feed titled "For You". With search data, the search container is
				// built and the same feed is titled "Results".
				if(searchData == null) {
					leftViewFl.addView((ViewGroup) inflater.inflate(R.layout.medl_tablet_foru_info, null));
					String listName = "For You";
					pushResultsFrag(searchData, medlUrl, listName, MedlResultsFrag.CitListType.foru_feed.ordinal(), null);
				} else {
					searchFrame = (ViewGroup) inflater.inflate(searchContainerLayout, null);
					String listName = "Results";
					pushResultsFrag(searchData, medlUrl, listName, MedlResultsFrag.CitListType.foru_feed.ordinal(), null);
				}

				fragHasBeenPushedOnInit = true;
			} else {
				searchFrame = (ViewGroup) inflater.inflate(searchContainerLayout, null);

				// A citation in the extras wins over search data. With neither, the right pane
				// stays empty and fragHasBeenPushedOnInit stays false.
				if(citParcelable != null) {
					pushCitationFrag((Citation)citParcelable, uiMode);
					fragHasBeenPushedOnInit = true;
				} else if(searchData != null) {
					pushResultsFrag(searchData, null, null, 0, null);
					fragHasBeenPushedOnInit = true;
				}
			}

			if(searchFrame != null) {
				leftViewFl.addView(searchFrame);

				// The marker view exists only in the narrow-left layout. That layout reserves 280
				// of extra minimum space for the right fragment instead of 320.
				boolean usingNarrowLeftView = (findViewById(R.id.using_narrow_left_view_indidator) != null);
				float rightFragAdditionalMinSpaceX = usingNarrowLeftView ? 280 : 320;

				msc = new MedlSearchContainer(searchFrame);
				msc.setup(this, getSupportFragmentManager(), mc, isPrimeActivity, rightFragAdditionalMinSpaceX);
				msc.setSearchButtonHandler(searchButtonHandler);

				if(isPrimeActivity) {
					Toolbar toolbarPrime = searchFrame.findViewById(R.id.toolbar);
					toolbarPrime.setVisibility(View.GONE);
				}
			}

			// The title is cleared in every branch that had extras.
			ActionBar supportActionBar = getSupportActionBar();
			if(supportActionBar != null) {
				supportActionBar.setTitle("");
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		MedlineActivity.startRoutine(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the notes list returns, the citation under the top tag refreshes its notes. The
		// method then returns early, skipping the prime-view update and super.
		if(requestCode == NotesActivity.NOTES_LIST_REQUEST_CODE) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment lastMedlCitFrag = fm.findFragmentByTag(fragTags.peek());
			if ((lastMedlCitFrag != null) && (lastMedlCitFrag instanceof MedlCitationFrag)) {
				MedlCitationFrag dicFrag = (MedlCitationFrag) lastMedlCitFrag;
				dicFrag.updateNotes();
				return;
			}
		}

		if(msc != null) {
			msc.updatePrimeViews();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Up behaves like one step back. The method returns false even though the item was
			// handled.
			case android.R.id.home:
				goBack();
				return false;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean b = super.onCreateOptionsMenu(menu);

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.medl_menu, menu);

		// The info action from medl_menu is hidden here. The method returns true whatever super
		// returned.
		MenuItem menuInfo = menu.findItem(R.id.action_info);
		menuInfo.setVisible(false);

		return true;
	}

	@Override
	public void onBackPressed() {
		// goBack adjusts fragTags and may finish the activity. The default back handling still
		// runs afterwards.
		goBack();
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// A citation on top shows its header title only in landscape.
		Fragment topFrag = getTopFrag();
		if((topFrag != null) && (topFrag instanceof MedlCitationFrag)) {
			MedlCitationFrag cf = (MedlCitationFrag) topFrag;
			cf.showOrHideHeaderTitle(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Builds a results fragment for the right pane. listTopText and listType are stored only when
	 * feedUrl is non-null, so a plain search passes only the category and search data. For
	 * example, a journal click passes the feed URL, the journal name and journal_article_list.
	 */
	protected void pushResultsFrag(SearchData sd, String feedUrl, String listTopText, int listType, String jTag) {
		Fragment resultsFrag = new MedlResultsFrag();
		Bundle args = new Bundle();
		args.putParcelable("medlCat", mc);
		args.putParcelable("searchData", sd);
		if(feedUrl != null) {
			args.putString("feedUrl", feedUrl);
			args.putString("listTopText", listTopText);
			args.putInt("listType", listType);
		}
		resultsFrag.setArguments(args);
		((MedlResultsFrag)resultsFrag).setListItemClickHandler(resultListItemClickHandler);
		pushFrag(resultsFrag, jTag);
	}

	/**
	 * Shared by results and citation fragments. A SearchData object opens a new results list. A
	 * Citation opens a citation view, with msg.arg1 holding the UIMode ordinal. Any other object
	 * is ignored.
	 */
	protected Handler resultListItemClickHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Object obj = msg.obj;

			if(obj instanceof SearchData) {
				SearchData sd = (SearchData) obj;
				pushResultsFrag(sd, null, null, 0, null);
			} else if(obj instanceof Citation) {
				Citation cit = (Citation) obj;
				int uiModeOrd = msg.arg1;
				pushCitationFrag(cit, MedlCitationFrag.UIMode.values()[uiModeOrd]);
			}

			return false;
		}
	});

	/**
	 * Builds a citation fragment. Its results links come back through resultListItemClickHandler,
	 * and its intercepted requests re-run initView on the journals list when that list is present.
	 */
	private void pushCitationFrag(Citation citnVal, MedlCitationFrag.UIMode uiModeValu) {
		Fragment citationFrag = new MedlCitationFrag();
		Bundle args = new Bundle();
		args.putParcelable("medlCat", mc);
		args.putParcelable("citation", citnVal);
		args.putInt("uiModeOrd", uiModeValu.ordinal());
		citationFrag.setArguments(args);
		((MedlCitationFrag) citationFrag).setResultsLinkHandler(resultListItemClickHandler);
		((MedlCitationFrag) citationFrag).setInterceptRequestHandler(new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				FragmentManager fm = getSupportFragmentManager();
				MedlJournalsFrag mjFrag = (MedlJournalsFrag) fm.findFragmentByTag(MJF_TAG);
				if(mjFrag != null) {
					mjFrag.initView(MedlineTabActivity.this);
				}

				return false;
			}
		}));
		pushFrag(citationFrag, null);
	}

	/**
	 * Each case removes the fragment currently under its tag, then pushes the cached instance
	 * again under that tag. Only favorites also resets its filter, taking the sticky filter from
	 * properties with an empty tag.
	 */
	protected void pushBrowseButtonSavedItemsFrag(MedlSearchContainer.BrowseButton buttonType) {
		FragmentManager fm = getSupportFragmentManager();
		
		switch(buttonType) {
			case favorites:
				if(favsFrag == null) {
					favsFrag = FavoritesOnlyFragment.newInstance();
				}
				// Remove any existing instance of the fragment first.
				Fragment existingFrag = fm.findFragmentByTag("BROWSE_FAVORITES_TAG");
				if (existingFrag != null) {
					try {
						fm.beginTransaction().remove(existingFrag).commit();
					} catch(IllegalStateException ex) {
						Log.e("ub-medl", "push favs frag in medline tab activity: " + ex.toString());
					}
				}
				pushFrag(favsFrag, "BROWSE_FAVORITES_TAG");
				siType = SavedItemActivity.SavedItemType.favorites;
				activeFavsFilter = PropsLoader.getProperties(this).getFavoritesStickyFilter();
				activeFavsTag = "";
				break;
			case recent:
				if(recentsFrag == null) {
					recentsFrag = RecentsOnlyFragment.newInstance();
				}
				// Remove any existing instance of the fragment first.
				Fragment recentFrag = fm.findFragmentByTag("BROWSE_RECENT_TAG");
				if (recentFrag != null) {
					try {
						fm.beginTransaction().remove(recentFrag).commit();
					} catch(IllegalStateException ex) {
						Log.e("ub-medl", "push recent frag in medline tab activity: " + ex.toString());
					}
				}
				pushFrag(recentsFrag, "BROWSE_RECENT_TAG");
				siType = SavedItemActivity.SavedItemType.recent;
				break;
			case notes:
				if(notesFrag == null) {
					notesFrag = NotesOnlyFragment.newInstance();
				}
				// Remove any existing instance of the fragment first.
				Fragment existingfrag = fm.findFragmentByTag("BROWSE_NOTES_TAG");
				if (existingfrag != null) {
					try {
						fm.beginTransaction().remove(existingfrag).commit();
					} catch(IllegalStateException ex) {
						Log.e("ub-medl", "push notes frag in medline tab activity: " + ex.toString());
					}
				}
				pushFrag(notesFrag, "BROWSE_NOTES_TAG");
				siType = SavedItemActivity.SavedItemType.notes;
				break;
		}
	}
	
	/**
	 * Shows the page at the "url" argument in an InAppWebView. A link tap re-runs initView on the
	 * journals list found under MJF_TAG.
	 */
	public static class JournalSubFrag extends Fragment {

		public static final String PARAM_URL = "url";
		private String url;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle args = getArguments();
			if(args != null) {
				url = args.getString(PARAM_URL);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			InAppWebView journalWeb = new InAppWebView(getActivity(), url, null, false, null, false, false, null);
			journalWeb.setLinkHandler(new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// This fragment is added through pushFrag, so its manager is the one that
					// holds the journals list.
					FragmentManager fm = getFragmentManager();
					MedlJournalsFrag mjFrag = (MedlJournalsFrag) fm.findFragmentByTag(MJF_TAG);
					if(mjFrag != null) {
						mjFrag.initView(getActivity());
					}

					return false;
				}
			}));
			return journalWeb.getView();
		}
	}

	/**
	 * Receives a SearchData in msg.obj from the search container and opens its results.
	 */
	private Handler searchButtonHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			SearchData sd = (SearchData) msg.obj;
			pushResultsFrag(sd, null, null, 0, null);
			return false;
		}
	});

	/**
	 * Expects a ForuJournal under "foruJournal" in the message data. It opens that journal's feed
	 * titled with the journal's name.
	 */
	private Handler journalClickHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			ForuJournal journal = (ForuJournal) b.getParcelable("foruJournal");
			Context context = getApplicationContext();
			pushResultsFrag(null, journal.getFeedUrl(context), journal.getString("name"), MedlResultsFrag.CitListType.journal_article_list.ordinal(), null);
			return false;
		}
	});

	/**
	 * Receives the page URL as msg.obj.
	 */
	private Handler journalSubsHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			String url = (String) msg.obj;
			pushJournalSubFrag(url);
			return false;
		}
	});

	private void pushJournalSubFrag(String url) {

		FragmentManager fm = getSupportFragmentManager();

		// Remove any existing instance of the fragment first.
		Fragment existingFrag = fm.findFragmentByTag(JOURNAL_SUB_FRAG_TAG);
		if (existingFrag != null) {
			try {
				fm.beginTransaction().remove(existingFrag).commit();
			} catch(IllegalStateException ex) {
				Log.e("ub-medl", "pushJournalSubFrag in medline tab activity: " + ex.toString());
			}
		}

		JournalSubFrag journalSubFrag = new JournalSubFrag();

		Bundle args = new Bundle();
		args.putString(JournalSubFrag.PARAM_URL, url);
		journalSubFrag.setArguments(args);

		pushFrag(journalSubFrag, JOURNAL_SUB_FRAG_TAG);
	}

	/**
	 * Adds f to the right pane, using the tag as both the fragment tag and the back-stack name so
	 * getTopFrag can find it again. Without jTag the tag is "frag" plus the back-stack count, so
	 * with two entries the tag is "frag2".
	 */
	private void pushFrag(Fragment f, String jTag) {
		FragmentManager fm = getSupportFragmentManager();

		int fmBackStackEntryCount = fm.getBackStackEntryCount();
		final String tag = jTag != null ? jTag : "frag" + fmBackStackEntryCount;
		try {
			fm.beginTransaction()
					.add(R.id.right_view_rl, f, tag)
					.addToBackStack(tag)
					.commit();
		} catch(IllegalStateException ex) {
			Log.e("ub-medl", "pushFrag in medline tab activity: " + ex.toString());
		}
		fragTags.push(tag);
	}

	@Override
	public void onFragmentInteraction(Uri uri) {
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		// A long click on the search field sets this flag. The flag is cleared and the mode is
		// ignored, and super is not called in that case.
		if(MedlSearchContainer.etLongClicked) {
			MedlSearchContainer.etLongClicked = false;
			return;
		}

		// Only one custom action mode is tracked at a time. It is built by
		// RecordActivity.actionModeStarted and cleared in onActionModeFinished.
		if(curActionMode == null) {
			curActionMode = RecordActivity.actionModeStarted(this, mode, false);

			if(curActionMode != null) {
				curActionMode.invalidateContentRect();
			}
		}

		super.onActionModeStarted(mode);
	}

	private ActionMode curActionMode = null;

	/**
	 * Forwards the item to a citation on top, then ends the tracked action mode.
	 */
	public void onContextualMenuItemClicked(MenuItem item) {
		Fragment topFrag = getTopFrag();
		if((topFrag != null) && (topFrag instanceof MedlCitationFrag)) {
			MedlCitationFrag cf = (MedlCitationFrag) topFrag;
			cf.onContextualMenuItemClicked(item);
		}

		// Finish the action mode after a short delay.
		Handler finishActionModeHandler = new Handler(new Handler.Callback() {
			@Override public boolean handleMessage(Message msg) {
				if(curActionMode != null) {
					curActionMode.finish();
				}
				return false;
			}
		});
		finishActionModeHandler.sendEmptyMessageDelayed(0, 50);
	}

	/**
	 * First tells every results fragment still tracked that its data changed. Then it finishes the
	 * activity when the initial fragment is the only one left, and otherwise pops the top tag and
	 * removes its fragment. With fragTags empty, only the refresh runs.
	 */
	public void goBack() {
		FragmentManager fm = getSupportFragmentManager();

		for (String fragTag : fragTags) {
			Fragment tagFrag = fm.findFragmentByTag(fragTag);
			if ((tagFrag != null) && (tagFrag instanceof MedlResultsFrag)) {
				((MedlResultsFrag)tagFrag).notifyDataSetChanged();
			}
		}

		if(fragHasBeenPushedOnInit && (fragTags.size() == 1)) {
			finish();
		} else if(fragTags.size() > 0) {
			Fragment lastMedlCitFrag = fm.findFragmentByTag(fragTags.pop());
			if((lastMedlCitFrag != null)) {
				try {
					fm.beginTransaction().remove(lastMedlCitFrag).commit();
				} catch(IllegalStateException ex) {
					Log.e("ub-medl", "push favs frag in medline tab activity: " + ex.toString());
				}
			}
		}
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		curActionMode = null;

		super.onActionModeFinished(mode);
	}

	/**
	 * Reads the newest back-stack entry and finds its fragment by the entry name, which pushFrag
	 * set to the fragment's tag. Returns null when the back stack is empty.
	 */
	private Fragment getTopFrag() {
		FragmentManager fm = getSupportFragmentManager();
		int bse = fm.getBackStackEntryCount();
		if(bse > 0) {
			int lastIndex = bse - 1;
			FragmentManager.BackStackEntry bsEntry = fm.getBackStackEntryAt(lastIndex);
			Fragment topFrag = fm.findFragmentByTag(bsEntry.getName());
			return topFrag;
		}

		return null;
	}

	/**
	 * A NoteFilter goes to notesFrag, and a favorites FilterType goes to favsFrag together with
	 * jTag. Each then closes the filter panel, and other objects are ignored. The matching list
	 * must already have been opened through pushBrowseButtonSavedItemsFrag, because these fields
	 * are set there.
	 */
	public void handleFilterSelection(Object newFilterObj, String jTag) {
		if(newFilterObj instanceof NoteFilter) {
			activeNoteFilter = (NoteFilter) newFilterObj;
			notesFrag.setFilterType(activeNoteFilter);
			removeFilterFragment();
		} else if(newFilterObj instanceof FavoritesFilterRecyclerAdapter.FilterType) {
			activeFavsFilter = (FavoritesFilterRecyclerAdapter.FilterType) newFilterObj;
			activeFavsTag = jTag;
			favsFrag.setFilterType(activeFavsFilter, jTag);
			removeFilterFragment();
		}
	}

	/**
	 * The filter fragment's tag is the class name derived from siType. It is removed with the
	 * slide animations, and the back stack is popped up to and including the entry of that name.
	 */
	private void removeFilterFragment() {
		FragmentManager fm = getSupportFragmentManager();

		String className = SavedItemActivity.getFilterFragmentClassName(siType);
		Fragment f = fm.findFragmentByTag(className);
		if((f != null) && (f.isAdded())) {
			fm.beginTransaction().setCustomAnimations(R.anim.slideupinfast, R.anim.slidedownoutfast, R.anim.slideupinfast, R.anim.slidedownoutfast).remove(f).commit();
			fm.popBackStack(className, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Works only when initMedlTabActivity built the search container. Otherwise it just logs.
	 */
	public void tapForuTab() {
		if(msc != null) {
			msc.tapForuTab();
		} else {
			Log.i("jjj", "msc not set up");
		}
	}
}
