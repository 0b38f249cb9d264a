package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.IndexNodeCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.dif.DIFActivity;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.flashcards.DeckOld;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.IndexView;
import com.quanetix.android.view.InteractionsView;
import com.quanetix.android.view.JournalsView;

/**
 * Shows the list for one category. Web, drug-interaction and GraSP categories are handed to other
 * activities and this one finishes, so only journal and content categories stay here with a list
 * view.
 */
public class IndexActivity extends UBActivity {

	private Category category = null;		//the category that drives the list
	private ViewGroup indexView = null;		///this may be an IndexView (for clinical reference content),
							//or it may be a JournalsView (for subscribed journals)
	private NavDrawer drawer;


	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		int categoryIndexNode = -1;
		String indexPathStr = null;

		drawer = new NavDrawer();

		boolean drawDrawer = true;

		//extract the category from the bundle
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			category =(Category) bundle.get(IntentExtraField.category.name());
			if (category != null) {

				AppCompatActivity activity = this;
				ActionBar actionBar = getSupportActionBar();
				
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowCustomEnabled(true);
				if (drawDrawer) {
					RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.actionbar_title_rl, null);
					actionBar.setCustomView(rl);
					// setUpTopBanner reads the action bar's custom view, so it must run after
					// setCustomView above.
					IndexActivity.setUpTopBanner(activity, category.getName());
				}
								
				View.OnClickListener listener = new View.OnClickListener () {
					
					@Override
					public void onClick(View v) {
						
						Intent intent = new Intent();
						intent.setClass(IndexActivity.this, SearchActivity.class);
						startActivityForResult(intent, 0);
						
					}
				};
				
				//journls get their own custom listviews
				if (category instanceof JournalCategory) {
					
					indexView = new JournalsView(this, (JournalCategory) category, journalItemHandler, listener);

				//web categories load a web page in a browser frame					
				} else if (category instanceof WebCategory) {
					

					//launch the web browser, then finish this activity
					UBUrl.webLaunch(((WebCategory) category).getUrl(), this, getString(R.string.home));
					// Finishing right after the launch keeps this empty activity out of the back
					// stack.
					finish();
					
					return;

				} else if (category instanceof DrugInteractionsCategory) {

					//launch the drug interactions activity, then finish this activity
					Intent intent = new Intent(this, DIFActivity.class);
					intent.putExtra(IntentExtraField.dif_category.name(), category);
				    startActivity(intent);
					finish();
					
					return;

					//the list is GraSP cases
				} else if (category instanceof GraspCategory) {

					GraspCategory thecat = (GraspCategory) category;
					openGraspActivity(this, thecat, null, false);
					finish();
					
					return;
					
				//otherwise for all other categories we have an index list and an IndexView is drawn 					 
				} else {

					// Any category not matched above is cast to ContentCategory, so a new Category
					// subtype needs its own branch or it fails with a ClassCastException.
					indexView = new IndexView(this, (ContentCategory) category, indexItemHandler, updateActionBarHandler);
				}

				if (drawDrawer) {
					setContentView(indexView);
				}

				//extract the first index node
				categoryIndexNode = bundle.getInt(IntentExtraField.index_node.name(), -1);
				indexPathStr = bundle.getString(IntentExtraField.index_path.name(), null);

				//determine what the parent index view is, and populate its category list and path
                ActionBar bar = getSupportActionBar();
                if (drawDrawer) {
                    bar.setDisplayHomeAsUpEnabled(true);
                }
                bar.setElevation(0);
                
				if (indexView instanceof IndexView && category instanceof ContentCategory) {

					IndexView iv = (IndexView) indexView;
					ContentCategory cc = (ContentCategory) category;
	
					//if an index node came in from the intent, use it
					if (categoryIndexNode != -1) {
	
						iv.setIndexNode(cc, categoryIndexNode, indexPathStr);
	
					} else if (!(category instanceof IndexNodeCategory)) {	// an index node row already chose its node
					
						//otherwise we'll default to the first index node for the category
						String mobileFirstIndex = cc.getProperty(this, "firstindex_mobile");
	
						//now that we know the name of the first index node, find its node number
						if (mobileFirstIndex != null) {
	
							// Only a found node number, not -1, is applied; otherwise the view
							// keeps its own starting state.
							categoryIndexNode = iv.getNodeNumFromName(mobileFirstIndex);
	
							//now that we have its real node number, set the IndexView to show its contents
							if (categoryIndexNode != -1) {
	
								iv.setIndexNode(cc, categoryIndexNode, indexPathStr);
								
							}
						}
					}
				}
				// Only categories that stay in this activity reach this line; the redirected ones
				// returned above without recording a skill.
				AppSkillsManager.recordCatSkill(this, category);
			}
		}
	}


	//the journal index's has journals for list items
	private Handler journalItemHandler = new Handler (new Handler.Callback() {

		//a journal was selected by the user
		public boolean handleMessage(Message msg) {

			ContentCategory cat = (ContentCategory) category;

			int journalNum = msg.arg1;	//read out the journal num from message arg
			String journalId = (String) msg.obj;	//read out the journal ID

			Journal journal = new Journal(journalNum, cat, journalId, 0L);

			//open the record activity
			Intent intent = new Intent();
			intent.setClass(IndexActivity.this, RecordActivity.class);
			intent.putExtra(IntentExtraField.record.name(), journal);
			startActivityForResult(intent, 0);

			return false;
		}
	});
	
	
	//a deck was selected, open it in the study activity
	private Handler deckItemHandler = new Handler (new Handler.Callback() {

		public boolean handleMessage(Message msg) {

			//read out the deck
			DeckOld deck = (DeckOld) msg.obj;

			if (deck != null) {
			
				Intent intent = new Intent();
				intent.setClass(IndexActivity.this, GraspStudyActivity.class);
				intent.putExtra(IntentExtraField.deck_id.name(), deck.getID());
				intent.putExtra(IntentExtraField.category.name(), category);
	    		startActivityForResult(intent, 0);
				
			}
			
			return false;
		}
	});
	
	
	//the list is in records and the presently selected record needs to go to the record viewer
	private Handler indexItemHandler = new Handler (new Handler.Callback() {

		//a record was selected by the user
		public boolean handleMessage(Message msg) {

			String recordUrlStr = (String) msg.obj;	//read out index record url from obj

			if (recordUrlStr != null) {
				
				int recordType = msg.arg1;
				
				RecordUrl recordUrl = new RecordUrl(recordUrlStr);
				IndexRecord record = new IndexRecord(recordUrl, (ContentCategory) category);

				Intent intent = new Intent();

				//decide if we're going to the record viewer or the quiz (type 2)
				if (recordType == 2) {
					
					intent.setClass(IndexActivity.this, ExamActivity.class);

				} else {
					
					intent.setClass(IndexActivity.this, RecordActivity.class);
				}
				intent.putExtra(IntentExtraField.record.name(), record);				
				startActivityForResult(intent, 0);
			}
			
			return false;
		}
	});
	
	
	public void onStart() {
		
		super.onStart();
		
		if (indexView instanceof IndexView) {
			
			((IndexView) indexView).updateFavsAndHistory();
		}
	}
	
	@Override
	//refresh button in IndexActivity is "check for new"
	public void onRefresh() {
		
		//don't start another sync while one is running
		if (!isRefreshing) {

			// The flag below is set whether or not a sync was started, and only
			// indexActivityPostCheckHandler clears it, so a sync that never posts back blocks
			// every later refresh.
			callOpenSync(true, indexActivityPostCheckHandler);
		}
		
		isRefreshing = true;
	}
	
	private boolean isRefreshing = false;

	private Handler indexActivityPostCheckHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			
			//stop the pull to refresh throbber
			if (swipeLayout != null) {
				swipeLayout.setRefreshing(false);					    		
			}
			
			isRefreshing = false;
			
			// Returning true marks the message handled; the handler's own handleMessage is not
			// called.
			return true;
		}
	});


	private Handler updateActionBarHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			if (IndexActivity.this != null) {

				String title = (String) msg.obj;

				ActionBar actionBar = getSupportActionBar();
	
				if (category != null && indexView != null && indexView instanceof IndexView) {
					
					IndexView iv = (IndexView) indexView; 
					
					// The category name is shown only at the root of a category that is not an
					// index node; deeper levels show the title passed in the message.
					boolean showTitle = !(category instanceof IndexNodeCategory) && !iv.canGoBack();
					boolean showBannerInTitle = iv.getListTopBannerVisible();

					IndexActivity.updateActionBar(IndexActivity.this, actionBar, category.getName(), title, showTitle, showBannerInTitle);

				}

			}
			return false;
		}
	});
	
	
	//allow the back button to go back one list
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	        
	    	if (indexView != null) {
	    		
	    		if (indexView instanceof IndexView) {
	
					if (((IndexView) indexView).canGoBack()) {
						
						((IndexView) indexView).goBack();
						
						return true;
					}		    			
	    		} else if (indexView instanceof InteractionsView) {
	
	    			if (((InteractionsView) indexView).canGoBack()) {
	    				
	    				((InteractionsView) indexView).goBack();

	    				return true;
	    			}	    				
	    		}
	    	}
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
   	   	if (category instanceof JournalCategory) {
   	   		
   	   		((JournalsView) indexView).updateCatIconAndTitle(this);
   	   		
   	    } else if (category instanceof DrugInteractionsCategory) {
   	    	
   	    	((InteractionsView) indexView).updateCatIcon();
   	    	
   	    } else if (category instanceof GraspCategory) {
   	    	

   	    }
		
	}
	
	//an activity started with startActivityForResult() has returned
	public void onActivityResult(int requestCode, int resultCode, Intent it) {
		
		Bundle bundle = null;
		if (it != null) {
			bundle = it.getExtras();
		}
		
		//do certain things depending on what data came back
		if (bundle != null) {
			
			//was a search performed?  If so go back to the top of the search index category and populate with result passed in
			if (bundle.getString(IntentExtraField.go_index.name()) != null) {
				
				//if we're a single cat app then just finish to go back to the home screen
				if (CategoryListModel.hasSingleCat(this)) {

					finish();
					
				} else {

					int catCode = bundle.getInt(IntentExtraField.cat_code.name(), -1);
					int indexNum = bundle.getInt(IntentExtraField.index_node.name(), -1);
					// If a different category was opened, this activity has already finished, so
					// the reset below only runs when the search stayed in the current category.
					boolean isNew = openIndexIfNew(this, category, catCode, indexNum, true); 
					boolean resetIndex = bundle.getBoolean(IntentExtraField.reset_index.name(), false);
					
					if (resetIndex && !isNew) {
						
						if (indexView != null && indexView instanceof IndexView) {
							
							((IndexView) indexView).goAllTheWayBack();
						}						
					}
				}
				return;
			} else if (category instanceof JournalCategory) {
				
				//update journals if we've gone into the add remove journal web
				if (bundle.getBoolean(IntentExtraField.update_journals_from_web.name(), false)) {

					JournalsView.updateJournalsFromWeb(this);
					
				}
				
			}
		}
		
		// Runs after every returning activity except a search, which returned above, so favourites
		// and history changes show up in the list.
		if (indexView != null && indexView instanceof IndexView) {
			
			((IndexView) indexView).notifyListModelChange();
		}
		
		super.onActivityResult(requestCode, resultCode, it);
	}
	
	public void onDestroy() {
		
		super.onDestroy();
		
	}

	
	public boolean onCreateOptionsMenu (Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);
		
		//special case for journal "add/remove"
		if (category instanceof JournalCategory) {

			//is there add/remove UAL trigger?
			ResourceRec resourceRec = ResourceDB.getResourceDB(this).getResourceByExtra(this, category.getName(), "UAL");	
			// The add/remove menu item stays hidden unless the category has a UAL resource.
			if (resourceRec != null) {

				MenuItem menuItem = menu.findItem(R.id.action_add_remove_journal);
				menuItem.setVisible(true);
				
			}
		}
		
		super.onCreateOptionsMenu(menu);
		
		return true;
	}


	//this handles when somebody clicks on an element of the toolbar menu
	public boolean onOptionsItemSelected (MenuItem item) {
	
		final int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			
			if (indexView != null) {
				
				if (indexView instanceof IndexView) {

					if (((IndexView) indexView).canGoBack()) {
						
						((IndexView) indexView).goBack();
						return true;
					}		
				} else if (indexView instanceof InteractionsView) {
					
					if (((InteractionsView) indexView).canGoBack()) {
						
						((InteractionsView) indexView).goBack();
						return true;
					}
				}

				// Finishes only once the list is at its root; with no list view the home press is
				// still consumed.
				finish();
			}
			
			return true;
			
		} else if (itemId == R.id.back_button) {
	
			if (indexView != null) {
				
				if (indexView instanceof IndexView) {

					if (((IndexView) indexView).canGoBack()) {
						
						((IndexView) indexView).goBack();
						return true;
					}		
				} else if (indexView instanceof InteractionsView) {
					
					if (((InteractionsView) indexView).canGoBack()) {
						
						((InteractionsView) indexView).goBack();
					}
				}
			}
			return true;
			
		} 
 		
		if (itemId == R.id.action_search) {

			showSearchDialog();
			return true;

		} else if (itemId == R.id.action_add_remove_journal) {
			
			showAddRemoveJournalWeb();
			return true;
			
		} 

		//the menu item id is used as the MenuType ordinal
		final MenuType menuType = MenuType.values()[item.getItemId()];
		
		switch (menuType) {
		
		case update_content:

			callOpenSync();
			
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}



	private static void setUpTopBanner(AppCompatActivity activity, String catDescription) {
	
		RelativeLayout rl = (RelativeLayout) activity.getSupportActionBar().getCustomView();

		RelativeLayout unboundBannerRl = (RelativeLayout) rl.findViewById(R.id.unbound_banner_rl);
		RelativeLayout centralsBannerRl = (RelativeLayout) rl.findViewById(R.id.centrals_banner_rl);
		LinearLayout titleLl = (LinearLayout) rl.findViewById(R.id.title_1_ll); 

		if (isCentralsApp(activity)) {

			//update the centrals header
			unboundBannerRl.setVisibility(View.GONE);
			centralsBannerRl.setVisibility(View.VISIBLE);
			titleLl.setVisibility(View.GONE);

		}  else {

			//if it's the top leve index then just show unbound logo
			if (catDescription.equals(activity.getString(R.string.app_title))) { 
				
				unboundBannerRl.setVisibility(View.VISIBLE);
				centralsBannerRl.setVisibility(View.GONE);
				titleLl.setVisibility(View.GONE);
				
			} else {
				
				unboundBannerRl.setVisibility(View.GONE);
				centralsBannerRl.setVisibility(View.GONE);
				titleLl.setVisibility(View.VISIBLE);

				updateTopTitle(rl, activity.getString(R.string.full_name_of_app));
			}
		}
				
	}


	public static boolean openIndexIfNew(Activity activity, Category oldCategory, int newCatCode, int indexNode, boolean forResult) {

		//if old category is null we still want it to call openIndex
		int oldCatCode = -1;
		boolean isNew = false;
		
		if (newCatCode != -1) {
			
			if (oldCategory != null && oldCategory instanceof ContentCategory) {
				
				oldCatCode = ((ContentCategory) oldCategory).getCatCode();
			}

			// A -1 old code (null or non-content old category) always counts as different, so a
			// new index is opened. The method returns false, opening nothing, when newCatCode is
			// -1 or names the category already shown.
			if (oldCatCode == -1 || oldCatCode != newCatCode) {

				// When called from a result, the caller finishes before the new index starts, so
				// the stack holds one index rather than two.
				if (forResult) {
					activity.finish();
				}
	
				CategoriesDB db = CategoriesDB.getCategoriesDB(activity);
				ContentCategory category = db.getCategory(activity, newCatCode);
	
				Intent intent = new Intent();
				 
				intent.setClass(activity, IndexActivity.class);
				intent.putExtra(IntentExtraField.category.name(), category);
				intent.putExtra(IntentExtraField.index_node.name(), indexNode);
				activity.startActivityForResult(intent, 0);

				isNew = true;
			}
		}
		
		return isNew;
	}
	
	private void showSearchDialog() {

		Intent intent = new Intent();
		intent.setClass(IndexActivity.this, SearchActivity.class);
		startActivityForResult(intent, 0);
		
	}



	public static void updateActionBar(AppCompatActivity activity, ActionBar actionBar, String catDescription, String title, boolean showCatTitle, boolean showBannerInTitle) {

		// Expects the custom action bar view set in onCreate, with the banner and title children;
		// a missing custom view throws here.
		RelativeLayout rl = (RelativeLayout) actionBar.getCustomView();

		RelativeLayout unboundBannerRl = (RelativeLayout) rl.findViewById(R.id.unbound_banner_rl);
		RelativeLayout centralsBannerRl = (RelativeLayout) rl.findViewById(R.id.centrals_banner_rl);
		LinearLayout titleLl = (LinearLayout) rl.findViewById(R.id.title_1_ll); 
		
		//show the title header if we're not in the index root
		if (showCatTitle) {

			if (showBannerInTitle) {
	
				IndexActivity.setUpTopBanner(activity, catDescription);
	
			} else {
	
				unboundBannerRl.setVisibility(View.GONE);
				centralsBannerRl.setVisibility(View.GONE);
				titleLl.setVisibility(View.VISIBLE);
	
				updateTopTitle(rl, catDescription);
			}

		} else {

			unboundBannerRl.setVisibility(View.GONE);
			centralsBannerRl.setVisibility(View.GONE);
			titleLl.setVisibility(View.VISIBLE);

			updateTopTitle(rl, title);
		}
	}



	public static void updateTopTitle(RelativeLayout rl, String title) {
		
    	TextView tv = (TextView) rl.findViewById(R.id.title_1_tv);
    	// Layouts without the title text view are left unchanged.
    	if (tv != null) {
    		tv.setText(title);
    	}
	}

	
	//show the add/remove journals web page, in a dialog in tablet mode or in a WebActivity otherwise
	private void showAddRemoveJournalWeb() {

		//is there add/remove UAL trigger?
		ResourceRec resourceRec = ResourceDB.getResourceDB(this).getResourceByExtra(this, category.getName(), "UAL");	
		if (resourceRec != null) {

			String url = resourceRec.getBlobAsString();
			
			//form valid url for web call by replacing customer key
			String custKey = PropsLoader.getProperties(this).getCustomerKey();
			// The stored URL holds a %id% placeholder that must become the customer key before the
			// page is requested.
			url = url.replace("%id%", custKey);

			//if we're not connected then direct user to setting as this function requires internet access
			int connectionType = getConnectionType(this);
			// -1 means no connection; the page needs network access, so a dialog is shown and
			// nothing is opened.
			if (connectionType == -1) {
	
				getNoConnectionDialog(this).show();
				return;
			}
			
			if (getTabMode()) {
			
				Dialog dialog = new Dialog(this);
				// Window features must be requested before setContentView, so this call has to
				// stay above it.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);					
				InAppWebView webView = new InAppWebView(this, url, null, false, null, false, false, null);
				dialog.setContentView(webView.getView());					
				dialog.setCanceledOnTouchOutside(true);
				// The dialog path returns no activity result, so journals are refreshed here on
				// dismiss; the WebActivity path relies on onActivityResult instead.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						
						JournalsView.updateJournalsFromWeb(IndexActivity.this);
					}
				});
				
				WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
				
				DisplayMetrics dm = UBActivity.getDisplayMetrics(this);
				// Square dialog 70 pixels smaller than the shorter side, e.g. 1200x1920 gives min
				// 1200 - 70 = 1130 pixels for width and height.
				int smallerDimension = Math.min(dm.widthPixels, dm.heightPixels);
				smallerDimension -= 70;
				
				wmlp.gravity = Gravity.CENTER;
				
				wmlp.width = smallerDimension;
				wmlp.height = smallerDimension;
				wmlp.dimAmount = 0.5f;						
				// Replaces all existing window flags, keeping only not-fullscreen and dim-behind
				// so the 0.5 dim applies.
				wmlp.flags = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				
				dialog.getWindow().setAttributes(wmlp);
				
				dialog.show();		
				
	//if we're not going into a dialog frame we'll need to fire a return in case the journals got changed
			} else {
				
				Intent intent = new Intent();
				intent.putExtra(UBActivity.IntentExtraField.category.name(), category);
				intent.putExtra(UBActivity.IntentExtraField.url.name(), url);
				intent.setClass(this, WebActivity.class);						
				startActivityForResult(intent, 0);

			}
		}
		
	}
	
	
}
