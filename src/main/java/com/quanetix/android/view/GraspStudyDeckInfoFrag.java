/*
 * Shows one deck's details and switches between a studying view and a finished view. The deck
 * comes in as a Parcelable argument from newInstance and is read in onCreate; onCreateView looks
 * up the views, and updateUI fills them on every onStart and whenever the host calls it. Both
 * reset paths clear the deck's CardBox entries by deckId and then post an empty message to the
 * handler from setResetDeckHandler. The host activity must implement IStudyGraspDeckInfo to
 * receive share clicks, and setFinished only takes effect at the next updateUI.
 */
package com.quanetix.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.flashcards.CardBox;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.flashcards.Models.FlashCard;
import com.quanetix.android.flashcards.SyncGrasp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class GraspStudyDeckInfoFrag extends Fragment {

	/**
	 * Bundle key shared by newInstance, which stores the deck, and onCreate, which reads it back.
	 */
	private static String KEY_DECK = "DECK";

	/**
	 * Read only in updateUI, so a value set through setFinished shows on the next updateUI call.
	 */
	private boolean finished;
	private TextView
		titleTextView, deckCreatorTextView, deckUpdatedTextView, deckCourseTextView, 
		deckDescriptionTextView, deckProgressTextView, resetProgressTextView, 
		deckLikesTextView, cardCountTextView, subscriberCountTextView;
	private ProgressBar deckProgressBar;
	private ImageView deckLikeImageButton, shareDeckButton;
	private Group studyingGroup, finishedGroup;
	private Button finishedStudyAgainButton, finishedGoBackButton;

	private Deck deck = null;
    /**
     * Copied from the deck in onCreate and used by both reset paths; stays -1 when the fragment
     * has no arguments.
     */
    private int deckId = -1;
	private CardBox cb = null;
	private Handler resetDeckHandler = null; // notified after the deck's cardbox has been reset
	/**
	 * Assigned in onAttach from the host context, which must implement the interface.
	 */
	private IStudyGraspDeckInfo graspStuyDeckInfoListener;
	/**
	 * Decided once in onCreate, so a connection that returns later does not bring the buttons back
	 * while this fragment lives.
	 */
	private boolean noConnectionMode = false; // used to remove like and share buttons

	public interface IStudyGraspDeckInfo {
		void onShareClick(Deck deck);
	}

	/**
	 * Wrap the deck in the arguments bundle so onCreate can recover it.
	 */
	public static GraspStudyDeckInfoFrag newInstance(Deck deck) {

		GraspStudyDeckInfoFrag frag = new GraspStudyDeckInfoFrag();
		Bundle args = new Bundle();
		args.putParcelable(KEY_DECK, deck);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * The handler gets an empty message with what 0 after each reset; with no handler set, the
	 * reset still happens but nobody is told.
	 */
	public void setResetDeckHandler(Handler handler) {
		this.resetDeckHandler = handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentActivity a = getActivity();

		// Without arguments, deck and cb stay null and updateUI returns at once.
		if (getArguments() != null) {
			deck = getArguments().getParcelable(KEY_DECK);

			cb = CardBox.getInstance(a);
			deckId = deck.getId();
		}

		// A connection type of -1 turns on noConnectionMode, which hides the like and share
		// controls in updateUI.
		if ( UBActivity.getConnectionType(getActivity()) == -1 )
			noConnectionMode = true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attach fails here if the host lacks the interface, instead of the cast failing later on
		// a share click.
		if (context instanceof IStudyGraspDeckInfo == false) {
			throw new RuntimeException( context.toString() + " must implement IStudyGraspDeckInfo ");
		}
		graspStuyDeckInfoListener = (IStudyGraspDeckInfo) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent; the returned view is placed into the container by the fragment
		// manager.
		ViewGroup mainVG = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.grasp_study_deck_info, null );

		titleTextView = mainVG.findViewById(R.id.deck_title_tv);
		deckCreatorTextView = mainVG.findViewById(R.id.deck_creator_tv);
		deckUpdatedTextView = mainVG.findViewById(R.id.deck_updated_tv);
		deckCourseTextView = mainVG.findViewById(R.id.deck_course_tv);
		deckDescriptionTextView = mainVG.findViewById(R.id.deck_description_tv);
		cardCountTextView = mainVG.findViewById(R.id.card_count_tv);
		subscriberCountTextView = mainVG.findViewById(R.id.subscriber_count_tv);
		deckProgressBar = mainVG.findViewById(R.id.deck_progress_bar);
		deckProgressTextView = mainVG.findViewById(R.id.deck_progress_tv);
		resetProgressTextView = mainVG.findViewById(R.id.reset_progress_link);
		// Adds underlining to the existing paint flags so the reset text looks like a link.
		resetProgressTextView.setPaintFlags(resetProgressTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		deckLikeImageButton = mainVG.findViewById(R.id.deck_like_imgbutton);
		deckLikesTextView = mainVG.findViewById(R.id.deck_likes_count_tv);
		shareDeckButton = mainVG.findViewById(R.id.deck_share_imgbutton);

		studyingGroup = mainVG.findViewById(R.id.studying_group);
		finishedGroup = mainVG.findViewById(R.id.finished_group);
		finishedStudyAgainButton = mainVG.findViewById(R.id.study_again_button);
		finishedGoBackButton = mainVG.findViewById(R.id.back_to_decks_button);

		return mainVG;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refresh each time the fragment becomes visible, after onCreateView has set up the view
		// fields.
		updateUI();
	}


	/**
	 * Returns early before the view exists or without a deck. Listeners are set again on each
	 * call, replacing the ones from earlier calls.
	 */
	public void updateUI() {
		if (getView() == null || deck == null) {
			return;
		}

		titleTextView.setText(deck.getName());
		deckCreatorTextView.setText(String.format("%s %s", getString(R.string.grasp_deck_created_by), deck.getCreator()));
		deckUpdatedTextView.setText(String.format("(%s)",deck.getFormattedDate()));
		if (deck.getCourseName() != null && !deck.getCourseName().isEmpty()) {
			deckCourseTextView.setText(String.format("%s %s", getString(R.string.grasp_deck_created_for_course), deck.getCourseName()));
			deckCourseTextView.setVisibility(View.VISIBLE);
		} else {
			deckCourseTextView.setVisibility(View.GONE);
		}
		deckDescriptionTextView.setText(String.format("%s: %s", getActivity().getString(R.string.grasp_description_prefix), deck.getDescription()));

		deckProgressTextView.setText(deck.getProgressString() + "%");
		// Progress is rounded to a whole number for the bar, so 66.6 becomes 67.
		deckProgressBar.setProgress(Long.valueOf(Math.round(deck.getProgress())).intValue());
		cardCountTextView.setText("Cards: " + deck.getFlashCards().size());
		subscriberCountTextView.setText("Subscribers: " + deck.getSubs());

		resetProgressTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ask for confirmation

				AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
				confirmDialog.setMessage(R.string.reset_deck_verfication_message);
				confirmDialog.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clear the stored study state for this deck first, then notify the
						// handler so the host can reload.
						cb.resetCardbox(deckId);
						if (resetDeckHandler != null) {
							resetDeckHandler.sendEmptyMessage(0);
						}
						dialog.dismiss();
					}
				});

				confirmDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog confirmDialog1 = confirmDialog.create();
				confirmDialog1.show();
			}
		});

		finishedStudyAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Same reset as the confirmed one above, but with no dialog, since the user has
				// already finished the deck.
				cb.resetCardbox(deckId);
				if (resetDeckHandler != null) {
					resetDeckHandler.sendEmptyMessage(0);
				}
			}
		});

		finishedGoBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		// Only the liked case changes the icon here; otherwise the image is left as it is.
		if (deck.doesUserLike()) {
			deckLikeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.img_grasp_thumbs_up_filled,
					getActivity().getTheme()));
		}

		if (!noConnectionMode) {
			deckLikeImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Captured at click time; the reply handler flips state relative to this
					// value, not to the deck's state when the reply arrives.
					final boolean userLikes = deck.doesUserLike();
					Handler toggleLikeHandler = new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {

							// Only what 1 changes anything; isAdded avoids getResources and
							// getActivity after the fragment is detached. Example: 5 likes, not
							// liked, reply 1 gives a filled icon and 6.
							if (msg.what == 1 && isAdded()) { // not once the screen is left
								deck.setUserLikes(!userLikes);
								if (userLikes) {
									deckLikeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.img_grasp_thumbs_up_empty, getActivity().getTheme()));
									deck.setLikes(deck.getLikes() - 1);
								} else {
									deckLikeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.img_grasp_thumbs_up_filled, getActivity().getTheme()));
									deck.setLikes(deck.getLikes() + 1);
								}
								deckLikesTextView.setText(Integer.toString(deck.getLikes()));
							}

							// Returning false leaves the message unhandled by this callback, so
							// the Handler's own handleMessage also runs.
							return false;
						}
					});
					// request the opposite of the current like state
					SyncGrasp grasp = SyncGrasp.getInstance(getActivity());
					grasp.likeToggle(!userLikes, deck.getDeckKey(), toggleLikeHandler);
				}
			});
		}

		// The like count is hidden together with its button, since liking needs a connection.
		if (noConnectionMode) {
			deckLikeImageButton.setVisibility(View.GONE);
			deckLikesTextView.setVisibility(View.GONE);
			shareDeckButton.setVisibility(View.GONE);
		}

		shareDeckButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				graspStuyDeckInfoListener.onShareClick(deck);
			}
		});

		// collect all "text/plain" questions from the deck
		List<String> questions = new ArrayList<String>();
		// Only cards whose question type is exactly text/plain contribute their question data
		// string.
		Collection<FlashCard> fcs = deck.getFlashCards().values();
		Iterator<FlashCard> it = fcs.iterator();
		while(it.hasNext()) {
			FlashCard fc = it.next();
			String type = fc.getQuestion().getType();
			if ( type.equals("text/plain") )
				questions.add(fc.getQuestion().getDataString());
		}

		// Written on every updateUI, so it also reflects counts changed by the like toggle
		// handler.
		deckLikesTextView.setText(Integer.toString(deck.getLikes()));

		// Exactly one of the two groups is visible at a time.
		if (finished) {
			finishedGroup.setVisibility(View.VISIBLE);
			studyingGroup.setVisibility(View.GONE);
		} else {
			finishedGroup.setVisibility(View.GONE);
			studyingGroup.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does not refresh the views; call updateUI afterwards, or set this before onStart.
	 */
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
