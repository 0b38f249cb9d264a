/*
 * Builds and runs the search screen inside the ViewGroup passed to the constructor, looking up
 * every widget in it by id each time one is needed. setup must run first: it stores the activity,
 * category and pager adapter that the other methods use, then wires the form pager, the search
 * field and its clear button. In standalone mode it also wires a four-tab bottom bar that drives a
 * ViewFlipper, plus a grid of four browse squares. Searches, tab changes and browse taps go to
 * handlers the host may register, and fall back to opening activities when none is set. A
 * search-history dialog lets a past search refill the form.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.google.android.material.tabs.TabLayout;
import com.quanetix.android.MedlineActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.SavableContract;
import com.quanetix.android.savables.OnSavedItemClickListener;
import com.quanetix.android.savables.RecentsOnlyAdapter;
import com.quanetix.android.savables.SavedItem;
import com.quanetix.android.savables.SavedItemRecyclerView;
import com.quanetix.android.utility.LineDividerItemDecoration;

public class MedlSearchContainer {

	/**
	 * Static, so it is shared by every instance. It is set true on any long click of the search
	 * field and is never reset in this class.
	 */
	public static boolean etLongClicked = false;	
	
	private MedlineCategory mc;
	/**
	 * The three handlers stay null until their setters are called; each listener reads its field
	 * when it fires, so a handler set after setup still takes effect.
	 */
	private Handler searchButtonHandler = null;
	private Handler bottomTabButtonHandler = null;
	private Handler browseButtonHandler = null;
	private MedlSearchFragPagerAdapter msfpa;
	private ViewPager viewPager;
	/**
	 * Created the first time the foru tab is shown on a phone, and stays null on tablets;
	 * updatePrimeViews refreshes it only when it exists.
	 */
	private MedlResultsFrag foruMRF = null;
	private UBActivity activity;
	/**
	 * Captured once in setup, while setLayoutParamsForSquare asks UBActivity.getTabMode() again on
	 * each call.
	 */
	private boolean isTablet;
	private ViewGroup vg;
	private boolean isPrimeStandalone;
	
	/**
	 * Ordinal order must match the ViewFlipper's child order, because changeVFPage uses the
	 * ordinal as the child index and the tab listeners map the displayed child back with
	 * values()[index]. The ordinal is also the what value sent to bottomTabButtonHandler.
	 */
	public enum PrimeTab { search, browse, foru, profile };
	/**
	 * Ordinals are the what values sent to browseButtonHandler; journals is never sent from this
	 * class.
	 */
	public enum BrowseButton { favorites, recent, journals, notes };

	/**
	 * Only stores the root; nothing else is usable until setup has run.
	 */
	public MedlSearchContainer(ViewGroup vg) {
		this.vg = vg;
	}
	
	public void setup(UBActivity activity, FragmentManager fragman, final MedlineCategory mc, 
												boolean isPrimeStandalone, float widthDpForSquares) {
		// The action bar is set for the search tab before any field is assigned, which works
		// because setUpMedlineActionBar is static and takes everything as arguments.
		setUpMedlineActionBar(activity, mc, activity.getSupportActionBar(), isPrimeStandalone, PrimeTab.search);
		
		this.mc = mc;
		this.activity = activity;
		this.isPrimeStandalone = isPrimeStandalone;
		isTablet = UBActivity.getTabMode();

		// The adapter gets this container, and searchButtonClick and populateForm later ask it for
		// the search data of, or to fill, a form by page index.
		msfpa = new MedlSearchFragPagerAdapter(fragman, this);
		viewPager = (ViewPager) vg.findViewById(R.id.medl_search_forms_vp);
		viewPager.setAdapter(msfpa);
		
		viewPager.addOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) { }

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }

			@Override
			public void onPageSelected(int page) {
				EditText et = (EditText) vg.findViewById(R.id.medl_search_et);
				// Page 1 is the form populateForm picks for MLC searches and gets the clinical
				// hint; every other page gets the classic hint.
				if(page != 1) {
					et.setHint(R.string.medl_search_edittext_hint_classic);
				} else {
					et.setHint(R.string.medl_search_edittext_hint_clinical);				
				}
			}
			
		});
		TabLayout tl = (TabLayout) vg.findViewById(R.id.medl_tl);
		// Tab titles come from the pager adapter, and tapping a tab changes the pager page, which
		// in turn fires the hint listener above.
		tl.setupWithViewPager(viewPager);

		EditText et = (EditText) vg.findViewById(R.id.medl_search_et);
    	et.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView et, int actionId, KeyEvent event) {
				boolean returnVal = false;
				// Only the keyboard's search action is consumed; any other action returns false so
				// the default editor handling still runs.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					// The TextView is passed as the view whose window token is used to hide the
					// keyboard.
					searchButtonClick(et);
					returnVal = true;
				}
				
				return returnVal;
			}
		});
    	
    	et.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Button clearTextButton = (Button) vg.findViewById(R.id.clear_text_b);
				// The clear button is visible whenever the field has at least one character,
				// including text set by populateForm or cleared by the button itself.
				clearTextButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
    	});
    	
    	et.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				etLongClicked = true;
				// Returning false leaves the long click unconsumed, so the field's normal
				// long-press handling still happens after the flag is set.
				return false;
			}
		});
    	
    	Button clearTextButton = (Button) vg.findViewById(R.id.clear_text_b);
    	// Hidden at start because the TextWatcher only fires on later changes, not on the field's
    	// initial text.
    	clearTextButton.setVisibility(View.GONE);
    	clearTextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View clearTextButton) {
				EditText et = (EditText) vg.findViewById(R.id.medl_search_et);
				et.setText("");
			}
		});
    	
    	if(isPrimeStandalone) {
    		activity.getResources();
    		// Only the standalone layout has the bottom tabs and browse squares that this call
    		// looks up.
    		initPrimeStandaloneTabs(activity, mc, widthDpForSquares);
    	} 
	}
	
	/**
	 * Wires the browse squares and bottom tabs, marks search as the selected tab, starts the badge
	 * refresh and hides the bottom bar while the soft keyboard is up.
	 */
	private void initPrimeStandaloneTabs(final UBActivity activity, final MedlineCategory mc, float widthDpForSquares) {

		RelativeLayout favoritesRL = (RelativeLayout) vg.findViewById(R.id.favorites_rl);
		favoritesRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View tab) {
				// With a host handler the tap only sends the button ordinal; without one it opens
				// the favorites activity, and the two boolean flags differ between the favorites,
				// recents and notes squares.
				if(browseButtonHandler != null) {
					browseButtonHandler.sendEmptyMessage(BrowseButton.favorites.ordinal());
				} else {
					UBActivity.openFavoritesActivity(activity, false, false);
				}
			}
			
		});
		RelativeLayout recentsRL = (RelativeLayout) vg.findViewById(R.id.history_rl);
		recentsRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View tab) {
				if(browseButtonHandler != null) {
					browseButtonHandler.sendEmptyMessage(BrowseButton.recent.ordinal());
				} else {
					UBActivity.openFavoritesActivity(activity, true, false);
				}
			}
		});
		RelativeLayout journalsRL = (RelativeLayout) vg.findViewById(R.id.journals_rl);
		journalsRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View tab) {
				// Unlike the other three squares, journals ignores browseButtonHandler and always
				// opens the Medline activity.
				UBActivity.openMedlineActivity(activity, mc, null, true, false, null, null, null);
			}
		});
		RelativeLayout notesRL = (RelativeLayout) vg.findViewById(R.id.notes_rl);
		notesRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View tab) {
				if(browseButtonHandler != null) {
					browseButtonHandler.sendEmptyMessage(BrowseButton.notes.ordinal());
				} else {
					UBActivity.openFavoritesActivity(activity, false, true);
				}
			}
		});
		
		// Sizes the four squares so that together they span the available width.
		setUpBrowseSquareSizes(widthDpForSquares);

		
		ImageView searchIV = (ImageView) vg.findViewById(R.id.medl_tab_search_iv);
		ImageView browseIV = (ImageView) vg.findViewById(R.id.medl_tab_browse_iv);
		ImageView forYouIV = (ImageView) vg.findViewById(R.id.medl_tab_for_you_iv);
		ImageView profileIV = (ImageView) vg.findViewById(R.id.medl_tab_profile_iv);
		final TextView searchTV = (TextView) vg.findViewById(R.id.medl_tab_search_tv);
		final TextView browseTV = (TextView) vg.findViewById(R.id.medl_tab_browse_tv);
		final TextView forYouTV = (TextView) vg.findViewById(R.id.medl_tab_for_you_tv);
		final TextView profileTV = (TextView) vg.findViewById(R.id.medl_tab_profile_tv);

		// Starting state shows search as selected, matching the search action bar set in setup.
		searchIV.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_medl_tab_search_selected));
		browseIV.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_medl_tab_browse_unselected));
		forYouIV.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_medl_tab_for_you_unselected));
		profileIV.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_medl_tab_profile_unselected));
		final int accentColor = ContextCompat.getColor(activity, R.color.medl_prime_blue);
		final int unselectedColor = ContextCompat.getColor(activity, R.color.bottom_tab_unselected_color);
		searchTV.setTextColor(accentColor);
		browseTV.setTextColor(unselectedColor);
		forYouTV.setTextColor(unselectedColor);
		profileTV.setTextColor(unselectedColor);
		
		LinearLayout searchLL = (LinearLayout) vg.findViewById(R.id.medl_search_button_ll);
		LinearLayout browseLL = (LinearLayout) vg.findViewById(R.id.medl_browse_button_ll);
		LinearLayout foruLL = (LinearLayout) vg.findViewById(R.id.medl_for_you_button_ll);
		

		LinearLayout profileLL = (LinearLayout) vg.findViewById(R.id.medl_profile_button_ll);
		final ViewFlipper vf = (ViewFlipper) vg.findViewById(R.id.medl_vf);
		searchLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing when the tapped tab is already shown. A flipper holding more than
				// four children would make values()[index] throw.
				if(PrimeTab.values()[vf.getDisplayedChild()] != PrimeTab.search) {
					Context context = v.getContext();
					searchIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_search_selected));
					browseIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_browse_unselected));
					forYouIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_for_you_unselected));
					profileIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_profile_unselected));
					final int accentColor = ContextCompat.getColor(context, R.color.medl_prime_blue);
					final int unselectedColor = ContextCompat.getColor(context, R.color.bottom_tab_unselected_color);
					searchTV.setTextColor(accentColor);
					browseTV.setTextColor(unselectedColor);
					forYouTV.setTextColor(unselectedColor);
					profileTV.setTextColor(unselectedColor);
					// Flips the page, builds its content lazily, notifies the host and resets the
					// action bar.
					changeVFPage(PrimeTab.search);
				}
			}
		});
		// Same pattern as the search tab, with browse as the selected icon and accent color.
		browseLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(PrimeTab.values()[vf.getDisplayedChild()] != PrimeTab.browse) {
					Context context = v.getContext();
					searchIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_search_unselected));
					browseIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_browse_selected));
					forYouIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_for_you_unselected));
					profileIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_profile_unselected));
					final int accentColor = ContextCompat.getColor(context, R.color.medl_prime_blue);
					final int unselectedColor = ContextCompat.getColor(context, R.color.bottom_tab_unselected_color);
					searchTV.setTextColor(unselectedColor);
					browseTV.setTextColor(accentColor);
					forYouTV.setTextColor(unselectedColor);
					profileTV.setTextColor(unselectedColor);
					changeVFPage(PrimeTab.browse);
				}
			}
		});
		// Same pattern, with the for-you tab selected.
		foruLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(PrimeTab.values()[vf.getDisplayedChild()] != PrimeTab.foru) {
					Context context = v.getContext();
					searchIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_search_unselected));
					browseIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_browse_unselected));
					forYouIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_for_you_selected));
					profileIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_profile_unselected));
					final int accentColor = ContextCompat.getColor(context, R.color.medl_prime_blue);
					final int unselectedColor = ContextCompat.getColor(context, R.color.bottom_tab_unselected_color);
					searchTV.setTextColor(unselectedColor);
					browseTV.setTextColor(unselectedColor);
					forYouTV.setTextColor(accentColor);
					profileTV.setTextColor(unselectedColor);
					changeVFPage(PrimeTab.foru);
				}
			}
		});
		// Same pattern, with the profile tab selected.
		profileLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(PrimeTab.values()[vf.getDisplayedChild()] != PrimeTab.profile) {
					Context context = v.getContext();
					searchIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_search_unselected));
					browseIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_browse_unselected));
					forYouIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_for_you_unselected));
					profileIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_profile_selected));
					final int accentColor = ContextCompat.getColor(context, R.color.medl_prime_blue);
					final int unselectedColor = ContextCompat.getColor(context, R.color.bottom_tab_unselected_color);
					searchTV.setTextColor(unselectedColor);
					browseTV.setTextColor(unselectedColor);
					forYouTV.setTextColor(unselectedColor);
					profileTV.setTextColor(accentColor);
					changeVFPage(PrimeTab.profile);
				}
			}
		});
		
		// Starts the asynchronous badge refresh for the browse and for-you tabs.
		updatePrimeViews();

		ViewTreeObserver vto = vg.getViewTreeObserver();
		// Runs after every layout pass for the life of the view tree, since the listener is never
		// removed.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
		    public void onGlobalLayout() {
		        LinearLayout medlBottomButtonsLL = (LinearLayout) vg.findViewById(R.id.medl_bottom_buttons_ll);
		        
		    	final Rect r = new Rect();
			    //r will be populated with the coordinates of the area of the window that is still visible.
			    vg.getWindowVisibleDisplayFrame(r);
			    // The root view's height serves as the full screen height against which the
			    // visible frame is measured.
			    int screenHeight = vg.getRootView().getHeight();
		    	
			    //r.bottom is the position above soft keypad or device button.
			    //if keypad is shown, the r.bottom is smaller than that before.
			    int keypadHeight = screenHeight - r.bottom;
			    // The 15 percent threshold separates a keyboard from a system bar: with height
			    // 2000 and r.bottom 1300 the gap is 700, above 300, so the bar hides; a 100 px nav
			    // bar gives 100, so the bar stays.
			    if (keypadHeight > screenHeight * 0.15) {
			        // keyboard is opened
			    	medlBottomButtonsLL.setVisibility(View.GONE);
			    } else {
			        // keyboard is closed
			    	medlBottomButtonsLL.setVisibility(View.VISIBLE);
			    }
		    }
		  });

	}

	/**
	 * Does nothing outside standalone mode. Margins come in units of one thirty-second of the
	 * width: left-column squares get 2 units on the left and 1 on the right, right-column squares
	 * the reverse, and top and bottom follow the same pattern.
	 */
	public void setUpBrowseSquareSizes(float widthDpForSquares) {
		if(isPrimeStandalone) {
			RelativeLayout favoritesRL = (RelativeLayout) vg.findViewById(R.id.favorites_rl);
			setLayoutParamsForSquare(widthDpForSquares, favoritesRL, 2, 2, 1, 1);

			RelativeLayout recentsRL = (RelativeLayout) vg.findViewById(R.id.history_rl);
			setLayoutParamsForSquare(widthDpForSquares, recentsRL, 1, 2, 2, 1);

			RelativeLayout journalsRL = (RelativeLayout) vg.findViewById(R.id.journals_rl);
			setLayoutParamsForSquare(widthDpForSquares, journalsRL, 2, 1, 1, 2);

			RelativeLayout notesRL = (RelativeLayout) vg.findViewById(R.id.notes_rl);
			setLayoutParamsForSquare(widthDpForSquares, notesRL, 1, 1, 2, 2);
		}
	}

	/**
	 * Sets a square of side width/2 - 3 units with the given unit margins. For width 1080 a unit
	 * is 33 and the side is 540 - 99 = 441, so two squares plus 2+1+1+2 units give 882 + 198 =
	 * 1080.
	 */
	private void setLayoutParamsForSquare(float widthDpForSquares, RelativeLayout rl, int leftUnits, int topUnits, int rightUnits, int bottomUnits) {
		Resources res = activity.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		int widthHeightPx;
		// On tablets the width comes from the dp argument times the screen density (400 dp at
		// density 2 is 800 px); on phones it is the full screen width in pixels.
		if(UBActivity.getTabMode()) {
			widthHeightPx = (int) (widthDpForSquares * dm.density);
		} else {
			widthHeightPx = dm.widthPixels;
		}
		
		// Integer division, so widths not divisible by 32 leave a few pixels unused.
		int minMargin = widthHeightPx / 32;
		
		widthHeightPx = (widthHeightPx / 2) - (minMargin * 3);
		// LinearLayout.LayoutParams is used, so the squares' parent is expected to be a
		// LinearLayout.
		LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.width = widthHeightPx;
		lp.height = widthHeightPx;
		lp.setMargins(leftUnits * minMargin, topUnits * minMargin, rightUnits * minMargin, bottomUnits * minMargin);
		
		rl.setLayoutParams(lp);
	}

	/**
	 * Does nothing outside standalone mode. The callback Handler is tied to the calling thread's
	 * looper, so the badge views are updated on that thread once initForu messages it.
	 */
	public void updatePrimeViews() {
		if(isPrimeStandalone) {
			UBActivity.initForu(new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					int favTotal = ForuProfile.getInstance(activity).getTotalUpdatedForFavorites();
					int uTotal = ForuProfile.getInstance(activity).getTotalUpdatedForU();
					boolean isTimelineUpdated = ForuProfile.getInstance(activity).getTimelineUpdated();
					
					((ImageView) vg.findViewById(R.id.medl_tab_browse_badge_iv)).setVisibility((favTotal > 0 || uTotal > 0) ? View.VISIBLE : View.GONE);
					((ImageView) vg.findViewById(R.id.medl_tab_for_you_badge_iv)).setVisibility((isTimelineUpdated) ? View.VISIBLE : View.GONE);
					((ImageView) vg.findViewById(R.id.favorites_iv)).setImageResource((favTotal > 0) ? R.drawable.img_prime_browse_favorites_badged : R.drawable.img_prime_browse_favorites);
					((ImageView) vg.findViewById(R.id.journals_iv)).setImageResource((uTotal > 0) ? R.drawable.img_prime_browse_journals_badged : R.drawable.img_prime_browse_journals);
					
					// Null until the foru page has been built on a phone, so only then does the
					// list get refreshed.
					if(foruMRF != null) {
						foruMRF.notifyDataSetChanged();
					}
					
					// Returning false lets the Handler's own handleMessage run too; a plain
					// Handler does nothing there.
					return false;
				}
				
			}), activity);
		}
	}
	
	/**
	 * Switches the flipper to the tab's child, builds the profile or for-you page the first time
	 * it is shown, then notifies the host and updates the action bar.
	 */
	private void changeVFPage(PrimeTab prime) {
		ViewFlipper vf = (ViewFlipper) vg.findViewById(R.id.medl_vf);
		vf.setDisplayedChild(prime.ordinal());
		switch(prime) {
			case profile:
				LinearLayout medlProfilePageLL = (LinearLayout) vg.findViewById(R.id.medl_profile_page_ll);
				// A child count of zero means the page has not been built yet, so the fragment is
				// added only once.
				if(medlProfilePageLL != null && medlProfilePageLL.getChildCount() == 0) {
					MedlProfileFrag mpf = new MedlProfileFrag();
			        try {
			        	// If commit throws because state was already saved, the error is logged
			        	// and the page stays empty, so the next visit tries again.
			        	activity.getSupportFragmentManager().beginTransaction().add(R.id.medl_profile_page_ll, mpf).commit();
			        } catch (java.lang.IllegalStateException e) { Log.e("ub_", e.toString()); }			
				}
				break;
			case foru:
				FrameLayout medlForYouPageFL = (FrameLayout) vg.findViewById(R.id.medl_for_you_page_fl);
				if(medlForYouPageFL != null && medlForYouPageFL.getChildCount() == 0) {
					// May be null; then the fragment's arguments carry only the category and no
					// list type.
					String feedUrl = ForuCategory.getFeedUrl(activity, mc);
					// Tablets get a static info layout with its own toolbar hidden instead of a
					// results fragment, so foruMRF stays null there.
					if(isTablet) {
						ViewGroup forYouInfoVG = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.medl_tablet_foru_info, null);
						medlForYouPageFL.addView(forYouInfoVG);
						Toolbar forYouToolbar = (Toolbar) forYouInfoVG.findViewById(R.id.toolbar);
						forYouToolbar.setVisibility(View.GONE);
					} else {
						foruMRF = new MedlResultsFrag();
						Bundle args = new Bundle();
						args.putParcelable("medlCat", mc);
						if(feedUrl != null) {
							args.putString("feedUrl", feedUrl);
							args.putInt("listType", MedlResultsFrag.CitListType.foru_feed.ordinal());
						}
						foruMRF.setArguments(args);
				        try {
				        	activity.getSupportFragmentManager().beginTransaction().add(R.id.medl_for_you_page_fl, foruMRF).commit();
				        } catch (java.lang.IllegalStateException e) { Log.e("ub_", e.toString()); }
					} 
				}
				
				// Visiting the tab clears its badge; the next updatePrimeViews callback may show
				// it again.
				ImageView badge = (ImageView) vg.findViewById(R.id.medl_tab_for_you_badge_iv);
				badge.setVisibility(View.GONE);
				break;
		}
		// The host hears the tab ordinal only after the flipper has already changed.
		if (bottomTabButtonHandler != null) bottomTabButtonHandler.sendEmptyMessage(prime.ordinal());
		ActionBar ab = activity.getSupportActionBar();
		setUpMedlineActionBar(activity, mc, ab, isPrimeStandalone, prime);
	}

	/**
	 * Static, so it depends only on its arguments. In standalone mode it swaps the action bar
	 * between a custom view and a plain title; otherwise it configures the activity's own toolbar
	 * and leaves ab untouched.
	 */
	private static void setUpMedlineActionBar(Activity activity, MedlineCategory mc, ActionBar ab, boolean isPrimeStandalone, PrimeTab prime) {
		LayoutInflater inflater = activity.getLayoutInflater();
		
		if(isPrimeStandalone) {
			ab.setDisplayHomeAsUpEnabled(false);
			// A null tab selects the sign-in toolbar; no caller in this class passes null.
			if(prime == null) {
				RelativeLayout tabletToolbarRL;
				ab.setDisplayShowCustomEnabled(true);
				ab.setDisplayShowTitleEnabled(false);
				ab.setTitle("");
				tabletToolbarRL = (RelativeLayout) inflater.inflate(R.layout.medl_prime_toolbar_sign_in_rl, null);
				ab.setCustomView(tabletToolbarRL);
			} else if(prime == PrimeTab.search) {
				ab.setDisplayShowTitleEnabled(false);
				ab.setDisplayShowCustomEnabled(true);
				
				RelativeLayout tabletToolbarRL = (RelativeLayout) inflater.inflate(R.layout.medl_prime_toolbar_rl, null);
				ImageView banner = (ImageView) tabletToolbarRL.findViewById(R.id.banner_iv);
				TextView primeAppNameTV = (TextView) tabletToolbarRL.findViewById(R.id.banner_app_name_tv);
				banner.setVisibility(View.VISIBLE);
				primeAppNameTV.setVisibility(View.GONE);

				ab.setCustomView(tabletToolbarRL);
			} else {
				ab.setDisplayShowTitleEnabled(true);
				ab.setDisplayShowCustomEnabled(false);
				
				// Only the three non-search tabs reach this switch, and each sets a fixed title.
				switch(prime) {
					case browse:
						ab.setTitle("Browse");
						break;
					case foru:
						ab.setTitle("For You");
						break;
					case profile:
						ab.setTitle("About");
						break;
				}
				
			}
		} else {
			// Outside standalone mode the toolbar is looked up in the activity's layout, so that
			// layout must contain toolbar_rl.
			RelativeLayout toolbarRL = (RelativeLayout) activity.findViewById(R.id.toolbar_rl);
			final ImageView banner = (ImageView) toolbarRL.findViewById(R.id.banner_iv);
			TextView primeAppNameTV = (TextView) toolbarRL.findViewById(R.id.banner_app_name_tv);
			// Apps for which isCentralsApp is true show the banner image; all others show the app
			// name text.
			if(UBActivity.isCentralsApp(activity)) {
				banner.setVisibility(View.VISIBLE);
				primeAppNameTV.setVisibility(View.GONE);
			} else {
				banner.setVisibility(View.GONE);
				primeAppNameTV.setVisibility(View.VISIBLE);
			}
			
			ImageView backButton = (ImageView) toolbarRL.findViewById(R.id.back_button_iv);
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
			
			Button infoButton = (Button) toolbarRL.findViewById(R.id.info_b);
			infoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the tips dialog with a URL built by appending parameters to the
					// medl_searchtips path.
					MedlineActivity.showTipsDialog(activity, mc, "Prime Search Tips", UBActivity.appendUnboundParams(activity, "medl_searchtips?"));
				}
			});
		}
	}

	public void setSearchButtonHandler(Handler mSearchButtonHandler) {
		this.searchButtonHandler = mSearchButtonHandler;
	}
	
	public void setBottomTabButtonHandler(Handler bottomTabButtonHandler) {
		this.bottomTabButtonHandler = bottomTabButtonHandler;
	}
	
	public void setBrowseButtonHandler(Handler browseButtonHandler) {
		this.browseButtonHandler = browseButtonHandler;
	}
	
	/**
	 * With a host handler the search data travels as msg.obj with what left at 0; otherwise a new
	 * Medline activity opens with it.
	 */
	private void launchSearch(SearchData sd) {
		if(searchButtonHandler != null) {
			Message msg = new Message();
			msg.obj = sd;
			searchButtonHandler.sendMessage(msg);
		} else {
			UBActivity.openMedlineActivity(activity, this.mc, sd);
		}
	}
	
	/**
	 * Hides the keyboard even when the field is empty; a search starts only when there is text.
	 */
	public void searchButtonClick(View v) {

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		EditText et = (EditText) vg.findViewById(R.id.medl_search_et);
		
		String text = et.getText().toString();

		if(text != null && text.length() > 0) {
			// The pager's current page picks which form's data the adapter builds around the typed
			// text.
			launchSearch(msfpa.getSearchData(viewPager.getCurrentItem(), text));
		}

	}
	
	/**
	 * Chooses form 1 for MLC searches and form 0 for all others, puts the main search value into
	 * the text field, then lets the adapter fill the rest of the form.
	 */
	private void populateForm(SearchData sd) {
		SavableContract.SavableTypeCode mstc = sd.getSavableTypeCode();
		int formPos;
		if(mstc == SavableContract.SavableTypeCode.MLC) {
			formPos = 1;
		} else {
			formPos = 0;
		}
		
		String fieldName = null;
		String text = null;
		String paramsStr = sd.getParamsString();
		
		// Form 0 reads keywords and form 1 reads subject, found by a substring test on the raw
		// parameter string before the value is fetched.
		if(formPos == 0 && paramsStr.contains("keywords=")) { 
			fieldName = "keywords"; 
			text = sd.getParamValue(fieldName);
		} else if (formPos == 1 && paramsStr.contains("subject=")) { 
			fieldName = "subject"; 
			text = sd.getParamValue(fieldName); 
		}
		
		// For example, form 0 with params "author=Smith" has no keywords, so text stays null and
		// the author value "Smith" is used.
		if(text == null) {  // fall back to the author parameter
			if(paramsStr.contains("author=")) {
				fieldName = "author"; 
				text = sd.getParamValue(fieldName);
			} 
		}
		
		// When no field yields a value, the search field keeps whatever it already held.
		if(text != null) { 
			EditText et = (EditText) vg.findViewById(R.id.medl_search_et);
			et.setText(text);
		}

		// Changing the page also fires the hint listener from setup.
		viewPager.setCurrentItem(formPos);
		msfpa.populateFields(formPos, sd);
	}

	/**
	 * Builds a new dialog on every call listing recent searches; tapping one refills the form and
	 * closes the dialog.
	 */
	public void historyButtonClick(View v) {
		final Dialog dialog;

		// Tablets get a default-themed dialog; phones get a light theme without a title bar.
		if(UBActivity.getTabMode()) {
			dialog = new Dialog(activity);
		} else {
			dialog = new Dialog(activity, android.R.style.Theme_Light_NoTitleBar);
		}

		RelativeLayout medlSearchHistoryRL = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.medl_search_history_rl, null);
		View noHis = medlSearchHistoryRL.findViewById(R.id.recent_empty_ll);
		
		final RecentsOnlyAdapter ra = new RecentsOnlyAdapter(activity, true);
		SavedItemRecyclerView medlSearchHistoryRV = (SavedItemRecyclerView) medlSearchHistoryRL.findViewById(R.id.search_history_sirv);
		medlSearchHistoryRV.setAdapter(ra);
		
		ra.setOnRecentItemClickListener(new OnSavedItemClickListener() {
			@Override
			public void onSavedItemClick(SavedItem si) {
				// Only a FavMedRecord holding SearchData refills the form and closes the dialog;
				// any other tapped item leaves it open.
				if(si instanceof FavMedRecord) {
					MedlineDBSavable mdbs = ((FavMedRecord)si).getMedlineSavable();
					if(mdbs != null && mdbs instanceof SearchData) {
						SearchData sd = (SearchData) mdbs;
						populateForm(sd);
						dialog.dismiss();
					}
				}
			}
			@Override
			public void onSavedItemLongClick(SavedItem si) {
			}
			@Override
			public void onSavedItemPin(SavedItem si) {
			}
			@Override
			public void onSavedItemDelete(SavedItem si) {
			}
			@Override
			public void onSavedItemTag(SavedItem si) {
			}
		});
		
		medlSearchHistoryRV.setHasFixedSize(true);
		// The empty-state view shows whenever the list has no items.
		medlSearchHistoryRV.setEmptyView(noHis, null);
		LinearLayoutManager lm = new LinearLayoutManager(activity);
		lm.setOrientation(LinearLayoutManager.VERTICAL);
		medlSearchHistoryRV.setLayoutManager(lm);
		
		medlSearchHistoryRV.addItemDecoration(new LineDividerItemDecoration(
						activity.getResources().getDrawable(R.drawable.list_item_divider_gray, null)));

		// The title feature must be requested before setContentView, or the window throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(medlSearchHistoryRL);
		dialog.show();

		final Button clearRecentsButton = (Button) medlSearchHistoryRL.findViewById(R.id.clear_recents_b);
		clearRecentsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(activity);
				adb.setMessage(activity.getString(R.string.remove_medl_search_history_msg)); 
				
				adb.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Posts the deletion to the current thread's looper, so it runs after the
						// alert's click handler has returned.
						new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								ra.removeAllFromMedlineHistoryDB();
                                ra.updateRecentAdapterItems(activity, true);
								// Once history is cleared the button is hidden, since there is
								// nothing left to remove.
								if(clearRecentsButton != null) clearRecentsButton.setVisibility(View.GONE);
								return false;
							}
						}).sendEmptyMessage(0);
					}
				});
				
				adb.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				adb.create().show();
			}
		});
		// Reflects the item count only at the moment the dialog opens.
		clearRecentsButton.setVisibility(ra.getItemCount() > 0 ? View.VISIBLE : View.GONE);
		
		Button doneButton = (Button) medlSearchHistoryRL.findViewById(R.id.done_b);
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Acts only when the layout has the for-you tab. performClick runs that tab's listener, so
	 * nothing happens when the tab is already shown.
	 */
	public void tapForuTab() {
		LinearLayout forYouTab = (LinearLayout) vg.findViewById(R.id.medl_for_you_button_ll);
		if(forYouTab != null) forYouTab.performClick();
	}
}
