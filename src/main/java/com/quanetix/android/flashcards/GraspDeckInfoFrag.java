/*
 * A fragment that shows one flashcard deck's details and decides which action controls are
 * visible. The details are title, creator, date, course, description, progress, counts, likes and
 * a preview of its plain-text questions. Visibility depends on subscription, authorship, card
 * count and connectivity. The host activity must implement both IGraspDeckInfo and
 * IGraspToolbarTitle, and every click is reported to it. The deck and its state come either from
 * the arguments read in onCreate or later from setDeck. updateUI redraws everything, but only once
 * both a view and a deck exist, so it is called from onStart, setDeck and the subscribe handlers.
 */
package com.quanetix.android.flashcards;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.flashcards.Models.FlashCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class GraspDeckInfoFrag extends Fragment {

    private Deck                    deck;
    private GraspCategory           graspCategory;
    /**
     * Set in onAttach and cleared in onDetach; the click handlers call it without a null check, so
     * they rely on the fragment being attached when clicked.
     */
    private IGraspDeckInfo          graspInfoListener;
    private IGraspToolbarTitle      graspToolbarTitle;
    private ArrayAdapter <String>   questionAdapter;

    private ListView    questionListView;
    private Button      studyButton, unsubscribeButton, subscribeButton, editButton;
    private TextView    titleTextView, deckCreatorTextView, deckUpdatedTextView, cardCountTextView;
    private TextView    subscriberCountTextView, deckDescriptionTextView, deckProgressTextView;
    private ProgressBar deckProgressBar;
    private TextView    resetProgressTextView, deckCourseTextView, deckLikesTextView;
    private TextView    previewQuestionsLabel, noFlashcardsTextView;

    // Special views for deck actions and links.
    private Group       subscribedAndReadyGroup;
    private ImageView   deckLikeImageButton, deckShareImageButton;

    // Views shown or hidden together depending on the deck state
    private List <View> unsubscribedGroup = new ArrayList <>();
    /**
     * These lists are filled in onCreateView so updateUI can hide every group first and then
     * reveal only the ones that match the current state.
     */
    private List <View> subscribedNotCreatorGroup = new ArrayList <>();
    private List <View> creatorGroup = new ArrayList <>();
    private List <View> hasFlashcardsGroup = new ArrayList <>();
    private List <View> noFlashcardsGroup = new ArrayList <>();

    /**
     * updateUI shows the Study button and the ready group only when both subscribed and studyReady
     * are true; toggling the subscription clears studyReady until setDeck sets it again.
     */
    private boolean subscribed = false;
    private boolean studyReady = false;
    /**
     * Decided once in onCreate and not checked again while the fragment lives.
     */
    private boolean noConnectionMode = false;

    /**
     * Keys for the arguments bundle; onCreate reads the deck and category entries.
     */
    public static final String      PARAM_DECK = "GRASP_DECK";
    public static final String      PARAM_DECK_ID = "GRASP_DECK_ID";
    public static final String      PARAM_CATEGORY = "GRASP_CAT";
    public static final String[]    PUBLIC_PRIVATE_DECK_SELECT_OPTIONS = {"Private", "Public"};

    public interface IGraspDeckInfo {
        void onSubscribeClick(String deckKey, boolean sub);
        void onStudyClick(int id);
        /**
         * The handler passed here only resets the Study button label when it receives a message;
         * the progress bar and percentage are not touched by it.
         */
        void onResetProgressClick(int id, Handler progressHandler);
        void onEditClick(String deckKey);
        void onLikeClick(String deckKey, boolean like);
        void onShareClick(Deck deck);
    }

    /**
     * The instance has no arguments, so it shows nothing until setDeck supplies a deck.
     */
    public static GraspDeckInfoFrag newInstance() {
        return new GraspDeckInfoFrag();
    }

    public GraspDeckInfoFrag() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts below need the same context to implement both interfaces; failing fast here
        // avoids a ClassCastException later.
        if (!(context instanceof IGraspDeckInfo && context instanceof  IGraspToolbarTitle))
            throw new RuntimeException(context.toString() + " must implement IGraspDecks and IGraspToolbarTitle");
        graspInfoListener = (IGraspDeckInfo) context;
        graspToolbarTitle = (IGraspToolbarTitle) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        graspInfoListener = null;
        graspToolbarTitle = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Any arguments bundle marks the user as subscribed and ready to study; if PARAM_DECK is
        // absent, deck stays null and updateUI returns early.
        if (args != null) {
            deck = args.getParcelable(PARAM_DECK);
            subscribed = true;
            studyReady = true;
            graspCategory = args.getParcelable(PARAM_CATEGORY);
        }
        // A connection type of -1 turns on the read-only mode that updateUI applies last;
        // requireNonNull throws if no activity is attached yet.
        if (UBActivity.getConnectionType(Objects.requireNonNull(getActivity())) == -1) noConnectionMode = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of this layout must be a ConstraintLayout, because updateUI casts getView() to
        // one when there is no connection.
        ViewGroup infoView = (ViewGroup) inflater.inflate(R.layout.grasp_deck_info_new_layout, null);
        titleTextView               =   infoView.findViewById(R.id.deck_title_tv);
        deckCreatorTextView         =   infoView.findViewById(R.id.deck_creator_tv);
        deckUpdatedTextView         =   infoView.findViewById(R.id.deck_updated_tv);
        deckCourseTextView          =   infoView.findViewById(R.id.deck_course_tv);
        deckDescriptionTextView     =   infoView.findViewById(R.id.deck_description_tv);
        cardCountTextView           =   infoView.findViewById(R.id.card_count_tv);
        subscriberCountTextView     =   infoView.findViewById(R.id.subscriber_count_tv);
        deckProgressBar             =   infoView.findViewById(R.id.deck_progress_bar);
        deckProgressTextView        =   infoView.findViewById(R.id.deck_progress_tv);
        resetProgressTextView       =   infoView.findViewById(R.id.reset_progress_link);
        // OR-ing keeps the existing paint flags and only adds the underline, so the reset text
        // looks like a link.
        resetProgressTextView.setPaintFlags(resetProgressTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        previewQuestionsLabel       =   infoView.findViewById(R.id.preview_questions_label_tv);
        noFlashcardsTextView        =   infoView.findViewById(R.id.no_flashcards_tv);
        deckLikeImageButton         =   infoView.findViewById(R.id.deck_like_imgbutton);
        deckLikesTextView           =   infoView.findViewById(R.id.deck_likes_count_tv);
        deckShareImageButton        =   infoView.findViewById(R.id.deck_share_imgbutton);
        studyButton                 =   infoView.findViewById(R.id.study_deck_button);
        editButton                  =   infoView.findViewById(R.id.edit_deck_button);
        subscribeButton             =   infoView.findViewById(R.id.subscribe_button);
        unsubscribeButton           =   infoView.findViewById(R.id.unsubscribe_button);
        questionListView            =   infoView.findViewById(R.id.preview_questions_list_view);
        // The adapter starts empty; updateUI clears it and refills it with the preview questions
        // on each redraw.
        questionAdapter             =   new ArrayAdapter<>(getActivity(), R.layout.grasp_card_list_item, new ArrayList<>());
        questionListView.setAdapter(questionAdapter);

        // Group membership is fixed here: Subscribe for non-subscribers, Unsubscribe for
        // subscribers who are not the creator, Edit for the creator.
        unsubscribedGroup.add(subscribeButton);
        subscribedNotCreatorGroup.add(unsubscribeButton);
        creatorGroup.add(editButton);
        noFlashcardsGroup.add(noFlashcardsTextView);
        hasFlashcardsGroup.add(previewQuestionsLabel);
        hasFlashcardsGroup.add(questionListView);
        subscribedAndReadyGroup     =   infoView.findViewById(R.id.subscribed_ready_group);
        return infoView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view exists by now, so a deck from the arguments is drawn here for the first time.
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Always set the title banner on resume
        graspToolbarTitle.setGraspTitleBanner(true);
    }

    /**
     * Always marks the deck ready to study, which brings the Study button back after a subscribe
     * toggle hid it.
     */
    public void setDeck(Deck deck, boolean subscribed) {
        this.deck = deck;
        this.subscribed = subscribed;
        this.studyReady = true;
        updateUI();
    }

    public void updateUI() {
        // Calls made before onCreateView, or before any deck is known, do nothing; onStart redraws
        // later.
        if (getView() == null || deck == null) return;

        titleTextView.setText(deck.getName());
        deckCreatorTextView.setText(String.format("%s %s", getString(R.string.grasp_deck_created_by), deck.getCreator()));
        deckUpdatedTextView.setText(String.format("(%s)", deck.getFormattedDate()));
        // A null or empty course name hides the line completely instead of showing the bare
        // prefix.
        if (deck.getCourseName() != null && !deck.getCourseName().isEmpty()) {
            deckCourseTextView.setText(String.format("%s %s", getString(R.string.grasp_deck_created_for_course), deck.getCourseName()));
            deckCourseTextView.setVisibility(View.VISIBLE);
        }   else {
            deckCourseTextView.setVisibility(View.GONE);
        }
        deckDescriptionTextView.setText(String.format("%s: %s", getActivity().getString(R.string.grasp_description_prefix), deck.getDescription()));
        // The doubled percent sign prints a literal %, so a progress string of 40 shows as "40%".
        deckProgressTextView.setText(String.format("%s%%", deck.getProgressString()));
        // The progress is rounded to the nearest whole number before it is passed as an int, so
        // 66.6 becomes 67 on the bar.
        deckProgressBar.setProgress(Long.valueOf(Math.round(deck.getProgress())).intValue());
        // This counts every card in the deck, including cards left out of the preview below
        // because they are not plain text.
        cardCountTextView.setText(String.format(Locale.getDefault(), "Cards: %d", deck.getFlashCards().size()));
        subscriberCountTextView.setText(String.format(Locale.getDefault(), "Subscribers: %d", deck.getSubs()));

        // Only an exact value of 100 switches the label to "study again"; 99.6 still reads
        // "study".
        if (deck.getProgress() == 100) {
            studyButton.setText(R.string.grasp_study_again);
        }   else {
            studyButton.setText(R.string.grasp_study);
        }

        // Listeners are replaced on every redraw and read the deck field when clicked, so they
        // always act on the current deck.
        studyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                graspInfoListener.onStudyClick(deck.getId());
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                graspInfoListener.onEditClick(deck.getDeckKey());
            }
        });

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local state is flipped and redrawn before the host is told; clearing studyReady
                // hides the Study button until setDeck confirms the new state.
                subscribed = !subscribed;
                studyReady = false;
                updateUI();
                graspInfoListener.onSubscribeClick(deck.getDeckKey(), subscribed);
            }
        });

        unsubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsubscribing asks for confirmation first; the handler passed here repeats the
                // same toggle, redraw and callback as the Subscribe button when it receives a
                // message.
                UBActivity.showMessageDialogCancelAndOption(getActivity(),
                        getActivity().getString(R.string.grasp_confirm_unsubscribe),
                        getActivity().getString(R.string.grasp_confirm_unsubscribe_confirm),
                        null,
                        new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                subscribed = !subscribed;
                                studyReady = false;
                                updateUI();
                                graspInfoListener.onSubscribeClick(deck.getDeckKey(), subscribed);
                                return false;
                            }
                        }),
                    null);
            }
        });

        resetProgressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host performs the reset and reports back through this handler, which runs on
                // the thread that created it, here the UI thread.
                graspInfoListener.onResetProgressClick(deck.getId(), new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        studyButton.setText(R.string.grasp_study);
                        return true;
                    }
                }));
            }
        });

        // Only the liked state sets an icon here; when the deck is not liked, the image is left as
        // it is.
        if (deck.doesUserLike()) {
            deckLikeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.img_grasp_thumbs_up_filled, getActivity().getTheme()));
        }
        deckLikeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and the value sent are both based on the deck's current flag; the deck
                // itself is not changed here, so the host gets the new value to apply.
                boolean doesUserLike = deck.doesUserLike();
                if (doesUserLike)
                    deckLikeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.img_grasp_thumbs_up_empty, getActivity().getTheme()));
                else
                    deckLikeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.img_grasp_thumbs_up_filled, getActivity().getTheme()));
                graspInfoListener.onLikeClick(deck.getDeckKey(), !doesUserLike);
            }
        });

        deckShareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                graspInfoListener.onShareClick(deck);
            }
        });

        // Preview only the plain-text questions
        List<String> questionList = new ArrayList<>();
        // Cards whose question is not text/plain are skipped, and the order follows the iteration
        // order of the card map's values.
        for (FlashCard card : deck.getFlashCards().values()) {
            if (card.getQuestion().getType().equals("text/plain")) {
                questionList.add(card.getQuestion().getDataString());
            }
        }

        // Clearing before adding keeps questions from an earlier redraw from being repeated.
        questionAdapter.clear();
        questionAdapter.addAll(questionList);

        deckLikesTextView.setText(String.format(Locale.getDefault(), "%d", deck.getLikes()));

        // Every state group is hidden first, so nothing shown for a previous state stays visible
        // after the state changes.
        setListGroupVisiblity(unsubscribedGroup, View.GONE);
        setListGroupVisiblity(subscribedNotCreatorGroup, View.GONE);
        setListGroupVisiblity(creatorGroup, View.GONE);
        subscribedAndReadyGroup.setVisibility(View.GONE);

        // The creator gets Edit instead of Unsubscribe, even when subscribed to their own deck.
        if (subscribed && !deck.isCreatedByMe()) {
            setListGroupVisiblity(subscribedNotCreatorGroup, View.VISIBLE);
        }
        if (deck.isCreatedByMe()) {
            setListGroupVisiblity(creatorGroup, View.VISIBLE);
        }
        if (subscribed && studyReady) {
            // Show Study button
            studyButton.setVisibility(View.VISIBLE);
            // A deck with zero cards keeps a visible Study button, but it is disabled and styled
            // as inactive.
            studyButton.setEnabled(deck.getNumFlashCards() != 0);
            if (deck.getNumFlashCards() == 0) {
                studyButton.setBackgroundResource(R.drawable.btn_rounded_grasp_inactive);
                studyButton.setTextColor(getActivity().getResources().getColor(R.color.grasp_inactive_fg, getActivity().getTheme()));
            }

            subscribedAndReadyGroup.setVisibility(View.VISIBLE);
            // The "no flashcards" message is shown only here, so an unsubscribed user never sees
            // it.
            setListGroupVisiblity(noFlashcardsGroup, deck.getNumFlashCards() > 0 ? View.GONE : View.VISIBLE);
        }
        // Non-subscribers get Subscribe in place of Study.
        if (!subscribed) {
            // Not subscribed, show Subscribe button
            studyButton.setVisibility(View.GONE);
            setListGroupVisiblity(unsubscribedGroup, View.VISIBLE);
        }

        // This runs last so it overrides the visibility set above, leaving a read-only screen.
        if (noConnectionMode) {
            // Out of connection, hide all buttons that are unused in read-only mode
            editButton.setVisibility(View.GONE);
            deckLikeImageButton.setVisibility(View.GONE);
            deckShareImageButton.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
            unsubscribeButton.setVisibility(View.GONE);
            deckLikesTextView.setVisibility(View.GONE);
            // Center the study button horizontally in the parent
            ConstraintLayout infoLayout = (ConstraintLayout) getView();
            ConstraintSet infoConstraints = new ConstraintSet();
            infoConstraints.clone(infoLayout);
            infoConstraints.clear(R.id.study_deck_button, ConstraintSet.START);
            infoConstraints.clear(R.id.study_deck_button, ConstraintSet.END);
            infoConstraints.connect(
                    R.id.study_deck_button, ConstraintSet.START,
                    ConstraintSet.PARENT_ID, ConstraintSet.START, 8
            );
            infoConstraints.connect(
                    R.id.study_deck_button, ConstraintSet.END,
                    ConstraintSet.PARENT_ID, ConstraintSet.END, 8
            );
            infoConstraints.applyTo(infoLayout);
        }
    }

    /**
     * A plain loop sets the same visibility on every view in the list; an empty list does nothing.
     */
    private void setListGroupVisiblity(List <View> viewGroup, int visibility) {
        for (View v : viewGroup) {
            v.setVisibility(visibility);
        }
    }

}
