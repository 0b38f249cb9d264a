/*
 * Shows the home screen's category list and keeps it in step with background downloads and profile
 * syncs. The tab mode at construction picks one of two models: a horizontal adapter on tablets or
 * a list model on phones, and later methods check which one is set. If any category still needs
 * data, download-state checking starts and binds UpdateService, whose messenger relays
 * per-category progress and completion. sync() fetches the profile on a background thread, then
 * starts and binds SyncService; on completion it clears cached singletons, records sync properties
 * and re-checks download states. Billing results update the nav drawer and purchase banner, and on
 * phones reorder mode swaps between two lists.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.model.CategoryNonTabletMainListModel;
import com.quanetix.android.model.CatsHorizontalAdapter;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.SyncServiceConnection;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.sync.UpdateServiceConnection;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SQLStyleJS;

import java.util.ArrayList;

/**
 * the category list view in the main activity, that the User sees upon opening the main data download
 * and every time they press the Home button
 */
public class CatsView extends SwipeRefreshLayout {
    /**
     * Log tag used by the sync-completion and refresh paths.
     */
    public final static String TAG = "UB_CatsView";
    public enum HandlerMessage {change_logo_to_unbound, change_logo_to_app}

    // on larger screens, the main cats screen holds logo(s) that fill the width of the screen, plus a horizontually-scrolling view of category icons under it
    private CatsHorizontalAdapter cha;
    // on smaller screens, the cats view holds a list of rows for every visible category, with the alerts and/or logo(s) within the list
    private CategoryNonTabletMainListModel clm;

    /**
     * Starts true and is recomputed by init: false when there are no categories or no customer key
     * is stored. getHasContent reads it.
     */
    private boolean hasContent = true;

    /**
     * catClickHandler receives either a Category or an InAppAction as msg.obj. updateDoneHandler
     * gets an empty message once post-service work finishes. changeActionbarLogoHandler is passed
     * to the phone alerts update.
     */
    private Handler catClickHandler, updateDoneHandler, catDoneDownloadingHandler, changeActionbarLogoHandler;
    /**
     * Replaced each time startUpdateService binds. unbind and setActivityIsActive use it and do
     * nothing while it is null.
     */
    private UpdateServiceConnection usc;
    /**
     * Set only after the profile download thread returns. Unbound when SyncService reports
     * completion.
     */
    private SyncServiceConnection ssc;
    /**
     * Created on the constructing thread's looper, so download progress updates run there rather
     * than on the messenger's thread.
     */
    private Handler uiHandler;
    /**
     * Null until setNavDrawer is called. The billing callbacks read it when they fire and skip all
     * drawer and banner work while it is null.
     */
    private NavDrawer navDrawer;

    /**
     * isSyncing is shared by the update and sync paths: set when either service starts, and
     * checked so completion work runs once per start. catsStillUpdating is true while a download
     * started by initCatDownloadStates is in progress. alertsErrorOccurredBefore drives alert
     * animation in updateAlertsIfTheyExist.
     */
    private boolean isSyncing, catsStillUpdating, alertsErrorOccurredBefore;
    private boolean listTopBannerVisible;
    private ItemTouchHelper.SimpleCallback ithsc = null;

    /**
     * constructor
     *
     * @param activity                    MainActivity
     * @param catClickHandler           handler to send message back to MainActivity upon cat or banner being clicked
     * @param catDoneDownloadingHandler handler to send message to MainActivity when all categories are done downloading*/
    public CatsView(UBActivity activity, Handler catClickHandler, Handler catDoneDownloadingHandler,
                    Handler updateDoneHandler, Handler changeActionbarLogoHandler) {
        // The activity becomes this view's context, which notifyCatsModelDataChanged later casts
        // back to an Activity.
        super(activity);
        // Exactly one of cha and clm is non-null for the life of the view, chosen by tab mode
        // here; every later branch tests that same mode or nullity.
        cha = ((UBActivity.getTabMode())? new CatsHorizontalAdapter(activity, catClickHandler, catDoneDownloadingHandler) : null);
        clm = ((UBActivity.getTabMode())? null : new CategoryNonTabletMainListModel(activity));
        // A no-argument Handler binds to the current thread's looper, so this assumes construction
        // on a thread that has one, normally the main thread.
        uiHandler = new Handler();
        catsStillUpdating = false;
        this.catClickHandler = catClickHandler;
        this.catDoneDownloadingHandler = catDoneDownloadingHandler;
        listTopBannerVisible = true;
        // Starting as true makes the first error-free alerts update animate.
        alertsErrorOccurredBefore = true;
        this.updateDoneHandler = updateDoneHandler;
        this.changeActionbarLogoHandler = changeActionbarLogoHandler;
        // Runs before init(), so UpdateService may already be started before the lists are
        // configured. Passing false skips the model refresh.
        initCatDownloadStates(activity, false); // for on create
    }

    /**
     * initialization of model
     *
     * @param activity  Activity calling this method */
    public void init(UBActivity activity) {
        // Looks up views by id, so it must be called after the activity's layout is set.
        if (UBActivity.getTabMode()) initTablet(activity);
        else initPhone(activity);
    }

    // the phone list: the regular list plus the reorderable list
    private void initPhone(final UBActivity activity) {
        // With no activity, nothing is configured and hasContent keeps its previous value.
        if (activity == null) return;

        final RecyclerView catsRv = activity.findViewById(R.id.cats_rv);
        RecyclerView reorderableRv = activity.findViewById(R.id.cats_reorderable_rv);

        // With no categories or no customer key, the list is hidden and marked empty. The
        // reorderable list and in-app actions are then left unconfigured.
        if (clm.getNumCats() == 0 || PropsLoader.getProperties(activity).containsCustomerKey() == false) {
            Log.i("ub", "clm num cats: " + clm.getNumCats());
            Log.i("ub", "PropsLoader.getProperties(activity).containsKey(PropsLoader.CUSTOMER_KEY): " + PropsLoader.getProperties(activity).containsCustomerKey());
            catsRv.setVisibility(View.GONE);
            hasContent = false;
        }
        else {
            hasContent = true;
            ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.category_view, null, "displayed", getClass().getSimpleName(), "cats view initializing on phone");

            final CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(activity);
            catsRv.setHasFixedSize(true);
            catsRv.setLayoutManager(new LinearLayoutManager(activity));
            DividerItemDecoration divider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            divider.setDrawable(ContextCompat.getDrawable(activity, R.drawable.list_item_divider_gray));
            catsRv.addItemDecoration(divider);
            // Row and banner clicks arrive here with msg.obj holding an InAppAction (banner) or a
            // Category (row). The callback returns false on every path.
            clm.initRVAdapter(catsRv, new Handler(msg -> { // for alerts banner click and category click
                if (catClickHandler == null) return false;
                else {
                    // alerts banner click, or IAA banner click
                    if (msg.obj instanceof InAppAction) {
                        // A new Message is built because the incoming one is still being
                        // dispatched and cannot be sent again.
                        Message clickMsg = new Message();
                        clickMsg.obj = msg.obj;
                        catClickHandler.sendMessage(clickMsg);
                    } else {
                        // Anything that is not an InAppAction is treated as a Category; any other
                        // object type would throw ClassCastException here.
                        Category cat = (Category) msg.obj;
                        // Opening the feed category clears the profile singleton's
                        // timeline-updated flag before the click is forwarded.
                        if (cat instanceof ForuCategory && ((ForuCategory) cat).getForuType() == ForuCategory.ForuCatType.foru_feed) {
                            ForuProfile.getInstance(activity).setTimelineUpdated(false);
                        }

                        // Only content categories are checked with the model, which can report
                        // them unclickable while their data is still downloading. Every other
                        // category type is clickable.
                        boolean catIsClickable;
                        if (cat instanceof ContentCategory) {
                            ContentCategory cc = (ContentCategory) cat;
                            catIsClickable = clm.getCatIsClickable(cc.getCatCode());
                        } else {
                            catIsClickable = true;
                        }

                        if (catIsClickable) {
                            {
                                // badges
                                BadgePropsLoader bpl = BadgePropsLoader.getProperties(activity);
                                // Concatenating with an empty string turns the category code into
                                // the string key the badge properties are stored under.
                                String catCode = "" + categoriesDB.getCatCode(cat.getName());
                                BadgePropsLoader.Status status = bpl.getBadgeStatus(catCode);

                                // A NEW or UPDATED badge is removed from the stored properties and
                                // hidden on the clicked row, so it does not reappear. Any other
                                // status leaves the badge as is.
                                if (status == BadgePropsLoader.Status.NEW || status == BadgePropsLoader.Status.UPDATED) {
                                    bpl.removeProperty(catCode, activity);
                                    // Relies on the model having recorded the clicked row's view
                                    // before sending this message.
                                    TextView badge = clm.getCurrentClickedView().findViewById(R.id.badge);
                                    if (badge != null) badge.setVisibility(View.GONE);
                                }
                            }

                            Message catClickMsg = new Message();
                            catClickMsg.obj = cat;
                            catClickHandler.sendMessage(catClickMsg);

                        } else {
                            // An unclickable category shows a toast and is not forwarded.
                            Toast.makeText(activity, "Please wait until downloading completes.", Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                }
                return false;
            }));

            // The reorderable list gets the same layout and divider but its own adapter.
            // setRVVisibility shows one of the two lists at a time.
            reorderableRv.setHasFixedSize(true);
            reorderableRv.setLayoutManager(new LinearLayoutManager(activity));
            DividerItemDecoration reorderableDivider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            reorderableDivider.setDrawable(ContextCompat.getDrawable(activity, R.drawable.list_item_divider_gray));
            reorderableRv.addItemDecoration(reorderableDivider);
            clm.initReorderableRVAdapter(reorderableRv);

            // In-app actions are requested only when the phone list has content.
            showInAppActions(activity);

        }
    }

    // see CatsHorizontalAdapter
    private void initTablet(final UBActivity activity) {
        // Unlike the phone path, the tablet list is still configured when it has no content; only
        // the flag changes.
        hasContent = !(cha.getItemCount() == 0 || PropsLoader.getProperties(activity).containsCustomerKey() == false);
        RecyclerView mainRv = activity.findViewById(R.id.main_rv);
        // The layout may lack this RecyclerView. In that case neither the adapter nor analytics is
        // set up.
        if (mainRv != null) {
            mainRv.setHasFixedSize(true);

            // disable animation on item change
            SimpleItemAnimator animator = (SimpleItemAnimator) mainRv.getItemAnimator();
            // Change animations are turned off so repeated progress updates redraw items in place
            // instead of cross-fading. The cast expects the default item animator.
            animator.setSupportsChangeAnimations(false);

            // Category icons scroll horizontally under the logo.
            mainRv.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
            mainRv.setAdapter(cha);
            ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.category_view, null, "displayed", getClass().getSimpleName(), "cats view initializing on tablet");
        }

        // In-app actions are requested whether or not the tablet list has content.
        if (activity != null) showInAppActions(activity);
    }

    /**
     * The billing callbacks read this field when they fire, so setting it before Billing replies
     * is enough for the drawer and banner to update.
     */
    public void setNavDrawer(NavDrawer navDrawer) {
        this.navDrawer = navDrawer;
    }

    /**
     * start the UpdateService
     *
     * @param activity     MainActivity */
    private void startUpdateService(final UBActivity activity) {
        Log.i("jjj", "startUpdateService()");
        // Nothing happens unless the activity is MainActivity and its static active flag is set.
        // The caller still marks catsStillUpdating true either way.
        if (activity instanceof MainActivity && MainActivity.activityIsActive) {
            PropsLoader props = PropsLoader.getProperties(activity);
            // On newer Android versions, startService throws IllegalStateException while the app
            // is in the background. The fallback starts it as a foreground service and stores
            // start_update_in_foreground as true.
            try {
                activity.startService(new Intent(activity, UpdateService.class));
            } catch (IllegalStateException e) {
                Log.i("jjjsync", "SDK is O or later, calling startForegroundService");
                ContextCompat.startForegroundService(activity, new Intent(activity, UpdateService.class));
                props.setProperty(PropsLoader.Property.start_update_in_foreground, "true");
                props.save(activity);
            }
            // This flag is shared with sync(), so completion from either service clears it.
            isSyncing = true;

            // Receives messages from UpdateService. The Handler binds to the looper of the thread
            // running this method.
            Messenger mMessenger = new Messenger(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Completion runs only while isSyncing is set: it unbinds, starts the
                        // keysum post-processing, clears cats_updating and restarts if no
                        // categories remain. Clearing isSyncing afterwards makes duplicate
                        // unregister messages do nothing.
                        case UpdateService.MSG_UNREGISTER_CLIENT: // unregister client
                            Log.i("jjj", "CatsView MSG_UNREGISTER_CLIENT");
                            if (isSyncing) {
                                unbind(activity);
                                callPostServiceHandler(activity);
                                PropsLoader props = PropsLoader.getProperties(activity);
                                props.setProperty(PropsLoader.Property.cats_updating, "false");
                                postServiceRefresh(activity);
                                props.save(activity);
                            }
                            isSyncing = false;

                            break;

                        // The category code comes from the data bundle and the percent from arg1.
                        // For example, arg1 = 40 with CAT_CODE_BACK = 12 sets category 12's
                        // progress to 40.
                        case UpdateService.MSG_SET_PROGRESS: // category download progress
                            Bundle b = msg.getData();
                            if (b != null) {
                                int catCode = b.getInt(UpdateServiceConnection.BundleValues.CAT_CODE_BACK.name());
                                int percentage = msg.arg1;
                                // Posted to uiHandler so model and adapter changes run on the
                                // view's thread rather than the messenger's.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (UBActivity.getTabMode() && cha != null)
                                            cha.setUpdateProgress(catCode, percentage);
                                        else if (clm != null) {
                                            clm.setUpdateProgress(catCode, percentage);
                                            RecyclerView rv = activity.findViewById(R.id.cats_rv);
                                            // On phones, each progress message redraws the whole
                                            // list.
                                            if (rv != null) ((CategoryNonTabletMainListModel.CatsListRecyclerViewAdapter) rv.getAdapter()).notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                            break;

                        default:
                            // Other message types get default Handler handling.
                            super.handleMessage(msg);
                    }
                }
            });

            // The connection carries the customer key, the creator id string, the data directory
            // and the always-live base URL to the service.
            String customerKey = props.getCustomerKey();
            String dataDir = UBActivity.getDataDir(activity);
            String name = activity.getString(R.string.creator_id);
            String alwaysLiveBaseUrl = props.getAlwaysLiveBaseUrl(activity);

            // cats_updating is stored as true before binding and set back to false when the
            // service reports completion.
            props.setProperty(PropsLoader.Property.cats_updating, "true");
            props.save(activity);

            usc = new UpdateServiceConnection(mMessenger, customerKey, name, dataDir, alwaysLiveBaseUrl);

            // Flags of 0 leave out BIND_AUTO_CREATE, so the binding only connects to the service
            // started above.
            activity.bindService(
                    new Intent(activity, UpdateService.class),
                    usc,
                    0);
        }
    }

    /**
     * Does nothing if the service was never bound. Unbinding an unregistered connection throws
     * IllegalArgumentException, which is only logged; usc is not cleared, so repeat calls end up
     * in that catch.
     */
    public void unbind(Context context) {
        if (usc != null) {
            try {
                context.unbindService(usc);
            } catch (IllegalArgumentException e) {
                Log.i("ub", "CatsView.unbind(): " + e);
            }
        }
    }

    /**
     * sync updated profile data from the web and save it to the data dir; the web request is run in a separate thread
     *
     * @param activity MainActivity */
    public void sync(final UBActivity activity) {
        // Three steps: a background thread downloads the profile, a handler on this thread then
        // starts and binds SyncService, and the messenger handles completion.
        PropsLoader props = PropsLoader.getProperties(activity);
        final String baseUrl = props.getBaseUrl(activity);

        // One Profile instance is shared by the download thread, the service connection and the
        // completion handler, which saves it.
        final Profile profile = new Profile(activity, props.getCustomerKey());

        final FrameLayout updatingFL = activity.findViewById(R.id.updating_fl);
        // The updating overlay stays visible until sync completion hides it.
        if (updatingFL != null) updatingFL.setVisibility(View.VISIBLE);

        // this messenger is for communication FROM the SyncService
        final Messenger syncViewMsgr = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SyncService.MSG_UNREGISTER_CLIENT: // sync is complete
                        // isSyncing is cleared first, so a repeated unregister message does
                        // nothing.
                        if (isSyncing) {
                            isSyncing = false;

                            if (ssc != null) {
                                try {
                                    activity.unbindService(ssc);
                                } catch (IllegalArgumentException e) {
                                    Log.i(TAG, "CatsView, SyncService.MSG_UNREGISTER_CLIENT: " + e);
                                }
                            }

                            String profile1 = profile.getProfileString();

                            // Logs at most the first 100 characters of the profile string, or an
                            // empty string if it is null.
                            Log.i(TAG, "CatsView, SyncService.MSG_UNREGISTER_CLIENT: saving profileString: " + (profile1 == null ? "" : profile1.substring(0, Math.min(100, profile1.length()))));
                            profile.saveProfileString(activity);

                            // clear cached statics so they are re-initialized from the synced data
                            ResourceDB.resetInstance();
                            CategoriesDB.resetInstance();
                            // Derived images and style scripts on disk are deleted along with the
                            // in-memory caches, so they are rebuilt from the synced data.
                            BundleImage.deleteImagesDir(activity);
                            SQLStyleJS.deleteJSDir(activity);
                            ResourceBundle.clearImageCache();
                            CatImageCache.getCatImageCache().clear();
                            SyncNotes.resetInstance();

                            ForuProfile.resetInstance();

                            BadgePropsLoader.getProperties(activity);
                            BadgePropsLoader.resetInstance();

                            PropsLoader.resetInstance();

                            UBUserSettingsDB.resetInstance();
                            UBGroupSettingsDB.resetInstance();

                            UBAlertsDB.resetInstance();
                            UBActivity.updateAccountInfo(activity, null);

                            // arg1 is an index into the SyncResult values; an out-of-range index
                            // would throw ArrayIndexOutOfBoundsException.
                            SyncService.SyncResult result = SyncService.SyncResult.values()[msg.arg1];

                            callPostServiceHandler(activity);

                            if (updatingFL != null) updatingFL.setVisibility(View.GONE);

                            // Passing true refreshes the models against the new data. This may
                            // start UpdateService and set catsStillUpdating.
                            initCatDownloadStates(activity, true);


                            // If a download was started, the empty-category restart check is left
                            // to the update service's completion instead.
                            if (!catsStillUpdating) postServiceRefresh(activity);
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        });

        // this handler is for posting from the profile download thread when it returns
        final Handler postThreadHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                PropsLoader props = PropsLoader.getProperties(activity);
                try {
                    // Same foreground-service fallback as in startUpdateService.
                    activity.startService(new Intent(activity, SyncService.class));
                }
                catch (IllegalStateException e) {
                    Log.i("jjjsync", "SyncActivity.startSync(), SDK is Oreo or later, calling startForegroundService");
                    ContextCompat.startForegroundService(activity, new Intent(activity, SyncService.class));
                    props.setProperty(PropsLoader.Property.start_update_in_foreground, "true");
                    props.save(activity);
                }
                // The syncing property set here is removed, and donesyncing set, when post-service
                // processing runs.
                props.setProperty(PropsLoader.Property.syncing, "true");
                props.save(activity);
                isSyncing = true;

                ssc = new SyncServiceConnection(syncViewMsgr, profile, UBActivity.getDataDir(activity), baseUrl);
                activity.bindService(
                        new Intent(activity, SyncService.class),
                        ssc,
                        0);
                return false;
            }});

        // The service is started after the download call returns, whether or not the download got
        // data; no failure is checked here.
        Runnable syncThread = new Runnable() {
            @Override
            public void run() {
                profile.getProfileDataFromWeb(activity, baseUrl);
                postThreadHandler.sendEmptyMessage(0);
            }};

        // The thread is not kept, so it cannot be cancelled or joined.
        new Thread(syncThread).start();
    }

    /**
     * getSyncKeySum replies through this handler with the keysum string in msg.obj. All post-sync
     * bookkeeping waits for that reply.
     */
    private void callPostServiceHandler(final UBActivity activity) {
        // keysum
        UBActivity.getSyncKeySum(activity, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Log.i(TAG, "callPostServiceHandler()");
                PropsLoader props = PropsLoader.getProperties(activity);
                // Swaps the syncing flag for donesyncing and records the sync time, in
                // milliseconds as a string, and the build string.
                props.remove(PropsLoader.Property.syncing);
                props.setProperty(PropsLoader.Property.donesyncing, "true");
                props.setProperty(PropsLoader.Property.lastsync, new String("" + System.currentTimeMillis()));
                props.setProperty(PropsLoader.Property.lastsyncbuild, UBActivity.getBuildString(activity));
                props.save(activity);

                String keysum = (String) msg.obj;
                // A null keysum leaves the stored keysum unchanged.
                if (keysum != null) props.setSyncKeysum(keysum, activity);

                // The search icon is shown only while MainActivity is marked active.
                if (MainActivity.activityIsActive) MainActivity.showSearchIcon(activity);
                showInAppActions(activity);

                // Called on every reply, with no null check on updateDoneHandler.
                updateDoneHandler.sendEmptyMessage(0);
                return false;
            }
        }));
    }

    /**
     * Reflects the most recent init call; before init it is true.
     */
    public boolean getHasContent() {
        return hasContent;
    }

    /**
     * pass along for both versions of this model, as it won't cause a problem even on a screen that doesn't have the banner
     * (null pointer exception checks)
     *
     * @param activity MainActivity */
    public void updateAlertsIfTheyExist(UBActivity activity, boolean alertChangeFromToDates, boolean showError) {
        // With a null activity nothing happens, not even the error-flag update.
        if (activity != null) {
            boolean animateAlerts = false;

            // Error tracking: an error sets the flag. The next error-free call clears it and sets
            // animateAlerts, which forces alertChangeFromToDates true. Later error-free calls keep
            // the caller's value. Sequence error, ok, ok animates only on the first ok.
            if (showError) alertsErrorOccurredBefore = true;
            else {
                if (alertsErrorOccurredBefore == true) {
                    alertsErrorOccurredBefore = false;
                    animateAlerts = true;
                }
            }

            if (animateAlerts) alertChangeFromToDates = true;

            // Alerts are copied from group settings before either model reads them.
            UBAlertsDB.copyAlertsFromGroupSettings(activity);

            if (clm != null) {
                // The phone model also gets the alerts container, the logo handler and whether
                // only one category exists.
                boolean singleCat = CategoryListModel.hasSingleCat(activity);
                clm.updateAlerts(activity, (ViewGroup)activity.findViewById(R.id.alerts_and_cat_list_ll), activity.getSupportFragmentManager(), changeActionbarLogoHandler, alertChangeFromToDates, singleCat, showError);
            }
            else if (cha != null) {
                cha.updateAlerts(activity, activity.getSupportFragmentManager(), alertChangeFromToDates, showError);
                // The tablet path also refreshes the tablet messages view.
                MainActivity.refreshTabletMessagesView(activity);
            }
        }
    }

    /**
     * Resets catsStillUpdating, optionally reloads the model, and starts UpdateService when the
     * model's download-state check returns true, marking downloads as still running.
     */
    public void initCatDownloadStates(UBActivity activity, boolean postServiceRefresh) {
        Log.i("jjjsync", "CatsView.initCatDownloadStates()");
        catsStillUpdating = false;

        if (UBActivity.getTabMode()) {
            // Without a tablet adapter this returns early with catsStillUpdating false.
            if (cha ==  null) return;
            if (postServiceRefresh) cha.refresh();
            if (cha.initCatDownloadStates(activity)) {
                startUpdateService(activity);
                catsStillUpdating = true;
            }
        }
        else {
            if (clm == null) return;
            if (postServiceRefresh) {
                clm.refresh();
                // the phone's lists are RecyclerViews, which the list model's own notification does not reach
                RecyclerView rv = activity.findViewById(R.id.cats_rv);
                // Before init has given the list an adapter, only the model is refreshed.
                if (rv != null && rv.getAdapter() != null) notifyRVs(activity);
            }
            if (clm.initCatDownloadStates()) {
                startUpdateService(activity);
                catsStillUpdating = true;
            }
        }
    }

    /**
     * If a service pass leaves no categories, content is deleted and the app restarts.
     */
    private void postServiceRefresh(Activity activity) {
        int numCats = CategoriesDB.getCategoriesDB(activity).getNumCats();
        Log.i(TAG, "postServiceRefresh, numCats: " + numCats);
        if (numCats == 0) UBActivity.deleteContentAndRestart(null, activity, false, false);
    }

    // call where categories change, or where cats list is reloaded
    public void notifyCatsModelDataChanged() {
        // Only the model that tab mode selected at construction is notified.
        if (UBActivity.getTabMode() && cha != null) cha.notifyDataSetChanged();
        else if (clm != null) {
            clm.notifyDataSetChanged();
            // the phone's lists are RecyclerViews, which the list model's own notification does not reach
            if (getContext() instanceof Activity) {
                Activity activity = (Activity) getContext();
                RecyclerView rv = activity.findViewById(R.id.cats_rv);
                if (rv != null && rv.getAdapter() != null) notifyRVs(activity);
            }
        }
    }

    /**
     * Forwards the activity's active state to the update connection. It does nothing before the
     * update service has been bound.
     */
    public void setActivityIsActive(boolean isActive) {
        if (usc != null) usc.setActivityIsActive(isActive);
    }

    /**
     * True from the moment initCatDownloadStates starts a download until its next call, which
     * resets the flag.
     */
    public boolean getCatsStillUpdating() {
        return catsStillUpdating;
    }

    // in-app actions: updates the nav drawer and the purchase banner
    private void showInAppActions(final UBActivity activity) {
        // Two asynchronous steps: Billing.init calls back, then getInAppActions replies with a
        // bundle holding "ACTION_LIST". Views are updated only in the inner reply.
        Billing.init(activity, false, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Billing billing = Billing.getInstance();
                if (billing != null) {
                    billing.getInAppActions(activity, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            Bundle b = msg.getData();
                            // A reply with no bundle is treated as an empty action list.
                            ArrayList<InAppAction> actions = (b != null)? b.getParcelableArrayList("ACTION_LIST") : new ArrayList<>();
                            // Without a nav drawer, neither the drawer nor the purchase banner is
                            // updated.
                            if (activity != null && navDrawer != null) {
                                boolean doInit = false;
                                InAppAction action = null;

                                // Only the first action is used. The drawer is re-initialised only
                                // when an action is set or a previous one is cleared. For example,
                                // [A, B] sets A; an empty list with A previously set clears it; an
                                // empty list with none set changes nothing.
                                if (actions.size() >= 1) {
                                    action = actions.get(0);
                                    navDrawer.setInAppAction(action);
                                    doInit = true;
                                } else {
                                    action = navDrawer.getInAppAction();
                                    if (action != null) {
                                        navDrawer.setInAppAction(null);
                                        doInit = true;
                                    }
                                }

                                if (doInit) {
                                    DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
                                    ListView navDrawer1 = activity.findViewById(R.id.left_drawer);
                                    navDrawer.init(activity, drawer, navDrawer1);
                                }

                                RelativeLayout purchaseRl = null;
                                LinearLayout purchaseLl = activity.findViewById(R.id.purchase_ll);

                                // The purchase row is looked up only when the banner container
                                // exists, and it is then used without a null check.
                                if (purchaseLl != null) purchaseRl = activity.findViewById(R.id.purchase_rl);

                                if (purchaseLl != null) {
                                    // No action hides the banner.
                                    if (action == null) purchaseLl.setVisibility(View.GONE);
                                    else {
                                        purchaseLl.setVisibility(View.VISIBLE);
                                        final InAppAction finalIAA = action;
                                        // A banner click goes through the same catClickHandler
                                        // path as the list's banner click, carrying the action as
                                        // msg.obj.
                                        purchaseRl.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (catClickHandler != null && finalIAA != null) {
                                                    Message clickMsg = new Message();
                                                    clickMsg.obj = finalIAA;
                                                    catClickHandler.sendMessage(clickMsg);

                                                    // related products analytics
                                                    if (finalIAA.isRelatedProductsIAA()) {
                                                        boolean moreTextClicked = false;
                                                        String url = finalIAA.getUrl();
                                                        if (url != null && url.contains("relatedproducts")) moreTextClicked = true;

                                                        ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent((moreTextClicked) ?  UBAndroid.AnalyticsView.related_products_click : UBAndroid.AnalyticsView.related_products_learnmore, "location", "banner", activity.getClass().getSimpleName(), null);
                                                    }
                                                }
                                            }
                                        });

                                        // In preview sign-in mode the banner shows the preview
                                        // panel instead of the buy panel, and the action's display
                                        // text is not set.
                                        boolean isPreviewVersion = (PropsLoader.getProperties(activity).getSignInFlag() == OnBoardingWebView.SignInFlag.previewing);

                                        LinearLayout previewVersionLl = purchaseRl.findViewById(R.id.preview_version_ll);
                                        LinearLayout buyLl = purchaseRl.findViewById(R.id.buy_ll);

                                        if (isPreviewVersion) {
                                            buyLl.setVisibility(View.GONE);
                                            previewVersionLl.setVisibility(View.VISIBLE);
                                        }
                                        else {
                                            buyLl.setVisibility(View.VISIBLE);
                                            previewVersionLl.setVisibility(View.GONE);

                                            TextView custom = purchaseRl.findViewById(R.id.custom_tv);
                                            custom.setText(action.getDisplayText());
                                        }

                                    }
                                }
                            }

                            return false;
                        }})); // inner handler
                }
                return false;
            }})); // outer handler
    }

    /**
     * Turning dragging on prepares the model for reordering first. Turning it off only swaps the
     * lists back, without saving or reverting.
     */
    public void setListDraggable(Activity activity, boolean draggable) {
        if (!UBActivity.getTabMode() && clm != null) {
            if (draggable) clm.prepareForReordering();
            setRVVisibility(activity, draggable);
        }
    }

    public void saveOrder(Activity activity) {
        if (!UBActivity.getTabMode() && clm != null) {
            // The order is saved before both lists are redrawn and the normal list is shown again.
            clm.saveOrder(activity);
            notifyRVs(activity);
            setRVVisibility(activity, false);
        }
    }

    public void revertOrder(Activity activity) {
        if (!UBActivity.getTabMode() && clm != null) {
            // Restores the model's previous order, then redraws both lists and shows the normal
            // list.
            clm.revertOrder();
            notifyRVs(activity);
            setRVVisibility(activity, false);
        }
    }

    /**
     * A missing view is skipped, but each adapter found is cast to the phone list adapter type.
     */
    private void notifyRVs(Activity activity) {
        // notifyDataSetChanged() on BOTH lists
        RecyclerView rv = activity.findViewById(R.id.cats_rv);
        if (rv != null) ((CategoryNonTabletMainListModel.CatsListRecyclerViewAdapter) rv.getAdapter()).notifyDataSetChanged();
        rv = activity.findViewById(R.id.cats_reorderable_rv);
        if (rv != null) ((CategoryNonTabletMainListModel.CatsListRecyclerViewAdapter) rv.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Exactly one of the two lists is visible. Unlike notifyRVs, there is no null check, so both
     * must be in the layout.
     */
    private void setRVVisibility(Activity activity, boolean setReorderableVisible) {
        ((RecyclerView) activity.findViewById(R.id.cats_rv)).setVisibility(setReorderableVisible? View.GONE : View.VISIBLE);
        ((RecyclerView) activity.findViewById(R.id.cats_reorderable_rv)).setVisibility(setReorderableVisible? View.VISIBLE : View.GONE);
    }

    // for swipe-to-pull-down refresh: always reports that the content can scroll up
    @Override
    public boolean canChildScrollUp() {
        // SwipeRefreshLayout starts a pull-down refresh only when its child cannot scroll up, so
        // returning true means the refresh gesture never starts.
        return true;
    }
}
