/*
 * Shows the user's decks from the local database in a RecyclerView, with a filter spinner,
 * pull-to-refresh, and buttons to find or create decks. The host must implement IGraspDecks and
 * IGraspToolbarTitle. Row callbacks from GraspDecksAdapter pass through this fragment, which drops
 * them while isRefreshing is true and otherwise forwards them to the host. A refresh runs
 * SyncGrasp with postRefreshHandler, which reloads decks into the adapter and clears the
 * refreshing state. onResume can also poll the grasp_updating property on a background thread and
 * then message the same handler. An adapter observer switches between the list and the empty view.
 */
package com.quanetix.android.flashcards;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.medline.SwipeableRecyclerMultiViewTouchListener;
import com.quanetix.android.utility.LineDividerItemDecoration;
import com.quanetix.android.utility.PropsLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraspDecksFrag extends Fragment implements GraspDecksAdapter.IGraspDeckInteract, SwipeRefreshLayout.OnRefreshListener {
    public static final String PARAM_CATEGORY = "GRASP_CAT";
    private static final String TAG = "GRASP_NEW";

    private SwipeRefreshLayout srl;
    /**
     * True while a sync or the onResume wait is running; while it is set, clicks, spinner changes
     * and new syncs are ignored.
     */
    private boolean isRefreshing = false;

    private RecyclerView recyclerView;
    private View noDecksView;
    private GraspDecksAdapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private Spinner filterSpinner;
    private Button findDecksButton;
    private Button createDeckButton;

    private boolean reentryThreadRunning = false;

    private SwipeableRecyclerMultiViewTouchListener swipeTouchListener;

    private IGraspDecks graspDecksListener;
    private IGraspToolbarTitle graspToolbarTitle;

    /**
     * Remembers the chosen filter so that onViewCreated applies it again to a newly built adapter.
     */
    private GraspDecksAdapter.FilterType activeFilter = GraspDecksAdapter.FilterType.ALL;


    public GraspDecksFrag() {
        // Required empty public constructor
    }

    public static GraspDecksFrag newInstance() {
        GraspDecksFrag fragment = new GraspDecksFrag();

        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time unless the context implements both host interfaces; onDetach clears
        // both references again.
        if (context instanceof IGraspDecks && context instanceof IGraspToolbarTitle)
        {
            graspDecksListener = (IGraspDecks)context;
            graspToolbarTitle = (IGraspToolbarTitle)context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                    + " must implement IGraspDecks and IGraspToolbarTitle");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        graspDecksListener = null;
        graspToolbarTitle = null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private boolean hasConnection()
    {
        // Any connection type other than -1 counts as connected.
        return UBActivity.getConnectionType(getActivity()) != -1;
    }
    @Override
    public void onStudyClick(int deckId) {
        if(!isRefreshing)
            graspDecksListener.onStudyClick(deckId);
    }

    /**
     * Removes the row locally first so it disappears at once, then passes only the deck key to the
     * host.
     */
    @Override
    public void onUnsubscribeClick(Deck deck) {
        if(!isRefreshing)
        {
            mAdapter.removeDeck(deck);
            graspDecksListener.onUnsubscribeClick(deck.getDeckKey());
        }
    }

    @Override
    public void onDeckInfoClick(int id) {
        if(!isRefreshing)
            graspDecksListener.onDeckInfoClick(id);
    }

    @Override
    public void onEditClick(String deckKey) {
        if(!isRefreshing)
            graspDecksListener.onEditClick(deckKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        // Inflate the layout for this fragment
        View viewToReturn = inflater.inflate(R.layout.grasp_decks_new_layout, null);


        return viewToReturn;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        srl = view.findViewById(R.id.grasp_swipe_refresh_layout);

        noDecksView =  view.findViewById(R.id.grasp_no_decks_ll);

        filterSpinner = view.findViewById(R.id.deck_filter_spinner);
        // The spinner items are the FilterType constants, so their toString labels are what the
        // user sees and what onItemSelected casts back.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, GraspDecksAdapter.FilterType.values());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(adapter);
        filterSpinner.setOnItemSelectedListener(spinnerItemSelectedListener);

        findDecksButton = view.findViewById(R.id.find_deck_button);
        findDecksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isRefreshing)
                    graspDecksListener.onFindDecksClick();
            }
        });

        createDeckButton = view.findViewById(R.id.create_new_deck_button);
        createDeckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isRefreshing)
                    graspDecksListener.onCreateDeckClick();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.rv);

        recyclerView.setHasFixedSize(false);

        // Swipe handling over the list_item_foreground and list_item_background views is added
        // only when a connection exists as the view is created; every row may be swiped, and a
        // dismissal does nothing here.
        if(hasConnection()) {
            swipeTouchListener =
                    new SwipeableRecyclerMultiViewTouchListener(getContext(),
                            recyclerView,
                            R.id.list_item_foreground,
                            R.id.list_item_background,
                            new SwipeableRecyclerMultiViewTouchListener.SwipeListener() {
                                @Override
                                public boolean canSwipe(int position) {

                                    return true;
                                }

                                @Override
                                public void onDismissedBySwipe(RecyclerView c, int[] rights) {


                                }


                            });
            recyclerView.addOnItemTouchListener(swipeTouchListener);
        }

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);


        LineDividerItemDecoration itemDecoration = new LineDividerItemDecoration(
                getResources().getDrawable(R.drawable.list_item_divider_gray,
                        getActivity().getTheme()));
        recyclerView.addItemDecoration(itemDecoration);


        // The deck map is built from the database keyed by getId(), matching the keys the adapter
        // looks up.
        List<Deck> decks = GraspDatabaseHelper.getInstance(getActivity()).getAllDecks();
        Map<Integer, Deck> dMap = new HashMap<>();
        for(Deck d : decks)
            dMap.put(d.getId(), d);

        mAdapter = new GraspDecksAdapter(dMap, getActivity(), this);
        // The observer is registered before setFilter, so the init() inside setFilter fires
        // onChanged and sets the first empty or non-empty state.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                checkEmpty();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                checkEmpty();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                checkEmpty();
            }

            void checkEmpty() {
                boolean empty = mAdapter.getItemCount() == 0;

                noDecksView.setVisibility(empty ? View.VISIBLE : View.GONE);
                // With no decks the refresh layout is hidden, so pull-to-refresh cannot be used
                // until decks appear.
                srl.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
        });


        recyclerView.setAdapter(mAdapter);

        mAdapter.setFilter(activeFilter);

        // Without a connection, the find and create buttons are hidden for this view.
        if(!hasConnection())
        {
            findDecksButton.setVisibility(View.GONE);
            createDeckButton.setVisibility(View.GONE);
        }

        srl.setOnRefreshListener(this);

    }

    /**
     * A Handler built without a Looper argument runs its callback on the looper of the thread that
     * constructed it, so messages from the sync or the polling thread are handled there.
     */
    private Handler postRefreshHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            postRefresh();

            // The view or the refresh layout may be gone by the time the message arrives, so the
            // indicator is stopped only when both exist.
            if(getView() != null && srl != null)
                srl.setRefreshing(false);
            isRefreshing = false;

            return false;
        }
    });

    @Override
    public void onResume() {
        super.onResume();
        graspToolbarTitle.setGraspTitleBanner(false);
        // While the stored grasp_updating property reads "true", the local decks are not up to
        // date: the indicator is shown, clicks are blocked, and a thread waits for the update to
        // finish.
        if(PropsLoader.getProperties(getActivity()).getProperty(PropsLoader.Property.grasp_updating, "false").equals("true"))    //database is not up to date; wait for sync to complete
        {
            isRefreshing = true;
            srl.setRefreshing(true);

            final Thread reentryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    reentryThreadRunning = true;

                    FragmentActivity act = getActivity();
                    if(act != null)
                    {
                        if(PropsLoader.getProperties(act).getProperty(PropsLoader.Property.grasp_updating, "false").equals("true"))
                        {

                            // Re-reads the property every 500 ms and stops once it is no longer
                            // "true" or the fragment has no activity; an interrupt is only logged
                            // and the loop keeps going.
                            while(true) {
                                Log.i(GraspDecksFrag.TAG, "Grasp Is Updating");

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                act = getActivity();
                                if(act != null)
                                {
                                    if(!PropsLoader.getProperties(act).getProperty(PropsLoader.Property.grasp_updating, "false").equals("true"))
                                    {
                                        break;
                                    }
                                }
                                else
                                    break;
                            }
                        }
                    }

                    // Sent in every case, including after detach, so the refresh state is always
                    // cleared and the decks are reloaded.
                    postRefreshHandler.sendEmptyMessage(0);

                    reentryThreadRunning = false;
                }
            });



            reentryThread.start();
        }
    }

    @Override
    public void onRefresh() {
        if(hasConnection())
        {
            if (!isRefreshing)
                SyncGrasp.getInstance(getContext()).sync(true, postRefreshHandler);


            isRefreshing = true;
        }
        else
        {
            isRefreshing = false;
            srl.setRefreshing(false);
        }
    }

    /**
     * Reloads every deck from the database; setDecks then applies the current filter and sort
     * again.
     */
    public void postRefresh()
    {
        List<Deck> decks = GraspDatabaseHelper.getInstance(getActivity()).getAllDecks();
        Map<Integer, Deck> dMap = new HashMap<>();
        for(Deck d : decks)
            dMap.put(d.getId(), d);

        mAdapter.setDecks(dMap);
    }

    private AdapterView.OnItemSelectedListener spinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // A selection made while refreshing is neither applied nor stored in activeFilter, so
            // the adapter keeps its previous filter.
            if (!isRefreshing) {
                GraspDecksAdapter.FilterType sel = (GraspDecksAdapter.FilterType) adapterView.getItemAtPosition(i);
                activeFilter = sel;
                mAdapter.setFilter(activeFilter);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Actions the host activity must handle; unsubscribe passes the deck key rather than the Deck,
     * and the find and create buttons also report here.
     */
    public interface IGraspDecks
    {
        public void onStudyClick(int deckId);
        public void onUnsubscribeClick(String deckKey);
        public void onDeckInfoClick(int id);
        public void onEditClick(String deckKey);
        public void onFindDecksClick();
        public void onCreateDeckClick();
    }
}
