/*
 * Runs the app's home screen and its startup sequence. On creation it shows a splash, initializes
 * billing and queries purchases, then waits until the splash has been up for its minimum time
 * before posting one of four start modes to initHandler. That handler either builds the category
 * screen through init(), opens sync, or starts the preview flow. init() picks a tablet or phone
 * layout, builds CatsView with handlers that route category taps to the medline, grasp, index or
 * saved-item screens, and wires the nav drawer and, on tablets, the saved-item pager.
 * onActivityResult dispatches on extras returned by child activities, and the static
 * showingTopControls flag decides whether search is offered and whether the home button acts as
 * back.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.quanetix.android.SavedItemActivity.SavedItemType;
import com.quanetix.android.alerts.UBAlert;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.alerts.UBWidgetProvider;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.billing.Trials;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.fcm.MyFirebaseMessagingService;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.savables.DataChangedListener;
import com.quanetix.android.savables.OnSavedItemClickListener;
import com.quanetix.android.savables.SavedItem;
import com.quanetix.android.savables.SavedItemFragmentListener;
import com.quanetix.android.savables.SavedItemLists;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.SignInWebView;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.BadgeDrawerToggle;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.IndexPanel;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.SearchView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home activity that also serves as the saved-item fragment listener, click listener and
 * data-change listener. On tablets it forwards those callbacks to savedItemLists; on phones
 * savedItemLists stays null and the callbacks that need it return early.
 */
public class MainActivity extends UBActivity implements SavedItemFragmentListener, OnSavedItemClickListener, DataChangedListener {

    /**
     * Set true in onStart and in several onActivityResult paths, and false in onStop. It is
     * static, so it reflects the most recent instance; onActivateUBCKeyHandler checks it so
     * background work is skipped while the screen is not visible.
     */
    public static boolean activityIsActive;
    /**
     * Static, so it is shared by every instance. initHandler sets it true only for START_WITH_APP,
     * and showTopControls, hideTopControls and showSearchIcon also write it. onCreateOptionsMenu
     * reads it to show or hide search, and onOptionsItemSelected reads it to turn the home button
     * into back.
     */
    private static boolean showingTopControls;

    /**
     * These four values double as the Message.what codes posted to initHandler and as the values
     * stored in appStartMode. getStartDescr maps them to names for logging.
     */
    private final int START_WITH_APP = 0;
    private final int START_WITH_SYNC = 1;
    private final int START_WITH_PREVIEW_DIALOG = 2;
    private final int START_WITH_PREVIEW_DIALOG_WITH_RESTORE = 3;
    /**
     * Starts at its default of 0 and is reset to -1, meaning no mode chosen, at the top of each
     * purchase-query callback. The callback then fills it from the key flags, and the delayed
     * splash handler posts it to initHandler only if it is no longer -1.
     */
    int appStartMode;

    /**
     * Minimum splash duration. For example, if the purchase query answers 400 ms after the splash
     * appeared, the start mode is posted 1100 ms later.
     */
    private final long MIN_TIME_TO_SHOW_SPLASH_MS = 1500;

    private SearchView searchView = null;

    private boolean showedActivateDialog = false;

    /**
     * Both are set only in onCreate once the DRM check passes. The splash timestamp stays 0 if
     * onCreate returned earlier, and the delayed handler null-checks the view before hiding it.
     */
    private RelativeLayout splashScreenRL = null;
    private long splashScreenShownTimeInMS = 0;

    /**
     * Created only by the tablet branch of init(), so it is null on phones and before init runs;
     * every caller checks for null first.
     */
    private SavedItemLists savedItemLists = null;

    /**
     * Handler.Callback passed to a Handler built in the field initializer, so it runs on the
     * thread that constructs the activity. The top-controls flag is set before
     * invalidateOptionsMenu so the rebuilt menu sees the new value. Any unknown code falls into
     * the default branch and runs init().
     */
    private Handler initHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            showingTopControls = msg.what == START_WITH_APP;
            Logr.i("ub-bil", "MainActivity initHandler, msg.what: " + getStartDescr(msg.what));
            invalidateOptionsMenu();
            switch(msg.what) {
                case START_WITH_APP:
                default: {
                    init();
                    break;
                }
                case START_WITH_SYNC: {
                    openSyncActivity(MainActivity.this, false, false, null);
                    break;
                }
                case START_WITH_PREVIEW_DIALOG: {
                    showPreviewDialog(false);
                    break;
                }
                case START_WITH_PREVIEW_DIALOG_WITH_RESTORE: {
                    showPreviewDialog(true);
                    break;
                }
            }
            // Returning false lets the Handler's own handleMessage run afterwards; that method
            // does nothing here.
            return false;
        }
    });

    final boolean TURNON_MOBILE_OPEN = false;

    /**
     * Gives a readable name for a start-mode code in log lines; any other value, including -1,
     * yields "none".
     */
    private String getStartDescr(int startMode) {
        switch(startMode) {
            case START_WITH_APP: {
                return "START_WITH_APP";
            }
            case START_WITH_SYNC: {
                return "START_WITH_SYNC";
            }
            case START_WITH_PREVIEW_DIALOG: {
                return "START_WITH_PREVIEW_DIALOG";
            }
            case START_WITH_PREVIEW_DIALOG_WITH_RESTORE: {
                return "START_WITH_PREVIEW_DIALOG_WITH_RESTORE";
            }
        }
        return "none";
    }

    //for testing purposes
    private static boolean NOT_LATEST_VER_TEST_OVERRIDE = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When another activity already roots the task and this launch came from the launcher
        // (CATEGORY_LAUNCHER with ACTION_MAIN) or from the sync-notification action, the new copy
        // finishes so the existing task is brought forward instead. && binds tighter than ||, so
        // the sync-notification action alone is enough.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intentAction != null && (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction.equals(Intent.ACTION_MAIN) || intentAction.equals(UBActivity.IntentExtraField.sync_notification.name()))) {
                Log.w("ub", "MainActivity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        // The layout is set before any findViewById call below. Phones are locked to portrait;
        // tablets use the relative tab layout and keep free rotation.
        if (getTabMode()) {
            setContentView(R.layout.main_activity_rl_tab);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.main_activity_ll);
        }

        Context appContext = getApplicationContext();

        PropsLoader ubProps = PropsLoader.getProperties(appContext);
        final boolean hasCustomerKey = ubProps.containsCustomerKey();

        String state = Environment.getExternalStorageState();

        // Read-only external storage shows the memory-card dialog and stops onCreate, so logging,
        // billing and the splash are never set up on that path.
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            showDialog(DialogType.mem_card_unavailable.ordinal());
            return;
        }
        // Logr is initialized first so later log calls have a data directory. The data directory's
        // tmp folder is then deleted on every launch, dropping leftovers from earlier sessions.
        Logr.init(UBActivity.getDataDir(appContext));
        final File tmpFolder = new File(UBActivity.getDataDir(appContext) + "/tmp/");
        deleteDir(tmpFolder);

        ubProps.setSuperUser("false", appContext);

        String deviceID = getDeviceID(appContext);
        String customerKey = ubProps.getCustomerKey();
        // A false result from testDRM sends START_WITH_SYNC straight away, skipping the splash,
        // billing init and the purchase query entirely.
        boolean backingUp = testDRM(appContext, deviceID, customerKey);

        if (!backingUp) {
            initHandler.sendEmptyMessage(START_WITH_SYNC);
            return;
        }

        String jsonStr = PalmHelper.convertStringToJSONSafe("raw \"json\" string,,sdf", "err");
        Log.i("jjjjson", jsonStr);

        // The splash becomes visible here and its timestamp is recorded; postBillingClientInit
        // later subtracts this timestamp to work out how much longer the splash must stay up.
        splashScreenRL = (RelativeLayout) findViewById(R.id.spl_scr_rl);
        splashScreenRL.setVisibility(View.VISIBLE);
        splashScreenShownTimeInMS = System.currentTimeMillis();

        Log.i("ub-bil", "MainActivity onCreate, hasCustomerKey: " + hasCustomerKey);

        // Billing init reports back through this handler. If Billing.getInstance() is null at that
        // point, postBillingClientInit is not called, so no start mode is posted from this path
        // and the splash is not hidden by it.
        Billing.init(appContext, true, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Billing bill = Billing.getInstance();
                if (bill != null)
                    postBillingClientInit(hasCustomerKey, bill);
                return false;
            }
        }));
    }

    /**
     * The first argument records whether a customer key existed before the purchase query. The
     * query callback compares it with msg.arg1, which reports whether a key exists now, and that
     * pair of facts decides the start mode.
     */
    private void postBillingClientInit(final boolean hasCustomerKeyStoredBeforeGIAPSCall, Billing bill) {
        final PropsLoader ubProps = PropsLoader.getProperties(MainActivity.this);

        bill.queryPurchasedItems(MainActivity.this, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // arg1 equal to 1 means a customer key is present after the query. obj may carry a
                // message for the user, which is shown before starting.
                boolean hasCustomerKeyNow = msg.arg1 == 1;
                final String messageFromQueryCall = (String)msg.obj;

                appStartMode = -1;

                try {
                    // A what value of 4 with no connection (type -1) shows the trial-deletion
                    // dialog and posts START_WITH_APP at once. The finally block still runs, but
                    // appStartMode is -1, so the delayed handler only hides the splash and shows
                    // any message without posting a second start.
                    if (MainActivity.this != null && msg.what == 4) {
                        int connType = UBActivity.getConnectionType(MainActivity.this);
                        Logr.i("ub-bil", "MainActivity qpi, trial expired, connection: " + connType);
                        if (connType == -1) {
                            showTrialDeletionDialog(MainActivity.this, messageFromQueryCall);
                            initHandler.sendEmptyMessage(START_WITH_APP);
                            return false;
                        }
                    }
                    // When a widget alert id is stored, the app starts normally right away. As
                    // with the early return above, the finally block hides the splash but does not
                    // post again, because appStartMode is still -1.
                    if (getIntent() != null && ubProps.containsKey(PropsLoader.Property.widget_alert_id)) {
                        initHandler.sendEmptyMessage(START_WITH_APP);
                        return false;
                    }
                    // what values 0 and 3 select the "with restore" variant of the preview start.
                    final boolean refreshPropertiesOnServer = msg.what == 0 || msg.what == 3;

                    // In both branches the outcome depends only on the two key flags. With a key
                    // stored before the query, the mode is SYNC if a key is present now and APP if
                    // not; without an earlier key, it is a preview. For example, what=3 with no
                    // earlier key gives START_WITH_PREVIEW_DIALOG_WITH_RESTORE, and what=1 with a
                    // key before and none now gives START_WITH_APP.
                    if (msg.what >= 2) {
                        if (hasCustomerKeyStoredBeforeGIAPSCall) {
                            if (hasCustomerKeyNow)
                                appStartMode = START_WITH_SYNC;
                            else
                                appStartMode = START_WITH_APP;
                        } else {
                            if (refreshPropertiesOnServer)
                                appStartMode = START_WITH_PREVIEW_DIALOG_WITH_RESTORE;
                            else
                                appStartMode = START_WITH_PREVIEW_DIALOG;
                        }
                    } else {
                        if (hasCustomerKeyNow) {
                            if (hasCustomerKeyStoredBeforeGIAPSCall) {
                                appStartMode = START_WITH_SYNC;
                            } else {
                                if (refreshPropertiesOnServer)
                                    appStartMode = START_WITH_PREVIEW_DIALOG_WITH_RESTORE;
                                else
                                    appStartMode = START_WITH_PREVIEW_DIALOG;
                            }
                        } else {
                            if (hasCustomerKeyStoredBeforeGIAPSCall) {
                                appStartMode = START_WITH_APP;
                            } else {
                                if (refreshPropertiesOnServer)
                                    appStartMode = START_WITH_PREVIEW_DIALOG_WITH_RESTORE;
                                else
                                    appStartMode = START_WITH_PREVIEW_DIALOG;
                            }
                        }
                    }
                }
                finally {
                    // keep the splash screen up for its minimum time, then start in the chosen mode
                    long timePassed = System.currentTimeMillis() - splashScreenShownTimeInMS;
                    // Remaining splash time, clamped at 0. For example, 600 ms elapsed gives 900
                    // ms, while 1800 ms elapsed gives 0 and the handler fires immediately.
                    long timeLeftToShow = timePassed >= MIN_TIME_TO_SHOW_SPLASH_MS ? 0 : MIN_TIME_TO_SHOW_SPLASH_MS - timePassed;
                    Log.i("UBActivity", "show splash for another " + timeLeftToShow + " ms");

                    Handler tempHand = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (splashScreenRL != null)
                                splashScreenRL.setVisibility(View.GONE);

                            Logr.i("ub-bil", "MainActivity qpi, msg.what: " + msg.what + ", msg.arg1: " + msg.arg1 + ", messageFromQueryCall: " + messageFromQueryCall);

                            // A non-empty query message is shown in a dialog first, and the start
                            // mode is posted only when that dialog's handler fires. Otherwise the
                            // start mode is posted as soon as the delay ends.
                            if (messageFromQueryCall != null && !messageFromQueryCall.isEmpty()) {
                                UBActivity.showInAppErrorMessageDialog(MainActivity.this, messageFromQueryCall, new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        if (appStartMode != -1)
                                            initHandler.sendEmptyMessage(appStartMode);
                                        return false;
                                    }
                                }));
                            }
                            else {
                                if (appStartMode != -1)
                                    initHandler.sendEmptyMessage(appStartMode);
                            }

                            return false;
                        }
                    });
                    // The splash is hidden and the start is triggered only after this delay, which
                    // enforces MIN_TIME_TO_SHOW_SPLASH_MS.
                    tempHand.sendEmptyMessageDelayed(0, timeLeftToShow);
                }

                return false;
            }
        }));
    }

    @Override
    public void onStart() {
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String result = (String)msg.obj;
                try {
                    Logr.i("zzzhttptest", "json: " + new JSONObject(result).toString(2));
                }
                catch (JSONException e) {
                    Log.i("zzzhttptest", "http test with headers result: " + result);
                }
                return false;
            }
        });

        // Re-initializes the favorites and history mini view, if one exists, on every start so it
        // reflects changes made in other screens.
        if(favsAndHistoryMiniView != null)
            favsAndHistoryMiniView.initialize(this, null);

        initForu(null, this);

        // The flag is raised before super.onStart, and catsView is told too so its own work
        // resumes while the screen is visible.
        activityIsActive = true;
        Log.i("jjj", "onStart: activityIsActive: " + activityIsActive);

        if (this.catsView != null) {
            this.catsView.setActivityIsActive(true);
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always stores true under "beingDestroyed" before the framework saves the rest of the
        // state.
        savedInstanceState.putBoolean("beingDestroyed", true);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Shows at most one trial-expired notice per install, guarded by the
     * showed_trial_expired_message property. It collects the expired subscriptions, builds a
     * trial_status query fragment, re-initializes billing, fetches in-app actions for that status
     * and shows the first one if it is a message.
     */
    protected void showDialogIfAnythingIsExpired(final MainActivity mainA) {
        PropsLoader ubProps = PropsLoader.getProperties(mainA);
        final String isTrialExpiredShowedYet = ubProps.getProperty(PropsLoader.Property.showed_trial_expired_message, "false");
        if(isTrialExpiredShowedYet.equals("true")) {
            Log.i("ub-bi3", "MainActivity.showDialogIfAnythingIsExpired() exiting because we already showed this before");
            return;
        }

        if (appIsTrialEnabled(this)) {
            Trials t = Trials.getInstance(this);
            ArrayList<String> expiredSubs = new ArrayList<>();
            final ArrayList<String> expiredProductIds = new ArrayList<>();
            t.getExpiredSubs(expiredProductIds, expiredSubs);

            Log.i("ub-bi3", "showDialogIfAnythingIsExpired(), expProductIds size: " + expiredProductIds.size());
            String tempStr = "";
            // Builds the query fragment. With no expired subscriptions it is "&trial_status=true".
            // With expired subscriptions a and b the loop yields "&trial_status=a,b,", and the
            // substring call drops the trailing comma.
            if(expiredSubs.size() == 0) {
                tempStr = "&trial_status=true";
            } else {
                tempStr += "&trial_status=";
                for(String curExpiredSub : expiredSubs) {
                    tempStr += curExpiredSub + ",";
                }
                tempStr = tempStr.substring(0, tempStr.length()-1);
            }
            Log.i("ub-bi3", "showDialogIfAnythingIsExpired(), trialStatusStr: " + tempStr);
            final String trialStatusStr = tempStr;
            // Decided before the asynchronous calls and captured by them: with nothing expired,
            // the dialog button takes the drawer's action text and only dismisses.
            final boolean useNavDrawerIAAUrl = expiredSubs.size() == 0;

            Billing.init(mainA, false, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Billing bill = Billing.getInstance();

                    if (bill != null) {
                        bill.getInAppActions(mainA, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                InAppAction iaa = null;
                                Bundle resultBundle = msg.getData();
                                ArrayList<InAppAction> iaas;
                                // A null result bundle is treated as an empty action list, which
                                // leads to the "no iaas" log and no dialog.
                                if (resultBundle != null)
                                    iaas = resultBundle.getParcelableArrayList("ACTION_LIST");
                                else
                                    iaas = new ArrayList<InAppAction>();

                                // Only the first returned action is used; any action type other
                                // than message is logged and ignored.
                                if (iaas.size() > 0) {
                                    iaa = iaas.get(0);
                                    if (iaa.getType() == InAppAction.InAppActionType.message) {
                                        String buttonText = "OK";
                                        InAppAction dialogIaa;

                                        // The message text comes from the drawer's action when one
                                        // exists, otherwise from the first fetched action.
                                        // dialogIaa stays null, so the button only dismisses. In
                                        // the expired case the fetched action becomes the button
                                        // target and opens sync.
                                        if (useNavDrawerIAAUrl) {
                                            //use the drawer's action text instead; the button only dismisses
                                            InAppAction drawerIaa = drawer.getInAppAction();

                                            if (drawerIaa != null) {
                                                buttonText = drawerIaa.getDisplayText();
                                                iaa = drawerIaa;
                                            }
                                            dialogIaa = null;
                                        } else {
                                            buttonText = iaa.getDisplayText();
                                            dialogIaa = iaa;
                                        }

                                        showDialogIfAnythingIsExpired(mainA, iaa.getMessage(), buttonText, dialogIaa);
                                    } else {
                                        Log.i("ub-bi3", "Trials.showDialogIfAnythingIsExpired(), not adding iaa to msg, iaa.getType: " + iaa.getType());
                                    }
                                } else {
                                    Log.i("ub-bi3", "Trials.showDialogIfAnythingIsExpired(), not adding iaa to msg, no iaas");
                                }

                                return false;
                            }
                        }), trialStatusStr, expiredProductIds);
                    }
                    return false;
                }
            }));
        }
    }

    /**
     * With a null action the button just dismisses; with an action it opens the sync activity for
     * that action. The shown flag is saved only after show() succeeds. A BadTokenException, raised
     * when the window is no longer valid, is swallowed, and the flag then stays unset so the
     * notice can appear on a later attempt.
     */
    private void showDialogIfAnythingIsExpired(final UBActivity activity, String msg, String buttonText, final InAppAction iaa) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.notice);
        builder.setMessage(msg);
        if(iaa == null) {
            builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        else {
            builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openSyncActivity(activity, true, false, iaa);
                }
            });
        }
        final AlertDialog dialog = builder.create();
        try {
            dialog.show();
            final PropsLoader ubProps = PropsLoader.getProperties(activity);
            ubProps.setProperty(PropsLoader.Property.showed_trial_expired_message, "true");
            ubProps.save(activity);
        }
        catch(WindowManager.BadTokenException e) {
        }
    }

    /**
     * Only catalog-type actions are handled, by opening the sync activity with the action; every
     * other type is ignored.
     */
    public void processInAppAction(InAppAction iaa) {
        if (iaa.getType() == InAppAction.InAppActionType.catalog) {
            Logr.i("ub-bil", "MainActivity " + "processInAppAction" + ", iaa: " + iaa.getUrl());
            openSyncActivity(this, true, false, iaa);
        }
    }

    /**
     * A "syncing" property of "true" finishes the activity. Otherwise the extras are checked in a
     * fixed order: sync_start, sync_check, category, iap_buy, go_index, go_home, reset_app,
     * initial_syncing_done. The first match returns, except sync_check, which starts a sync check
     * and then keeps checking. super.onActivityResult is reached only when no branch returned
     * early.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i("ub-bi3", "MainActivity.onActivityResult");
        comingBack = true;
        PropsLoader ubProps = PropsLoader.getProperties(this);
        if(ubProps.getProperty(PropsLoader.Property.syncing, "false").equals("true")) {
            finish();
            return;
        }

        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        }

        if (extras!= null) {
            if(extras.getString(IntentExtraField.sync_start.name()) != null) {
                openSyncActivity(this, false, false, null);
                return;
            }
            if(extras.getBoolean(IntentExtraField.sync_check.name())) {
                callOpenSync();
            }
            Category category = extras.getParcelable(IntentExtraField.category.name());
            if (category != null) {
                if(category instanceof MedlineCategory) {
                    UBActivity.openMedlineActivity(MainActivity.this, (MedlineCategory)category, null);
                }
                else {
                    Intent intentIA = new Intent();
                    // Tablets open the combined index-and-record screen; phones open the index
                    // screen alone.
                    Class myClass = UBActivity.getTabMode() ? IndexAndRecActivity.class : IndexActivity.class;
                    intentIA.setClass(this, myClass);
                    intentIA.putExtra(IntentExtraField.category.name(), category);
                    startActivityForResult(intentIA, 0);
                }
                return;
            }

            InAppAction iapBuyProduct = extras.getParcelable(IntentExtraField.iap_buy.name());
            if(iapBuyProduct != null) {
                processInAppAction(iapBuyProduct);
                return;
            }

            if(extras.getString(IntentExtraField.go_index.name()) != null) {
                // With a single category, go_index is ignored. Otherwise a cat_code of -1 is
                // passed on when the extra is absent.
                if (CategoryListModel.hasSingleCat(this)) {
                    return;
                }
                int catCode = extras.getInt(UBActivity.IntentExtraField.cat_code.name(), -1);
                IndexActivity.openIndexIfNew(this, null, catCode, -1, false);
                return;
            }
            if(extras.getString(IntentExtraField.go_home.name()) != null) {
                activityIsActive = true;
                initCatDownloadStates();

                if (this.catsView != null) {
                    this.catsView.setActivityIsActive(true);
                }

                return;
            }
            // Resets by finishing this activity and starting the package's launcher intent, so
            // startup runs again from onCreate.
            if(extras.getString(IntentExtraField.reset_app.name()) != null) {
                finish();
                Intent intent1 = getPackageManager().getLaunchIntentForPackage(getPackageName());
                startActivity(intent1);
                return;
            }

            boolean initialSyncingDone = extras.getBoolean(UBActivity.IntentExtraField.initial_syncing_done.name(), false);
            if(initialSyncingDone) {
                activityIsActive = true;
                init();
            }
        }
        else {
            // With no extras the screen is simply refreshed. If catsView is null, init() has not
            // built the screen yet, for example after starting in sync mode, so init() builds it
            // now.
            activityIsActive = true;
            initCatDownloadStates();

            if (this.catsView != null) {
                this.catsView.setActivityIsActive(true);
                if(getTabMode())
                    refreshSavedItemsForTablet();
            }
            else {
                Logr.i("ub-bil", "MainActivity, onActivityResult, catsView is null, calling init()");
                init();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Favorites are synced first, and the notes sync starts inside the favorites callback, so
     * notes always follow a completed favorites sync. Each result notifies its list. The recents
     * list is refreshed immediately and does not wait for either sync.
     */
    private void refreshSavedItemsForTablet() {
        //sync favorites and notes, then refresh the saved item lists
        SyncFavorites.getSyncFavorites(MainActivity.this).sync(false, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (savedItemLists != null)
                    savedItemLists.notifyFavoritesChanged();
                NotesDB.getInstance(MainActivity.this).syncOrCreateAndSync(MainActivity.this, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        Log.i("notesbug", "1");
                        if (savedItemLists != null) {
                            Log.i("notesbug", "2");
                            savedItemLists.notifyNotesChanged();
                        }
                        return false;
                    }
                }));
                return false;
            }
        }));
        if (savedItemLists != null)
            savedItemLists.refreshRecents();
    }

    @Override
    protected void init() {
        Log.i("UBActivity", "MainActivity init()");
        // Builds the main screen once startup has decided to show the app. Without content
        // categories outside a medline app, it shows a toast, deletes content and resets instead
        // of building views. The layout is set again because init can run after onActivityResult
        // as well as from initHandler.
        MyFirebaseMessagingService.sendRegistrationToServer(this);

        PropsLoader ubProps = PropsLoader.getProperties(this);

        if (CategoriesDB.getCategoriesDB(this).getNumCats() == 0 && !isMedlApp(this)) {
            Toast.makeText(this,"No content channels, resetting",Toast.LENGTH_LONG).show();
            deleteContentAndRestart(null, this, false, false);
            resetApp(this);
            return;
        }

        if (getTabMode()) {
            setContentView(R.layout.main_activity_rl_tab);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.main_activity_ll);
        }

        PropsLoader.PreviewStatus previewStatus = ubProps.getPreviewStatus();

        boolean isTrial = appIsTrialEnabled(this);
        // A trial app whose preview status is still active_key is moved to syncing_done and saved
        // before the rest of init runs.
        if(isTrial && previewStatus == PropsLoader.PreviewStatus.active_key) {
            ubProps.setPreviewStatus(PropsLoader.PreviewStatus.syncing_done);
            ubProps.save(this);
        }

        boolean useYourAccount = UBActivity.getUseYourAccount(this);
        if (useYourAccount) {
            OnBoardingWebView.SignInFlag sif = ubProps.getSignInFlag();
            boolean showingPreview = sif == OnBoardingWebView.SignInFlag.previewing;
            boolean showingSignIn = sif == OnBoardingWebView.SignInFlag.sign_in;
            boolean hasCustomerKey = ubProps.containsCustomerKey();
            boolean alreadyForceShowed = UBActivity.fileExistsInDataDir(this, PropsLoader.PersistentProperty.p_aaps.name());
            String isKeyActiveProp = ubProps.getProperty(PropsLoader.Property.is_key_active.name(), "");
            Logr.i("ub-bil", "MainActivity, sif: " + sif + ", has ck: " + hasCustomerKey + ", alreadyForceShowed: " + alreadyForceShowed + ", isKeyActiveProp: " + isKeyActiveProp);
            // The activate-key dialog appears only when the user is neither previewing nor signing
            // in, a customer key exists, the p_aaps marker file is absent, and is_key_active is
            // stored as the string "false". The marker file is written before the dialog opens, so
            // it is never offered twice even if showing fails.
            boolean keyIsNowActive = isKeyActiveProp.equals("false");
            if (!showingPreview && !showingSignIn && ubProps.containsCustomerKey() && !alreadyForceShowed && keyIsNowActive) {
                //show the activate dialog only once
                createFile(this, PropsLoader.PersistentProperty.p_aaps.name(), "1");
                showActivatePreviewKeyDialog(this);
            }

        }

        UBActivity.recheckResources(this);

        // Any ForuProfile change, such as bookmark or flagged counts, refreshes the category
        // badges. The listener is keyed by this class name.
        ForuProfile.getInstance(this).addListener(MainActivity.class.getName(), new ForuProfile.ForuProfileChangedListener() {
            @Override
            public void onForuProfileChanged(int bookmarkDiffCount, int flaggedDiffCount) {
                refreshBadgeUI();
            }
        });
        refreshBadgeUI();

        // Returns at once while drawer is null. When the drawer has not been created yet, as on
        // the first init, the check runs later from the sync-key callback in setUpActionBar.
        latestAppVersionCheckFromPlayStore(this, drawer);

        final Activity activity = this;

        // Passed to CatsView for both layouts. It does its work only while the activity is active:
        // it rechecks resources, may show the expired notice, syncs settings and, on tablets,
        // refreshes the saved items.
        final Handler onActivateUBCKeyHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                if (MainActivity.activityIsActive) {
                    UBActivity.recheckResources(activity);
                    showDialogIfAnythingIsExpired((MainActivity)activity);
                    callSyncSettings();
                    if(getTabMode())
                        refreshSavedItemsForTablet();
                }
                return false;
            }
        });

        if (getTabMode()) {

            // Tablet CatsView. The first handler routes taps: an InAppAction goes to
            // processInAppAction, and a Category opens medline, grasp or the index-and-record
            // screen. The second handler re-initializes the mini view.
            catsView = new CatsView(this, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Object obj = msg.obj;
                    if(obj instanceof InAppAction) {
                        InAppAction iaa = (InAppAction) obj;
                        if(iaa != null) {
                            processInAppAction(iaa);
                        }
                    }
                    else {
                        Category category = (Category) obj;

                        if (category != null) {
                            // A non-clickable category returns before any navigation or analytics,
                            // so no event is logged for it.
                            if (!category.getIsClickable())
                                return true;
                            if(category instanceof MedlineCategory) {
                                UBActivity.openMedlineActivity(MainActivity.this, (MedlineCategory)category, null);
                            } else if (category instanceof GraspCategory) {
                                UBActivity.openGraspActivity(MainActivity.this, (GraspCategory)category, null, true);
                            }
                            else {
                                boolean launchedMobileLink = launchMobileOpen(MainActivity.this, category);
                                if (!launchedMobileLink) {
                                    Intent intent = new Intent();
                                    intent.setClass(MainActivity.this, IndexAndRecActivity.class);
                                    intent.putExtra(IntentExtraField.category.name(), category);
                                    startActivityForResult(intent, 0);
                                }
                            }
                        }
                        // Logs a navigation analytics event for each clickable category tap on
                        // tablets, tagged "tablet".
                        if (category != null)
                            ((UBAndroid)getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.navigation, null, category.getName(), MainActivity.this == null ? "MainActivity" : this.getClass().getSimpleName(), "tablet");
                    }
                    return false;
                }
            }), new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if(favsAndHistoryMiniView != null)
                        favsAndHistoryMiniView.initialize(MainActivity.this, null, true);
                    return false;
                }
            }), onActivateUBCKeyHandler, null);
            catsView.init(this);

            //set actionbar banner for tablet
            setupTabletActionBar(this, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callOpenSync();
                }
            }, false);

            // setUpActionBar creates the drawer, so it must run before catsView.setNavDrawer;
            // otherwise CatsView would receive a null or stale drawer.
            setUpActionBar();

            showTopControls();
            catsView.setNavDrawer(drawer);

            final RelativeLayout container = (RelativeLayout)findViewById(R.id.favorites_fragment_container);

            // The saved-item pager is built only on tablets. The view-all button opens the full
            // saved-items screen on the page currently shown (recent, notes or favorites), and the
            // pager starts on favorites.
            savedItemLists = new SavedItemLists(this, true);

            savedItemLists.addViewPagerToContainer(container);

            ImageView viewAllBtn = (ImageView)findViewById(R.id.view_all_button_iv);
            viewAllBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SavedItemActivity.SavedItemType curType = savedItemLists.getCurVPItem();
                    UBActivity.openFavoritesActivity(MainActivity.this, curType == SavedItemType.recent, curType == SavedItemType.notes);
                }
            });
            savedItemLists.setCurItem(SavedItemType.favorites);

            refreshSavedItemsForTablet();

        }
        else {
            // Phone CatsView. obj is cast to Category without a null check. The favorites, notes
            // and history pseudo-categories open the saved-items screen with flags for which list
            // to show; other categories open the index unless launchMobileOpen reports that it
            // launched something.
            catsView = new CatsView(this, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Object obj = msg.obj;
                   if(obj instanceof InAppAction) {
                        InAppAction iaa = (InAppAction) obj;
                        if(iaa != null) {
                            processInAppAction(iaa);
                        }
                    }
                    else {
                        Category category = (Category) msg.obj;

                        // A non-clickable category returns before navigation and before the
                        // analytics event below.
                        if (!category.getIsClickable())
                            return false;
                        if(category instanceof MedlineCategory) {
                            UBActivity.openMedlineActivity(MainActivity.this, (MedlineCategory)category, null);
                        } else {
                            Intent intent = new Intent();
                            boolean categoryIsFav = category instanceof FavoritesCategory;
                            boolean categoryIsNotes = category instanceof NotesCategory;
                            boolean categoryIsHistory = category instanceof HistoryCategory;
                            if (categoryIsFav || categoryIsNotes || categoryIsHistory) {
                                UBActivity.openFavoritesActivity(MainActivity.this, categoryIsHistory, categoryIsNotes);
                            }
                            else {
                                boolean launchedMobileLink = launchMobileOpen(MainActivity.this, category);
                                if (!launchedMobileLink) {
                                    intent.setClass(MainActivity.this, IndexActivity.class);
                                    intent.putExtra(IntentExtraField.category.name(), category);
                                    startActivityForResult(intent, 0);
                                }
                            }
                        }
                        ((UBAndroid)getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.navigation, null, category.getName(), "MainActivity", "phone");
                    }
                    return false;
                }
            }), null, onActivateUBCKeyHandler, null);
            catsView.init(this);
            setupPhoneActionBar(this);
            setUpActionBar();

            catsView.setNavDrawer(drawer);
            swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
            if (swipeLayout!= null) {
                swipeLayout.setOnRefreshListener(this);
            }
            showTopControls();
            catsView.setActivityIsActive(true);


            // Phone reorder bar. Discard restores the previous order and hides the bar, save
            // persists the order and hides the bar, and reset restores the order but leaves the
            // bar visible.
            RelativeLayout buttonsRL = (RelativeLayout)findViewById(R.id.reorder_buttons_rl);
            RelativeLayout discardButton = (RelativeLayout)buttonsRL.findViewById(R.id.discard_button);
            RelativeLayout saveChangesButton = (RelativeLayout)buttonsRL.findViewById(R.id.save_changes_button);
            RelativeLayout resetButton = (RelativeLayout)buttonsRL.findViewById(R.id.reset_button);
            discardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    catsView.revertOrder(MainActivity.this);
                    hideReorderButtons();
                }
            });
            saveChangesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    catsView.saveOrder(MainActivity.this);
                    hideReorderButtons();
                }
            });
            resetButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    catsView.revertOrder(MainActivity.this);
                }
            });

        }
        // Runs after the views exist, because the settings callback (updateAlerts) uses catsView
        // and drawer.
        callSyncSettings();
        doStartRequests(this);

    }

    /**
     * The drawer, its toggle and the sync-key request are set up only when this is the home
     * activity. The sync-key callback stores the current time as lastsync and reruns the version
     * check now that the drawer exists.
     */
    private void setUpActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        if (this.getIsHomeActivity()) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.action_bar_toggle);

            drawer = new NavDrawer();
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            ListView leftDrawerListView = (ListView) findViewById(R.id.left_drawer);
            drawer.init(this, drawerLayout, leftDrawerListView);
            if (leftDrawerListView != null) {
                leftDrawerListView.setOnItemClickListener(new DrawerItemClickListener(drawer));
            }

            BadgeDrawerToggle toggle = drawer.getToggle();
            if(toggle != null) {
                toggle.syncState();
                toggle.setDrawerIndicatorEnabled(true);
            }

            UBActivity.getSyncKeySum(this, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (MainActivity.this != null) {
                        PropsLoader ubProps = PropsLoader.getProperties(MainActivity.this);
                        ubProps.setProperty(PropsLoader.Property.lastsync, new String("" + System.currentTimeMillis()));
                        ubProps.save(MainActivity.this);
                        latestAppVersionCheckFromPlayStore(MainActivity.this, drawer);
                    }
                    return false;
                }
            }));
        }

    }

    //if anything supersedes this Play Store check, it needs to be added here
    // or else it will set the red dot to false
    private static void latestAppVersionCheckFromPlayStore(final Activity activity, final NavDrawer drawer) {
        // Without a drawer there is no badge to update, so the check is skipped entirely.
        if (drawer == null)
            return;

        // Only a has_latest_version value of "false" turns the update entry and the badge "1" on,
        // and the drawer is re-initialized so the entry appears. A null result, a parse error or a
        // missing key (getString throws and is caught) all count as latest, which clears the
        // badge.
        final Handler intHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                String jsonString;
                if (NOT_LATEST_VER_TEST_OVERRIDE)
                    jsonString = "{status: 1, has_latest_version: false}";
                else
                    jsonString = (String) msg.obj;

                boolean hasLatestVersion = true;
                if (jsonString != null) {
                    try {
                        JSONObject hasLatestVersionObj = new JSONObject(jsonString);
                        String status = hasLatestVersionObj.getString("has_latest_version");
                        if (status != null && status.equals("false")) {
                            hasLatestVersion = false;
                            drawer.setShowUpdateApp(true);
                            DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                            ListView leftDrawerListView = (ListView) activity.findViewById(R.id.left_drawer);
                            drawer.init(activity, drawerLayout, leftDrawerListView);

                            BadgeDrawerToggle toggle = drawer.getToggle();
                            if(toggle != null) {
                                toggle.setBadgeEnabled(true);
                                toggle.setBadgeText("1");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                Log.i("UBActivity", "hasLatestVersion: " + hasLatestVersion);
                if (hasLatestVersion) {
                    drawer.setShowUpdateApp(false);
                    BadgeDrawerToggle toggle = drawer.getToggle();
                    if(toggle != null) {
                        toggle.setBadgeEnabled(false);
                        toggle.setBadgeText("");
                    }
                }
                return false;
            }
        });

        // Uses the Play Core update manager to compare versions. For example, an available code of
        // 120 against an installed 118 posts the "false" JSON, while 118 against 118 posts "true".
        // Only a success listener is attached, so a failed lookup leaves the badge as it was.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);

        // compare the Play Store version code with the installed one
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener((AppUpdateInfo appUpdateInfo) -> {
            int playStoreVersionCode = appUpdateInfo.availableVersionCode();

            String jsonString;
            try {
                int currentVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;

                Log.i("UBActivity", "hasLatestVersion, currentVersionCode: " + currentVersionCode + ", playStoreVersionCode: " + playStoreVersionCode);

                jsonString = playStoreVersionCode > currentVersionCode ?
                        "{status: 1, has_latest_version: false}" :
                        "{status: 1, has_latest_version: true}";
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }

            // Results are handed to intHandler as a JSON string so they share the parsing and
            // badge logic above.
            Message intMessage = new Message();
            intMessage.obj = jsonString;
            intHandler.sendMessage(intMessage);
        });

    }

    /**
     * Server-based version check. It builds the latest-app-check URL from the customer key, device
     * id, build string, platform and creator id, fetches it on a background thread and applies the
     * same badge rules as the Play Store check.
     */
    public static void isLatestAppVersionCheck(final Activity activity, final NavDrawer drawer) {
        if (drawer == null)
            return;

        PropsLoader props = PropsLoader.getProperties(activity);
        String customerKey = props.getCustomerKey();
        String hashedID = UBActivity.getDeviceID(activity);
        String platform = UBActivity.getPlatform(activity);
        String creatorID = PropsLoader.getCreatorId(activity);
        String partnerID = UBActivity.getPartnerId(activity);

        String urlStr =
                props.getBaseUrl(activity)
                        + UBActivity.getMainServletName()
                        + "/latest-app-check-api"
                        + "?id=" + customerKey
                        + "&hid=" + hashedID
                        + "&v=" + UBActivity.getBuildString(activity)
                        + "&pl=" + platform
                        + "&f=" + PropsLoader.getCreatorId(activity);


        final Handler intHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                String jsonString;
                if (NOT_LATEST_VER_TEST_OVERRIDE)
                    jsonString = "{status: 1, has_latest_version: false}";
                else
                    jsonString = (String) msg.obj;

                activity.getResources();
                boolean hasLatestVersion = true;
                if (jsonString != null) {
                    try {
                        JSONObject hasLatestVersionObj = new JSONObject(jsonString);
                        String status = hasLatestVersionObj.getString("has_latest_version");
                        if (status != null && status.equals("false")) {
                            hasLatestVersion = false;
                            drawer.setShowUpdateApp(true);
                            DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                            ListView leftDrawerListView = (ListView) activity.findViewById(R.id.left_drawer);
                            drawer.init(activity, drawerLayout, leftDrawerListView);

                            BadgeDrawerToggle toggle = drawer.getToggle();
                            if(toggle != null) {
                                toggle.setBadgeEnabled(true);
                                toggle.setBadgeText("1");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                Log.i("jjj", "hasLatestVersion: " + hasLatestVersion);
                if (hasLatestVersion) {
                    drawer.setShowUpdateApp(false);
                    BadgeDrawerToggle toggle = drawer.getToggle();
                    if(toggle != null) {
                        toggle.setBadgeEnabled(false);
                        toggle.setBadgeText("");
                    }
                }
                return false;
            }
        });
        // The fetch runs off the main thread; its JSON body arrives in intHandler as msg.obj.
        HttpConn.getWebDataInThread(urlStr, intHandler, true, customerKey, hashedID, platform, creatorID, partnerID);
    }

    /**
     * Without a connection (type -1) it shows the no-connection dialog instead, logging a
     * BadTokenException if the window is gone. Otherwise it opens the sync activity in preview
     * mode, passing findResources through.
     */
    protected void showPreviewDialog(boolean findResources) {
        if(getConnectionType(this) == -1) {
            try {
                getNoConnectionDialog(this, null, true).show();
            }
            catch(WindowManager.BadTokenException e) {
                Log.e("ub_", e.toString());
            }
            return;
        }
        openSyncActivity(this, true, findResources, null);
    }

    /**
     * Opens the account page with the app's parameters appended. Tablets use a default dialog and
     * phones the large style; the web view's dismiss handler closes the dialog.
     */
    private void showActivatePreviewKeyDialog(UBActivity activity) {
        String baseUrl = PropsLoader.getProperties(activity).getBaseUrl(activity);
        String accountUrl = baseUrl + UBActivity.getMainServletName() + "/account?";
        accountUrl = appendUnboundParams(activity, accountUrl);

        final Dialog dialog;
        boolean tabMode = UBActivity.getTabMode();
        if(tabMode)
            dialog = new Dialog(activity);
        else
            dialog = new Dialog(activity, R.style.large_dialog_style);
        showSignInDialog(activity, dialog, accountUrl, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                dialog.dismiss();
                return false;
            }
        }));
    }


    /**
     * Hosts a sign-in web view in the given dialog without a title. On phones the window is
     * stretched to fill the screen. Any exception from show() is logged rather than thrown.
     */
    public static void showSignInDialog(UBActivity activity, Dialog dialog, String accountUrl, Handler dismissHandler) {
        boolean tabMode = UBActivity.getTabMode();
        SignInWebView webView = new SignInWebView(activity, accountUrl, dismissHandler, 0, "appInterface", true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(webView.getView());

        if(!tabMode) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
        }
        try {
            dialog.show();
        }
        catch(Exception e) {
            Log.e("jjj", e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item == null)
            return true;

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            showSearchDialog();
            return true;
        }

        // The home button acts as back only while the top controls are hidden; otherwise it falls
        // through to super, which handles the drawer toggle.
        if(id == android.R.id.home) {
            if (!showingTopControls) {
                this.onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void showSearchDialog() {
        // A medline app with no content categories opens medline search directly. Tablets get the
        // floating search dialog and phones the search activity.
        if (CategoriesDB.getCategoriesDB(this).getNumCats() == 0 && isMedlApp(this)) {
            UBActivity.openMedlineActivity(this, new MedlineCategory(this), null);
            return;
        }
        if (getTabMode()) {
            showSearchDialogForTablet(this, null, null, null, null, false);
        }
        else {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, SearchActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Floating search for tablets. A chosen IndexEntry becomes a Record in its category. Records
     * whose getType returns 2 open ExamActivity; others go to navigationHandler, flagged as a
     * search link, when one is given, or else open the index-and-record screen. The keyboard is
     * hidden and the index panel closed only in that non-exam path.
     */
    public static void showSearchDialogForTablet(final UBActivity activity, final Handler navigationHandler, final IBinder windowToken, final IndexPanel indexPanel, String searchString, boolean searchAll) {
        final Dialog dialog = new Dialog(activity, R.style.right_arrow_dialog_style);
        final LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.search_view_ll, null);
        final SearchView searchView = new SearchView(activity, ll, null, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                dialog.dismiss();
                IndexEntry index = (IndexEntry) msg.obj;
                if (index != null) {
                    CategoriesDB catDB = CategoriesDB.getCategoriesDB(activity);
                    ContentCategory category = catDB.getCategory(activity, index.getCatCode());
                    Record record = Record.createRecord(activity, index.getUrl(), category, null);
                    if (index.getSearchString() != null) {
                        record.setSearchString(index.getSearchString());
                    }
                    if (record.getType(activity) == 2) {
                        //open exam activity
                        Intent intent = new Intent();
                        intent.setClass(activity, ExamActivity.class);
                        intent.putExtra(IntentExtraField.record.name(), record);
                        activity.startActivityForResult(intent, 0);
                    } else {
                        if (navigationHandler != null) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean(RecordView.BundleKey.SEARCH_LINK.name(), true);
                            Message intMsg = new Message();
                            intMsg.obj = record;
                            intMsg.setData(bundle);
                            navigationHandler.sendMessage(intMsg);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(activity, IndexAndRecActivity.class);
                            intent.putExtra(IntentExtraField.record.name(), record);
                            activity.startActivityForResult(intent, 0);
                        }
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(windowToken, 0);
                        if (indexPanel != null)
                            indexPanel.setOpen(false, false);
                    }
                }
                return false;
            }
        }));

        // A non-empty searchString is run at once, using searchAll; otherwise the field is
        // cleared.
        if (searchString != null && !searchString.isEmpty())
            searchView.search(activity, searchString, searchAll);
        else
            searchView.clearEditText();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(searchView);

        dialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = getDisplayMetrics(activity);
        // Sizes the dialog in inches: the width is 2 × densityDpi pixels and the height 2.5 ×, and
        // the offsets scale by densityDpi/160. For example, at 320 dpi the dialog is 640 by 800
        // px, placed 20 px from the right and 74 px from the top.
        float dpi = ((float) metrics.densityDpi) / DisplayMetrics.DENSITY_DEFAULT;
        float sizePerc = 2;
        int width = (int) (sizePerc * metrics.densityDpi);
        float heightPerc = 2.5f;
        params.width = width;
        params.height = (int) (heightPerc * metrics.densityDpi);
        params.x = (int) (10 * dpi);
        params.y = (int) (37 * dpi);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.dimAmount = .5f;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialog.getWindow().setAttributes(params);
        // Forces the soft keyboard open as the dialog appears so the user can type immediately.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.show();
    }

    /**
     * Static entry point that lets any activity turn the search item on; the menu is rebuilt so
     * onCreateOptionsMenu picks up the flag.
     */
    public static void showSearchIcon(Activity activity){
        showingTopControls = true;
        activity.invalidateOptionsMenu();
    }

    /**
     * Turns the drawer indicator and the custom banner on. Home-as-up stays enabled, and with the
     * flag true the home button is left to the drawer.
     */
    public void showTopControls(){
        showingTopControls = true;
        if(drawer != null) {
            BadgeDrawerToggle toggle = drawer.getToggle();
            if(toggle != null) {
                toggle.setDrawerIndicatorEnabled(true);
            }
        }
        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowCustomEnabled(true);
        }
        invalidateOptionsMenu();
    }

    /**
     * Turns the drawer indicator and the custom banner off. Home-as-up stays enabled, so with the
     * flag false the home button acts as back.
     */
    public void hideTopControls(){
        showingTopControls = false;
        if(drawer != null) {
            BadgeDrawerToggle toggle = drawer.getToggle();
            if(toggle != null) {
                toggle.setDrawerIndicatorEnabled(false);
            }
        }
        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowCustomEnabled(false);
        }
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        Log.i("jjj", "MainActivity, onCreateOptionsMenu, showingTopControls: " + showingTopControls);
        // The search item is visible only while top controls are shown.
        menu.findItem(R.id.action_search).setVisible(showingTopControls);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared after super.onStop, which makes onActivateUBCKeyHandler skip its work and tells
        // catsView to pause.
        activityIsActive = false;
        if (this.catsView != null) {
            this.catsView.setActivityIsActive(false);
        }
        Log.i("jjj", "activityIsActive: " + activityIsActive);
    }
    @Override
    public void onDestroy() {
        // Ends the billing connection, if one exists, before the activity is destroyed.
        Billing bill = Billing.getInstance();

        if (bill != null)
            bill.endConnection();
        super.onDestroy();
    }

    /**
     * Exactly one of the logo icon and the banner is visible, and only that one gets the click
     * listener. The banner is tinted black when makeBannerTabBlack says so.
     */
    public static void setupTabletActionBar(AppCompatActivity activity, OnClickListener buttonListener, boolean showUnboundIcon) {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = (LayoutInflater) activity.getSystemService((Context.LAYOUT_INFLATER_SERVICE));
        RelativeLayout v = (RelativeLayout) inflator.inflate(R.layout.actionbar_banner_tab_rl, null);
        ImageView banner = (ImageView) v.findViewById(R.id.banner_iv);
        ImageView unboundIcon = (ImageView) v.findViewById(R.id.unbound_logo_icon);
        if ( showUnboundIcon ) {
            banner.setVisibility(View.GONE);
            unboundIcon.setVisibility(View.VISIBLE);
            if ( buttonListener != null ) {
                unboundIcon.setOnClickListener(buttonListener);
            }
        } else {
            unboundIcon.setVisibility(View.GONE);
            banner.setVisibility(View.VISIBLE);
            if(UBActivity.makeBannerTabBlack(activity)) {
                banner.setColorFilter(Color.BLACK);
            }
            if ( buttonListener != null ) {
                banner.setOnClickListener(buttonListener);
            }
        }
        actionBar.setCustomView(v);
    }

    /**
     * Phone action bar: a white background with the banner layout as its custom view.
     */
    public static void setupPhoneActionBar(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater inflator = (LayoutInflater) activity.getSystemService((Context.LAYOUT_INFLATER_SERVICE));
        RelativeLayout v = (RelativeLayout) inflator.inflate(R.layout.actionbar_banner_rl, null);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        actionBar.setCustomView(v);
    }

    @Override
    public void onBackPressed() {
        Log.i("jjj", "MainActivity, onBackPressed");
        super.onBackPressed();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first goes to the saved-item pager; only when goBack returns false is
        // normal back handling used.
        if (keyCode == KeyEvent.KEYCODE_BACK && savedItemLists != null && savedItemLists.goBack()) {
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Refreshes the download state shown for each category, once catsView exists.
     */
    private void initCatDownloadStates() {
        if (this.catsView != null) {
            this.catsView.initCatDownloadStates(this, true);
        }
    }

    /**
     * Triggered by ForuProfile changes and by init; it redraws the category badges through the
     * model.
     */
    private void refreshBadgeUI() {
        Log.i("jjj", "refreshing badges for main activity");
        if (catsView!= null) {
            catsView.notifyCatsModelDataChanged();
        }
    }

    public void callSyncSettings() {

        syncSettings(this, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                updateAlerts(msg);
                return false;
            }
        }));
    }

    /**
     * Reads the results of the settings sync. obj is an int array whose index 0 is the user sync
     * result and index 1 the user "changed" code; arg1 and arg2 hold the same two values for the
     * group. A nonzero sync result counts as an error, and a changed code of 0 counts as changed.
     */
    private void updateAlerts(Message msg) {
        int userSyncBefore = ((int[])msg.obj)[0];
        int groupSyncBefore = msg.arg1;

        int userSettingsChanged = ((int[])msg.obj)[1];
        int groupSettingsChanged = msg.arg2;

        boolean serverError = false;
        // The user error is checked first, so a group error is logged only when the user sync
        // succeeded; either one sets serverError.
        if(userSyncBefore != 0) {
            Log.e("UB_UserSetting","error detected when syncing user settings");
            serverError = true;
        } else if(groupSyncBefore != 0) {
            Log.e("UB_UserSetting","error detected when syncing group settings");
            serverError = true;
        }

        // For example, user changed 0 with group 1 gives true. Alerts are then refreshed and
        // widgets updated. With a user result of 3, alerts are force-refreshed as an error and
        // widgets are left alone.
        boolean userSettingsChangedBool = userSettingsChanged == 0 || groupSettingsChanged == 0;
        Log.i("UB_UserSetting","user settings changed: " + (userSettingsChanged == 0) + ", group settings changed: " + (groupSettingsChanged == 0));

        if (catsView != null) {
            catsView.updateAlertsIfTheyExist(this, userSettingsChangedBool || serverError, serverError);

            if(!serverError) {
                UBWidgetProvider.updateWidgets(this.getApplicationContext());
            }
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            ListView leftDrawerListView = (ListView) findViewById(R.id.left_drawer);
            // The drawer is rebuilt after alerts update so its items reflect the new settings.
            drawer.init(this, drawerLayout, leftDrawerListView);
        }
    }

    /**
     * Shows the tablet alerts cell only when any alerts match the blank type and name query; it is
     * hidden when the list is empty.
     */
    public static void refreshTabletMessagesView(UBActivity activity) {
        UBAlertsDB alertsDB = UBAlertsDB.getInstance(activity);
        ArrayList<UBAlert> alerts = (ArrayList<UBAlert>) alertsDB.getAlertsOfTypeAndName(UBAlert.EXTRA_BLANK_INT, UBAlert.EXTRA_BLANK_INT);
        FrameLayout messagesCell = (FrameLayout) activity.findViewById(R.id.alert_list_fl);
        if (messagesCell != null) {
            messagesCell.setVisibility(alerts.size() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onRefreshed() {

    }

    @Override
    public void notifyFavoritesChanged() {

    }

    @Override
    public void notifyNotesChanged() {

    }

    @Override
    public void onSavedItemClick(SavedItem item) {
        // Opening a saved item is delegated to SavedItemActivity with no extra handler.
        SavedItemActivity.savedItemClick(this, item, null);
    }


    @Override
    public void onSavedItemLongClick(SavedItem item) {

    }

    @Override
    public void onSavedItemPin(SavedItem item) {
        // Notes have no pin option. The favorite's current "pin" tag is looked up and passed with
        // option 0 so the list can toggle the pin.
        if (item instanceof Note)
            return;
        FavMedRecord favRecord = (FavMedRecord) item;
        if (savedItemLists == null || favRecord == null ||  favRecord.getSavable() == null) return;

        FavoritesDB favDB = FavoritesDB.getInstance(this);
        boolean hasPin = favDB.getTagsForSavable(favRecord.getSavable()).contains("pin");
        savedItemLists.doFavListItemOption(this, 0, favRecord, hasPin);

    }

    @Override
    public void onSavedItemTag(SavedItem item) {
        // Notes are ignored; favorites open list option 1, the tag action.
        if (item instanceof Note)
            return;
        FavMedRecord favRecord = (FavMedRecord) item;
        if (savedItemLists == null || favRecord == null ||  favRecord.getSavable() == null) return;
        savedItemLists.doFavListItemOption(this, 1, favRecord, false);

    }

    @Override
    public void onSavedItemDelete(SavedItem item) {
        // Notes are ignored; favorites open list option 2, the delete action.
        if (item instanceof Note)
            return;
        FavMedRecord favRecord = (FavMedRecord) item;
        if (savedItemLists == null || favRecord == null ||  favRecord.getSavable() == null) return;
        savedItemLists.doFavListItemOption(this, 2, favRecord, false);

    }
    @Override
    public void onFilterClick() {
        // Filter clicks and selections are forwarded to the tablet saved-item lists when they
        // exist.
        if (savedItemLists != null)
            savedItemLists.onFilterClick();
    }

    @Override
    public void onSearched(String searchText) {

    }

    @Override
    public void handleFilterSelection(Object filter, String filterTitle) {
        if (savedItemLists != null)
            savedItemLists.handleFilterSelection(filter, filterTitle);
    }

    private boolean launchMobileOpen(UBActivity activity, Category category) {
        return false;
    }
}
