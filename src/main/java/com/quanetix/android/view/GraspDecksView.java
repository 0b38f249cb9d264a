package com.quanetix.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.CardBox;
import com.quanetix.android.flashcards.DeckOld;
import com.quanetix.android.flashcards.GraspDatabaseHelper;
import com.quanetix.android.model.GraspDecksModel;
import com.quanetix.android.model.GraspDecksModel.SortOrderType;
import com.quanetix.android.sync.DeckUpdateServiceConnection;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.sync.SQLiteUpdatingDB;
import com.quanetix.android.sync.SyncGrasp;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;

/** 
 * GraspDecksView is the view with buttons for getting more decks 
 * from the server and for sorting and a ListView of decks
 * available for studying.
 */
public class GraspDecksView extends RelativeLayout {

	public enum CallbackType { deck_study, deck_info, fav_popup_dialog, clear_history }

	private GraspDecksModel decksModel;
	private DeckUpdateServiceConnection dusc=null; // service connection, unbound in unbind()
	/**
	 * True only while the constructor's polling thread waits for the decksupdating flag to clear.
	 * postDeckUpdateHandler skips its own list refresh while this is set, so the polling thread's
	 * handler does the refresh instead.
	 */
	private boolean reentryThreadRunning=false;	

	/**
	 * Constructor
	 * @param a					the activity
	 * @param graspCategory		the category
	 * @param deckItemHandler	the handler to be used when a deck is selected from the list
	 * @param listener			the listener 
	 */
	public GraspDecksView( final Activity a, final GraspCategory graspCategory, 
			Handler deckItemHandler, View.OnClickListener listener ) {
		super(a);

		// The layout is inflated without a parent and then added to this view, so the findViewById
		// calls on this view reach its children.
		RelativeLayout mainRL = (RelativeLayout)a.getLayoutInflater().inflate(R.layout.grasp_decks_layout_rl,null);
		addView(mainRL);

		// Cardboxes are cleaned here before the model is built below, and again after every deck
		// update before the model is reinitialised.
		CardBox cb = CardBox.getInstance(a); // clean up the cardboxes
		cb.cleanCardboxes();
		
		// get the moreDecksUrl from the category
		final String moreDecksUrl = graspCategory.getMoreDecksUrl();
		
		// get views to work with
		final RelativeLayout progressWheelLayout = (RelativeLayout)findViewById(R.id.progress_wheel_rl);
		final ListView lv = (ListView)findViewById(R.id.decks_lv);
		final TextView noDecksTV = (TextView)findViewById(R.id.no_decks_tv);
		final Button addRemoveButton = (Button)findViewById(R.id.add_remove_b);
		
		// if there are decks updating, we will launch a thread to finish loading them
		// after they are done it would need to reload
		boolean decksUpdating = PropsLoader.getProperties(a).getProperty(Property.decksupdating,"false").equals("true");
		if ( decksUpdating ) {
			progressWheelLayout.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
			noDecksTV.setVisibility(View.GONE);
			addRemoveButton.setVisibility(View.GONE);

			// set up the handler to be called when updating is done
			final Handler postThreadHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					RelativeLayout progressWheelLayout = (RelativeLayout)findViewById(R.id.progress_wheel_rl);
					ListView lv = (ListView)findViewById(R.id.decks_lv);
					final TextView noDecksTV = (TextView)findViewById(R.id.no_decks_tv);
					final Button addRemoveButton = (Button)findViewById(R.id.add_remove_b);

					progressWheelLayout.setVisibility(View.GONE);
					addRemoveButton.setVisibility(View.VISIBLE);
					CardBox cb = CardBox.getInstance(a);
					cb.cleanCardboxes();
					// The deck list is reloaded from storage, then the adapter is invalidated so
					// the ListView rebuilds its rows.
					decksModel.init();
					decksModel.notifyDataSetInvalidated();
					int numDecks = decksModel.getNumDecks();
					if ( numDecks > 0 ) {
						lv.setVisibility(View.VISIBLE);
						noDecksTV.setVisibility(View.GONE);
					} else {
						lv.setVisibility(View.GONE);
						noDecksTV.setVisibility(View.VISIBLE);
					}
					return false;
				}
			});

			// set up the thread that will wait for updating to be done
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					reentryThreadRunning=true;

					// The flag is polled every 500 ms with no time limit, so the loop ends only
					// when the flag is no longer "true". An interrupt is logged and polling goes
					// on.
					while ( PropsLoader.getProperties(a).getProperty(Property.decksupdating,"false").equals("true") ) {
						try { Thread.sleep(500); } catch ( InterruptedException e) { e.printStackTrace(); }
					}
					postThreadHandler.sendEmptyMessage(0);

					reentryThreadRunning=false;
				}
			});
			t.start();
		} else {
			progressWheelLayout.setVisibility(View.GONE);
			// Without a more-decks URL (null or empty) there is nowhere to fetch decks from, so
			// the button is hidden.
			addRemoveButton.setVisibility( 
					(moreDecksUrl == null || moreDecksUrl.length() == 0) ? View.GONE : View.VISIBLE );
		}
		
		// set up the onClickListener for the add/remove button
		addRemoveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// if no connection, let user know
				int conType = UBActivity.getConnectionType(a);
				if ( conType == -1 ) {
					UBActivity.getNoConnectionDialog(a).show();
					return;
				}

				// In tab mode the store page opens in a dialog over this view. Otherwise
				// WebActivity is started for a result with request code 0.
				if ( UBActivity.getTabMode() ) {
					// set up our dialog
					final Dialog dialog = new Dialog(a);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					InAppWebView iawv = new InAppWebView(a, graspCategory.getMoreDecksUrl(), null, false, null, false, false, 
							null);
					View iawvView = iawv.getView();
					dialog.setContentView(iawvView);
					dialog.setCanceledOnTouchOutside(true);
					
					// Dismissing the dialog, by any means, checks the server and downloads updated
					// decks, so changes made in the page show up in the list.
					dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss( DialogInterface dialog ) {
							
							updateDecksFromWeb(a, graspCategory);

						}
						
					});

					WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
					DisplayMetrics dm = UBActivity.getDisplayMetrics(a);
					// The dialog is a square whose side is the shorter screen side minus 70 px.
					// For example, 800x1280 gives 730x730.
					int dim = Math.min(dm.widthPixels, dm.heightPixels) - 70;
					lp.gravity=Gravity.CENTER;
					lp.width=dim;
					lp.height=dim;
					lp.dimAmount=0.5f;
					// Assigning the flags replaces whatever the window had with just these two.
					lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
				    dialog.getWindow().setAttributes(lp);

				    dialog.show();
				} else {
					Intent i = new Intent();
					i.putExtra(UBActivity.IntentExtraField.category.name(), graspCategory);
					i.setClass(a, WebActivity.class);		
					a.startActivityForResult(i, 0);
				}

			}

		});

		decksModel = new GraspDecksModel( a, graspCategory, GraspDatabaseHelper.getInstance(a).getCurSortOrder() );

		// update the visibility for the listview and "no decks" textview
		if ( decksModel.getNumDecks() > 0 ) {
			lv.setVisibility(View.VISIBLE);
			noDecksTV.setVisibility(View.GONE);
		} else {
			lv.setVisibility(View.GONE);
			noDecksTV.setVisibility(View.VISIBLE);
		}

		lv.setAdapter(decksModel);	

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selection is only recorded in tab mode, so only there does a second tap on
				// the same deck send nothing. Otherwise this listener leaves the stored selection
				// unchanged.
				GraspDecksModel adapter = (GraspDecksModel)parent.getAdapter();
				int oldPos = adapter.getCurSelectedItem();
				if ( position != oldPos ) {
					DeckOld deck = (DeckOld)(adapter.getItem(position));
					// The deck goes in obj and what stays 0. The receiving handler gets a DeckOld.
					Message m = new Message();
					m.obj = deck;
					deckItemHandler.sendMessage(m);
					
					if ( UBActivity.getTabMode() )
						adapter.setCurSelectedItem(position);
				}
			}

		});

		RadioGroup sortButtonsRG = (RadioGroup)findViewById(R.id.sort_buttons_rg);
		// The current order is checked before the listener is attached, so this initial check does
		// not trigger a re-sort.
		int buttonId = sortOrderTypeToRadioButtonId(decksModel.getSortOrder());			
		sortButtonsRG.check(buttonId);
		sortButtonsRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId ) {

				// An unknown id leaves the sort order as it was, but the list is still reloaded.
				if ( checkedId == R.id.sort_by_title_b ) {
					decksModel.setSortOrder(SortOrderType.deck_title);
				} else if ( checkedId == R.id.sort_by_creator_b ) {
					decksModel.setSortOrder(SortOrderType.creator);
				} else if ( checkedId == R.id.sort_by_percent_complete_b ) {
					decksModel.setSortOrder(SortOrderType.progress);
				}
				decksModel.init();
				decksModel.notifyDataSetInvalidated();
			}
		});

	}

	/**
	 * checks the server in a background thread and, if it answers OK, downloads the updated decks
	 * @param a					the activity we are working with
	 * @param graspCategory		the category we are using
	 */
	public void updateDecksFromWeb( final Activity a, final GraspCategory graspCategory ) {
	
		// Shared between the worker thread and postReadUrlHandler. The worker appends the whole
		// response before posting, so the handler reads it complete.
		final StringBuilder commSB = new StringBuilder(0);

		// called when the deck download is done; clears the updating flag and refreshes the list
		final Handler postDeckUpdateHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Log.i("ub","deck update service done");
				// The flag is removed and saved first, so a polling thread from the constructor
				// sees it cleared, exits and refreshes the list itself.
				PropsLoader props = PropsLoader.getProperties(a);
				props.remove(Property.decksupdating);
				props.save(a);
				
				if ( !reentryThreadRunning ) {
					// same updating of decks UI as in the thread waiting for a signal from the reentry activity
					final RelativeLayout progressWheelLayout = (RelativeLayout)findViewById(R.id.progress_wheel_rl);
					final ListView lv = (ListView)findViewById(R.id.decks_lv);
					final TextView noDecksTV = (TextView)findViewById(R.id.no_decks_tv);
					final Button addRemoveButton = (Button)findViewById(R.id.add_remove_b);

					progressWheelLayout.setVisibility(View.GONE);
					addRemoveButton.setVisibility(View.VISIBLE);
					CardBox cb = CardBox.getInstance(a);
					cb.cleanCardboxes();
					decksModel.init();
					decksModel.notifyDataSetInvalidated();
					int numDecks = decksModel.getNumDecks();
					if ( numDecks > 0 ) {
						lv.setVisibility(View.VISIBLE);
						noDecksTV.setVisibility(View.GONE);
					} else {
						lv.setVisibility(View.GONE);
						noDecksTV.setVisibility(View.VISIBLE);
					}
				}
				return false;
			}	
		});
				
		// called after the server response is read; starts the deck download if the response is OK
		final Handler postReadUrlHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String commS = commSB.toString();
				// Only a response starting with "OK" starts the download. An empty or other
				// response does nothing and shows no message.
				if ( commS.length() > 0 && commS.startsWith("OK") ) {
					
					final PropsLoader props = PropsLoader.getProperties(a);
					String baseUrl = props.getBaseUrl(a);
					String customerKey = props.getCustomerKey();
					
					// set a flag in props that decks are updating
					props.setProperty(Property.decksupdating, "true");
					props.save(a);		

					final RelativeLayout progressWheelLayout = (RelativeLayout)findViewById(R.id.progress_wheel_rl);
					final ListView lv = (ListView)findViewById(R.id.decks_lv);
					final TextView noDecksTV = (TextView)findViewById(R.id.no_decks_tv);
					final Button addRemoveButton = (Button)findViewById(R.id.add_remove_b);
					progressWheelLayout.setVisibility(View.VISIBLE);
					lv.setVisibility(View.GONE);
					noDecksTV.setVisibility(View.GONE);
					addRemoveButton.setVisibility(View.GONE);

					SyncGrasp grasp = new SyncGrasp( baseUrl, customerKey, PropsLoader.getCreatorId(a) );
					// postDeckUpdateHandler runs when the download is done and clears the flag set
					// above.
					grasp.downloadGraspDB(a, postDeckUpdateHandler);

				}
				return false;
			}	
		});
		
		// make the call in a thread so we don't freeze the ui
		int type = UBActivity.getConnectionType(a);
		// With no connection nothing happens here, and no dialog is shown.
		if ( type != -1 ) {
			Thread t = new Thread( new Runnable() {

				@Override
				public void run() {
					
					PropsLoader props = PropsLoader.getProperties(a);
					String surl = SQLiteUpdatingDB.getSQLiteUrl(props.getBaseUrl(a), props.getCustomerKey() );					
					String response = HttpConn.readUrlToString( surl, true, true, null, null, null, null, null );
					// A null response is appended as the text "null", which does not start with
					// "OK", so no download starts.
					commSB.append(response);
					postReadUrlHandler.sendEmptyMessage(0);

				}			

			} );
			t.start();		
		}

	}
	
	public GraspDecksView( Context context ) {
		super( context );
	}

	/**
	 * Does nothing when dusc is null. An IllegalArgumentException from unbindService is logged and
	 * ignored.
	 */
	public void unbind(Context ctx) {
		if (null != dusc) {
			try {
				ctx.unbindService(dusc);
			} catch (IllegalArgumentException e) {
				Log.i("ub","GraspDecksView.bindToSyncService(): " + e);
			}
		}
	}

	/**
	 * Any order not matched below falls back to the title button. A null order throws
	 * NullPointerException in the switch.
	 */
	private int sortOrderTypeToRadioButtonId(SortOrderType sot) {

		switch(sot) {
		case creator:
			return R.id.sort_by_creator_b;
		case deck_title:
			return R.id.sort_by_title_b;
		case progress:
			return R.id.sort_by_percent_complete_b;
		}
		// default
		return R.id.sort_by_title_b;
	}

	public void updateDeck(int deckId) {
		decksModel.updateDeck(deckId);
	}

}
