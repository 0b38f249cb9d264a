package com.quanetix.android;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.CardBox;
import com.quanetix.android.flashcards.GraspDataSyncAndInteract;
import com.quanetix.android.flashcards.GraspDatabaseHelper;
import com.quanetix.android.flashcards.GraspDeckInfoFrag;
import com.quanetix.android.flashcards.GraspDecksFrag;
import com.quanetix.android.flashcards.GraspStudyFrag;
import com.quanetix.android.flashcards.GraspWebViewFrag;
import com.quanetix.android.flashcards.IGraspToolbarTitle;
import com.quanetix.android.flashcards.SyncGrasp;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.ApplicationSelectorReceiver;
import com.quanetix.android.utility.PropsLoader;

import java.util.HashMap;

/**
 * GraSP flashcards: the list of subscribed decks (GraspDecksFrag), a deck's info (GraspDeckInfoFrag), studying a
 * deck (GraspStudyFrag) and the web pages to find, create and edit decks (GraspWebViewFrag), one above the other.
 * The web pages talk back through GraspDataSyncAndInteract.
 */
public class GraspDecksActivity extends UBActivity implements GraspDecksFrag.IGraspDecks, GraspDeckInfoFrag.IGraspDeckInfo, IGraspToolbarTitle {
    /**
     * The decks list is found again by this tag in resetDecks.
     */
    private static final String DECKS_TAG = GraspDecksFrag.class.getName();

    private GraspCategory category = null;
    private GraspDataSyncAndInteract syncAndInteract = new GraspDataSyncAndInteract(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // category may be null; the title then falls back to the app title.
        category = extras.getParcelable(IntentExtraField.category.name());
        String deckKey = extras.getString(IntentExtraField.grasp_deck_key.name());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FrameLayout fl = new FrameLayout(this);
        fl.setId(R.id.fl);
        setContentView(fl);

        // Only on first creation. After re-creation the fragment manager restores the list, and
        // adding it again would stack a second one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fl, GraspDecksFrag.newInstance(), DECKS_TAG).commit();

        // a link to a deck: its info, from the app if the deck is subscribed, else from the web
        if (deckKey != null && savedInstanceState == null) {
            Deck deck = GraspDatabaseHelper.getInstance(this).getDeck(deckKey);
            // On the UI thread runOnUiThread runs at once. The info page is committed after the
            // list's transaction and lands above it.
            if (deck != null)
                deckInfo(deck.getId(), true);
            else
                showWebPage(GraspWebViewFrag.ACTION_DECK_INFO, deckKey);
        }
    }


    // the web pages and the study screen get their listeners here, also when they are re-created
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof GraspWebViewFrag) {
            HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<>();
            handlers.put(RecordViewClient.CallbackType.navigation, getStudyNavigationHandler(this));
            ((GraspWebViewFrag) fragment).setHandlers(handlers);
            ((GraspWebViewFrag) fragment).setSyncAndInteractListener(syncAndInteract);
        } else if (fragment instanceof GraspStudyFrag)
            ((GraspStudyFrag) fragment).setHandlers(getStudyNavigationHandler(this), null, studyFinishedHandler, this);
    }


    private void pushFrag(Fragment frag) {
        String tag = frag.getClass().getName();
        // Each pushed page goes on the back stack under its class name, so back returns to the
        // page below.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl, frag, tag).addToBackStack(tag).commit();
    }


    private Fragment getTopFrag() {
        return getSupportFragmentManager().findFragmentById(R.id.fl);
    }


    private void showWebPage(String action, String deckKey) {
        GraspWebViewFrag frag = GraspWebViewFrag.newInstance();
        Bundle args = new Bundle();
        args.putString(GraspWebViewFrag.PARAM_ACTION, action);
        args.putString(GraspWebViewFrag.PARAM_DECK_KEY, deckKey);
        args.putParcelable(GraspDeckInfoFrag.PARAM_CATEGORY, category);
        frag.setArguments(args);
        pushFrag(frag);
    }


    @Override
    public void onBackPressed() {
        Fragment top = getTopFrag();
        // Back first walks the web page's own history; it leaves the page only when there is
        // nothing to go back to.
        if (top instanceof GraspWebViewFrag) {
            android.webkit.WebView wv = ((GraspWebViewFrag) top).getWebView();
            if (wv != null && wv.canGoBack()) {
                wv.goBack();
                return;
            }
        }
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void setGraspTitleBanner(boolean alwaysShow) {
        getSupportActionBar().setTitle(category != null ? category.getName() : getString(R.string.app_title));
    }


    // -------------------------------------------------------------------------------------
    // called by GraspDataSyncAndInteract, from the web page's thread
    // -------------------------------------------------------------------------------------

    /** shows a subscribed deck's info; a deck info already on top is updated */
    public void deckInfo(final int deckId, final boolean subscribed) {
        // Called from the web page's thread. Fragment transactions and views must only be touched
        // on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Deck deck = GraspDatabaseHelper.getInstance(GraspDecksActivity.this).getDeck(deckId);
                if (deck == null)
                    return;
                Fragment top = getTopFrag();
                // A deck info already on top is updated in place instead of stacking a second one.
                if (top instanceof GraspDeckInfoFrag)
                    ((GraspDeckInfoFrag) top).setDeck(deck, subscribed);
                else {
                    GraspDeckInfoFrag frag = GraspDeckInfoFrag.newInstance();
                    Bundle args = new Bundle();
                    args.putParcelable(GraspDeckInfoFrag.PARAM_DECK, deck);
                    args.putParcelable(GraspDeckInfoFrag.PARAM_CATEGORY, category);
                    frag.setArguments(args);
                    pushFrag(frag);
                }
            }
        });
    }


    /** the decks changed: back to the decks list if toHome, which is reloaded (from the server if sync) */
    public void resetDecks(final boolean toHome, final boolean sync) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getSupportFragmentManager();
                if (toHome)
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                GraspDecksFrag decksFrag = (GraspDecksFrag) fm.findFragmentByTag(DECKS_TAG);
                // The list has no view while it sits under a pushed page.
                if (decksFrag != null && decksFrag.getView() != null) {   // else it reloads when shown again
                    if (sync)
                        decksFrag.onRefresh();
                    else
                        decksFrag.postRefresh();
                }
            }
        });
    }


    /** shares the link to a deck through the apps the user picks; the pick is logged by ApplicationSelectorReceiver */
    public void shareExternalDeck(final String deckKey, final String deckName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String baseUrl = PropsLoader.getProperties(GraspDecksActivity.this).getBaseUrl(GraspDecksActivity.this);
                // The base URL's last character is dropped before the share path is appended, so
                // the base URL must end with a character the share path replaces. An empty base
                // URL throws StringIndexOutOfBoundsException.
                String url = baseUrl.substring(0, baseUrl.length() - 1) + Deck.generateShareURL(deckKey);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, deckName);
                send.putExtra(Intent.EXTRA_TEXT, deckName + "\n" + url);

                // createChooser with an IntentSender, which reports the picked app, needs API 22.
                if (Build.VERSION.SDK_INT >= 22) {
                    Intent picked = new Intent(GraspDecksActivity.this, ApplicationSelectorReceiver.class);
                    picked.putExtra(ApplicationSelectorReceiver.EXTRA_SHARE_SOURCE, ApplicationSelectorReceiver.EXTRA_SHARE_SOURCE_GRASP_VALUE);
                    // The origin is taken from the page on top when the share is started.
                    picked.putExtra(ApplicationSelectorReceiver.EXTRA_GRASP_SHARE_ORIGIN, getTopFrag() instanceof GraspStudyFrag ? "study" : "deckinfo");
                    // From API 31 a PendingIntent must state its mutability. It is mutable so the
                    // system can add the chosen app to the broadcast.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // replaces its extras on every share.
                    PendingIntent pi = PendingIntent.getBroadcast(GraspDecksActivity.this, 0, picked, flags);
                    startActivity(Intent.createChooser(send, deckName, pi.getIntentSender()));
                } else
                    startActivity(Intent.createChooser(send, deckName));
            }
        });
    }


    /** studies a deck */
    public void studyDeck(final int deckId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Deck deck = GraspDatabaseHelper.getInstance(GraspDecksActivity.this).getDeck(deckId);
                if (deck == null)
                    return;
                pushFrag(GraspStudyFrag.newInstance(category, deck));
            }
        });
    }


    // the last card is done: show the "done studying" panel (its reset button starts the deck over)
    private Handler studyFinishedHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Fragment top = getTopFrag();
            // The study page may already be gone, or have no view, when the message arrives.
            if (top instanceof GraspStudyFrag && top.getView() != null)
                top.getView().findViewById(R.id.grasp_done_studying_ll).setVisibility(View.VISIBLE);
            return false;
        }
    });


    /** Handler for the links of a flashcard's answer page (and of GraSP web pages): opened as from a record */
    static Handler getStudyNavigationHandler(final UBActivity activity) {
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // handleRecNavigation gets the message first; if it handled the link, nothing is
                // started here.
                if (RecordActivity.handleRecNavigation(activity, msg.getData(), null, msg.arg1, msg.arg2, null))
                    return false;
                if (msg.obj instanceof Record) {
                    Record rec = (Record) msg.obj;
                    Intent intent = new Intent();
                    // A record of type 2 is an exam and opens in the exam screen.
                    if (rec.getType(activity) == 2)
                        intent.setClass(activity, ExamActivity.class);
                    else
                        intent.setClass(activity, getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);
                    intent.putExtra(IntentExtraField.record.name(), rec);
                    activity.startActivityForResult(intent, 0);
                }
                return false;
            }
        });
    }


    // -------------------------------------------------------------------------------------
    // GraspDecksFrag.IGraspDecks and GraspDeckInfoFrag.IGraspDeckInfo
    // -------------------------------------------------------------------------------------
    @Override
    public void onStudyClick(int deckId) {
        studyDeck(deckId);
    }

    @Override
    public void onDeckInfoClick(int id) {
        deckInfo(id, true);
    }

    @Override
    public void onUnsubscribeClick(String deckKey) {
        // No handler: nothing is updated when the server answers.
        SyncGrasp.getInstance(this).subscribeToggle(false, deckKey, null);
    }

    @Override
    public void onEditClick(String deckKey) {
        showWebPage(GraspWebViewFrag.ACTION_EDIT_DECK, deckKey);
    }

    @Override
    public void onFindDecksClick() {
        // An empty deck key for the pages that are not about one deck.
        showWebPage(GraspWebViewFrag.ACTION_FIND_DECKS, "");
    }

    @Override
    public void onCreateDeckClick() {
        showWebPage(GraspWebViewFrag.ACTION_CREATE_DECK, "");
    }

    @Override
    public void onSubscribeClick(final String deckKey, final boolean sub) {
        SyncGrasp.getInstance(this).subscribeToggle(sub, deckKey, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Deck deck = GraspDatabaseHelper.getInstance(GraspDecksActivity.this).getDeck(deckKey);
                Fragment top = getTopFrag();
                // The info page is updated only if it is still on top when the server answers, and
                // only for a deck present in the local database.
                if (deck != null && top instanceof GraspDeckInfoFrag)
                    ((GraspDeckInfoFrag) top).setDeck(deck, sub);
                return false;
            }
        }));
    }

    @Override
    public void onResetProgressClick(final int id, final Handler progressHandler) {
        showMessageDialogCancelAndOption(this, getString(R.string.reset_deck_verfication_message), getString(R.string.yes), null,
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Runs only when the user confirms. progressHandler then lets the caller
                        // show the reset progress.
                        CardBox.getInstance(GraspDecksActivity.this).resetCardbox(id);
                        progressHandler.sendEmptyMessage(0);
                        return false;
                    }
                }), null);
    }

    @Override
    public void onLikeClick(String deckKey, boolean like) {
        SyncGrasp.getInstance(this).likeToggle(like, deckKey, null);
    }

    @Override
    public void onShareClick(Deck deck) {
        shareExternalDeck(deck.getDeckKey(), deck.getName());
    }
}
