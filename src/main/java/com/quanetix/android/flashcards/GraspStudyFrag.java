/*
 * Hosts a flashcard study screen that runs a GraspNewStudyView for one category and deck. The
 * category and deck travel in the argument bundle, while the activity and three handlers are
 * passed in through setHandlers. setHandlers must be called before onCreateView, because the study
 * view is built there from whatever those fields hold at that moment. showNewCard and
 * getGraspStudyView only work once onCreateView has run; before that the study view field is null.
 */
package com.quanetix.android.flashcards;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.view.GraspNewStudyView;

public class GraspStudyFrag extends Fragment {

    public static final String KEY_CATEGORY = "CATEGORY";
    public static final String PARAM_DECK = "DECK";

    private Handler navigationHandler = null;
    private Handler progChangedHandler = null;
    private Handler finishedHandler = null;
    private GraspNewStudyView graspStudyView = null;
    private GraspCategory graspCategory = null;
    private UBActivity ubActivity = null;
    private Deck deck = null;

    public GraspStudyFrag() {
        // Required empty public constructor
    }

    /**
     * The category and deck are stored as parcelables under KEY_CATEGORY and PARAM_DECK, so they
     * survive fragment recreation and are read back in onCreateView.
     */
    public static GraspStudyFrag newInstance(GraspCategory graspCategory, Deck deck) {
        GraspStudyFrag fragment = new GraspStudyFrag();
        Bundle args = new Bundle();
        args.putParcelable(KEY_CATEGORY, graspCategory);
        args.putParcelable(PARAM_DECK, deck);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * These values are not in the argument bundle and are captured into the study view only when
     * it is built, so calling this after onCreateView does not reach the existing view.
     */
    public void setHandlers(Handler navigationHandler, Handler progChangedHandler, Handler finishedHandler, UBActivity ubActivity) {
        this.navigationHandler = navigationHandler;
        this.progChangedHandler = progChangedHandler;
        this.finishedHandler = finishedHandler;
        this.ubActivity = ubActivity;

    }

    /**
     * Throws a NullPointerException if called before onCreateView has created the study view.
     */
    public void showNewCard() {

        graspStudyView.showNewCard();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with a null parent, so the container argument is unused and the root's layout
        // params from XML are not applied.
        ViewGroup root = (ViewGroup) getActivity().getLayoutInflater()
                .inflate(R.layout.grasp_study_frag_layout, null);

        // With no arguments, the category and deck keep their previous values (null on a fresh
        // instance), and those nulls go to the study view.
        if ( getArguments() != null) {
            graspCategory = getArguments().getParcelable(KEY_CATEGORY);
            deck = getArguments().getParcelable(PARAM_DECK);
        }

        graspStudyView = new GraspNewStudyView(ubActivity,
                                             graspCategory,
                                             root,
                                             navigationHandler,
                                             progChangedHandler,
                                             finishedHandler);

        graspStudyView.setDeck(deck);

        return root;
    }

    public GraspNewStudyView getGraspStudyView() {
        return graspStudyView;
    }

}
