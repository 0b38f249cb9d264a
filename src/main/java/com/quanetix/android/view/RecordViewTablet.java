/*
 * Tablet variant of the record view that moves its long-lived views into a newly supplied layout.
 * The journal table-of-contents list and the record web view are each created only once. On later
 * calls they are detached from their old frames and added to the new ones. When the web view
 * already existed, the header widgets and buttons in the new layout take on the old widgets'
 * visibility, enabled state and click listeners. The fields are then repointed to the new widgets,
 * and notes and tag state are refreshed for the current record.
 */
package com.quanetix.android.view;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Journal;

public class RecordViewTablet extends RecordView
{
	/**
	 * Every handler is passed straight to the base class; no tablet-specific setup happens here.
	 */
	public RecordViewTablet(UBActivity activity, ViewGroup rvVG, Handler navigationHandler, Handler dataLoadedHandler,
			Handler updateActionBarHandler, Handler updateNotesHandler, Handler updateSectionsIndexHandler, Handler updateSectionsIndexNewRecord, Handler fulltextSearchHandler, Handler glimpseEnableHandler,
			Handler medlSearchHandler, Handler showGraspFormDialogHandler)
    {
        super(activity, rvVG, navigationHandler, dataLoadedHandler, updateActionBarHandler, updateNotesHandler, updateSectionsIndexHandler, updateSectionsIndexNewRecord, fulltextSearchHandler, glimpseEnableHandler, medlSearchHandler, showGraspFormDialogHandler);
    }

    @Override
	public void setNewRecordViewGroup(ViewGroup rvVG) {
		recordViewVG = rvVG;
		// The list must leave its old frame first, because an Android view can have only one
		// parent and it is added to the new frame below.
		if (journalTOCViewFL != null)
			journalTOCViewFL.removeAllViews();
		journalTOCViewFL = (FrameLayout) rvVG.findViewById(R.id.journal_toc_lv_fl);
		journalTOCViewFL.removeAllViews();
		if (journalTOCView == null)
			journalTOCView = new JournalTOCView(activity);
		journalTOCViewFL.addView(journalTOCView.getListView(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// make sure previous views are gone.
		if (wvFL != null)
			wvFL.removeAllViews();
		wvFL = (FrameLayout) rvVG.findViewById(R.id.record_wv_fl);
		// Records whether the web view predates this call; only a reused view has old widgets
		// whose state must be carried over.
		final boolean wvAlreadyCreated;
		if (wv == null) {
			wv = new WebView(activity);
			setUpWVAndButtons();
			wvAlreadyCreated = false;
		} else
			wvAlreadyCreated = true;

		wvFL.addView(wv);

		if (wvAlreadyCreated) {
			// With a record loaded, a Journal shows the table-of-contents frame, and any other
			// record shows the web view frame.
			if (r != null) {
				if (r instanceof Journal)
					journalTOCViewFL.setVisibility(View.VISIBLE);
				else
					wvFL.setVisibility(View.VISIBLE);
			}

			LinearLayout buttonsLL = (LinearLayout) rvVG.findViewById(R.id.buttons_ll);
			if (buttonsLL != null)
				buttonsLL.setVisibility(View.VISIBLE);
			TextView newCatTV =  (TextView) rvVG.findViewById(R.id.category_tv);
            ImageView newCatImage = (ImageView) rvVG.findViewById(R.id.category_iv);
			RelativeLayout newRecTitleRL = (RelativeLayout) rvVG.findViewById(R.id.record_title_rl);
			TextView newRecTV = (TextView) rvVG.findViewById(R.id.record_title_tv);
			LinearLayout newBottomRecButtonsLL = (LinearLayout) rvVG
					.findViewById(R.id.rec_buttons_ll);
			Button newFavB = (Button) rvVG.findViewById(R.id.favorite_b);
			Button newSectionsB = (Button) rvVG.findViewById(R.id.sections_b);
			Button newNotesB = (Button) rvVG.findViewById(R.id.notes_b);
			Button newFindInPageB = (Button) rvVG.findViewById(R.id.find_in_page_b);
			Button newGraspInPageB = (Button) rvVG.findViewById(R.id.grasp_in_page_b);
			Button newCrosslinksB = (Button) rvVG.findViewById(R.id.crosslinks_b);
			Button newCalculatorsB = (Button) rvVG.findViewById(R.id.calculators_b);
			Button newTagB = (Button) rvVG.findViewById(R.id.tag_b);
			Button newIndexB = (Button) rvVG.findViewById(R.id.index_b);
			// copy state from the previous views
			if (newCatTV != null)
				cloneTextView(newCatTV, catTV);
			if (newRecTitleRL != null)
				cloneLayout(newRecTitleRL, recordTitleRL);
			if (newRecTV != null)
				cloneTextView(newRecTV, recordTV);
			if (newBottomRecButtonsLL != null)
				cloneLayout(newBottomRecButtonsLL, bottomRecButtonsLL);
			// cloneButton ignores null buttons itself, so these calls need no null check, unlike
			// the text and layout copies above.
			cloneButton(newNotesB, notesB, notesOCL);
			cloneButton(newFindInPageB, findInPageB, findInPageOCL);
			cloneButton(newGraspInPageB, graspInPageB, graspInPageOCL);
			cloneButton(newCrosslinksB, crosslinksB, crosslinksOCL);
			cloneButton(newCalculatorsB, calculatorsB, calculatorOCL);
			cloneButton(newFavB, favB, favoritesOCL);
			cloneButton(newSectionsB, sectionsB, sectionsOCL);
			cloneButton(newTagB, tagB, tagOCL);
			// The index button is always hidden in this layout and is not null-checked, so the
			// layout is expected to contain index_b.
			newIndexB.setVisibility(View.GONE);
			// Fields are repointed only after cloning, because the clone calls read state from the
			// old widgets still held in these fields.
			catTV = newCatTV;
			recordTitleRL = newRecTitleRL;
			recordTV = newRecTV;
			bottomRecButtonsLL = newBottomRecButtonsLL;
			favB = newFavB;
			sectionsB = newSectionsB;
			notesB = newNotesB;
			findInPageB = newFindInPageB;
			graspInPageB = newGraspInPageB;
			crosslinksB = newCrosslinksB;
			calculatorsB = newCalculatorsB;
			tagB = newTagB;

			// Notes, and for index records the tag and favorite buttons, are refreshed against the
			// new widgets just assigned.
			if (r != null) {
				updateNotes();
				if (r instanceof IndexRecord){
					updateTagB(activity, (IndexRecord) r, favoritesModel, tagB, favB);
				}
			}
		}
	}

	/**
	 * Copies visibility and enabled state and sets the given listener; returns without change if
	 * either button is null.
	 */
	private void cloneButton(Button newB, Button oldB, View.OnClickListener ocl) {
		if (newB == null || oldB == null)
			return;
		newB.setVisibility(oldB.getVisibility());
		newB.setEnabled(oldB.isEnabled());
		newB.setOnClickListener(ocl);
	}

	private void cloneLayout(ViewGroup newG, ViewGroup oldG) {
		newG.setVisibility(oldG.getVisibility());
	}

	private void cloneTextView(TextView newTV, TextView oldTV) {
		newTV.setVisibility(oldTV.getVisibility());
		// A TopTitleView takes its title through setTitle, so the old text is cast to String for
		// it.
		if (newTV instanceof TopTitleView)
			((TopTitleView) newTV).setTitle((String) oldTV.getText());
		else
			newTV.setText(oldTV.getText());
	}

}
