/*
 * Opens the Medline search screen for a MedlineCategory passed in the launching intent. In the
 * Medline app it also starts a server sync that fetches the profile, then favorites, then notes.
 * onCreate reads the category and calls initContent. initContent builds the screen through
 * setUpSearchContainer, which inflates the layout, installs the toolbar and keeps a
 * MedlSearchContainer in msc. The later callbacks for configuration change, activity result and
 * the For-you tab act on msc only when it is not null. The static helpers take the activity as a
 * parameter, and MedlineResultsActivity calls showTipsDialog.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlSearchContainer;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.InAppWebView;

/**
 * Medline search activity. Hosts the search container and, in the Medline
 * app, syncs profile, favorites and notes with the server.
 */
public class MedlineActivity extends UBActivity implements MedlSearchFrag.OnFragmentInteractionListener{
	/** Message flag: populate the search form. */
	public static final int SUBMIT_HANDLER_FLAG_POPULATE_SEARCH_FORM = 2;
	/** Message flag: update the result favorites. */
	public static final int SUBMIT_HANDLER_FLAG_UPDATE_RESULT_FAVORITES = 3;
	/** Log tag. */
	public static final String TAG = "ub-medl";

	/** The MedlineCategory for this instance of MedlineActivity */ 
	private MedlineCategory mc = null;
	/** True if this instance is the Prime Standalone. */
	private boolean isPrimeStandalone = false;
	
	/**
	 * Stays null until setUpSearchContainer runs, and so for good when the intent had no extras.
	 */
	private MedlSearchContainer msc = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras initContent is skipped, so no content view is set and msc stays null.
			mc = (MedlineCategory) extras.get(IntentExtraField.category.name());
			initContent();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so statistics are sent each time the activity becomes visible
		// again, not just once per creation.
		startRoutine(this);
	}

	@Override
	public void onFragmentInteraction(Uri uri) {
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
       	inflater.inflate(R.menu.medl_menu, menu);
        MenuItem infoItem = menu.findItem(R.id.action_info);
       	infoItem.setVisible(false);
        return true;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (msc != null) {
			// Uses the same 320.0F square size that setUpSearchContainer passes to setup, so a
			// rotation recomputes with identical input.
			msc.setUpBrowseSquareSizes(320.0F);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set before the shared handler runs. When activityResult reports true, the superclass
		// handler is skipped.
		comingBack = true;
		if (activityResult(this, msc, data)) return;
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initContent() {
		
		if (isMedlApp(this)) {
			contactServerAndSync(this);
			// The Handler binds to the main looper because onCreate runs there. sendEmptyMessage
			// defers building the screen to a later pass of the main loop. It does not wait for
			// the sync started just above, which runs on its own thread.
			new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					setUpSearchContainer();
					ActionBar actionBar = getSupportActionBar();
					if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(false);
					
					PropsLoader pl = PropsLoader.getProperties(MedlineActivity.this);
					// The open-For-you flag is cleared before tapping, so the tab is opened once
					// per setting of the flag.
					if (pl.getOpenForuFeed()) {
						Log.i("jjjforu", "MedlineActivity onResume");
						pl.setOpenForuFeed(false, MedlineActivity.this);
						tapForuTab();
					}
					
					return false;
				}
			}).sendEmptyMessage(0);
		} else {
			setUpSearchContainer();
		}
		// In the Medline app this runs before the deferred handler has built the container, so the
		// menu is invalidated again only through later events.
		invalidateOptionsMenu();
	}

    private void setUpSearchContainer() {
    	// Inflated with no parent, so setContentView supplies the layout parameters.
    	// isPrimeStandalone picks between the two layouts.
    	ViewGroup rootView = ((ViewGroup) getLayoutInflater().inflate(isPrimeStandalone? 
    			R.layout.medl_prime_layout_vf : R.layout.medl_search_activity_rl, null));
    	setContentView(rootView);
    	Toolbar toolbar = findViewById(R.id.toolbar);
    	if (toolbar != null) {
    	    // Only layouts that contain a toolbar get an action bar. tapForuTab and the Up button
    	    // depend on it existing.
    	    setSupportActionBar(toolbar);
		}
		msc = new MedlSearchContainer(rootView);
		msc.setup(this, getSupportFragmentManager(), mc, isPrimeStandalone, 320.0F);
		// Each bottom-tab message rebuilds the options menu, so the menu can follow the selected
		// tab.
		msc.setBottomTabButtonHandler(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				invalidateOptionsMenu();
				return false;
			}
		}));
    }

	/**
	 * Gathers the base URL, customer key, creator and partner ids, and the document view count on
	 * a new thread, then sends them via Statistics. The view count must parse as an int, or the
	 * parse throws and ends that thread.
	 */
	public static void startRoutine(UBActivity a) {
    	final UBActivity activity = a;
		new Thread(new Runnable() {
			public void run() {
				PropsLoader pl = PropsLoader.getProperties(activity);
				String baseUrl = pl.getBaseUrl(activity);
				String customerKey = pl.getCustomerKey();
				String creatorId = PropsLoader.getCreatorId(activity);
				String partnerId = UBActivity.getPartnerId(activity);
				Statistics stats = new Statistics();
				String docViewCount = UBActivity.getNAOForStats(activity);
				stats.send(activity, baseUrl, customerKey, creatorId, partnerId, Integer.parseInt(docViewCount));
			}
		}).start();
	}
	
	public static void contactServerAndSync(UBActivity a) {
		// Fetches the profile data from the server, then syncs the
		// favorites and notes lists.

		final UBActivity activity = a;

		// Created on the caller's thread, so this must be called from a thread with a Looper, such
		// as the main thread. Each completion handler starts the next step, giving the fixed order
		// profile, favorites, notes. The final notes handler does nothing.
		Handler postProfileHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				SyncFavorites sf = SyncFavorites.getSyncFavorites(activity);
				sf.sync(true, new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						SyncNotes sn = SyncNotes.getSyncNotes(activity);
						sn.sync(true, new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								return false;
							}
						}));
						return false;
					}
				}));
				return false;
			}
		});
		new Thread(new Runnable() {
			public void run() {
				PropsLoader pl = PropsLoader.getProperties(activity);
				String customerKey = pl.getCustomerKey();
				Profile profile = new Profile(activity, customerKey);
				String baseUrl = pl.getBaseUrl(activity);
				profile.getProfileDataFromWeb(activity, baseUrl);
				// Sent after getProfileDataFromWeb returns. Its outcome is not checked, so the
				// favorites sync starts either way.
				postProfileHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * processes startActivityForResult codes.
	 * 
	 * @param uba the calling activity
	 * @param msc the search container to refresh, may be null
	 * @param data the result intent, may be null
	 * @return true if it should close, otherwise false
	 */
	public static boolean activityResult(UBActivity uba, MedlSearchContainer msc, Intent data) {
		if(msc != null){
			// Prime views are refreshed on every result, before the go-home check and even when
			// data is null.
			msc.updatePrimeViews();
		}
		Bundle b = null;
		if(data != null)
			b = data.getExtras();
		// Reports true only when the result extras carry a go_home string and the calling activity
		// is the home activity.
		if(b != null && b.getString(IntentExtraField.go_home.name()) != null
		   && uba.getIsHomeActivity()){
			return true;
		}
		return false;
	}

	/**
	 * Builds the page URL by appending path to the category's base URL, so mcat must not be null;
	 * a null activity returns early. In tablet mode a default-themed dialog is used, otherwise a
	 * full light theme without a title bar. Any message from the InAppWebView dismisses the
	 * dialog.
	 */
	public static void showTipsDialog(Activity a, MedlineCategory mcat,
									  String title, String path){
		if(a == null)
			return;
		String url = mcat.getBaseUrl() + path;
		final Dialog dialog;
		if (getTabMode()) {
			dialog = new Dialog(a);
		} else {
			dialog = new Dialog(a, android.R.style.Theme_Light_NoTitleBar);
		}
		InAppWebView iaw = new InAppWebView(a, url, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if(dialog != null)dialog.dismiss();
				return false;
			}
		}), true, title, false, true, null);
		dialog.setContentView(iaw.getView());
		dialog.show();
	}
	
	/**
	 * Logs instead of acting when the container has not been built yet, for example when extras
	 * were missing.
	 */
	public void tapForuTab() {
		if (msc != null) {
			msc.tapForuTab();
		} else {
			Log.i("jjj", "msc not set up");
		}
	}


}
