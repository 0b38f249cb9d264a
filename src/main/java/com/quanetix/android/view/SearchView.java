package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.res.ResourcesCompat;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.alerts.UBAppSkill;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.model.IndexSearchResultsListModel;
import com.quanetix.android.model.SearchResultsListModel;
import com.quanetix.android.model.SuggestionsListModel;
import com.quanetix.android.search.FTAutoComplete;
import com.quanetix.android.search.FTSearch;
import com.quanetix.android.search.SearchHistoryDB;
import com.quanetix.android.search.SearchResult;
import com.quanetix.android.search.SuggestedWord;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

///////////////////////////////////////////
//
//	The SearchView is used to search for in the Index or in the Full Text Search option (or both when that option is available)
//	and display the results in a ListView. When a search result is selected, it is viewed in a Window (like all UBWindows).
//
///////////////////////////////////////////
public class SearchView extends ViewFlipper {
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 15589;
    private static final int LEFT=0;
    private static final int RIGHT=1;
    private static final int DOWN=2;
    public static final String TAG = "ub_search";

	/**
	 * Holds the top result list plus one page for each sub-index opened from it.
	 */
	private ViewFlipper searchVF;
	private RelativeLayout pbrl;
	private TextView messageTV;	// for 'No Search Results' scenario
	private ListView searchLV;
	final SearchResultsListModel srlm;
	private IndexSearchResultsListModel isrlm;
	private Handler resultSelectHandler;	// how Window is notified that user has selected search result so can open it
	private EditText searchET;
	private Button indexRadio;
	private Button fulltextRadio;
	private RelativeLayout searchHistoryRL;
	private HashMap<String, CategorySearchItem> csiList=null;	// used to search (the actual index)
	private int curTabIndex=0;
	private Thread runningSearchThread;	// allow only one search thread at a time; if different search value then interrupt current running thread
	private String pendingSearchText="";	// if want to restart a search (because search string changed before previous search thread was done)
	private SuggestionsListModel slm;
	private Button clearTextB;
	private HashMap<String,CategorySearchItem> catsToSearch=new HashMap<>();
	private boolean localOneShotSearch;		// if a search that goes directly into the first result found (eg when perform word search from Title bar)
	private boolean searchSkillCompleted = false; 	// used to record skill completion. Do once per view instead of search.
	private int medlBGColor = Color.WHITE;

	public SearchView(final UBActivity activity, ViewGroup cntrViewGroup, Category con, Handler resultSelectHandler) {
		super(activity);

        // log analytics event
        UBAndroid application = (UBAndroid)activity.getApplication();
        application.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_index, "search_term", "displayed", this.getClass().getSimpleName(),"");

		searchLV=(ListView) cntrViewGroup.findViewById(R.id.search_lv);
        searchVF = (ViewFlipper) cntrViewGroup.findViewById(R.id.search_vf);
		messageTV=(TextView) cntrViewGroup.findViewById(R.id.search_message_tv);
		searchHistoryRL = (RelativeLayout) cntrViewGroup.findViewById(R.id.search_history_rl);
        pbrl = (RelativeLayout) cntrViewGroup.findViewById(R.id.search_prog_bar_rl);
		this.resultSelectHandler=resultSelectHandler;
		indexRadio = (Button) cntrViewGroup.findViewById(R.id.indexTab);
		fulltextRadio = (Button) cntrViewGroup.findViewById(R.id.fulltextTab);
		medlBGColor= ResourcesCompat.getColor(getResources(), R.color.medl_bg_color, null);

		// The pressed tab shows inverted colours. The Index tab is selected at start.
		indexRadio.setPressed(true);
		indexRadio.setTextColor(medlBGColor);
		indexRadio.setBackgroundColor(Color.BLACK);
		fulltextRadio.setPressed(false);
		fulltextRadio.setTextColor(Color.BLACK);
		fulltextRadio.setBackgroundColor(medlBGColor);
		LinearLayout searchTabL = (LinearLayout) cntrViewGroup.findViewById(R.id.searchtabLayout);
		// hide the Search tab if don't have Full Text search (so only Index tab shown - no reason to have just one tab)
		if (!UBActivity.hasFulltextSearch()) {
			searchTabL.setVisibility(View.GONE);
        }
		srlm=new SearchResultsListModel(activity);
		isrlm=new IndexSearchResultsListModel(activity);
		searchLV.setAdapter(isrlm);

		// since this object created when screen turned, re-collect cats for search
		this.csiList=new HashMap<>();
		CategoriesDB.getCategoriesDB(activity).collectCategorySearchItems(activity, csiList, PropsLoader.getCreatorId(activity));

		searchET = (EditText) cntrViewGroup.findViewById(R.id.search_et);
        // handle entering enter from keyboard (or voice)
        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the keyboard's search action starts a full text search, and only when that
                // option exists. Returning false leaves the rest of the editor action handling to
                // the system.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && UBActivity.hasFulltextSearch()) {
                    fulltextSearch(activity, true, searchET.getText().toString());
                }
                return false;
            }
        });

		showSearchHistory(activity);
		Button clearHistoryB = (Button) searchHistoryRL.findViewById(R.id.clear_b);
		clearHistoryB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity != null) {
					String clearSearchHistoryMsg = activity.getString(R.string.clear_search_history_msg);
					String yesString = activity.getString(R.string.yes);
					// The callback runs only when the user confirms. It empties the whole history
					// table and then hides the history panel.
					UBActivity.showMessageDialogCancelAndOption(activity, clearSearchHistoryMsg, yesString, null, new Handler(new Handler.Callback() {
								@Override
								public boolean handleMessage(Message msg) {
									SearchHistoryDB.getInstance(activity).deleteTableContents();
									hideSearchHistory();
									return false;
								}
							}), null);
				}
			}
		});
		
		ListView searchHistoryLV = (ListView) searchHistoryRL.findViewById(R.id.search_history_lv);
		searchHistoryLV.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Setting the text fires the text watcher, which hides the history and searches
				// for the chosen term.
				if (view instanceof TextView) {
					TextView tv = (TextView)view;
					searchET.setText(tv.getText());
				}
			}
		});
		searchET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Empty text shows the search history in place of results and hides the clear
				// button.
				if (s.toString().isEmpty()) {
					showSearchHistory(activity);
					// clearTextB and slm are assigned further down this constructor. The watcher
					// relies on no text change happening before then.
					clearTextB.setVisibility(View.GONE);
				} else {
					hideSearchHistory();
					clearTextB.setVisibility(View.VISIBLE);
				}
				// Tab 1 is Full Text, where each edit asks for auto-complete suggestions. On an
				// empty text it shows only the "no results" entry. Tab 0 is Index, where each edit
				// starts a new index search.
				if (curTabIndex==1) {	// showing suggestions (might want to consider a Constant instead; and searching tab var)

					if (!s.toString().isEmpty()) {

						messageTV.setText("");
						searchVF.removeAllViews();
						searchLV.setAdapter(slm);
                        searchVF.addView(searchLV);
						SearchView.this.startSuggestionsThread(activity, s.toString(), null);
					} else {
						ArrayList<SuggestedWord> suggestArray = new ArrayList<>();
						SuggestedWord sw = getNoResultsSuggestedWord(activity);
						suggestArray.add(sw);
						slm.setResults(suggestArray);
						slm.notifyDataSetInvalidated();
					}
				} else {
					searchVF.removeAllViews();
					searchLV.setAdapter(isrlm);
                    searchVF.addView(searchLV);
                    SearchView.this.startSearchThread(s.toString());
				}
			}
		});

		clearTextB = (Button) cntrViewGroup.findViewById(R.id.clear_text_b);
		clearTextB.setVisibility(View.GONE);
		clearTextB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchET.setText("");
			}
		});

		// AutoComplete suggestion list model
		slm=new SuggestionsListModel(activity);
		slm.setEditText(searchET);
		
		searchLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				final ListView listViewClicked = (ListView)parent;
				ListAdapter la = listViewClicked.getAdapter();
				Object obj = la.getItem(position);
				IndexEntry ie = null;
				if (obj instanceof IndexEntry) {	// otherwise (if instanceOf FTSearchResult above) constructed new IndexEntry
					ie = (IndexEntry)obj;
					
				} else if (obj instanceof SuggestedWord) {
					SuggestedWord sw = (SuggestedWord)obj;
					if (sw.isClickable()) {
						searchET.setText(sw.getWord());
						// setText above fires the text watcher, which on this tab starts a
						// suggestions thread. fulltextSearch then interrupts that thread through
						// runningSearchThread, so the order of these calls matters.
						pendingSearchText=searchET.getText().toString();
						searchET.setSelection(searchET.getText().length());
						ArrayList<SuggestedWord> suggestArray = new ArrayList<>();
						slm.setResults(suggestArray);
						slm.notifyDataSetInvalidated();
						fulltextSearch(activity, true, searchET.getText().toString());
					}
					return;

				} else {	// must be a FTSearchResult
					SearchResult fsr = (SearchResult) obj;
					// A full text hit is wrapped in an IndexEntry, so resultSelectHandler always
					// receives an IndexEntry.
					ie = new IndexEntry(fsr.getTitle(), fsr.getDocid(), 0, fsr.getCatCode(), false, false, null, null, null, 1, "");	// shouldn't need a tag
					ie.setSearchString(searchET.getText().toString());	// for potential highlighting of text when subsequently clicked on result (which opens Window)
				}
				// An id of -1 marks the "...back..." row. The view slides right to the previous
				// page, and the sub-index list that was clicked is removed from the flipper.
				if (ie.getId()==-1) {	// clicked on "...back..."
					setupIndexAnimation(activity, RIGHT);
					searchVF.showPrevious();
					searchVF.removeViewInLayout(listViewClicked);
				}else if (ie.isSubindex()) {
					LayoutInflater inflater = activity.getLayoutInflater();
                    final LinearLayout searchSubIndexLL = (LinearLayout) inflater.inflate(R.layout.search_subindex_ll, null);
                    final IndexSearchResultsListModel listModelIndexLV = new IndexSearchResultsListModel(activity);
                    ListView lv = (ListView) searchSubIndexLL.findViewById(R.id.lv);
                    lv.setAdapter(listModelIndexLV);

					TextView titleTV = (TextView) searchSubIndexLL.findViewById(R.id.sub_index_tv);
					titleTV.setText(ie.getName());
					RelativeLayout rl = (RelativeLayout) searchSubIndexLL.findViewById(R.id.sub_index_rl);
					rl.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// The header turns orange while touched and white on release.
							// Returning false lets the click listener below still fire.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // TODO: This should be drawable state list
								v.setBackgroundColor(Color.argb(255, 255, 165, 0));
								((RelativeLayout) v).getChildAt(0).setBackgroundColor(Color.argb(255, 255, 165, 0));
								((RelativeLayout) v).getChildAt(1).setBackgroundColor(Color.argb(255, 255, 165, 0));
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								v.setBackgroundColor(Color.argb(255, 255, 255, 255));
								((RelativeLayout) v).getChildAt(0).setBackgroundColor(Color.argb(255, 255, 255, 255));
								((RelativeLayout) v).getChildAt(1).setBackgroundColor(Color.argb(255, 255, 255, 255));
							}
							return false;
						}
					});
					rl.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setBackgroundColor(Color.argb(255, 255, 165, 0));
							((RelativeLayout) v).getChildAt(0).setBackgroundColor(Color.argb(255, 255, 165, 0));
							((RelativeLayout) v).getChildAt(1).setBackgroundColor(Color.argb(255, 255, 165, 0));
                            setupIndexAnimation(activity, RIGHT);
                            // Tapping the header removes the current sub-index page and slides
                            // back right.
                            View sub_index_view = searchVF.getCurrentView();
                            searchVF.removeViewInLayout(sub_index_view);
						}
					});
					
					// Finds the first entry in csiList whose category code matches the clicked
					// entry. If none matches, the click does nothing.
					ArrayList<IndexEntry> ielistL = new ArrayList<>();
					CategorySearchItem csi = csiList.get(ie.getCatCode());
					CategorySearchItem csi2=null;
					for (String csiname : csiList.keySet()) {
						if (csi2==null) {
							csi2 = csiList.get(csiname);
							if (csi2.getCatCode()==ie.getCatCode()) {
								// got the cat to pass to getSubIndex
							} else {
								csi2=null;
							}
						}
					}
					if (csi2!=null) {
						Index ni = csi2.getIndex().getSubIndex(ie, 0);
						for (int il=0;il<ni.getSize();il++) {
							IndexEntry subie = ni.getItem(null, null, il);
							ielistL.add(subie);
						}
						listModelIndexLV.setResults(ielistL, pendingSearchText);
                        searchVF.addView(searchSubIndexLL);
						// The sub-index list reuses this same listener, so its entries can open
						// further nested sub-indexes or results.
						lv.setOnItemClickListener(this);
						// The LEFT animation is used only for showNext. Resetting to RIGHT makes
						// the later back or header tap slide the other way.
						setupIndexAnimation(activity, LEFT);
                        searchVF.showNext();
						setupIndexAnimation(activity, RIGHT);
					}
					
				} else {
					// clicked on an entry in the Index or in the FTS return list
					// add the search term to the database
					Message msg = new Message();
					msg.obj = ie;
					// The chosen entry goes to the Window through the handler. The search term is
					// stored in history only when it is not empty.
					resultSelectHandler.sendMessage(msg);

					String searchterm = searchET.getText().toString();
					if (searchterm!=null && !searchterm.isEmpty()) {
						SearchHistoryDB.getInstance(activity).addSearchTerm(searchterm);
					}
				}
			}
		});
		
		fulltextRadio.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View vw, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					switchToFullTextTab(activity, true, true);
				}
				// The touch is consumed, so the tab switches on ACTION_DOWN and the button's own
				// press handling never runs. The pressed look is set by hand in the switch
				// methods.
				return true;
			}
		});
		indexRadio.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View vw, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					switchToIndexTab(activity, true);
				}
				return true;
			}
		});
		
	    // Loaded at construction so the handler records the skill at most once per view.
	    searchSkillCompleted = AppSkillsManager.isSkillCompleted(activity, UBAppSkill.SkillType.quicksearch.name());

	    addView(cntrViewGroup);
	}	// end searchview

	/**
	 * Show the list of recent searches (from the search db) if they exist.
	 */
	private void showSearchHistory(Activity activity) {
		messageTV.setVisibility(View.GONE);
		int numResultsInTable = SearchHistoryDB.getInstance(activity).getNumSearchTermsInDB();
		// If there are search results then display them
		if (numResultsInTable>0) {
			searchHistoryRL.setVisibility(View.VISIBLE);
			searchVF.setVisibility(View.GONE);
			ListView lv = (ListView) searchHistoryRL.findViewById(R.id.search_history_lv);
			lv.setAdapter(new SearchHistoryTermAdapter(activity));
		} else {
			searchHistoryRL.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hide the list of recent searches (from the search db)
	 */
	private void hideSearchHistory() {
		searchHistoryRL.setVisibility(View.GONE);
		messageTV.setVisibility(View.VISIBLE);
		searchVF.setVisibility(View.VISIBLE);
	}

	/**
	 * The SearchHistoryTermAdapter shows the user history of entered search terms
	 */
	private class SearchHistoryTermAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<String> searchTerms = new ArrayList<>();
		
		public SearchHistoryTermAdapter(Activity act) {
			inflater = act.getLayoutInflater();
			searchTerms.addAll(SearchHistoryDB.getInstance(act).getSearchTerms());
		}
		
		@Override
		public int getCount() {
			return searchTerms.size();
		}

		@Override
		public Object getItem(int position) {
			return searchTerms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = null;
			// Recycled rows are reused, and only their text is replaced.
			if (convertView!=null) {
				tv = (TextView)convertView;
			} else {
				tv = (TextView) inflater.inflate(R.layout.list_item_tv, null);
			}
			tv.setText(""+getItem(position));
			return tv;
		}
		
	}

	/**
	 * Switch the display from the Index tab to the FullText tab. At this time, also do a search if needed.
	 * Called when the FullText button is selected, or if switch from current Window to this is requested.
	 * @param act Activity in which this SearchView is hosted.
	 * @param doSearchIfNeeded if true do a search
	 * @param keyboardAlreadyDown passed on to the search as whether to hide the keyboard once the results are shown
	 */
	private void switchToFullTextTab(UBActivity act, boolean doSearchIfNeeded, boolean keyboardAlreadyDown) {
        // The analytics event is logged only on a real change of tab, not on a repeated tap.
        if (curTabIndex != 1) {
            UBAndroid application = (UBAndroid)act.getApplication();
            application.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_fulltext, "search_term", searchET.getText().toString(), this.getClass().getSimpleName(),"");
        }
		indexRadio.setPressed(false);
		indexRadio.setTextColor(Color.BLACK);
		indexRadio.setBackgroundColor(medlBGColor);
		fulltextRadio.setPressed(true);
		fulltextRadio.setTextColor(medlBGColor);
		fulltextRadio.setBackgroundColor(Color.BLACK);
		curTabIndex=1;
		if (doSearchIfNeeded) {
			fulltextSearch(act, keyboardAlreadyDown, searchET.getText().toString());		// need to search the last query
		}
	}
	
	/**
	 * Switch the display from the Search tab to the Index tab. At this time, also do a search if needed.
	 * Called when the Index button is selected, or if switch from current Window to this is requested (like the back button).
	 * @param act Activity in which this SearchView is hosted.
	 * @param doSearchIfNeeded if true do a search
	 */
	private void switchToIndexTab(UBActivity act, boolean doSearchIfNeeded) {
        // The analytics event is logged only when the tab actually changes from Full Text to
        // Index.
        if (curTabIndex != 0) {
            UBAndroid application = (UBAndroid) act.getApplication();
            application.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_index, "search_term", searchET.getText().toString(), this.getClass().getSimpleName(),"");
        }
		indexRadio.setPressed(true);
		indexRadio.setTextColor(medlBGColor);
		indexRadio.setBackgroundColor(Color.BLACK);
		fulltextRadio.setPressed(false);
		fulltextRadio.setTextColor(Color.BLACK);
		fulltextRadio.setBackgroundColor(medlBGColor);
		searchVF.removeAllViews();
		searchLV.setAdapter(isrlm);
        searchVF.addView(searchLV);
		curTabIndex=0;
		if (doSearchIfNeeded) {
			startSearchThread(searchET.getText().toString());	// get the new index matches for the last query
		}
	}

	public void fulltextSearchFromRecord(UBActivity act) {
        // Marks Full Text as the current tab before searching, so later text edits ask for
        // suggestions.
        curTabIndex = 1;
		fulltextSearch(act, true, searchET.getText().toString());
	}

	/**
	 * Search in the FullText search database for the content (documents) that match the search string.
	 * @param act where this SearchView is instantiated.
	 * @param hideKeyboardWhenDoneSearching if true, need to hide the keyboard after return list of matches.
	 * @param searchText string to match
	 */
	private void fulltextSearch(final UBActivity act, final boolean hideKeyboardWhenDoneSearching, final String searchText) {		
		fulltextRadio.setPressed(true);
		fulltextRadio.setTextColor(medlBGColor);
		fulltextRadio.setBackgroundColor(Color.BLACK);
		indexRadio.setPressed(false);
		indexRadio.setTextColor(Color.BLACK);
		indexRadio.setBackgroundColor(medlBGColor);

		// interrupt only sets a flag. A running search notices it after its current pass and posts
		// null instead of results.
		if (runningSearchThread!=null) {
			runningSearchThread.interrupt();
		}
		// With empty text no search starts and the progress bar is left unchanged.
		if (searchText.length()>0) {
			pbrl.setVisibility(View.VISIBLE);

			// This handler is used to update the display when the FullText search is done.
			final Handler afterThreadHandler=new Handler() {
				@Override public void handleMessage(Message msg) {
					ArrayList<SearchResult> fsrL = (ArrayList<SearchResult>) msg.obj;	// should be a List of FSR objects
					// With no matches, the list shows a single non-clickable "no results" entry,
					// and suggestions are fetched for the same text. Passing sw keeps that entry
					// at the top of the suggestions.
					if (fsrL.size()>0) {

						if (hideKeyboardWhenDoneSearching) {
							// first hide the keyboard
							Context context = getContext();
							// In tab mode the keyboard is left up. The context is checked because
							// it may have changed after a rotation.
							if (context!=null && !UBActivity.getTabMode()) {	// the Context may have changed if have rotated the device
								InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
								if (imm!=null) {
									imm.hideSoftInputFromWindow(searchLV.getWindowToken(), 0);
								}
							}
						}

						srlm.setResults(fsrL, searchText);
						srlm.notifyDataSetInvalidated();
						searchLV.setAdapter(srlm);
                        searchVF.removeAllViews();
                        searchVF.addView(searchLV);
					} else {
                        SuggestedWord sw = getNoResultsSuggestedWord(act);
                        searchVF.removeAllViews();
                        searchLV.setAdapter(slm);
                        searchVF.addView(searchLV);
                        ArrayList<SuggestedWord> suggestArray = new ArrayList<>();
                        suggestArray.add(sw);
                        slm.setResults(suggestArray);
                        slm.notifyDataSetInvalidated();
                        SearchView.this.startSuggestionsThread(act, searchText, sw);
                    }
					pbrl.setVisibility(View.GONE);
				}
			};

			// and here is the 'running' runnable
			final Runnable afterWaitRunnable=new Runnable() {
				@Override public void run() {
					/////////////////////////////////////////	finally call the Search Engine...
					synchronized(SearchView.this) {
						Log.i("fts","Search Value: " + searchText);

						// and now do the magic full text search...
						CategoriesDB categories = CategoriesDB.getCategoriesDB(act);
						ArrayList<ContentCategory> ftsCats = categories.getFTSCategories(act);
						ArrayList<SearchResult> fsrList = new FTSearch().multiSearch(act, ftsCats, searchText);
						///////////////////////////////////////// we have a List of search result objects
						Message msg=new Message();
						msg.obj=fsrList;
						afterThreadHandler.sendMessage(msg);
					}	///////////////////////////////// finished the search thread (synchronized)
				}};
			Thread runningSearchThread=new Thread(afterWaitRunnable);
			runningSearchThread.start();
		}
	}

	private SuggestedWord getNoResultsSuggestedWord(Context context) {
		String message = context.getString(R.string.no_results);
		SuggestedWord sw = new SuggestedWord(message);
		sw.setClickable(false);
		return sw;
	}

	/**
	 * Set the slide animation into and out of the LinearLayouts of the index, based on whether
	 * sliding to the left, to the right, or down
	 * @param act the activity
	 * @param direction LEFT, RIGHT, DOWN (constants)
	 */
	private void setupIndexAnimation(Context act, int direction) {
		switch(direction) {
			case RIGHT:
				searchVF.setInAnimation(AnimationUtils.loadAnimation(act, R.anim.sliderightin));
				searchVF.setOutAnimation(AnimationUtils.loadAnimation(act, R.anim.sliderightout));
				break;
			case LEFT:
				searchVF.setInAnimation(AnimationUtils.loadAnimation(act, R.anim.slideleftin));
				searchVF.setOutAnimation(AnimationUtils.loadAnimation(act, R.anim.slideleftout));
				break;
			case DOWN:
				searchVF.setInAnimation(AnimationUtils.loadAnimation(act, R.anim.slidedownin));
				searchVF.setOutAnimation(AnimationUtils.loadAnimation(act, R.anim.slideupout));
		}
	}

	public int getCurTabIndex() {
		return curTabIndex;
	}

	/**
	 * Return the current Search Editfield text
	 * @return the text, or an empty string if there is none
	 */
	public String getETText() {
		if (searchET !=null && searchET.getText()!=null) {
			String searchText = searchET.getText()==null? "" : searchET.getText().toString();
			return searchText==null? "" : searchText;
		} else {
			return "";
		}
	}
	
	/**
	 * This ('public') method opens a SearchView (eg when triggered on a Search action 
	 * respecting the tab last triggered in this particular Window.
	 * @param act the Activity in which this SearchView was instantiated.
	 * @param tabIndex 0=Index, 1=FullText
	 */
	public void setCurTabIndex(UBActivity act, int tabIndex, String lastSearch) {
		if (searchET!=null) {
			// setText fires the text watcher, which starts a search for the tab that is still
			// current. The switch below then runs the search for the requested tab.
			searchET.setText(lastSearch, TextView.BufferType.EDITABLE);
		}
		// With empty lastSearch no search runs. When a full text search does run here, the
		// keyboard flag is false, so the keyboard stays up.
		boolean doSearchIfNeeded = lastSearch.length()>0;
		if (tabIndex==1) {
			switchToFullTextTab(act, doSearchIfNeeded, !doSearchIfNeeded);
		} else {
			switchToIndexTab(act, doSearchIfNeeded);
		}
	}
	
	/**
	 * Do a search. 
	 * 
	 * @param act Activity
	 * @param searchString Text to search for
	 * @param isFTSearch true for a full text search, false for an index search
	 */
	public void search(UBActivity act, String searchString, boolean isFTSearch) {
		// setText already starts a search through the text watcher for the current tab. The
		// explicit call below follows it and waits on the lock until that one is done.
		searchET.setText(searchString);
		if (isFTSearch) {
			fulltextSearch(act, false, searchString);
		} else {
			// it's an index search
			startSearchThread(searchString, false);
		}
	}
	
	/**
	 * Do a search. localOneShotSearch is true (do the search then go directly into the first Window found).
	 * @param searchString
	 */
	public void doOneShotSearch(String searchString) {
		searchET.setText(searchString);
		startSearchThread(searchString, true);
	}
	
	/**
	 * Start a thread to do the index search.
	 * @param searchString
	 */
	public void startSearchThread(String searchString) {
		startSearchThread(searchString, false);
	}
	
	private void startSearchThread(String searchString, boolean localOneShotsearch) {
		// Any search that is still running reads this value when its pass ends and re-runs with
		// it.
		pendingSearchText=searchString;
		this.localOneShotSearch=localOneShotsearch;
		final Context context = getContext();
		pbrl.setVisibility(View.VISIBLE);
		
		// This handler is used to update the display when the Index search is done.
		final Handler afterThreadHandler=new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				ArrayList<IndexEntry> ientryL=(ArrayList<IndexEntry>) msg.obj;
				if (ientryL!=null) {
					isrlm.setResults(ientryL, pendingSearchText);
					isrlm.notifyDataSetInvalidated();
					if (isrlm.getCount()==0) {
						// An empty search text with no matches shows no message at all.
						if (pendingSearchText.length()>0) {
							// For example, no_search_results + ` "abc` is followed by `", ` and
							// the end text when full text search exists. Otherwise it ends with
							// `".`.
							String noResultsMsg=context.getString(R.string.no_search_results) + " \""+ pendingSearchText;
                            if (UBActivity.hasFulltextSearch())
                                noResultsMsg += ("\", " + context.getString(R.string.no_search_results_end));
                            else
                                noResultsMsg += "\".";
							messageTV.setText(noResultsMsg);
							messageTV.setVisibility(View.VISIBLE);
						} else {
							messageTV.setVisibility(View.GONE);
						}
						searchLV.setVisibility(View.GONE);
					} else {	// got results
						messageTV.setVisibility(View.GONE);
						searchLV.setVisibility(View.VISIBLE);
					}
					if (localOneShotSearch) {	// go straight into the first result
						Message msg2=new Message();
						msg2.obj=isrlm.getItem(0);
						resultSelectHandler.sendMessage(msg2);
					}
					// in case currently showing the subindexLL ListView
                    if (searchVF.getChildCount() > 1) {
                        searchVF.removeAllViews();
                        searchVF.addView(searchLV);
                    }
				}
				runningSearchThread=null;
				pbrl.setVisibility(View.GONE);

				// The skill is recorded once per view. The flag starts from the stored state, so
				// an already completed skill is not recorded again.
				if (!searchSkillCompleted) {
					AppSkillsManager.recordSkill(context, UBAppSkill.SkillType.quicksearch.name());
					searchSkillCompleted = true;
				}
			}
		};
		
		// and here is the 'running' runnable
		final Runnable afterWaitRunnable=new Runnable() {
			@Override public void run() {
				/////////////////////////////////////////	finally call the Index Engine...
				synchronized(SearchView.this) {
					String searchStrInside = pendingSearchText;
					ArrayList<IndexEntry> ientryL = new ArrayList<>();
					boolean reSearch = false;
					do {
						ientryL.clear();
						ArrayList<ArrayList<IndexEntry>>searchResultsL=new ArrayList<>();
						searchResultsL.add(new ArrayList<IndexEntry>());
						searchResultsL.add(new ArrayList<IndexEntry>());
						searchResultsL.add(new ArrayList<IndexEntry>());
						Iterator<CategorySearchItem> csiIter = csiList.values().iterator();	// System list of cats
						while (csiIter.hasNext()) {
							CategorySearchItem csi=csiIter.next();
							// Search for the text in the category csi.
							ArrayList<ArrayList<IndexEntry>> sri=new ArrayList<>();
							int err = csi.search(context, sri, searchStrInside, localOneShotSearch);
							// there can be 3 levels: 2 sublevels - exact record no start match, record starts with match, rec no start match
							int j=0;
							for (ArrayList<IndexEntry> r:sri) {	// j = 0,1,or 2 for results by different criteria
								ArrayList<IndexEntry> rl=searchResultsL.get(j);
								rl.addAll(r);
								j++;
							}
							// In a one-shot search, a result of -1 from a category stops the scan
							// of the remaining categories.
							if (localOneShotSearch && err==-1) {	// not a valid value
								break;
							}
						}
						// Each tier is sorted by lower-cased name and then appended in tier order,
						// so tier order wins over the alphabet. For example, "Zinc" in tier 0 is
						// listed before "Apple" in tier 1.
						for (ArrayList<IndexEntry> ies:searchResultsL) {
							Collections.sort(ies, new Comparator<IndexEntry>() {
								@Override
								public int compare(IndexEntry src, IndexEntry dest) {
									String lsrc=src.getName().toLowerCase(), ldest=dest.getName().toLowerCase();
									return lsrc.compareTo(ldest);
								}
							});
							ientryL.addAll(ies);
						}
						// pendingSearchText is written on the UI thread on every keystroke. If it
						// changed while this pass ran, the search repeats with the newest text in
						// this thread instead of returning stale results. The loop only ends early
						// when the thread is interrupted.
						if (!pendingSearchText.equals(searchStrInside)) {
							Log.i("ub","search again");
							reSearch = true;
							// A re-run is for text typed later, so it must not jump straight into
							// the first result the way the original one-shot search would.
							localOneShotSearch=false;
							searchStrInside = pendingSearchText;
						} else {
							reSearch = false;
						}
					} while (reSearch && !Thread.currentThread().isInterrupted());	// repeat until the search text stops changing

					// An interrupted search posts null. The handler then leaves the list as it was
					// but still clears runningSearchThread and hides the progress bar.
					if (Thread.currentThread().isInterrupted()) {							
						ientryL=null;	// if was interrupted, don't want the List
					}
					Message msg=new Message();
					msg.obj=ientryL;
					afterThreadHandler.sendMessage(msg);
				}
			}
		};
		runningSearchThread=new Thread(afterWaitRunnable);
		runningSearchThread.start();
	}
	
	/**
	 * Start a thread to do the search to show the word suggestions (auto-complete).
	 * @param act Activity
	 * @param suggestionString text to get suggestions for
	 * @param sw entry to put at the top of the suggestions, or null
	 */
	private void startSuggestionsThread(final Activity act, final String suggestionString, final SuggestedWord sw) {
		pendingSearchText=suggestionString;
		Log.i("ub", "suggestionString: " + suggestionString);
		pbrl.setVisibility(View.VISIBLE);
		getContext();
		
		// This handler is used to update the display when the suggestions search is done.
		final Handler afterThreadHandler=new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				ArrayList<SuggestedWord> suggestions = (ArrayList<SuggestedWord>) msg.obj;
				if (suggestions==null) {
					suggestions = new ArrayList<>();
				}
				// The "no results" entry is put back on top only if the text is still the one this
				// thread was started for.
				if (sw!=null && suggestionString.equals(pendingSearchText)) {
					// must be called again because searchstring hadn't changed
					suggestions.add(0, sw);
				}
				slm.setResults(suggestions);
				slm.notifyDataSetInvalidated();
				runningSearchThread=null;
				pbrl.setVisibility(View.GONE);
			}
		};
		
		// and here is the 'running' runnable
		final Runnable afterWaitRunnable=new Runnable() {
			@Override public void run() {
				/////////////////////////////////////////	finally call the Index Engine...
				synchronized(SearchView.this) {
					String searchStrInside = pendingSearchText;
					ArrayList<SuggestedWord> results = new ArrayList<>();
					boolean reSearch = false;
					do {
						CategoriesDB categories = CategoriesDB.getCategoriesDB(act);
						ArrayList<ContentCategory> ftsCats = categories.getFTSCategories(act);
						FTAutoComplete auto = new FTAutoComplete();
						// The greedy pattern strips everything up to and including the last space,
						// so only the last word is checked. "heart fai" leaves "fai" and asks for
						// suggestions. "heart " leaves "" and yields null, which the handler turns
						// into an empty list.
						if (searchStrInside.replaceAll(".* ", "").length()!=0) {
							results = auto.getSuggestions(act, ftsCats, searchStrInside);
						} else {
							results = null;
						}
    					if (!pendingSearchText.equals(searchStrInside)) {
    						Log.i("ub","suggest again");
    						reSearch = true;
    						searchStrInside = pendingSearchText;
    					} else {
    						reSearch = false;
    					}
					} while (reSearch && !Thread.currentThread().isInterrupted());	// repeat until the search text stops changing

    				
					if (Thread.currentThread().isInterrupted()) {							
						results=null;	// if was interrupted, don't want the List
					}
					Message msg=new Message();
					msg.obj=results;
					afterThreadHandler.sendMessage(msg);
				}	///////////////////////////////// finished the search thread (synchronized)
			}};
		runningSearchThread=new Thread(afterWaitRunnable);
		runningSearchThread.start();
	}

    public void clearEditText() {
		searchET.setText("");
    }
}
