package com.quanetix.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.SectionsIndexCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.notes.NotesActivity;

import java.util.HashMap;

// The tablet index panel of IndexAndRecActivity: shows the category's index (as IndexActivity does full-screen),
// the sections index of the current record, or the favorites/history/notes lists. In portrait it slides over
// the record, which is dimmed by recordBlack while the panel is open; in landscape it stays open beside it.
public class IndexPanel extends RelativeLayout {

	private UBActivity activity;
	private Category category;						// the category of the content (not of the sections index)
	private FavsAndHistoryView.ViewAllClickType type;
	private Handler indexItemHandler, journalItemHandler, favRecClickHandler, medlineClickHandler,
			unfavoriteHandler, deckItemHandler, updateActionBarHandler;
	private View.OnClickListener listener;
	private RelativeLayout recordBlack;

	private View contentView = null;				// IndexView, JournalsView, GraspDecksView or the favs/history layout
	private IndexView indexView = null;
	private GraspDecksView graspDecksView = null;
	private FavsAndHistoryFullView fahfv = null;
	private SectionsIndexView sectionsView = null;

	private boolean open;
	private boolean currentlyAnimating = false;

	private Handler updateSectionsIndexHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			updateSection((String) msg.obj);
			return false;
		}
	});

	public IndexPanel(Category category, UBActivity activity, Handler indexItemHandler, Handler journalItemHandler,
			Handler favRecClickHandler, Handler medlineClickHandler, Handler unfavoriteHandler, Handler deckItemHandler,
			FavsAndHistoryView.ViewAllClickType type, RelativeLayout recordBlack, Handler updateActionBarHandler,
			View.OnClickListener listener) {
		super(activity);
		this.category = category;
		this.activity = activity;
		this.indexItemHandler = indexItemHandler;
		this.journalItemHandler = journalItemHandler;
		this.favRecClickHandler = favRecClickHandler;
		this.medlineClickHandler = medlineClickHandler;
		this.unfavoriteHandler = unfavoriteHandler;
		this.deckItemHandler = deckItemHandler;
		this.type = type;
		this.updateActionBarHandler = updateActionBarHandler;
		this.listener = listener;

		// Landscape starts open; applyOpenState also forces this.
		open = UBActivity.isLandscape(activity);
		setRecordBlack(recordBlack);
	}

	// Shows the content for the category; a SectionsIndexCategory shows the sections index over it.
	// Returns true when the panel shows something new (the caller then re-adds it to its layout).
	public boolean setContent(Category category, FavsAndHistoryView.ViewAllClickType type, Handler updateRecordSection) {
		// A null category changes nothing.
		if (category == null) {
			return false;
		}
		// The sections index is rebuilt on every call and leaves category and contentView as they
		// are, so removeSectionsView can go back to the content.
		if (category instanceof SectionsIndexCategory) {
			SectionsIndexCategory sic = (SectionsIndexCategory) category;
			// The sections view gets the panel's content category when that is a ContentCategory,
			// otherwise the sections category itself.
			ContentCategory recCat = this.category instanceof ContentCategory ? (ContentCategory) this.category : sic;
			sectionsView = new SectionsIndexView(activity, sic.getAdapter(), updateRecordSection, recCat,
					updateSectionsIndexHandler);
			showView(sectionsView);
			return true;
		}
		// The same class, name and type keeps the current view; a null type matches any type. When
		// there is no contentView (web, drug interactions), it is rebuilt every time.
		if (contentView != null && isCurrentCategory(category) && (type == null || type == this.type)) {
			return false;
		}

		this.category = category;
		this.type = type;
		// Old view references are cleared so that updateDeck, updateNotes, canGoBack and so on
		// don't act on views that are no longer shown.
		indexView = null;
		graspDecksView = null;
		fahfv = null;
		sectionsView = null;

		// the same routing as IndexActivity; web and drug interaction categories have no index here
		if (category instanceof JournalCategory) {
			contentView = new JournalsView(activity, (JournalCategory) category, journalItemHandler, listener);
		}
		else if (category instanceof GraspCategory) {
			contentView = graspDecksView = new GraspDecksView(activity, (GraspCategory) category, getDeckItemHandler(), listener);
		}
		else if (category instanceof FavoritesCategory || category instanceof HistoryCategory || category instanceof NotesCategory) {
			contentView = createFavsAndHistoryView(category, type);
		}
		else if (category instanceof WebCategory || category instanceof DrugInteractionsCategory) {
			contentView = null;
		}
		else if (category instanceof ContentCategory) {
			contentView = indexView = new IndexView(activity, (ContentCategory) category, indexItemHandler, updateActionBarHandler);
		}
		else {
			contentView = null;
		}
		showView(contentView);
		return true;
	}

	private boolean isCurrentCategory(Category cat) {
		// A category with a null name never counts as current.
		return category != null && cat.getClass() == category.getClass() && cat.getName() != null
				&& cat.getName().equals(category.getName());
	}

	private View createFavsAndHistoryView(Category cat, FavsAndHistoryView.ViewAllClickType clickType) {
		// With no click type, the category decides it; anything other than history or notes opens
		// the favorites.
		if (clickType == null) {
			clickType = cat instanceof HistoryCategory ? FavsAndHistoryView.ViewAllClickType.history
					: cat instanceof NotesCategory ? FavsAndHistoryView.ViewAllClickType.notes
					: FavsAndHistoryView.ViewAllClickType.favorites;
		}
		HashMap<FavsAndHistoryView.CallbackType, Handler> handlers = new HashMap<FavsAndHistoryView.CallbackType, Handler>();
		handlers.put(FavsAndHistoryView.CallbackType.rec_click, favRecClickHandler);
		handlers.put(FavsAndHistoryView.CallbackType.medline_click, medlineClickHandler);
		handlers.put(FavsAndHistoryView.CallbackType.fav_popup_dialog, favPopupDialogHandler);

		// fahfv fills this layout, which becomes the panel's contentView.
		RelativeLayout rl = new RelativeLayout(activity);
		fahfv = new FavsAndHistoryFullView(activity, rl, handlers, clickType);
		// the handlers are looked up on each long click, so this one can refer to the view
		handlers.put(FavsAndHistoryView.CallbackType.notes_popup_dialog, NotesActivity.getNotesPopupDialogHandler(activity, fahfv, null));
		fahfv.initialize(activity, clickType);
		return rl;
	}

	// a long click on a favorite offers to remove it
	private Handler favPopupDialogHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			final Object favMedRec = msg.obj;
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			adb.setItems(new String[] { activity.getString(R.string.remove_favorite) }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Message m = new Message();
					m.obj = favMedRec;
					unfavoriteHandler.sendMessage(m);
					// runs after the activity has removed the favorite
					favPopupDialogHandler.post(new Runnable() {
						public void run() {
							initFAHFV();
						}
					});
				}
			});
			adb.create().show();
			return false;
		}
	});

	// the activity has no deck handler: a deck then opens the GraSP activity of the category
	private Handler getDeckItemHandler() {
		// Otherwise a deck click opens the GraSP activity of the panel's category.
		if (deckItemHandler != null) {
			return deckItemHandler;
		}
		return new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				UBActivity.openGraspActivity(activity, (GraspCategory) category, null, false);
				return false;
			}
		});
	}

	private void showView(View v) {
		// A null view leaves the panel empty.
		removeAllViews();
		if (v != null) {
			// addView throws if the view still has a parent, so it is detached first.
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
			addView(v, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	public void removeSectionsView() {
		if (sectionsView != null) {
			sectionsView = null;
			showView(contentView);
		}
	}

	public void updateSection(String sectionCode) {
		if (sectionsView != null && sectionCode != null) {
			sectionsView.updateView(sectionCode);
		}
	}

	public Category getCategory() {
		return category;
	}

	public IndexView getIndexView() {
		return indexView;
	}

	public EditText getJumpToET() {
		return indexView == null ? null : indexView.getCurJumpToEditText();
	}

	public boolean canGoBack() {
		// Back navigation only happens inside the index, and not while the sections index covers
		// it.
		return sectionsView == null && indexView != null && indexView.canGoBack();
	}

	public boolean goBack() {
		if (!canGoBack()) {
			return false;
		}
		indexView.goBack();
		return true;
	}

	public void notifyListModelChange() {
		if (indexView != null) {
			indexView.notifyListModelChange();
		}
	}

	// reloads the favorites/history/notes lists, if they are shown
	public void initFAHFV() {
		if (fahfv != null) {
			fahfv.initialize(activity, null);
		}
	}

	public void updateNotes() {
		if (fahfv != null) {
			fahfv.refreshNotes();
		}
	}

	public void updateDeck(int deckId) {
		if (graspDecksView != null) {
			graspDecksView.updateDeck(deckId);
		}
	}

	public boolean isOpen() {
		return open;
	}

	public boolean getCurrentlyAnimating() {
		return currentlyAnimating;
	}

	// open or close the panel; in landscape it stays open
	public void setOpen(boolean open, boolean animate) {
		// Closing is ignored in landscape.
		if (!open && UBActivity.isLandscape(activity)) {
			return;
		}
		// With no state change, the visibility is applied again anyway, which brings the panel and
		// the dimming in line after an orientation change.
		if (this.open == open) {
			applyOpenState();
			return;
		}
		this.open = open;
		// Cancels any running slide so its end listener doesn't apply a stale state.
		if (!animate) {
			clearAnimation();
			currentlyAnimating = false;
			applyOpenState();
			return;
		}
		Animation anim = AnimationUtils.loadAnimation(activity, open ? R.anim.sliderightin : R.anim.slideleftout);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				currentlyAnimating = false;
				applyOpenState();
			}
		});
		// The panel must be visible while either slide runs. The dimming appears when opening
		// starts and is only hidden at the end of closing, by applyOpenState.
		currentlyAnimating = true;
		setVisibility(View.VISIBLE);
		if (recordBlack != null && open) {
			recordBlack.setVisibility(View.VISIBLE);
		}
		startAnimation(anim);
	}

	private void applyOpenState() {
		boolean landscape = UBActivity.isLandscape(activity);
		// The panel can't be closed in landscape.
		if (landscape) {
			open = true;
		}
		setVisibility(open ? View.VISIBLE : View.GONE);
		if (recordBlack != null) {
			// The record is dimmed only in portrait while the panel is open.
			recordBlack.setVisibility(open && !landscape ? View.VISIBLE : View.GONE);
		}
	}

	// the dimming layer over the record: tapping it closes the panel
	public void setRecordBlack(RelativeLayout recordBlack) {
		this.recordBlack = recordBlack;
		if (recordBlack != null) {
			// Black at alpha 128 of 255, about half transparent.
			recordBlack.setBackgroundColor(Color.argb(128, 0, 0, 0));
			recordBlack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setOpen(false, true);
				}
			});
		}
		// The new layer takes the current open state at once.
		applyOpenState();
	}

	// called after the activity has laid itself out again (new orientation)
	public void configChanged(UBActivity activity) {
		// A configuration change may hand over a new activity instance; later dialogs and views
		// use this one.
		this.activity = activity;
		if (fahfv != null) {
			fahfv.onConfigChanged(activity);
		}
		if (contentView instanceof JournalsView) {
			((JournalsView) contentView).updateCatIconAndTitle(activity);
		}
	}

	public void changedConfiguration(Configuration newConfig) {
		// Turning to landscape opens the panel. Turning to portrait keeps the open flag, so a
		// panel left open in landscape stays open over the dimmed record.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			open = true;
		}
		// Any slide in progress is dropped and the state is applied at once.
		clearAnimation();
		currentlyAnimating = false;
		applyOpenState();
	}
}
