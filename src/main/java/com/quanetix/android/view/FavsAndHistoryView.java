/*
 * Builds a panel with favorites, notes and history lists and routes taps on those lists to
 * handlers supplied by the caller. The constructor inflates one body layout per list into a
 * ViewFlipper in a fixed order (favorites, notes, history, then a note filter list). It places the
 * flipper under a header view and replaces whatever the given container held. initialize must run
 * afterwards to attach adapters and empty-state text. The header gets a handler that flips to the
 * child named by a SWITCH_TO_ code in arg1, and item clicks and long clicks become messages sent
 * to handlers looked up by CallbackType.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesFilterListView;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesAndMedlineModel;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.HistoryMedlineDBListModel;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.HashMap;

// represents the favs and history view used in tabs and in full view
public abstract class FavsAndHistoryView {
	
	/**
	 * Fetched from HistoryDB.getInstance in initialize, so it is null until initialize runs.
	 */
	protected HistoryDB historyMedlineDB;
	
	private HistoryMedlineDBListModel historyMedlineDBLM = null;
	private Button filterNotesB = null;
	private Activity activity;
	
	private NotesDB notesDB;
	/**
	 * Created in initialize on a full setup; refreshNotes guards against null, but the filter
	 * handler and other callers use it directly.
	 */
	protected NotesListAdapter notesDBLM = null;
	
	private boolean listTapped = false;
	/**
	 * Caller-owned map from callback kind to handler; the list listeners read rec_click,
	 * medline_click, fav_popup_dialog and notes_popup_dialog from it, and the constructor reads
	 * exit.
	 */
	protected HashMap <CallbackType, Handler> handlers;
	private FavsAndHistoryHeaderView headerView;
	
	protected RelativeLayout favsRL;
	protected RelativeLayout historyRL;
	protected RelativeLayout notesRL;
	protected ViewFlipper  mainView;
	
	/**
	 * Opaque grey for text buttons at rest; HIGHLIGHTED_COLOR below is the opaque blue shown while
	 * a finger is on them.
	 */
	protected final static int NORMAL_COLOR = Color.argb(255, 121, 122, 123);
	protected final static int HIGHLIGHTED_COLOR = Color.argb(255,2,115,211);
	
	public enum CallbackType{
		rec_click, view_all, fav_popup_dialog, clear_history, exit, medline_click, note_click, notes_popup_dialog, filter_notes
	}
	
	// which list to switch to when the view is initialized
	public enum ViewAllClickType {
		favorites, history, notes
	}
	
	/**
	 * Values carried in Message.arg1 to the header's handler; each selects a flipper child: 1 to
	 * child 0, 2 to child 2, 3 to child 1.
	 */
	public final static int SWITCH_TO_FAVS = 1;
	public final static int SWITCH_TO_HISTORY = 2;
	public final static int SWITCH_TO_NOTES = 3;
	
	/**
	 * Receives the NoteFilter picked in the filter list (flipper child 3), applies it to the notes
	 * adapter and flips back to the notes child at index 1.
	 */
	private Handler notesFilterHandler = new Handler( new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			NoteFilter filter = (NoteFilter)msg.obj;
			notesDBLM.filterNotes( filter );
			mainView.setDisplayedChild( 1 );
			if ( filterNotesB != null ) {
				updateFilterButton( filter );
			}
			return true;
		}
		
	} );
	
	
	
	/**
	 * Passed to the notes sync in showNotes so the notes list reloads when the sync reports back.
	 */
	private Handler notesRefreshHandler = new Handler( new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			refreshNotes();
			return true;
		}
		
	} );
	
	
	/**
	 * A background resource id of -1 leaves the inflated layout's own background in place; isMini
	 * picks the compact body layout for all three lists.
	 */
	public FavsAndHistoryView( UBActivity activity, RelativeLayout mainRL, HashMap <CallbackType, Handler> handlers, 
			int headerStyle, int listSectionBGResId, int buttonSectionBGResId, ViewAllClickType clickType, boolean isMini) {
		LayoutInflater inflater = activity.getLayoutInflater();
		this.activity = activity;
		this.handlers = handlers;
		// Returns false after switching, so the message is not marked as handled by this callback.
		Handler mainHandler = new Handler( new Handler.Callback() {
										  
			@Override
			public boolean handleMessage( Message msg ) {
				int code = msg.arg1;
				UBActivity a = activity;
				switch (code) {
				case SWITCH_TO_FAVS:
					showFavs( a );
					break;
				case SWITCH_TO_HISTORY:
					showHistory( a );
					break;
					
				case SWITCH_TO_NOTES:
					showNotes( a );
					break;
				}
				return false;
			}
										  
		} );
		
		// Only a FavsAndHistoryFullView instance hands the header the exit handler; every other
		// subclass passes null.
		headerView = new FavsAndHistoryHeaderView( 
				handlers, activity, inflater, mainHandler, (this instanceof FavsAndHistoryFullView) ?  handlers.get( CallbackType.exit) : null , headerStyle, clickType, isMini);
		
		
		// Child order fixes the indexes used by showFavs (0), showNotes (1), showHistory (2) and
		// the filter list (3); adding or reordering children shifts all of them.
		mainView = new ViewFlipper(activity);
		
		// favs
		if ( isMini )
			favsRL = (RelativeLayout)inflater.inflate( R.layout.favs_history_body_mini_rl, null);
		else
			favsRL = (RelativeLayout)inflater.inflate( R.layout.favs_history_body_rl, null);
		
		RelativeLayout favsListRL = (RelativeLayout)favsRL.findViewById( R.id.list_rl );
		if ( listSectionBGResId != -1 )
		favsListRL.setBackgroundResource( listSectionBGResId );
		
		RelativeLayout favsButtonsRL = (RelativeLayout)favsRL.findViewById( R.id.top_buttons_rl );
		if ( buttonSectionBGResId != -1 )
		favsButtonsRL.setBackgroundResource( buttonSectionBGResId );
		
		mainView.addView( favsRL , new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		
		// notes
		if ( isMini )
			notesRL = (RelativeLayout)inflater.inflate( R.layout.favs_history_body_mini_rl, null);
		else
			notesRL = (RelativeLayout)inflater.inflate( R.layout.favs_history_body_rl, null);
		
		RelativeLayout notesListRL = (RelativeLayout)notesRL.findViewById( R.id.list_rl );
		if ( listSectionBGResId != -1 )
		notesListRL.setBackgroundResource( listSectionBGResId );
		
		RelativeLayout notesButtonsRL = (RelativeLayout)notesRL.findViewById( R.id.top_buttons_rl );
		if ( buttonSectionBGResId != -1 )
		notesButtonsRL.setBackgroundResource( buttonSectionBGResId );
		
		mainView.addView( notesRL , new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		
		
		// history
		if ( isMini )
			historyRL = (RelativeLayout)inflater.inflate( R.layout.favs_history_body_mini_rl, null);
		else
			historyRL = (RelativeLayout)inflater.inflate( R.layout.favs_history_body_rl, null);
		
		RelativeLayout historyListRL = (RelativeLayout)historyRL.findViewById( R.id.list_rl );
		if ( listSectionBGResId != -1 )
		historyListRL.setBackgroundResource( listSectionBGResId );
		
		RelativeLayout historyButtonsRL = (RelativeLayout)historyRL.findViewById( R.id.top_buttons_rl );
		if ( buttonSectionBGResId != -1 )
		historyButtonsRL.setBackgroundResource( buttonSectionBGResId );
		
		mainView.addView( historyRL , new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		
		NotesFilterListView filterListView = new NotesFilterListView( this.activity, this.notesFilterHandler );
		
		mainView.addView( filterListView , new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		
		RelativeLayout outerRL = (RelativeLayout)inflater.inflate( R.layout.favs_history_rl, null);
		((FrameLayout)outerRL.findViewById( R.id.favs_and_history_header_fl )).addView( headerView, 
																					   new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) );
		
		((FrameLayout)outerRL.findViewById( R.id.favs_and_history_fl )).addView( mainView, 
																				new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) );
		 
		
		// Clears the container first so the panel replaces earlier content instead of stacking on
		// top of it.
		mainRL.removeAllViews();
		mainRL.addView( outerRL );
	}
	
	
	/**
	 * With refreshUIOnly true and both adapters already built, it only invalidates and refreshes
	 * the existing adapters; otherwise it builds new adapters and rewires all three list views.
	 */
	public void initialize(UBActivity activity, ViewAllClickType clickType, boolean refreshUIOnly) {	
		
		String msgHeading = "";
		String msgBody = activity.getString(R.string.no_favs_body_nontab);
		
		// The favorites empty-state heading has a separate string when the creator id equals
		// "CQfd"; every other id gets the default heading.
		if(PropsLoader.getCreatorId(activity).equals("CQfd"))
			msgHeading = activity.getString(R.string.no_favs_heading_cqfd);
		else
			msgHeading = activity.getString(R.string.no_favs_heading_default);
		
		String msgHeading2 = activity.getString(R.string.no_history_heading);
		String msgBody2 = activity.getString(R.string.no_history_body);
		
		String msgHeading3 = activity.getString(R.string.no_notes_heading);
		String msgBody3 = activity.getString(R.string.no_notes_body);
		
		TextView heading = (TextView)favsRL.findViewById( R.id.no_content_heading_tv );
		TextView body = (TextView)favsRL.findViewById( R.id.no_content_body_tv );
		// Html.fromHtml(...).toString() keeps only the text of any markup in the string resources
		// and drops the styling.
		heading.setText(Html.fromHtml(msgHeading).toString());
		body.setText(Html.fromHtml(msgBody).toString());

		LinearLayout noContentLayout2 = (LinearLayout)historyRL.findViewById( R.id.no_content_ll);
		heading = (TextView)historyRL.findViewById( R.id.no_content_heading_tv );
		body = (TextView)historyRL.findViewById( R.id.no_content_body_tv );
		historyMedlineDB = HistoryDB.getInstance(activity);
		
		// The history empty-state block is visible only when the history store holds no entries.
		noContentLayout2.setVisibility( (historyMedlineDB.size() > 0) ? View.GONE : View.VISIBLE  );
		heading.setText(Html.fromHtml(msgHeading2).toString());
		body.setText(Html.fromHtml(msgBody2).toString());
		
		notesDB = NotesDB.getInstance(activity);
		// Built fresh on every call; on a UI-only refresh it serves only to count favorites for
		// the empty-state block set after the branch.
		FavoritesAndMedlineModel favsDBLM = new FavoritesAndMedlineModel( activity, null, null  );
		// Both adapters must exist for the light path; on the first call either one is null, so
		// the full setup runs.
		if ( refreshUIOnly && historyMedlineDBLM != null && notesDBLM != null ) {
			historyMedlineDBLM.notifyDataSetInvalidated();
			notesDBLM.refresh();
		}
		else {
			// Passes false to getAllNotes, so the notes list starts from the notes as loaded here;
			// later calls to refresh reload it.
			ArrayList<Note> notes = notesDB.getAllNotes( activity, false );
			
			ListView favsListView = (ListView)favsRL.findViewById(R.id.records_lv);
			ListView historyListView = (ListView)historyRL.findViewById(R.id.records_lv);
			ListView notesListView = (ListView)notesRL.findViewById(R.id.records_lv);
			
			historyMedlineDBLM = new HistoryMedlineDBListModel( activity, historyMedlineDB  );
			notesDBLM  = new NotesListAdapter ( activity, notes, null );
			notesDBLM.setListType( NotesListAdapter.ListType.NOTES_LIST_SMALL);
			setUpListView ( activity, favsListView, favsDBLM, new Handler( new Handler.Callback() {

												@Override
												public boolean handleMessage( Message msg ) {
													historyMedlineDBLM.setCurSelectedItem( -1 );
													historyMedlineDBLM.notifyDataSetInvalidated();
													notesDBLM.notifyDataSetInvalidated();
													return false;
												}
												
											} ) , true, false );
			
			setUpListView ( activity, historyListView, historyMedlineDBLM, new Handler( new Handler.Callback() {
					
					@Override
					public boolean handleMessage( Message msg ) {
						if ( favsDBLM != null ) {
							favsDBLM.notifyDataSetInvalidated();
						}
						notesDBLM.notifyDataSetInvalidated();
						return false;
					}
				
			} ) , false, false );
			
			setUpListView ( activity, notesListView, notesDBLM, new Handler( new Handler.Callback() {
				
				@Override
				public boolean handleMessage( Message msg ) {
				
					return false;
				}
			
			} ) , false, true );
		}
		
		((LinearLayout)favsRL.findViewById( R.id.no_content_ll )).setVisibility( ( favsDBLM.getCount() > 0) ? View.GONE : View.VISIBLE  );
		
		
		// A null clickType leaves whichever list is already shown; otherwise the header is asked
		// to switch to the chosen list.
		if (clickType != null) {
    		switch (clickType) {
			case history:
				headerView.switchToRecents();
				break;
			case favorites:
				headerView.switchToFavs();
				break;
			case notes:
				headerView.switchToNotes();
				break;
			default:
				break;
			}
    		
    	}
		
	}
	
	/**
	 * Item clicks rebuild a FavMedRecord from whatever the adapter holds. Long clicks pick a popup
	 * handler based on the adapter type.
	 */
	private void setUpListView(final Activity activity, ListView lv, final BaseAdapter dblm, Handler handler, final boolean  lastPosOnTop ,
							   final boolean isNotesLV  ) {
		// Click handlers are read once at setup, so the map must already hold rec_click and
		// medline_click when the lists are wired.
		final Handler recClick = handlers.get( CallbackType.rec_click);
		final Handler medlineClick = handlers.get( CallbackType.medline_click);
		lv.setAdapter( dblm );
		
		lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				FavMedRecord rec;
				
				// Notes become records tagged with the anchor "note-" plus the note's database id;
				// other items may be a MedlineDBSavable, a Record, or already a FavMedRecord, and
				// anything else fails the cast.
				if ( dblm instanceof NotesListAdapter ) {
					
					Note note = (Note)dblm.getItem( position );
					rec  = note.toFavMedRec( activity );
					rec.setAnchor( "note-" + note.getDBID());
				}
				else {
					Object obj = dblm.getItem( position );
					if ( obj instanceof MedlineDBSavable ) 
						rec = new FavMedRecord( activity, (MedlineDBSavable)obj  );
					else if ( obj instanceof Record ) 
						rec = new FavMedRecord ( activity, (Record)obj);
					else
						rec = (FavMedRecord)obj;
				}
				// A Medline item takes precedence over a plain record; if the record holds
				// neither, the click sends nothing.
				if ( rec.getMedlineSavable() != null ) {  
					Message msg = new Message();
					msg.obj = rec.getMedlineSavable();
					medlineClick.sendMessage( msg );
				}
				else if ( rec.getRecord() != null) {
					Message msg = new Message();
					msg.obj = rec.getRecord();
					recClick.sendMessage( msg );
				}
			}
		} );
		
		lv.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Looked up on each long click, so handlers added to the map after setup still
				// take effect.
				Handler favsRecLongClick = handlers.get( CallbackType.fav_popup_dialog);
				Handler notesClick = handlers.get( CallbackType.notes_popup_dialog);
				
				// If the notes popup handler is missing, control falls to the last branch. There
				// the adapter is not a FavoritesAndMedlineModel, so the method returns false and
				// no popup is sent.
				if (dblm instanceof NotesListAdapter  && notesClick != null )  {
					// Reads the adapter the list reports rather than the captured one, and only
					// acts when it has the expected type.
					Adapter adapter = parent.getAdapter();
					
					if ( adapter instanceof NotesListAdapter ) {
						
						NotesListAdapter dblm = (NotesListAdapter)adapter;
						Note note = (Note)dblm.getItem(position);
						Message msg = new Message();
						msg.obj = note;
						
						notesClick.sendMessage( msg );
						
						// Returning true consumes the long press so it does not also count as a
						// normal item click.
						return true;
					}
				}
				else if ( dblm instanceof HistoryMedlineDBListModel) {
					// History rows have no long-press action; returning false leaves the event
					// unconsumed.
					return false;
				}
				else {
					if ( favsRecLongClick != null ) {
						Adapter adapter = parent.getAdapter();
						
						if ( adapter instanceof FavoritesAndMedlineModel ) {
							
							FavoritesAndMedlineModel dblm = (FavoritesAndMedlineModel)adapter;
							FavMedRecord obj = (FavMedRecord)dblm.getItem(position);
							Message msg = new Message();
							msg.obj = obj;
							
							favsRecLongClick.sendMessage( msg );
							
							return true;
						}
					}
				}
				return false;
			}
			
		} );
	}
	
	public void showFavs( Context context ) {
		mainView.setDisplayedChild( 0 );
		
	}
	
	/**
	 * Resets the filter button to the ALL filter, then starts a notes sync whose reply reloads the
	 * list through notesRefreshHandler.
	 */
	public void showNotes( Context context ) {
		mainView.setDisplayedChild( 1 );
		if ( filterNotesB != null ) {
			updateFilterButton(new NoteFilter( NoteFilter.Type.ALL, activity.getString( R.string.filter_notes ),
					activity.getString( R.string.filter_notes ) ) );
		}
		SyncNotes.getSyncNotes( context ).sync( false, notesRefreshHandler );
	}
	
	public void showHistory( Context context ) {
		mainView.setDisplayedChild( 2 );
		
		
	}
	
	public void onConfigChanged( UBActivity a ) {
		headerView.onConfigChanged( getViewWidth( a ) );
	}
	
	/**
	 * In tab mode the width is derived from screen density rather than pixels. For example, 160
	 * dpi gives 160 × 1.9357 = 309.7, and the int cast makes it 309; at 240 dpi it is 464.
	 */
	public static int getViewWidth( UBActivity a ) {
		int w = UBActivity.getDisplayMetrics(  a).widthPixels;
		if ( UBActivity.getTabMode() ) {
			w = (int) ( UBActivity.getDisplayMetrics(  a).densityDpi * 1.9357 );
		}
		return w;
	}
		
	
	/**
	 * The view this is set on must be a TextView, because onTouch casts it.
	 */
	public static View.OnTouchListener getTextButtonOnTouchListener( Handler clickHandler ) {
		final Handler h = clickHandler;
		return new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				TextView tv = (TextView)v;
				
				// Consuming DOWN and MOVE keeps the touch stream coming so the highlight holds
				// while the finger is down.
				if ( event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE ) {
					 tv.setTextColor( HIGHLIGHTED_COLOR );
					 return true;
				}
				else if  ( event.getAction() == MotionEvent.ACTION_UP ) {
					// Only UP fires the click, as an empty message with what 0; UP, CANCEL and any
					// other action fall through to restore the normal colour and return false.
					h.sendEmptyMessage( 0 );
				}
				tv.setTextColor( NORMAL_COLOR ); 
				return false;
			}
			
			
		};
	}
	
	/**
	 * Reloads the history model from its store and redraws; historyMedlineDBLM is null until
	 * initialize has built it.
	 */
	public void refreshRecents() {
		historyMedlineDBLM.refreshFromDB();
		historyMedlineDBLM.notifyDataSetInvalidated();
	}
	

	
	public void refreshNotes() {
		if ( notesDBLM != null )
			notesDBLM.refresh();
	}
	
	public void refreshFragments() {
		headerView.refresh();
	}


	/**
	 * Strips every " - " from the filter title, so "Work - Tasks" shows as "WorkTasks".
	 * filterNotesB must be non-null, which is why both callers check it before calling.
	 */
	public void updateFilterButton( NoteFilter filter ) {
		String title = filter.getTitle().replaceAll( " - ", "" );
		filterNotesB.setText( title );
		filterNotesB.setBackgroundColor( NoteFilter.getFilterButtonColor( filter, activity ) );
	}
}
