/*
 * Runs a flashcard study screen for one deck. It shows the current card's question in a WebView
 * and flips to the answer on a double-tap. The learner answers right or wrong with two buttons or
 * by dragging the card sideways. The constructor builds the gesture detectors and wires the views
 * through setNewRecordViewGroup, and setDeck then presents the first card through updateCard. When
 * updateCard is asked for a new card, it gets the card from the card box and calls loadCardData,
 * which formats the question and starts run on a background thread to build the answer; for linked
 * answers, the answer side waits on this object's monitor until that thread sets setAnswerHTML.
 * onTouch feeds gd, whose onScroll starts a drag; onDrag tracks startDrag and currDrag, and when
 * the drag ends past 200 pixels sideways it clicks the wrong or right button, whose listener
 * animates the card away and then presents the next card.
 */
package com.quanetix.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runnable is used only through new Thread(this) in loadCardData to prepare the answer. The touch
 * and drag listener methods are attached to the draggable card view fcVG.
 */
public class GraspNewStudyView implements 
	Runnable, OnDragListener, OnTouchListener  
{	  
    /**
     * This point represents the last spot on the screen that has been touched. The new drag
     * shadow builder will use this point to animate at
     */
    private Point lastTouch=new Point(0,0);

    /**
     * This point represents the current position of the drag event that is occurring.
     * It is updated in onDrag
     */
    private Point currDrag=new Point(0,0);

    /**
     * This point represents the starting position of the record drag. It is set in
     * onDrag when the drag is started
     */
    private Point startDrag=new Point(0,0);

    private final static String TAG="GRASP_NEW_STUDY";
    /**
     * Category code passed to Statistics.incrementRecCount each time a deck is set and each time a
     * question or answer side is shown.
     */
    private static final int GRASP_STAT_CAT_CODE = 583;
    
    /**
     * Made visible only once a deck with at least one card is set, and again each time a new card
     * is presented.
     */
    private ConstraintLayout deckStudyViewRL=null;
    private ConstraintLayout studyButtons = null;
    /**
     * Host container; each call to setNewRecordViewGroup appends a freshly inflated card layout
     * (fcRL) to it.
     */
    private RelativeLayout fcContainerRL=null;
    private RelativeLayout fcRL=null;
    /**
     * The card view the learner drags; it is hidden while a drag is in motion so that only the
     * drag shadow shows.
     */
    private TouchInterceptViewGroup fcVG = null;
    private View vg;
    private UBActivity activity;
    private GraspCategory cat;
    /**
     * navigationHandler receives records opened from links in the answer; progChangedHandler
     * receives the deck id in arg1 after each new card; finishedHandler receives an empty message
     * 0 once the last card is reached.
     */
    private Handler navigationHandler, progChangedHandler, finishedHandler;
    private LinearLayout doneStudyingLL=null;

    /**
     * The card Box
     */
    private CardBox cb;
    
    /**
     * getDeckId and resetOCL dereference this without a check, so they need a deck to have been
     * set.
     */
    private Deck d = null;
    /**
     * Null until the card box presents the first card; the answer side returns early while it is
     * null.
     */
    private FlashCard curFlashCard=null;
    /**
     * Written by run on the background thread and read on the UI thread; answerHTML is only read
     * after the wait on setAnswerHTML.
     */
    private String answerHTML="",  notes=null;
    /**
     * Set only when a linked answer loads; stays -1 for other answer types.
     */
    private int answerRecId = -1;
    private Record answerRec = null;
    private String answerRecTitle = "";
    /**
     * Null unless run resolved a linked answer record; it controls whether the title bar is shown
     * over the answer.
     */
    private ContentCategory answerCat = null;
    /**
     * Base URL of a linked answer, which may carry a section hash; postLoadHandler reads the
     * anchor from it after loading and then clears it.
     */
    private String urlForLaterLoading = null;
    
    /**
     * Condition flag guarded by this object's monitor: loadCardData clears it before starting run,
     * and run sets it and calls notify when a linked answer is ready.
     */
    private boolean setAnswerHTML=false;
    private TextView catTV=null;
    /**
     * gd turns scrolls on the card into drags; wvgd detects double-taps on the WebViews and on the
     * flip zone.
     */
    private GestureDetector gd, wvgd;
    /**
     * redV and greenV are gradient overlays shown for a wrong or right answer; flipzone only
     * forwards touches to wvgd.
     */
    private View redV, greenV, flipzone;
    private ProgressBar deckProgressBar;
    private TextView deckProgressTextView;

    private ImageButton wrongIB=null, rightIB=null;
    private Button resetB = null;
    /**
     * Visibility is toggled as a pair: exactly one of the two groups is visible while a card is
     * shown, and both are hidden after the last card.
     */
    private Group questionGroup;
    private Group answerGroup;

    public enum BundleKey {WEB_LINK, INTERNAL_WEB_LINK, MAILTO, PHONE, IMAGE_LINK_INFO, MEDIA_URL, SEARCH_LINK}

    /**
     * Handlers may be null only where checked: progChangedHandler is checked, while
     * finishedHandler is used unchecked when the deck ends.
     */
    public GraspNewStudyView(UBActivity activity,  GraspCategory cat,
										View vg, Handler nh, Handler ph,
										Handler finishedHandler)
	{
		this.activity = activity;
		this.cat = cat;
		this.navigationHandler = nh;
		this.progChangedHandler = ph;
		this.finishedHandler=finishedHandler;

		// Starts with a plain listener; setGestureDetectorDoubleTouch replaces its double-tap
		// listener each time a side is shown, so a double-tap always flips to the other side.
		wvgd = new GestureDetector(activity, new SimpleOnGestureListener());

        //This is the listener for gestures on the flashcard
        gd = new GestureDetector(activity, new SimpleOnGestureListener(){ 
			@Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
            		float distanceX, float distanceY) 
            { 	
                // Remembered so that GraspDragShadowBuilder anchors the shadow at the spot under
                // the finger rather than at the card's centre.
                lastTouch = new Point((int)e2.getX(), (int)e2.getY());

                // Negative coordinates (finger moved above or left of the view) start no drag, but
                // the event is still reported as consumed.
                if ((lastTouch.x < 0) || (lastTouch.y < 0)) return true;
                //start dragging the card from the last touch point
				View.DragShadowBuilder shadow=new GraspDragShadowBuilder(fcVG);
                // fcVG itself is passed as the drag's local state, and the opaque flag draws the
                // shadow without transparency.
                fcVG.startDrag(null, shadow, fcVG, View.DRAG_FLAG_OPAQUE);
                return true; 
            }
        });

        setNewRecordViewGroup(vg);
	}
	
	/**
	 * Resolves every view from the given root and inflates a new card layout each time, so
	 * listeners and view fields always point at the latest layout.
	 */
	public void setNewRecordViewGroup(View vg_)
	{
        vg = vg_;
		deckStudyViewRL = vg.findViewById(R.id.deck_study_view_rl);
		studyButtons = vg.findViewById(R.id.grasp_study_buttons_container_rl);
		fcContainerRL = vg.findViewById(R.id.flashcard_container_rl);

		fcRL = (RelativeLayout) activity.getLayoutInflater()
		.inflate(R.layout.grasp_new_flashcard_rl, null);

		fcVG = fcRL.findViewById(R.id.fc_vg);

		// Tablet mode pads the card by 60dp and phones by 20dp; on a screen with density 2.0, 20dp
		// becomes 40 pixels.
		int dpValue = (UBActivity.getTabMode()) ? 60 : 20;
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dpValue,
				activity.getResources().getDisplayMetrics()
		);
		fcVG.setPadding(padding, padding, padding, padding);
		// This object receives both the touches that start a drag and the resulting drag events
		// for the card.
		fcVG.setOnTouchListener(GraspNewStudyView.this);
		fcVG.setOnDragListener(GraspNewStudyView.this);
		// The hint text lives inside the inflated card layout, while the overlays and buttons come
		// from the outer root vg.
		flashcardResponseMessageTextView = fcRL.findViewById(R.id.flash_card_response_text);
		redV = vg.findViewById(R.id.grasp_wrong_gradient_v);
		greenV = vg.findViewById(R.id.grasp_right_gradient_v);
		flipzone = vg.findViewById(R.id.flip);
		doneStudyingLL = vg.findViewById(R.id.grasp_done_studying_ll);
		catTV = vg.findViewById(R.id.category_tv);
		deckProgressBar = vg.findViewById(R.id.deck_progress_bar);
		deckProgressTextView = vg.findViewById(R.id.deck_progress_tv);

		questionGroup = vg.findViewById(R.id.question_mode);
		answerGroup = vg.findViewById(R.id.answer_mode);

		wrongIB = studyButtons.findViewById(R.id.grasp_got_it_wrong_b);
		wrongIB.setOnClickListener(wrongOCL);
		rightIB = studyButtons.findViewById(R.id.grasp_got_it_right_b);
		rightIB.setOnClickListener(rightOCL);
		resetB = doneStudyingLL.findViewById(R.id.reset_b);
		resetB.setOnClickListener(resetOCL);

		// Touches on the flip zone go only to the double-tap detector, so a double-tap there flips
		// the card.
		flipzone.setOnTouchListener(wvOnTouchListener);

		fcContainerRL.addView(fcRL);
	}
	
	/**
	 * The load statistic is recorded even when the deck is null. A fully completed deck (progress
	 * 100) is reset before studying starts. An empty deck shows a notice and returns before cb is
	 * set or the study view is shown.
	 */
	public void setDeck(Deck d_)
	{
		d = d_;
		Log.i(TAG,"setDeck: "+d);
		
		//track the flashcard studied
        final int INCREMENT_NUMBER_OF_LOADS=0;
        (new Statistics()).incrementRecCount(activity, GRASP_STAT_CAT_CODE,
        		INCREMENT_NUMBER_OF_LOADS);
        
        setUpRecordHeader();

		if (d != null)
		{
            if (CardBox.getInstance(activity).getProgress(d) == 100)
                CardBox.getInstance(activity).resetCardbox(d.getId());
            if (d.getNumFlashCards() == 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.notice);
                builder.setMessage(R.string.no_cards_message);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
                {              
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
                return;
            }
			cb = CardBox.getInstance(activity);
			deckStudyViewRL.setVisibility(View.VISIBLE);
			// Same call as showNewCard: no flip, advance to the card that the card box presents.
			updateCard(false, false, true);
		}
	}
	
	public void showNewCard() {
		//show the next card's question without flipping
		updateCard(false, false, true);
	}

    /**
     * The three flags are stored for the next double-tap and replayed into updateCard. The
     * question side installs (true,false,false) to reveal the answer. The answer side installs
     * (false,false,false) to rotate back to the question without advancing.
     */
    private void setGestureDetectorDoubleTouch(boolean swipeRTL, boolean swipeLTR, boolean swipeTTB)
	{
		wvgd.setOnDoubleTapListener(new OnDoubleTapListener()
		{
			public boolean onSingleTapConfirmed(MotionEvent e) { return false;}
			public boolean onDoubleTap(MotionEvent e)
			{
				UBAndroid ubApplication = (UBAndroid) activity.getApplication();
				ubApplication.logFirebaseAnalyticsEvent(
						UBAndroid.AnalyticsView.grasp,
						"action", "grasp-study-flip",
						activity == null ? "" : activity.getClass().getSimpleName(), ""
				);
				updateCard(swipeRTL, swipeLTR, swipeTTB);
                // Returning false leaves the event unconsumed by this listener.
                return false;
			}

			public boolean onDoubleTapEvent(MotionEvent e) { return false;}
		});
	}
	
	/**
	 * Shared by the question, answer and notes WebViews and the flip zone, so a double-tap on any
	 * of them flips the card.
	 */
	private View.OnTouchListener wvOnTouchListener=new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event) 
		{
			return wvgd.onTouchEvent(event);
		}
	};
	
	
	
	/**
	 * swipeRTL shows the answer side; otherwise the question side is shown. On the question side,
	 * swipeTTB fetches a new card, and swipeLTR is passed to presentCard and is true only on the
	 * path after a right answer. For example, (false,false,false) just rotates back to the current
	 * question.
	 */
	private void updateCard(boolean swipeRTL, boolean swipeLTR,
            boolean swipeTTB)
	{
		if (swipeRTL)
		{
            // The back-flip listener is installed before the null check, so a later double-tap
            // still rotates to the question side.
            setGestureDetectorDoubleTouch(false, false, false);

            if (curFlashCard == null) return;

            //show answer
			answerGroup.setVisibility(View.VISIBLE);
            questionGroup.setVisibility(View.GONE);

            WebView wv = fcRL.findViewById(R.id.flash_card_answer_web_view);
            wv.setOnTouchListener(wvOnTouchListener);

            WebSettings webSettings=wv.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            
            //show hide the notes as needed
            View nl=fcRL.findViewById(R.id.flash_card_notes_layout);
            // The notes panel is shown only for non-empty notes; an empty string is still loaded
            // into the hidden notes view below.
            nl.setVisibility((notes != null) && !notes.isEmpty() ? View.VISIBLE : View.GONE);
            
            //display notes if any
            if (notes != null) {
                WebView nwv=fcRL.findViewById(R.id.
                    flash_card_notes_web_view);
                // Transparent background so the notes blend with the card.
                nwv.setBackgroundColor(0x00000000);
           		nwv.loadDataWithBaseURL("app:notes", notes, "text/html", "utf-8", "");
           		nwv.setOnTouchListener(wvOnTouchListener);
            }

            HashMap<RecordViewClient.CallbackType, Handler> handlers=
            		new HashMap<RecordViewClient.CallbackType, Handler>();
            // The received record is moved into a fresh Message because the incoming one is still
            // being dispatched by this handler and cannot be sent again.
            handlers.put(RecordViewClient.CallbackType.new_rec, new Handler(new Handler.Callback() {
            	public boolean handleMessage(Message msg) {
					Record newRec=(Record) msg.obj;
					Message msg_=new Message();
					msg_.obj=newRec;
					navigationHandler.sendMessage(msg_);
					return false;
            	}
            	
            }));

            handlers.put(RecordViewClient.CallbackType.navigation, navigationHandler);

			// After a linked answer loads, jumps to the part after '#' in its URL; for example,
			// "rec#sec2" gives anchor "sec2", and a URL without '#' only clears the field.
			final Handler postLoadHandler = new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					if (urlForLaterLoading != null) {
						WebView wv = fcRL.findViewById(R.id.flash_card_answer_web_view);
						String anchor=null;
						if (urlForLaterLoading.contains("#")) {
							final String [] arr=urlForLaterLoading.split("#");
							if (arr.length>1) anchor=arr[1];
						}
						if (anchor != null) {
							RecordView.jumpToAnchorWithJS(anchor, wv);
						}
						urlForLaterLoading = null;
					}
					return false;
				}
			});

			// Both branches rotate from question to answer once the page finishes loading; a
			// linked answer also schedules the anchor jump 300 ms later.
			handlers.put(RecordViewClient.CallbackType.loading_finished,
					new Handler(new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							if (curFlashCard.getAnswer().getType().equals("application/ub-link")) {
								postLoadHandler.sendMessageDelayed(new Message(), 300);
								ConstraintLayout answerRl=fcRL.findViewById(R.id.flash_card_answer_layout);
								RelativeLayout questionRl=fcRL.findViewById(R.id.flash_card_question_layout);
								applyRotation(questionRl, answerRl);
							} else {
								ConstraintLayout answerRl=fcRL.findViewById(R.id.flash_card_answer_layout);
								RelativeLayout questionRl=fcRL.findViewById(R.id.flash_card_question_layout);
								applyRotation(questionRl, answerRl);
							}
							return false;
						}
					}));
				
			RecordViewClient rvc=new RecordViewClient(activity,
					handlers);
			wv.setWebViewClient(rvc);
			
			

			// A linked answer blocks the UI thread here until run has set setAnswerHTML; wait
			// releases the monitor so that run's synchronized blocks can finish and notify.
			if (curFlashCard.getAnswer().getType().equals("application/ub-link")) {
            	synchronized(GraspNewStudyView.this) {
            		try {
            			while (!setAnswerHTML) wait();
                        RelativeLayout rl = fcRL.findViewById(R.id.record_title_rl);
                        // The title bar with category icon appears only when run resolved a
                        // category for the linked record.
                        if (answerCat != null) {
                            rl.setVisibility(View.VISIBLE);
                            TopTitleView tt = rl.findViewById(R.id.record_title_tv);
                            tt.setTitle(answerRecTitle);
                            ImageView iv = rl.findViewById(R.id.flashcard_category_iv);
                            CatImageCache.getCatImageCache().getCatIcon(activity, answerCat, iv, false);
                        	// The record view is counted at most once per card; the flag is
                        	// cleared whenever a new card is presented.
                        	if (!sentRecordViewStatistic) {
                        	    (new Statistics()).incrementRecCount(deckStudyViewRL.getContext(),
                                   answerCat.getCatCode(), answerRecId);
                        		sentRecordViewStatistic=true;
                        	}
						}
						else {
						    rl.setVisibility(View.GONE);
						}

                        String safeUrl=curFlashCard.getAnswer().getDataString();
                        urlForLaterLoading=RecordUrl.appendSectionHash(safeUrl, answerHTML, -1);
						wv.loadDataWithBaseURL(urlForLaterLoading, answerHTML, "text/html", "utf-8", "");
					} catch (Exception ex) {
						Log.e("ub", ex.toString());
					}
            	}
			}
			else {
				// Non-linked answers use the text prepared by run on the card; the base URL
				// includes the answer id.
				wv.loadDataWithBaseURL("ap:answer"+curFlashCard.getAnswerId(),
						curFlashCard.getAnswerViewable(), "text/html", "utf-8", "");
			}

            (new Statistics()).incrementRecCount(deckStudyViewRL.getContext(),
				GRASP_STAT_CAT_CODE, curFlashCard.getAnswerId());
		}
		else
		{
			//show question
            answerGroup.setVisibility(View.GONE);
            questionGroup.setVisibility(View.VISIBLE);

            // Install the double-tap action that reveals the answer from the question side.
            setGestureDetectorDoubleTouch(true, false, false);

			ConstraintLayout answerRl = fcRL.findViewById(R.id.flash_card_answer_layout);
			RelativeLayout questionRl = fcRL.findViewById(R.id.flash_card_question_layout);

			// Advance: ask the card box for the next card, passing the previous card's id, or 0
			// before the first card.
			if (swipeTTB)
			{
				//track previous card
				int prevCardId=(curFlashCard == null) ? 0 :
					curFlashCard.getId();
				curFlashCard=cb.presentCard(d, prevCardId, swipeLTR);
				// With no card to present, the method returns before progress, statistics or
				// analytics are updated.
				if (curFlashCard == null) return;
                // Posted to the UI queue, so the progress text and bar update after the current
                // work; a progress of 66.6 shows as 67 on the bar.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        deckProgressTextView.setText(d.getProgressString()
                                +"%");
                        deckProgressBar.setProgress((int) Math.round(d.
                                getProgress()));
                    }

                });

                if (progChangedHandler != null) {
                    Message msg=new Message();

                    msg.arg1=d.getId();
                	progChangedHandler.sendMessage(msg);
                }
				
				// At the end of the deck, both sides and both groups are hidden and
				// finishedHandler is notified instead of showing a question.
				if (curFlashCard.isLastCard())
				{
                    answerGroup.setVisibility(View.GONE);
                    questionGroup.setVisibility(View.GONE);

					answerRl.setVisibility(View.GONE);
					questionRl.setVisibility(View.GONE);

					finishedHandler.sendEmptyMessage(0);
					return;
				}

				deckStudyViewRL.setVisibility(View.VISIBLE);
                doneStudyingLL.setVisibility(View.GONE);
				// Must run before the question loads, because it builds the question HTML and also
				// starts preparing the answer.
				loadCardData();
				WebView wv = fcRL.findViewById(R.id.flash_card_question_web_view);
				wv.loadDataWithBaseURL("ap:question", ""+
						curFlashCard.getQuestionViewable(), "text/html",
						"utf-8", "");
				wv.setBackgroundColor(Color.argb(0,0,0,0));
				wv.setOnTouchListener(wvOnTouchListener);

	            	// The new card fades in over 500 ms while sliding up from one card height
	            	// below its place.
	            	AnimationSet animationSet = new AnimationSet(true);
	                Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
	                alphaAnim.setDuration(500);
	                animationSet.addAnimation(alphaAnim);

	                Animation trAnim = new TranslateAnimation(
	                      Animation.RELATIVE_TO_SELF, 0.0f,
	                      Animation.RELATIVE_TO_SELF, 0.0f,
	                      Animation.RELATIVE_TO_SELF, 1.0f,
	                      Animation.RELATIVE_TO_SELF, 0.0f);
	                trAnim.setDuration(500);
	                animationSet.addAnimation(trAnim);

					fcRL.startAnimation(animationSet);
			}

			if (swipeTTB)
			{
				// A fresh card starts on its question face without a rotation; flipping back from
				// the answer rotates instead.
				sentRecordViewStatistic=false;
				answerRl.setVisibility(View.GONE);
				questionRl.setVisibility(View.VISIBLE);
				questionRl.requestFocus();
			}
			else applyRotation(answerRl, questionRl);

            (new Statistics()).incrementRecCount(deckStudyViewRL.getContext(),
				GRASP_STAT_CAT_CODE, curFlashCard.getQuestionId());
		}
        // Logged only when no early return was taken above.
        UBAndroid ubApplication = (UBAndroid) activity.getApplication();
        ubApplication.logFirebaseAnalyticsEvent(
                UBAndroid.AnalyticsView.grasp,
                "action", "grasp-view-update-card",
                getClass().getSimpleName(), ""
        );
	}
	
	private boolean sentRecordViewStatistic=false;
	
	/**
	 * Builds the question HTML from the question's MIME type; linked questions and unknown types
	 * leave the question text unchanged. setAnswerHTML is cleared before the thread starts, so the
	 * answer side cannot act on a flag left over from the previous card.
	 */
	public void loadCardData() {
		String qType = curFlashCard.getQuestion().getType(); 

		if ( qType.equals("application/ub-link") ) {
	        //nothing to prepare for linked questions
		}
		else if (qType.equals("image/jpeg")) {
			// Image questions are wrapped as-is, so the data is expected to already be markup.
			curFlashCard.setQuestionViewable(
					"<html>"+curFlashCard.getQuestion().getDataString()+"</html>");
		} 
		else if (qType.equals("text/html")) {
			// Fragments are wrapped in a centring table; full documents have their body tags
			// rewritten so that the same centring and word wrapping apply.
			if(!curFlashCard.getQuestion().getDataString().startsWith("<html>")){
				//replace forward slash with new line in question
				String questionData = processQuestionText(curFlashCard.getQuestion().
						getDataString());
				curFlashCard.setQuestionViewable(
				   "<html style='overflow-wrap:anywhere;'>" +
				   //enable center in horizontal and vertical
				   "<table style='margin:0 auto; text-align:center; width: 100%;' >"+
				   "<tr><td align=\"center\">"+
				   "<font style=\"font-family:san-serif;\" size=4>" + questionData + 
				   "</td></tr></table></html>");
			} else {
				//replace forward slash with new line in question
				String questionData = processQuestionText(curFlashCard.getQuestion().getDataString());
				// String.replace rewrites every "<body>" occurrence, and a document without one is
				// left uncentred.
				questionData=questionData.replace("<body>", "<body style='overflow-wrap:anywhere;'>" +
						"<table height=\"100%\" width=\"100%\">" +
						"<tr><td align=\"center\">" +
						"<font style=\"font-family:san-serif;\" size=4>");
				questionData=questionData.replace("</body>", "</font></td></tr></table></body>");
				curFlashCard.setQuestionViewable(questionData);
			}
		} else if ( qType.equals("text/plain") )
		{

			// Plain text is centred both ways with a flex container at 24px.
			String htmlQuestionData= "<html style='overflow-wrap:anywhere;'><body>"+
				"<div style='display: flex; justify-content: center;align-items:center; height: 100%;'>"+ //centers horizontally and vertically
				"<div style='overflow-wrap:anywhere;text-align:center; font-family:san-serif; font-size:24px;'>"+
				processQuestionText(curFlashCard.getQuestion().getDataString()) + 
				"</div></div></body></html>";
			curFlashCard.setQuestionViewable(htmlQuestionData);
		}
		
		setAnswerHTML = false;
		//prepare the answer in the background so it is ready when the card is flipped
		new Thread(this).start();
	}
	
	/**
	 * Lets long slash-joined words wrap. Each match of word/word that is at least 20 characters
	 * long gets a newline after every slash. For example, "abcdefghij/klmnopqrst" (21 characters)
	 * becomes "abcdefghij/\nklmnopqrst", while "and/or" is left as it is. Matches contain only
	 * word characters and slashes, so replaceAll treats them literally.
	 */
	private String processQuestionText(String questionText) {
        final String regex = "\\w+/\\w+";
        
        final Matcher matcher = Pattern.compile(regex).matcher(questionText);

        //for all the words matching the regex, if at least 20 chars long,
        //then replace / with /\n
        while (matcher.find()) {
        	String match = matcher.group();
        	if (match.length() >= 20) {
	        	String replaceString = match.replaceAll("/", "/\n");  
	        	questionText = questionText.replaceAll(match, replaceString);
        	}
        }
        return questionText;
    }

	/**
	 * Background preparation of the current card's answer. The error page is set first, so a
	 * failed link load leaves "Error processing HTML" to display. Only the linked-answer branch
	 * signals setAnswerHTML; the other types store their markup on the card itself.
	 */
	public void run() {
		answerHTML = "<html><table height=\"100%\" width=\"100%\"><tr>" +
				"<td align=\"center\"><h3>Error processing HTML</h3></td>" +
			"</tr></table></html>";
        answerCat = null;
        answerRecTitle = "";
		notes=(curFlashCard.getNote() == null) ? null :
			curFlashCard.getNote().getDataString();
		if (notes != null) {
		    // Notes become a transparent, left-aligned page; the note text is the format argument,
		    // not the template.
		    notes=String.format(
                "<html><head><style>* { background-color: transparent; text-align:left; }</style></head>"+
                "<body style='display: flex; justify-content:center;align-items:center;text-align:left;'>"+
		        "<div>"+
                "%s"+
                "<div>"+
		        "<body></html>", notes);
        }
		String aType = curFlashCard.getAnswer().getType();

        if ( aType.equals("application/ub-link") ) {
        	try {
        		Record ansRec = Record.createRecord(activity, curFlashCard.getAnswer().getDataString(), null, null);
        		// Fields are written under the monitor so the UI thread, which reads them after
        		// waking from wait, sees complete values.
        		synchronized(this) {
            		if (ansRec instanceof IndexRecord) {
            			IndexRecord ir= (IndexRecord) ansRec;
            			// Index records are processed per section with CSS that hides horizontal
            			// overflow; other records use their default processing.
            			ir.processHTMLForSection(activity, "* {overflow-x: hidden !important;}");
            		}
            		else ansRec.processHTML(activity);

        			answerCat = (ContentCategory) ansRec.getCategory(activity);
        			answerRecTitle=ansRec.getTitle(activity);
        			answerHTML = ansRec.getHTML();
            		answerRecId = ansRec.id;
            		answerRec = ansRec;
        		}
        	} catch (Exception e) {
        		Log.e("ub", e.toString());
        	} finally {
        		// Runs even when loading throws, so the UI thread waiting in updateCard is always
        		// woken.
        		synchronized(this) {
        			setAnswerHTML = true;
        			notify();
        		}
        	}
        }
        else if ( aType.equals("image/jpeg") ) {
            // Image answers are wrapped as-is in an html element.
            curFlashCard.setAnswerViewable(
            		"<html>"+curFlashCard.getAnswer().getDataString()+"</html>");
        } 	
        else if ( aType.equals("text/html") ) {
            // HTML answers are centred in a single-row flex body.
            curFlashCard.setAnswerViewable(
					"<html><body style='display:flex; flex-flow:row nowrap;" +
							"align-items:center;justify-content:center;'>" +
							"<div>" +
							curFlashCard.getAnswer().getDataString() +
							"</div></body></html>");
        }
        else if ( aType.equals("text/plain") ) {
            // Plain-text answers are centred in a full-size table.
            curFlashCard.setAnswerViewable(
            	"<html><table height=\"100%\" width=\"100%\">"+
            	"<tr><td align=\"center\">"+
                    "<font style=\"font-family:sans-serif;\" size=4>" +
                    curFlashCard.getAnswer().getDataString() +
                    "</td></tr></table></html>");
        }
	}

    private OnClickListener showAnswerOCL = new OnClickListener() {
		public void onClick(View v) {
	        updateCard(true, false, false);
        }
    };

    private OnClickListener showQuestionOCL = new OnClickListener() {
		public void onClick(View v) {
	        updateCard(false, false, false);
        }
    };

    /**
     * The wrong answer shows the red hint and slides the card from its current drag offset to one
     * card width left while it fades. For example, a drag from x 400 to x 150 starts the slide 250
     * pixels left of the card's place. The next card is presented only after the 500 ms animation
     * ends, with swipeLTR false.
     */
    private OnClickListener wrongOCL = new OnClickListener() {
		public void onClick(View v) {
			final int duration = 500;
			UBAndroid ubApplication = (UBAndroid) activity.getApplication();
			ubApplication.logFirebaseAnalyticsEvent(
					UBAndroid.AnalyticsView.grasp,
					"action", "grasp-study-swipeleft",
					activity == null ? "" : activity.getClass().getSimpleName(), ""
			);
			flashcardResponseMessageTextView.setText(R.string.grasp_try_again);
			flashcardResponseMessageTextView.setBackgroundColor(activity.getResources().getColor(
					R.color.grasp_incorrect_hint, activity.getTheme()));
			flashcardResponseMessageTextView.setVisibility(View.VISIBLE);

			// Without a root or card layout there is nothing to animate, so the next card is
			// presented at once.
			if ((vg != null) && (fcRL != null)) {
				AnimationSet animationSet = new AnimationSet(true);

				Animation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
				alphaAnim.setDuration(duration);
				animationSet.addAnimation(alphaAnim);

				Animation trAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f + (currDrag.x - startDrag.x),
						Animation.RELATIVE_TO_SELF, -1.0f, Animation.ABSOLUTE, 0.0f + (currDrag.y - startDrag.y),
						Animation.ABSOLUTE, 0.0f + (currDrag.y - startDrag.y));
				trAnim.setDuration(duration);
				animationSet.addAnimation(trAnim);

				animationSet.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						updateCard(false, false, true);
					}
				});

				fcRL.startAnimation(animationSet);
				Animation alphaRedGraidentAnim = new AlphaAnimation(1.0f, 0.0f);
				alphaRedGraidentAnim.setDuration(duration);
				alphaRedGraidentAnim.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
						redV.setVisibility(View.VISIBLE);
					}

					public void onAnimationRepeat(Animation animation) {
					}

					// The overlay and hint are hidden when the red fade ends, at the same time
					// that the card animation hands off to the next card.
					public void onAnimationEnd(Animation animation) {
						redV.setVisibility(View.GONE);
						flashcardResponseMessageTextView.setVisibility(View.GONE);
					}
				});
				redV.startAnimation(alphaRedGraidentAnim);
			} else {
				updateCard(false, false, true);
			}
        }
    };

    /**
     * Mirror of wrongOCL: green hint, slide to the right by one card width, then the next card
     * with swipeLTR true.
     */
    private OnClickListener rightOCL = new OnClickListener() {
		public void onClick(View v) {
			final int duration = 500;
			UBAndroid ubApplication = (UBAndroid) activity.getApplication();
			ubApplication.logFirebaseAnalyticsEvent(
					UBAndroid.AnalyticsView.grasp,
					"action", "grasp-study-swiperight",
					activity == null ? "" : activity.getClass().getSimpleName(), ""
			);
			flashcardResponseMessageTextView.setText(R.string.grasp_correct);
			flashcardResponseMessageTextView.setBackgroundColor(activity.getResources().getColor(
					R.color.grasp_correct_hint, activity.getTheme()));
			flashcardResponseMessageTextView.setVisibility(View.VISIBLE);
			if ((vg != null) && (fcRL != null)) {
				AnimationSet animationSet = new AnimationSet(true);

				Animation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
				alphaAnim.setDuration(duration);
				animationSet.addAnimation(alphaAnim);

				Animation trAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f + (currDrag.x - startDrag.x),
						Animation.RELATIVE_TO_SELF, 1.0f, Animation.ABSOLUTE, 0.0f + (currDrag.y - startDrag.y),
						Animation.ABSOLUTE, 0.0f + (currDrag.y - startDrag.y));
				trAnim.setDuration(duration);
				animationSet.addAnimation(trAnim);

				animationSet.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						updateCard(false, true, true);
					}
				});

				fcRL.startAnimation(animationSet);
				Animation alphaGreenGradientAnim = new AlphaAnimation(1.0f, 0.0f);
				alphaGreenGradientAnim.setDuration(duration);
				alphaGreenGradientAnim.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
						greenV.setVisibility(View.VISIBLE);
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						greenV.setVisibility(View.GONE);
						flashcardResponseMessageTextView.setVisibility(View.GONE);
					}
				});
				greenV.startAnimation(alphaGreenGradientAnim);
			} else {
				updateCard(false, true, true);
			}
        }
    };
	
    private final OnClickListener turnToAnswerOCL = new OnClickListener() {
		public void onClick(View v) {
			//show the answer side
	        updateCard(true, false, false);
        }
    };
    
    private final OnClickListener turnToQuestionOCL = new OnClickListener() {
		public void onClick(View v) {
			//no correct or wrong here, just flip back to the question side
	        updateCard(false, false, false);
        }
    };
    
    /**
     * Restarts the deck in the card box and presents its first card; the click listener for it is
     * set in setNewRecordViewGroup.
     */
    private final OnClickListener resetOCL = new OnClickListener() {
		public void onClick(View v) {
			//restart the deck
	        CardBox.getInstance(activity).resetCardbox(d.getId());
						
		updateCard(false, false, true);
        }
    };
    
    /**
     * Animates fcRL from one face to the other with FlashCardAnimation; callers pass question and
     * answer layouts in the order of the flip.
     */
    private void applyRotation(View fromV, View toV) {
        FlashCardAnimation rotation=new FlashCardAnimation(fcRL,
        		fromV, toV, null, null, null, null);

        rotation.applyRotation();
        
        fcRL.startAnimation(rotation);
    }

    /**
     * The category name shows only while a deck is set; catTV may be missing from the layout,
     * which is checked.
     */
    private void setUpRecordHeader() {
        if (d == null) {
            if (catTV != null) catTV.setVisibility(View.GONE);
        }
        else {
	    	if (catTV != null) {
                catTV.setVisibility(View.VISIBLE);
                catTV.setText(cat.getName());
            }
        }
    }

    public GraspCategory getCategory() {
        return cat;
    }

    public int getDeckId() {return d.getId();}
    
    public int getAnswerRecId() {return answerRecId;}
    
    public Record getAnswerRec() {return answerRec;}
    
    /**
     * Both category getters need a linked answer to have loaded; otherwise answerCat is null.
     */
    public int getAnswerRecCatCode() {return answerCat.getCatCode();}
    public int getAnswerRecCatVer() {return answerCat.getVersion();}

    public void requestFocus() {
        vg.requestFocus();
    }
    
    /**
     * Hint text for the pending answer; the drag code, the answer buttons and
     * resetFlashcardHelpers show and hide it.
     */
    private TextView flashcardResponseMessageTextView;

    /**
     * Keeps the default shadow size, then moves the shadow's touch point to lastTouch, so the card
     * stays under the finger where it was grabbed.
     */
    private class GraspDragShadowBuilder extends View.DragShadowBuilder {
        public GraspDragShadowBuilder(View v) {
            super(v);
        }
        
        public void onProvideShadowMetrics(Point size, Point touch) {
            super.onProvideShadowMetrics(size, touch);

            if (lastTouch != null) touch.set(lastTouch.x, lastTouch.y);
        }
    }

    /**
     * This updates the drag shadow
     *
     * @param v the view whose drag shadow is updated
     */
    public void updateDragShadow(View v) {
        // Rebuilds the shadow on each drag event, so it follows the latest lastTouch.
        v.updateDragShadow(new GraspDragShadowBuilder(
                fcVG));
    }

	/**
	 * Hides the hint and both overlays; it is called when the drag leaves the view and when the
	 * drag ends.
	 */
	private void resetFlashcardHelpers() {
		flashcardResponseMessageTextView.setVisibility(View.GONE);
		redV.setVisibility(View.GONE);
		greenV.setVisibility(View.GONE);
	}

    @Override
	public boolean onDrag(View v, DragEvent event) {
		// Leaving the view clears the hints before the shadow update; the switch below also resets
		// currDrag.
		if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
			resetFlashcardHelpers();
		}

		updateDragShadow(v);

		switch (event.getAction()) {
			// Both points briefly share one Point object; later cases assign new Points, so
			// startDrag keeps the start position.
			case DragEvent.ACTION_DRAG_STARTED:
				currDrag = startDrag = new Point(
						(int) event.getX(),
						(int) event.getY()
				);
				return true;
			case DragEvent.ACTION_DRAG_ENTERED:
				currDrag = new Point(
						(int) event.getX(),
						(int) event.getY()
				);
				return true;
			case DragEvent.ACTION_DRAG_LOCATION:
				currDrag = new Point(
						(int) event.getX(),
						(int) event.getY()
				);

				// Hides the real card once it has moved, leaving only the shadow visible.
				if (!currDrag.equals(startDrag) &&
						fcVG.getVisibility() == View.VISIBLE) {
					fcVG.setVisibility(View.INVISIBLE);
				}

				final int nChangeInX=currDrag.x-startDrag.x;

				// Same 200-pixel threshold as the drag end. For example, a start at x 300 and a
				// current x of 80 gives -220 and shows "try again"; a move to 450 gives 150 and
				// hides both hints.
				if (Math.abs(nChangeInX) > 200) {
					if (nChangeInX < 0) {
						flashcardResponseMessageTextView.setText(R.string.grasp_try_again);
						flashcardResponseMessageTextView.setBackgroundColor(activity.getResources().getColor(
								R.color.grasp_incorrect_hint, activity.getTheme()));
						flashcardResponseMessageTextView.setVisibility(View.VISIBLE);
						redV.setVisibility(View.VISIBLE);
						greenV.setVisibility(View.GONE);
					}
					else {
						flashcardResponseMessageTextView.setText(R.string.grasp_correct);
						flashcardResponseMessageTextView.setBackgroundColor(activity.getResources().getColor(
								R.color.grasp_correct_hint, activity.getTheme()));
						flashcardResponseMessageTextView.setVisibility(View.VISIBLE);
						greenV.setVisibility(View.VISIBLE);
						redV.setVisibility(View.GONE);
					}
				} else {
					flashcardResponseMessageTextView.setVisibility(View.GONE);
					redV.setVisibility(View.GONE);
					greenV.setVisibility(View.GONE);
				}

				return true;
			case DragEvent.ACTION_DRAG_EXITED:
				resetFlashcardHelpers();
				// Setting currDrag to startDrag makes the change at drag end 0, so a drag that
				// left the view records no answer.
				currDrag = startDrag;
				return true;
			case DragEvent.ACTION_DROP:
				currDrag = new Point(
						(int) event.getX(),
						(int) event.getY()
				);
				return true;
			// The card is restored, then a move past 200 pixels clicks the matching button,
			// reusing its analytics, hint and animation instead of duplicating them.
			case DragEvent.ACTION_DRAG_ENDED:
				fcVG.setVisibility(View.VISIBLE);

				final int changeInX=currDrag.x-startDrag.x;
				resetFlashcardHelpers();
				if (Math.abs(changeInX) > 200) {
					final int itemId=(changeInX < 0) ? R.id.grasp_got_it_wrong_b :
							R.id.grasp_got_it_right_b;

					ImageButton ib=(ImageButton) vg.findViewById(itemId);
					ib.performClick();
				}

				return true;
			default:
				return false;
		}
	}

	/**
	 * Records the touch point for the shadow and returns true so that later move events keep
	 * arriving for gd to turn into a drag.
	 */
	public boolean onTouch(View v, MotionEvent event) {
        lastTouch=new Point((int) event.getX(),
                (int) event.getY());

        gd.onTouchEvent(event);
        return true;
    }

}
