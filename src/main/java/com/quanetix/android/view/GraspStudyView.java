/*
 * Runs a flashcard study screen for one deck. setNewRecordViewGroup inflates the card and the
 * button bar, sizes them from the screen metrics, and puts them into containers found in the
 * supplied view group. setDeck shows the deck header and the first card. updateCard drives the
 * question side, the answer side and the step to the next card, asking CardBox which card to show.
 * loadCardData builds the question HTML and starts a background thread (run) that prepares the
 * answer and notes. For link answers, updateCard blocks on this object's monitor until run sets
 * setAnswerHTML and calls notify, so loadCardData must run before the answer side is shown.
 */
package com.quanetix.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.CardBox;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.flashcards.Models.FlashCard;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.FlashCardAnimation;

import java.util.HashMap;

/*
 * Shows the flashcards of a Grasp deck for studying: the question side, the answer side
 * (turned over by button or double tap) and the right/wrong buttons (or a fling left/right)
 * that move on to the next card.
 */
public class GraspStudyView implements GestureDetector.OnGestureListener, Runnable {
    /**
     * Layout sizes as percentages. Portrait example at 1080x1920: the card is 1080*94/100=1015 px
     * wide and 1920*60/100=1152 px high, and the buttons are 1015*80/100=812 px wide.
     */
    private static final int BUTTONS_LENGTH_PERCENT_LAND = 90;
	private static final int BUTTONS_LENGTH_PERCENT_PORT = 80;
	private static final int CARD_HEIGHT_PERCENT_LAND = 70;
	private static final int CARD_HEIGHT_PERCENT_PORT = 60;
	private static final int CARD_LEFT_MARGIN_PERCENT = 3;
	private static final int CARD_TOP_MARGIN_PERCENT = 7;
	private static final int CARD_WIDTH_PERCENT_LAND = 80;
	private static final int CARD_WIDTH_PERCENT_PORT = 94;
	private static final int TABLET_BUTTONS_WIDTH_PERCENT = 60;
	private static final int TABLET_CARD_HEIGHT_PERCENT = 55;
	private static final int TABLET_CARD_TOP_MARGIN_PERCENT = 65;
	private static final int TABLET_CARD_TOP_MARGIN_PERCENT_LAND = 10;
	private static final int TABLET_CARD_WIDTH_PERCENT = 45;
	/**
	 * Category code passed to Statistics.incrementRecCount each time updateCard finishes without
	 * an early return.
	 */
	private static final int GRASP_STAT_CAT_CODE = 583;
	
	public static enum BundleKey {
        WEB_LINK,
        INTERNAL_WEB_LINK,
        MAILTO,
        PHONE,
        IMAGE_LINK_INFO,
        MEDIA_URL,
        SEARCH_LINK;
    }
	
	/**
	 * Receives records forwarded from links in the answer web view, and navigation callbacks from
	 * RecordViewClient.
	 */
	private Handler navigationHandler;
	/**
	 * May be null. When set, it gets a message whose arg1 is the deck id after each new card, so
	 * another view can refresh its progress.
	 */
	private Handler progChangedHandler;
	
	/**
	 * Root view group holding every looked-up view; setNewRecordViewGroup replaces it.
	 */
	private ViewGroup vg;
	
	/**
	 * Visible while cards are being studied; hidden in favour of doneStudyingLL once CardBox
	 * reports the last card.
	 */
	private RelativeLayout deckStudyViewRL = null;
	private RelativeLayout studyButtonsContainerRL = null;
	private RelativeLayout studyButtonsRL = null;
	/**
	 * fcContainerRL and studyButtonsContainerRL come from vg, but fcRL and studyButtonsRL are
	 * inflated here and added into them, so they can be moved to new containers.
	 */
	private RelativeLayout fcContainerRL = null;
	private RelativeLayout fcRL = null;
	private LinearLayout doneStudyingLL = null;

	private Deck d = null;
	private FlashCard curFlashCard = null;
	private String questionHTML = "";
	private String answerHTML = "";
	/**
	 * Stays -1 until a link answer has been processed in run, then keeps the last processed
	 * record's id; updateCard passes it to Statistics.
	 */
	private int answerRecId = -1;
	private Record answerRec = null;
	private String answerRecTitle = "";
	/**
	 * Null unless the last link answer resolved to a record; updateCard then hides the answer's
	 * category header. The getAnswerRecCat* getters read it without a check.
	 */
	private ContentCategory answerCat = null;
	/**
	 * Notes HTML for the current card, or null; set by run and read by addBottomSpace and
	 * updateCard.
	 */
	private String notes = null;
	/**
	 * Handshake flag between threads: loadCardData clears it, run sets it (for link answers only)
	 * under the monitor, and updateCard waits on it.
	 */
	private boolean setAnswerHTML = false;
		
	private UBActivity activity;
	private GraspCategory cat;
	private CardBox cb;
	private GestureDetector gd;
	
	private TextView catTV = null;
	private RelativeLayout deckTitleRL = null;
	private TextView deckTV = null;
	private TextView deckProgressTV = null;
	
	private ImageButton wrongIB = null;
	private ImageButton turnOverIB = null;
	private ImageButton rightIB = null;
	private Button resetB = null;
	/**
	 * Also the signal for postLoadHandler: a non-null value means a rotation is still owed, and it
	 * is cleared once done.
	 */
	private String urlForLaterLoading = null;  //Used if the answer is a linked page - so we wait for the new html load before rotating
	
	/**
	 * Records a wrong answer. When the card exists, the card slides left by its own width while
	 * fading over 300 ms, and only when that ends does the next card load, so the new card never
	 * replaces the old one mid-slide. A red gradient flashes at the same time.
	 */
	private View.OnClickListener wrongOCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (vg != null && fcRL != null) {
				AnimationSet set = new AnimationSet(true);
				
				Animation animationFade = new AlphaAnimation(1.0f, 0.0f);
				animationFade.setDuration(300);
				set.addAnimation(animationFade);
				
				Animation animation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
	                    Animation.RELATIVE_TO_SELF, -1.0f,
	                    Animation.RELATIVE_TO_SELF, 0.0f,
	                    Animation.RELATIVE_TO_SELF, 0.0f);

				animation.setDuration(300);
				set.addAnimation(animation);

				set.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						// newCard=true with gotItRight=false tells CardBox the previous card was
						// missed.
						updateCard(false, false, true);							
					}

					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationStart(Animation animation) {}
				});
				
				fcRL.startAnimation(set);
				
				//Show the red gradient (fade out after .3 seconds)
				final View redV = vg.findViewById(R.id.grasp_wrong_gradient_v);
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(300);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						redV.setVisibility(View.VISIBLE);
					}
					
					public void onAnimationRepeat(Animation animation) {}
					
					public void onAnimationEnd(Animation animation) {
						redV.setVisibility(View.GONE);					
					}
				});
				
				redV.startAnimation(anim);
			}
			else {
				updateCard(false, false, true);
			}
		}
	};
	/**
	 * Mirror of wrongOCL: the card slides right, a green gradient flashes, and the card is
	 * recorded as right.
	 */
	private View.OnClickListener rightOCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (vg != null && fcRL != null) {
				AnimationSet set = new AnimationSet(true);
				
				Animation animationFade = new AlphaAnimation(1.0f, 0.0f);
				animationFade.setDuration(300);
				set.addAnimation(animationFade);
				
				Animation animation = new TranslateAnimation(
	                    Animation.RELATIVE_TO_SELF, 0.0f,
	                    Animation.RELATIVE_TO_SELF, 1.0f,
	                    Animation.RELATIVE_TO_SELF, 0.0f,
	                    Animation.RELATIVE_TO_SELF, 0.0f);
				animation.setDuration(300);
				set.addAnimation(animation);
	
				set.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						updateCard(false, true, true);							
					}
	
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationStart(Animation animation) {}
				});
				
				fcRL.startAnimation(set);
				
				//Show the green gradient (fade out after .3 seconds)
				final View greenV = vg.findViewById(R.id.grasp_right_gradient_v);
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(300);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						greenV.setVisibility(View.VISIBLE);
					}
					
					public void onAnimationRepeat(Animation animation) {}
					
					public void onAnimationEnd(Animation animation) {
						greenV.setVisibility(View.GONE);					
					}
				});
				
				greenV.startAnimation(anim);
			}
			else {
				updateCard(false, true, true);
			}
		}
	};

	/**
	 * Attached to the turn-over button while the question is showing; flips to the answer.
	 */
	private final View.OnClickListener turnToAnswerOCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updateCard(true, false, false);
		}
	};
	
	/**
	 * Attached while the answer is showing; with newCard=false updateCard rotates back to the
	 * question instead of fetching a card.
	 */
	private final View.OnClickListener turnToQuestionOCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updateCard(false, false, false);
		}
	};
	
	/**
	 * Tracks whichever turn-over listener is current, so setNewRecordViewGroup can reattach it to
	 * a freshly found button after a layout swap.
	 */
	private View.OnClickListener currentTurnOverOCL = turnToAnswerOCL;
	
	/**
	 * Shown on the done-studying screen. It resets the deck's box in CardBox and then presents a
	 * new card. Needs d to be set.
	 */
	private final View.OnClickListener resetOCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CardBox cb = CardBox.getInstance(activity);
			cb.resetCardbox(d.getId());
			updateCard(false, false, true);
		}
	};

	/**
	 * The gesture detector reports to this object (onFling and the double-tap listeners set in
	 * updateCard). The turn-over button gets no listener until updateCard first runs.
	 */
	public GraspStudyView(UBActivity activity, GraspCategory cat, ViewGroup vg, Handler navigationHandler, Handler progChangedHandler) {
		this.activity = activity;
		this.cat = cat;
		this.navigationHandler = navigationHandler;
		this.progChangedHandler = progChangedHandler;
		gd = new GestureDetector(activity, this);
		setNewRecordViewGroup(vg, RecordView.getLayoutConfig(activity));
	}

	/**
	 * On the first call (fcRL null) it looks up every view and inflates the card and buttons. On
	 * later calls it moves the card and a freshly inflated button bar into the new containers. It
	 * then copies visibility, text, enabled state and listeners from the old views to their
	 * counterparts in newVg, and replaces the fields. The tablet layout wins over any orientation.
	 */
	public void setNewRecordViewGroup(ViewGroup newVg, RecordView.LayoutConfig lc) {
		this.vg = newVg;
		 
		int layoutId;
		if (UBActivity.getTabMode()) layoutId = R.layout.grasp_study_buttons_rl_tab;
		else if (lc == RecordView.LayoutConfig.non_tablet_land) layoutId = R.layout.grasp_study_buttons_rl_land;
		else layoutId = R.layout.grasp_study_buttons_rl;
		
		boolean swapViews = false;	//when we switch from port-->landscape, we have to really change everything including RLs, LLs etc
		if (fcRL == null) {
			//Create views
			deckStudyViewRL = (RelativeLayout) vg.findViewById(R.id.deck_study_view_rl);
			studyButtonsRL = (RelativeLayout) activity.getLayoutInflater().inflate(layoutId, null);
			studyButtonsContainerRL = (RelativeLayout) vg.findViewById(R.id.grasp_study_buttons_container_rl);
			fcContainerRL = (RelativeLayout) vg.findViewById(R.id.flashcard_container_rl);
			fcRL = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.grasp_flashcard_rl, null);
			doneStudyingLL = (LinearLayout) vg.findViewById(R.id.grasp_done_studying_ll);
			catTV = (TextView) vg.findViewById(R.id.category_tv);
			deckTitleRL = (RelativeLayout) vg.findViewById(R.id.deck_title_rl);
			deckTV = (TextView) vg.findViewById(R.id.deck_title_tv);
			deckProgressTV = (TextView) vg.findViewById(R.id.deck_progress_tv);

			//buttons
			wrongIB = (ImageButton) studyButtonsRL.findViewById(R.id.grasp_got_it_wrong_b);
			wrongIB.setOnClickListener(wrongOCL);
			
			// No listener yet; updateCard sets either turnToAnswerOCL or turnToQuestionOCL.
			turnOverIB= (ImageButton) studyButtonsRL.findViewById(R.id.grasp_rotate_b);
			
			rightIB = (ImageButton) studyButtonsRL.findViewById(R.id.grasp_got_it_right_b);
			rightIB.setOnClickListener(rightOCL);
			
			resetB = (Button) doneStudyingLL.findViewById(R.id.reset_b);
			resetB.setOnClickListener(resetOCL);
			
			swapViews = false;
		}
		else {
			//remove the old card and buttons and rebuild in the new containers
			studyButtonsContainerRL.removeAllViews();
			studyButtonsContainerRL = (RelativeLayout) vg.findViewById(R.id.grasp_study_buttons_container_rl);
			fcContainerRL.removeAllViews();
			fcContainerRL = (RelativeLayout) vg.findViewById(R.id.flashcard_container_rl);

			//buttons
			studyButtonsRL = (RelativeLayout) activity.getLayoutInflater().inflate(layoutId, null);
    	
			swapViews = true;
		}

		// Tablet sizing uses the widest and narrowest sides, so it gives the same card in both
		// orientations. The phone branches use width and height as they stand.
		DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
		int dmWidest = Math.max(dm.widthPixels, dm.heightPixels);
		int dmNarrowest = Math.min(dm.widthPixels, dm.heightPixels);
		
		RelativeLayout.LayoutParams cardRLP = null;
		RelativeLayout.LayoutParams buttonRLP = null;
		
		// Example at 2560x1600: card 2560*45/100=1152 by 1600*55/100=880, buttons 1152*60/100=691
		// wide. The top margin is 880*10/100=88 in landscape or 880*65/100=572 otherwise, and the
		// buttons sit directly under the card.
		if (UBActivity.getTabMode()) {
			int cardWidth = dmWidest * TABLET_CARD_WIDTH_PERCENT/100;
			int cardHeight = dmNarrowest * TABLET_CARD_HEIGHT_PERCENT/100;
			int buttonWidth = cardWidth * TABLET_BUTTONS_WIDTH_PERCENT/100;
			
			//card
			cardRLP = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
			cardRLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			if (lc == RecordView.LayoutConfig.tablet_land) cardRLP.topMargin = cardHeight * TABLET_CARD_TOP_MARGIN_PERCENT_LAND/100;
			else cardRLP.topMargin = cardHeight * TABLET_CARD_TOP_MARGIN_PERCENT/100;
					
			//buttons
			buttonRLP = new RelativeLayout.LayoutParams(buttonWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonRLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			buttonRLP.topMargin = cardRLP.topMargin + cardHeight;
		}
		else if (lc == RecordView.LayoutConfig.non_tablet_land) {
			int cardWidth = dm.widthPixels * CARD_WIDTH_PERCENT_LAND/100;
			int cardHeight = dm.heightPixels * CARD_HEIGHT_PERCENT_LAND/100;
			int buttonHeight = cardHeight * BUTTONS_LENGTH_PERCENT_LAND/100;
			
			//card
			cardRLP = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
			cardRLP.leftMargin = dm.widthPixels * CARD_LEFT_MARGIN_PERCENT / 100;
			cardRLP.addRule(RelativeLayout.CENTER_VERTICAL);

			//buttons to the right of the card
			buttonRLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
			buttonRLP.addRule(RelativeLayout.CENTER_VERTICAL);
			buttonRLP.leftMargin = cardRLP.leftMargin + cardWidth;
		}
		else {
			int cardWidth = dm.widthPixels * CARD_WIDTH_PERCENT_PORT/100;
			int cardHeight = dm.heightPixels * CARD_HEIGHT_PERCENT_PORT/100;
			int buttonWidth = cardWidth * BUTTONS_LENGTH_PERCENT_PORT/100;
			
			//card
			cardRLP = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
			cardRLP.topMargin = dm.heightPixels * CARD_TOP_MARGIN_PERCENT / 100;
			cardRLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			//buttons
			buttonRLP = new RelativeLayout.LayoutParams(buttonWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonRLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			buttonRLP.topMargin = cardRLP.topMargin + cardHeight;
					
		}
		
		// Must come before the lookups below: the new buttons are only reachable through
		// vg.findViewById once studyButtonsRL sits inside a container of vg.
		studyButtonsContainerRL.addView(studyButtonsRL, buttonRLP);
		fcContainerRL.addView(fcRL, cardRLP);
		
		if (swapViews) {
			//now rebuild all our cached info
			RelativeLayout deckStudyViewRLNew = (RelativeLayout) vg.findViewById(R.id.deck_study_view_rl);
			RelativeLayout studyButtonsContainerRLNew = (RelativeLayout) vg.findViewById(R.id.grasp_study_buttons_container_rl);
			RelativeLayout fcContainerRLNew = (RelativeLayout) vg.findViewById(R.id.flashcard_container_rl);
			LinearLayout doneStudyingLLNew = (LinearLayout) vg.findViewById(R.id.grasp_done_studying_ll);
			TextView catTVNew = (TextView) vg.findViewById(R.id.category_tv);
			RelativeLayout deckTitleRLNew = (RelativeLayout) vg.findViewById(R.id.deck_title_rl);
			TextView deckTVNew = (TextView) vg.findViewById(R.id.deck_title_tv);
			TextView deckProgressTVNew = (TextView) vg.findViewById(R.id.deck_progress_tv);

			//buttons
			ImageButton wrongIBNew = (ImageButton) vg.findViewById(R.id.grasp_got_it_wrong_b);
			ImageButton turnOverIBNew = (ImageButton) vg.findViewById(R.id.grasp_rotate_b);
			ImageButton rightIBNew = (ImageButton) vg.findViewById(R.id.grasp_got_it_right_b);
			Button resetBNew = (Button) vg.findViewById(R.id.reset_b);

			cloneLayout(deckStudyViewRLNew, deckStudyViewRL);
			cloneLayout(studyButtonsContainerRLNew, studyButtonsContainerRL);
			cloneLayout(fcContainerRLNew, fcContainerRL);
			cloneLayout(doneStudyingLLNew, doneStudyingLL);
			// The category title can be absent from a layout, so it is null-checked here and in
			// setUpRecordHeader.
			if (catTVNew != null) cloneTextView(catTVNew, catTV);
			cloneTextView(deckTVNew, deckTV);
			cloneTextView(deckProgressTVNew, deckProgressTV);

			//buttons
			cloneImageButton(wrongIBNew, wrongIB, wrongOCL);
			cloneImageButton(turnOverIBNew, turnOverIB, currentTurnOverOCL);
			cloneImageButton(rightIBNew, rightIB, rightOCL);
			cloneButton(resetBNew, resetB, resetOCL);

			deckStudyViewRL = deckStudyViewRLNew;
			
			studyButtonsContainerRL = studyButtonsContainerRLNew;
			fcContainerRL = fcContainerRLNew;
			
			doneStudyingLL = doneStudyingLLNew;
			catTV = catTVNew;
			deckTitleRL = deckTitleRLNew;
			deckTV = deckTVNew;
			deckProgressTV = deckProgressTVNew;

			wrongIB = wrongIBNew;
			turnOverIB = turnOverIBNew;
			rightIB = rightIBNew;
			resetB =  resetBNew;
		}
	}
	
	/**
	 * Copies only the click listener, not visibility or enabled state.
	 */
	private void cloneButton(Button newB, Button oldB,
			View.OnClickListener ocl) {
		newB.setOnClickListener(ocl);
	}

	private void cloneImageButton(ImageButton newIB, ImageButton oldIB, View.OnClickListener ocl) {
		newIB.setVisibility(oldIB.getVisibility());
		newIB.setEnabled(oldIB.isEnabled());
		newIB.setOnClickListener(ocl);		
	}

	private void cloneLayout(ViewGroup newLayout, ViewGroup oldLayout) {
		newLayout.setVisibility(oldLayout.getVisibility());
	}

	/**
	 * TopTitleView takes its text through setTitle, with the old text cast to String; other text
	 * views get the text set directly.
	 */
	private void cloneTextView(TextView newTV, TextView oldTV) {
		newTV.setVisibility(oldTV.getVisibility());
		if (newTV instanceof TopTitleView) {
			((TopTitleView) newTV).setTitle((String) oldTV.getText());
		}
		else {
			newTV.setText(oldTV.getText());
		}
	}

	/**
	 * The header is set up first even for a null deck, which hides it. A deck with zero cards
	 * shows an alert and returns before cb is set or any card is shown.
	 */
	public void setDeck(Deck d) {
		this.d = d;
		setUpRecordHeader();
		
		if (this.d != null) {
			//If there are no flashcards in the deck alert user
			if (this.d.getNumFlashCards() == 0) {
				AlertDialog.Builder adb = new AlertDialog.Builder(activity);
				adb.setTitle(R.string.notice);
				adb.setMessage(R.string.no_cards_message);
					adb.setNeutralButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				adb.create().show();
				return;
			}
			
			cb = CardBox.getInstance(activity);
					
			deckStudyViewRL.setVisibility(View.VISIBLE);
			updateCard(false, false, true);
		}

	}
	
	/**
	 * Presents the next card without recording a result for the current one.
	 */
	public void showNewCard() {
		updateCard(false, false, true);
	}
	
	/**
	 * Three modes: answerSide flips to the answer; answerSide=false with newCard=false rotates
	 * back to the question; newCard asks CardBox for the next card and shows its question. Early
	 * returns (no current card, a null card from CardBox, the last card) skip the analytics and
	 * statistics at the end.
	 */
	private void updateCard(boolean answerSide, boolean gotItRight, boolean newCard) {
		if (answerSide) {
			if (curFlashCard == null) return;		
			//swap out the op to turn back to questionside
			currentTurnOverOCL = turnToQuestionOCL;
			turnOverIB.setOnClickListener(currentTurnOverOCL);
		
			//have double tapping flip it...
			gd.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					updateCard(false, false, false);
					return false;
				}

				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return false;
				}
			});

			
			WebView wv = (WebView) fcRL.findViewById(R.id.flash_card_answer_web_view);
			// Touches are fed to the gesture detector for flings and double taps. Returning false
			// lets the web view still scroll and handle links.
			wv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gd.onTouchEvent(event);
					return false;
				}
			});

			wv.setBackgroundColor(Color.argb(0,0,0,0));  //transparent

			boolean isLink = false;
			if (curFlashCard.getAnswer().getType().equals("application/ub-link")) {
				isLink = true;
			}
			
			if (isLink) {
				try {
					// Runs on the UI thread and blocks until run has finished the answer record.
					// wait releases the monitor so run can enter its synchronized blocks, and the
					// loop re-checks the flag after each wake-up.
					synchronized (this) {
						//wait for the answer record to be processed in run()
						while (!setAnswerHTML) wait();
						
						RelativeLayout answerCatRL = (RelativeLayout) fcRL.findViewById(R.id.record_title_rl);
						if (answerCat != null) {
							answerCatRL.setVisibility(View.VISIBLE);
							TopTitleView catTitleTTV = (TopTitleView) answerCatRL.findViewById(R.id.record_title_tv);
							catTitleTTV.setTitle(answerRecTitle);
							
							ImageView catIconIV = (ImageView) answerCatRL.findViewById(R.id.flashcard_category_iv);
							CatImageCache.getCatImageCache().getCatIcon(activity, answerCat, catIconIV, false);
						}
						else {
							answerCatRL.setVisibility(View.GONE);
						}

						// The record URL plus a section hash serves as the base URL. Keeping it
						// also marks that postLoadHandler still owes a rotation and an anchor
						// jump.
						urlForLaterLoading = RecordUrl.appendSectionHash(this.curFlashCard.getAnswer().getDataString(), answerHTML, -1);
						wv.loadDataWithBaseURL(urlForLaterLoading, answerHTML, "text/html", "utf-8", "");
					}
				} catch (Exception e) {
					Log.e("ub", e.toString());
				}
			}
			else {
				// Non-link answers load the answer's data string directly, with a base URL built
				// from the answer id.
				wv.loadDataWithBaseURL("ap:answer" + this.curFlashCard.getAnswerId(), this.curFlashCard.getAnswer().getDataString(), "text/html", "utf-8", "");
			}	

			//notes
			FrameLayout notesFL = (FrameLayout) fcRL.findViewById(R.id.flash_card_notes_layout);
			// The notes come from run, which has already wrapped them in html tags.
			notesFL.setVisibility((notes != null? View.VISIBLE : View.GONE));
	
			if (notes != null) {
				WebView notesWV = (WebView) fcRL.findViewById(R.id.flash_card_notes_web_view);
				notesWV.loadDataWithBaseURL("app:notes", notes, "text/html", "utf-8", "");
				notesWV.setBackgroundColor(0);	// set the background to transparent
			}
			
			//catch something in the answer webview
			HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
			// Re-wraps the record in a new Message, so the navigation handler receives it as
			// msg.obj.
			handlers.put(RecordViewClient.CallbackType.new_rec, new Handler (new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					//forward it up the chain to whoever is listening ...
					Record newRec = (Record) msg.obj;
				
					Message subsequentMessage = new Message();
					subsequentMessage.obj = newRec;
					navigationHandler.sendMessage(subsequentMessage);

					return false;
				}
			}));
			
			//navigation goes straight to the navigation handler
			handlers.put(RecordViewClient.CallbackType.navigation, navigationHandler);
			
			// Rotates to the answer, then jumps to the anchor. For "rec#sec2", split gives
			// ["rec","sec2"] and the anchor is "sec2". For "rec#", split drops the trailing empty
			// string, the length is 1, and no jump is made.
			final Handler postLoadHandler = new Handler(new Handler.Callback() {
				//Rotate to the loaded answer page, then jump to its anchor
				public boolean handleMessage(Message msg) {
					if (urlForLaterLoading != null) {
						RelativeLayout back = (RelativeLayout) fcRL.findViewById(R.id.flash_card_answer_layout);
						RelativeLayout front = (RelativeLayout) fcRL.findViewById(R.id.flash_card_question_layout);
	
						applyRotation(front, back);	
		
						WebView wv = (WebView) fcRL.findViewById(R.id.flash_card_answer_web_view);
						
						String hash = null;
						if (urlForLaterLoading.contains("#")) {
							String [] linkArr = urlForLaterLoading.split("#");
							if (linkArr.length > 1) hash = linkArr[1];
						}
						if (hash != null) RecordView.jumpToAnchorWithJS(hash, wv);
	
						// Cleared so a later loading_finished, such as after following a link
						// inside the answer, does not rotate the card again.
						urlForLaterLoading = null;
					}
					
					return false;
				}
			});
			
			//rotate once the answer has finished loading
			handlers.put(RecordViewClient.CallbackType.loading_finished, new Handler (new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (curFlashCard.getAnswer().getType().equals("application/ub-link")) {
						//pause a bit before jumping to the anchor with JS
						postLoadHandler.sendMessageDelayed(new Message(), 400);
					}
					else {
						RelativeLayout back = (RelativeLayout) fcRL.findViewById(R.id.flash_card_answer_layout);
						RelativeLayout front = (RelativeLayout) fcRL.findViewById(R.id.flash_card_question_layout);

						applyRotation(front, back);
					}
					return false;
				}
			}));
	
			// A new client is built each time the answer side is shown, bound to the handlers
			// above.
			RecordViewClient rvc = new RecordViewClient(activity, handlers);
			wv.setWebViewClient(rvc);
		}
		else {
			//Setup answer button/click behaviors
			currentTurnOverOCL = turnToAnswerOCL;
			turnOverIB.setOnClickListener(currentTurnOverOCL);
		
			gd.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					updateCard(true, false, false);
					return false;
				}

				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return false;
				}
			});
	
			if (newCard) {
				// Zero means no previous card; otherwise CardBox gets the last card id together
				// with the result.
				int lastCardId = 0;
				if (curFlashCard != null) lastCardId = curFlashCard.getId();
				// A null card leaves the previous card and all views unchanged.
				curFlashCard = cb.presentCard(d, lastCardId, gotItRight);
				if (curFlashCard == null) {
					return;		//an error w/ this card occurred
				}
				
				//Set Progress(%)
				String prog = d.getProgressString();
				// Refreshed from the deck after CardBox has recorded the result, so it already
				// counts the previous answer.
				deckProgressTV.setText("(" + prog + "%)");
				
				//post to main category view to refresh their Progress(%)
				if (progChangedHandler != null) {
					Message msg = new Message();
					msg.arg1 = d.getId();
					progChangedHandler.sendMessage(msg);
				}
				
				// The card CardBox marks as last is not shown; the done-studying view with the
				// reset button replaces the study view.
				if (curFlashCard.isLastCard()) {
					deckStudyViewRL.setVisibility(View.GONE);
					doneStudyingLL.setVisibility(View.VISIBLE);
					return;
				}
				
				//Setup question view
				deckStudyViewRL.setVisibility(View.VISIBLE);
				doneStudyingLL.setVisibility(View.GONE);
	
				// Must precede the question load: it fills questionHTML for link questions and
				// starts the thread that prepares the answer.
				loadCardData();

				WebView wv = (WebView) fcRL.findViewById(R.id.flash_card_question_web_view);
	
				boolean hasLink = false;
				// 1 for image/jpeg, 2 for text/html, 3 for text/plain, otherwise 4. Each case
				// loads the question's data string the same way; only link questions use the built
				// questionHTML.
				int qType = curFlashCard.getQuestion().getType().equals("image/jpeg") ? 1 : curFlashCard.getQuestion().getType().equals("text/html") ? 2 : curFlashCard.getQuestion().getType().equals("text/plain") ? 3 : 4 ;
				if (curFlashCard.getQuestion().getType().equals("application/ub-link")) {
					hasLink = true;
				}
				
				if (hasLink) {
					wv.loadDataWithBaseURL("ap:question", questionHTML, "text/html", "utf-8", "");						
				} else {
                    switch (qType){
						case 1: // image/jpeg
							wv.loadDataWithBaseURL("ap:question", curFlashCard.getQuestion().getDataString(), "text/html", "utf-8", "");
							break;
                        case 2: // text/html
							wv.loadDataWithBaseURL("ap:question", curFlashCard.getQuestion().getDataString(), "text/html", "utf-8", "");
							break;
                        case 3: // text/plain
							wv.loadDataWithBaseURL("ap:question", curFlashCard.getQuestion().getDataString(), "text/html", "utf-8", "");
							break;
                        default:
                            wv.loadDataWithBaseURL("ap:question", curFlashCard.getQuestion().getDataString(), "text/html", "utf-8", "");
                            break;
					}
				}
				wv.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						gd.onTouchEvent(event);
						return false;
					}
				});
	
				wv.setBackgroundColor(Color.argb(0,0,0,0));  //transparent
	
				//Animate transition/update
					AnimationSet set = new AnimationSet(true);

					Animation animationFade = new AlphaAnimation(0.0f, 1.0f);
					animationFade.setDuration(300);
					set.addAnimation(animationFade);
					
					Animation animation = new TranslateAnimation(
		                    Animation.RELATIVE_TO_SELF, 0.0f,
		                    Animation.RELATIVE_TO_SELF, 0.0f,
		                    Animation.RELATIVE_TO_SELF, 1.0f,
		                    Animation.RELATIVE_TO_SELF, 0.0f);				
					
					animation.setDuration(300);
					set.addAnimation(animation);
						
					fcRL.startAnimation(set);
			}
				
			//show/hide stuff
			RelativeLayout back = (RelativeLayout) fcRL.findViewById(R.id.flash_card_question_layout);
			RelativeLayout front = (RelativeLayout) fcRL.findViewById(R.id.flash_card_answer_layout);
			if (newCard) {
				front.setVisibility(View.GONE);
				back.setVisibility(View.VISIBLE);
				back.requestFocus();
			}
			else {
				applyRotation(front, back);
			}
		}

		//log
		UBAndroid ubAndroid = (UBAndroid) activity.getApplication();
		// Reached on every path that did not return early, for answer flips, question flips and
		// new cards alike.
		ubAndroid.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.grasp,
				"action", "grasp-view-update-card",
				this.getClass().getSimpleName(), "");
		
		//count it as a new record here
		Statistics s = new Statistics();
        s.incrementRecCount(deckStudyViewRL.getContext(), GRASP_STAT_CAT_CODE, answerRecId);		
	}

	/**
	 * Prepares the current question, then starts run on a new thread to prepare the answer. Needs
	 * curFlashCard to be set.
	 */
	public void loadCardData() {
		boolean isLink = false;
		boolean isImage = false;
		if (curFlashCard.getQuestion().getType().equals("application/ub-link")) {
			isLink = true;
		}
		if ((curFlashCard.getQuestion().getType().equals("image/jpeg"))) {
			isImage = true;
		}

		if (isLink) {
			//Build the question page from the linked record
			questionHTML = "";
			try {
				Record qRec = Record.createRecord(activity, this.curFlashCard.getQuestion().getDataString(), null, null);
				// Index records are processed with processHTMLForSection; other records use
				// processHTML.
				if (qRec instanceof IndexRecord) {
					((IndexRecord) qRec).processHTMLForSection(activity, null);
				}
				else {
					qRec.processHTML(activity);
				}
				questionHTML = qRec.getHTML();
			} catch (Exception e) {
				Log.e("ub", e.toString());
			}
		}
		else if (isImage) {
			curFlashCard.setQuestionViewable("<html>" + this.curFlashCard.getQuestion().getDataString() + "</html>");
			
		}
		else {
            // Images were handled above, and types other than HTML and plain text (case 4) leave
            // the question unchanged.
            int qType = curFlashCard.getQuestion().getType().equals("image/jpeg") ? 1 : curFlashCard.getQuestion().getType().equals("text/html") ? 2 : curFlashCard.getQuestion().getType().equals("text/plain") ? 3 : 4 ;
			switch (qType){
				case 2: // text/html
					// HTML that doesn't start with <html> goes inside a centering table. Otherwise
					// the body content is wrapped: "<html><body>Q</body></html>" becomes
					// "<html><body><table ...><tr><td align="center"><font
					// ...>Q</font></td></tr></table></body></html>". Without a body tag, neither
					// replace changes anything.
					if (!this.curFlashCard.getQuestion().getDataString().startsWith("<html>")) {
					curFlashCard.setQuestionViewable("<html>" +
							"<table height=\"100%\" width=\"100%\"><tr><td align=\"center\"><font style=\"font-family:san-serif;\" size=4>"
							+ this.curFlashCard.getQuestion() +
							"</td></tr></table></html>");
					}
					else {
						//wrap us in a table that centers us vertically
						//blah blah<body>blah blah</body> --> <table><tr><td align="center"> --> </td></tr></table>
						String htmlModded = this.curFlashCard.getQuestion().getDataString()
							.replace("<body>", "<body>" +
									"<table height=\"100%\" width=\"100%\"><tr><td align=\"center\"><font style=\"font-family:san-serif;\" size=4>")
							.replace("</body>", "</font></td></tr></table></body>");
						
							curFlashCard.setQuestionViewable(htmlModded);
						}
					break;
				case 3: // text/plain
					curFlashCard.setQuestionViewable("<html>" +
							"<table height=\"100%\" width=\"100%\"><tr><td align=\"center\"><font style=\"font-family:san-serif;\" size=4>"
							+ this.curFlashCard.getQuestion() +
							"</td></tr></table></html>");
					break;
			}
		}

        // Cleared before the thread starts, so run's later true is never overwritten, and
        // updateCard waits for this card's answer rather than the previous one.
        setAnswerHTML = false;

        Thread t = new Thread(this);
        t.start();		
	}
	
	/**
	 * Runs on the thread started by loadCardData. Defaults come first, so a failure still leaves
	 * an error page and no stale category or title. Notes are computed before any addBottomSpace
	 * call because that method reads them.
	 */
	@Override
	public void run() {
		//shown if the answer can't be processed
		answerHTML = "<html><table height=\"100%\" width=\"100%\"><tr><td align=\"center\"><h3>Error processing HTML</h3></td></tr></table></html>";
		answerCat = null;
		answerRecTitle = "";
		notes = (this.curFlashCard.getNote() != null ? curFlashCard.getNote().getDataString() : null);
		if (notes != null) notes =  "<html>" + notes + "</html>";
		
		boolean isLink = false;

		String type = this.curFlashCard.getAnswer().getType();
		if (type.equals("application/ub-link")) {
			isLink = true;
		}
		
		if (isLink) {
			try {
				// The record is created outside the lock. The fields the UI thread reads are then
				// written inside it.
				Record r = Record.createRecord(activity, this.curFlashCard.getAnswer().getDataString(), null, null);

				synchronized (this) {
					if (r instanceof IndexRecord) {
						((IndexRecord) r).processHTMLForSection(activity, null);
					}
					else {
						r.processHTML(activity);
					}
					answerCat = (ContentCategory) r.getCategory(activity);
					answerRecTitle = (r.getTitle(activity));
					answerHTML = addBottomSpace(r.getHTML()); //Help view scroll past anchor (only done if notes exist)
					answerRecId = r.id;
					answerRec = r;
				}
			} catch (Exception e) {
				Log.e("ub", e.toString());
			} finally {
				// In finally, so even a failed lookup sets the flag and wakes the waiting UI
				// thread, which then shows the error page.
				synchronized (this) {
					setAnswerHTML = true;
					this.notify();
				}
			}
		} else if (type.equals("image/jpeg")) {
			// Non-link answers only set the card's viewable answer; the flag and the answer fields
			// are left alone.
			curFlashCard.setAnswerViewable(addBottomSpace("<html>" + this.curFlashCard.getAnswer() + "</html>"));
		} else if (type.equals("text/html")) {
			curFlashCard.setAnswerViewable(addBottomSpace("<html>" + this.curFlashCard.getAnswer() + "</html>"));
		} else if (type.equals("text/plain")) {
			curFlashCard.setAnswerViewable(addBottomSpace("<html><table height=\"100%\" width=\"100%\"><tr><td align=\"center\"><font style=\"font-family:sans-serif;\" size=4>"
							+ this.curFlashCard.getAnswer() +
							"</td></tr></table></html>"));
		}
	}

	/**
	 * The first argument is passed as the back view and the second as the front. updateCard passes
	 * the question layout first in every call.
	 */
	private void applyRotation(RelativeLayout back, RelativeLayout front ) {
		final FlashCardAnimation anim =
			new FlashCardAnimation(fcRL, back, front, null, null, null, null);
		anim.applyRotation();
		fcRL.startAnimation(anim);
	}
	
	/**
	 * Shows the category name, deck name and progress for a set deck. With no deck it hides the
	 * category and title views.
	 */
	private void setUpRecordHeader() {
		if (this.d != null) {
			if (catTV != null) {
				catTV.setVisibility(View.VISIBLE);
				catTV.setText(this.cat.getName());
			}
			String deckName = d.getName();
			deckTitleRL.setVisibility(View.VISIBLE);
			if (deckTV instanceof TopTitleView) {
				((TopTitleView) deckTV).setTitle(deckName);
			}
			else {
				deckTV.setText(deckName);
			}
			deckProgressTV.setText("(" + d.getProgress() + "%)");
		}
		else {
			if (catTV != null) catTV.setVisibility(View.GONE);
			deckTitleRL.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds space only when the card has notes. Five line breaks go before the last </body>, or
	 * else before the last </html>; for example "<html>A</html>" becomes
	 * "<html>A<br><br><br><br><br></html>". With neither tag the HTML comes back unchanged.
	 */
	private String addBottomSpace(String html) {
		if (notes == null) return html;
		String out = null;
		
		int endBodyIdx = html.lastIndexOf("</body>");
		if (endBodyIdx != -1) {
			out = html.substring(0, endBodyIdx) + "<br><br><br><br><br>" +
				html.substring(endBodyIdx);
			return out;
		}
		
		//no body tag?  try the html tag
		endBodyIdx = html.lastIndexOf("</html>");
		if (endBodyIdx != -1) {
			out = html.substring(0, endBodyIdx) + "<br><br><br><br><br>" +
				html.substring(endBodyIdx);
			return out;
		}

		return html;
	}
	
	////// OnGesture commands \\\\\\\
	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float velocityX,
			float velocityY) {
		// A fling counts only when it covers more than 200 px horizontally and is faster than 1000
		// px/s. For example, 250 px left at -1500 px/s clicks the wrong button. The buttons are
		// looked up from vg each time so they stay current after a layout swap, and the click runs
		// the same animations as a tap.
		if (Math.abs(arg0.getX() - arg1.getX()) > 200) {
			if (velocityX < -1000) { //fling left: got it wrong
				ImageButton b = (ImageButton) vg.findViewById(R.id.grasp_got_it_wrong_b);
				b.performClick();
			} else if (velocityX > 1000) {  //fling right: got it right
				ImageButton b = (ImageButton) vg.findViewById(R.id.grasp_got_it_right_b);
				b.performClick();
			}
		}
		return false;
	}

	/**
	 * The remaining gesture callbacks do nothing and return false where a value is needed, so
	 * events keep reaching other handlers.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		return;
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		//nothing
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		//nothing
		return false;
	}
	////// END OnGesture commands \\\\\\\
	
	//Getters and setters
	public GraspCategory getCategory() {
		return cat;
	}
	
	/**
	 * Requires a deck to have been set.
	 */
	public int getDeckId() {
		return d.getId();
	}

	public int getAnswerRecId() {
		return this.answerRecId;
	}

	public Record getAnswerRec() {
		return this.answerRec;
	}
	
	/**
	 * answerCat is set only once a link answer has resolved to a record.
	 */
	public int getAnswerRecCatCode() {
		return this.answerCat.getCatCode();
	}
	
	public int getAnswerRecCatVer() {
		return this.answerCat.getVersion();
	}
	
	/**
	 * Gives focus to the whole study view group.
	 */
	public void requestFocus() {
		this.vg.requestFocus();
	}
}
