/*
 * Hosts the web views for signing in and for buying or subscribing inside one layout, driven by a
 * SyncActivity. The constructor either opens a catalog view for a given in-app action or loads the
 * onboarding page. The onboarding view reports back through overrideUrlHandler, which reads a
 * sign-in flag and a JSON result. On success it stores the customer key and properties, then opens
 * the catalog, reloads onboarding at a destination page, or opens sync. restoreHandler handles
 * restoring past purchases, and goBack unwinds catalog history, auth history and child views in
 * that order. The fields awv, cwv and cwvViewIndex track which child view is current.
 */
package com.quanetix.android;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.sync.AuthWebView;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.CatalogWebView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A view that shows the OnBoardingWebView for signing in, and catalog web views
 * for purchasing or subscribing.
 */

public class CentralsSignIn extends RelativeLayout {
    
    private static final String TAG = "Ub_CentralsSignIn";  
    
    /**
     * Set by the four-argument constructor and joined into the onboarding URL.
     */
    private String baseUrl;
    private String bundle_id;
    
    /**
     * awv is set to null by dismissAuthWebView. cwvViewIndex is the child index cwv was added at,
     * or -1 before any catalog is opened.
     */
    private AuthWebView awv = null;
    private CatalogWebView cwv = null;
    private int cwvViewIndex = -1;
    
    private int numButtons = 0;
    
    private SyncActivity activity;
    
    // overrideUrlHandler is provided to the AuthWebView, and it handles actions like 
    // success after sign in/register, and cancel.
    private Handler overrideUrlHandler =
        new Handler(new Handler.Callback() {
            // The message carries the JSON result in obj, one of the HANDLER_FLAG_ values in arg1
            // and a SignInFlag ordinal in arg2.
            @Override
            public boolean handleMessage(Message m) {
                String jsonString = (String) m.obj;
                int whichFlag = m.arg1;
                // Out-of-range ordinals become SignInFlag.none, so signInFlag is never null for
                // the log line below.
                OnBoardingWebView.SignInFlag signInFlag = getSignInFlagFromOrdinal(m.arg2);  
                String keyLogStr = (jsonString != null && jsonString.length() > 0) ? jsonString : "empty or null json";
                Logr.i("ub-bil", "CentralsSignIn overrideUrlHandler, sif: " + signInFlag.toString() + ", json: " + keyLogStr);
                JSONObject jObj;
                // The key is loaded from storage, since null is passed instead of a key from the
                // JSON.
                if (signInFlag == OnBoardingWebView.SignInFlag.complete) {
                    SyncActivity.loadCustomerKeyIfNeeded(activity, null);
                    activity.dismissInitialDialogIfShowing();
                    dismissAuthWebView();
                    UBActivity.openSyncActivity(activity);
                }
                else if (signInFlag == OnBoardingWebView.SignInFlag.open_catalog) {
                    // Reads awv, so the auth view must still be set when this flag arrives.
                    openCatalog(awv.getInAppActionsResultCode(), awv.getInAppActions(), null, false);
                }
                else if (jsonString != null && jsonString.length() > 0) {
                    int status;
                    try { 
                        jObj = new JSONObject(jsonString);
                        // optInt gives 0 when "status" is missing, so a reply without a status
                        // counts as a failure like any value other than 1.
                        status = jObj.optInt("status");
                        if (status != 1) {
                          // Create-account failures always show a fixed message; sign-in failures
                          // prefer the server's "message" text.
                          if (whichFlag == HANDLER_FLAG_CREATE_ACCT) {
                            String failureMsg = activity.getString(R.string.medl_create_acct_failure_message);
                            UBActivity.showMessageDialog(activity, failureMsg, null, null);
                          }
                          else {
                            String errMsg = jObj.optString("message");
                            if (errMsg != null && errMsg.length() > 0) {
                              UBActivity.showMessageDialog(activity, errMsg, null, null);   
                            }
                            else {
                              String mainMsg = activity.getString(R.string.medl_sign_in_failure_message);
                              UBActivity.showMessageDialog(activity, mainMsg, null, null);  
                            }
                          } 
                          // Returning here leaves the auth view in place so the user can retry.
                          return false;   // stay on this page
                        }
                        
                        // optString gives "" for a missing key, so the length check also catches
                        // an absent field.
                        String customerKey = jObj.optString("customer_key");
                        if (customerKey == null || customerKey.length() == 0) {
                            String notLinkedMsg = activity.getString(R.string.medl_invalid_key_message);
                            UBActivity.showMessageDialog(activity, notLinkedMsg, null, null);
                            return false;   // stay on this page
                        }
                        String accountingCode = jObj.optString("accounting_code");
                        if (accountingCode != null && !accountingCode.isEmpty()) {
                            Logr.i("ub-bil", "CentralsSignIn overrideUrlHandler, accountingCode: " + accountingCode);
                        }
                        SyncActivity.loadCustomerKeyIfNeeded(activity, customerKey);
                        
                        PropsLoader props = PropsLoader.getProperties(activity);
                        // The flag is stored as its ordinal in text, e.g. "3" for ordinal 3, and
                        // save writes it out together with the active-key preview status.
                        props.setProperty(PropsLoader.Property.sign_in_flag, "" + signInFlag.ordinal());
                        props.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
                        props.save(activity);
                        if (signInFlag == OnBoardingWebView.SignInFlag.load_play_store_with_key) {
                          // The actions are read before dismissAuthWebView, because that call sets
                          // awv to null.
                          int resultCode = awv.getInAppActionsResultCode();
                          ArrayList<InAppAction> iaa = awv.getInAppActions();
                          dismissAuthWebView();
                          // posts is true so billing is set up before the catalog opens.
                          openCatalog(resultCode, iaa, customerKey, true);
                        }
                        else {
                          dismissAuthWebView();
                          // A destination such as "plans" reloads onboarding with "&page=plans"
                          // appended to its URL.
                          String destination = jObj.optString("destination", "");
                          if (destination != null && destination.length() > 0) {
                            addOnboardingWebView("&page=" + destination);
                          }
                          else {
                            activity.dismissInitialDialogIfShowing();
                            UBActivity.openSyncActivity(activity);
                          }
                        }
                        
                    }
                    catch (JSONException e) {
                        // Malformed JSON is only printed; no dialog is shown and the view stays as
                        // it is.
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
    
    /**
     * Given both to the onboarding view and to the restore option of the dialog in openCatalog.
     * Sync opens only when hasPurchases is true and a stored customer key is found.
     */
    private Handler restoreHandler =
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message m) {
                if (activity != null) {
                    Logr.i("ub-bil", "CentralsSignIn restore handler");
                    String customerKey = SyncActivity.loadCustomerKeyIfNeeded(activity, null);
                    if (hasPurchases) {
                        if (customerKey == null || customerKey.isEmpty()) {
                            Logr.i("ub-bil", " no ck found");
                            Toast toast = Toast.makeText(activity, "Purchase info could not be found", Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            Logr.i("ub-bil", " starting sync");
                            activity.dismissInitialDialogIfShowing();
                            UBActivity.openSyncActivity(activity);
                        }  
                    } else {
                        Logr.i("ub-bil", " no purchases found");
                        Toast toast = Toast.makeText(activity, "No purchases found", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                return false;
            }
        });
        
    /**
     * Fixed at construction; it decides whether restore is offered and whether restoring can
     * succeed.
     */
    private boolean hasPurchases;
    
    /**
     * Sets none of the fields and adds no child view.
     */
    public CentralsSignIn(Context context) {
        super(context);
    }

    /**
     * Handed unchanged to each CatalogWebView that openCatalog creates.
     */
    private Handler postBillingHandler;
    public CentralsSignIn(SyncActivity activity, boolean hasPurchases, InAppAction buyOrOpenCatalogAction, Handler postBillingHandler) {
        super(activity);
        this.activity = activity;
        this.postBillingHandler = postBillingHandler;
        PropsLoader props = PropsLoader.getProperties(activity);
        baseUrl = props.getBaseUrl(activity);
        Context context = activity.getApplicationContext();
        bundle_id = context.getPackageName();
        this.hasPurchases = hasPurchases;
        // A given action opens the catalog at once with result code 0, which skips the restore
        // prompt and the no-actions messages.
        if (buyOrOpenCatalogAction != null) {
            ArrayList<InAppAction> iaaArray = new ArrayList<InAppAction>();
            iaaArray.add(buyOrOpenCatalogAction);
            int resultCode = 0;
            openCatalog(resultCode, iaaArray, null, false);
        } else addOnboardingWebView("");
    }
    
    private void addOnboardingWebView(String extraParams) {
        // Clearing first makes the new onboarding view the only child.
        removeAllViews();
        // For example: baseUrl + servlet name + "/apponboard?bid=<package>&pid=<partner
        // id>&dk=46", then extraParams, which must be empty or begin with "&".
        String url = baseUrl + UBActivity.getMainServletName() + "/apponboard?bid=" + bundle_id + "&pid=" + UBActivity.getPartnerId(activity) + "&dk=46" + extraParams;
        Logr.i("ub-bil", "CentralsSignIn addOnboardingWebView, webview url: " + url);
        OnBoardingWebView obwv = new OnBoardingWebView(activity, url, hasPurchases, overrideUrlHandler, restoreHandler, 0);
        awv = obwv;
        addView(awv.getView());
    }
    
    private void dismissAuthWebView() {
        // Removes the last child, which is taken to be the auth view; awv is cleared so handlers
        // stop using it.
        try { removeViewAt(getChildCount() - 1); }
        catch (NullPointerException e) {}
        awv = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Returns true when the back press was handled here and false to let the caller handle it.
     */
    public boolean goBack() {
        if (cwv != null) {
            if (! cwv.canGoBack()) {
                // A catalog at index 0 is the only base view, as when the constructor opened it
                // directly, so the activity is finished instead.
                if (cwvViewIndex > 0) {
                    removeViewAt(cwvViewIndex);
                    cwv = null;
                }
                else activity.finish();
                return true;
            }
            cwv.goBack();                                                    
            return true;
        }

        // Falls back to the auth view's history, then to removing a second child when exactly two
        // are present.
        if (awv != null && awv.goBackInWebView()) return true;
        else if (getChildCount() == 2) {
            try { removeViewAt(1); }
            catch (NullPointerException e) {}
            return true;
        }
        
        return false;
    }

    public static OnBoardingWebView.SignInFlag getSignInFlagFromOrdinal(int ordinal) {
        OnBoardingWebView.SignInFlag signInFlag = OnBoardingWebView.SignInFlag.none;
        // For example, -1 or any ordinal past the last constant yields none.
        if (ordinal >= 0 && ordinal < OnBoardingWebView.SignInFlag.values().length) signInFlag = OnBoardingWebView.SignInFlag.values()[ordinal];
        return signInFlag;
    }

    /**
     * Values sent in a message's arg1; in this class only HANDLER_FLAG_CREATE_ACCT is compared.
     */
    public static final int HANDLER_FLAG_USE_JSON_MESSAGE = 0;
    public static final int HANDLER_FLAG_CREATE_ACCT = 1;
    public static final int HANDLER_FLAG_SIGN_IN = 2;
    
    /**
     * Branches in order: a nonzero code with purchases offers restore; codes 1 and 2 show their
     * own messages; posts sets up billing first; otherwise the first purchase or catalog action is
     * opened. For example, code 2 with no purchases shows the Google message.
     */
    private void openCatalog(int resultCode, ArrayList<InAppAction> iaaArray, String customerKey, boolean posts) {
        if (resultCode != 0 && hasPurchases) {      // the user already has purchases, offer to restore them
          if (activity != null) {
            String buttonPrompt = activity.getString(R.string.buy_but_purchased_option);
            UBActivity.showMessageDialogCancelAndOption(
                activity, buttonPrompt, activity.getString(R.string.restore),  null, restoreHandler, null);
          }        
        }
        else if (resultCode == 1) {
            String noActionsMsg = activity.getString(R.string.no_actions_message_unbound);
            UBActivity.showMessageDialog(activity, noActionsMsg, null, null);
        } else if (resultCode == 2) {
            String noActionsMsg = activity.getString(R.string.no_actions_message_google);
            UBActivity.showMessageDialog(activity, noActionsMsg, null, null);
        } else if (posts) {
            // Billing setup is asynchronous; if no Billing instance exists afterwards, nothing
            // further happens.
            Billing.init(activity, false, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Billing billing = Billing.getInstance();
                    if (billing != null) {
                        billing.getInAppActions(activity, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // A null list here falls through to the toast in the final branch.
                                ArrayList<InAppAction> iaaArray = msg.getData().getParcelableArrayList("ACTION_LIST");
                                // Recurses with code 0 and posts false, so this call always
                                // reaches the final branch that opens an action.
                                openCatalog(0, iaaArray, customerKey, false);
                                return false;
                            }
                        }));
                    }
                    return false;
                }
            }));
        } else {
            // open the first action that is for subscribing or buying 
            if (iaaArray != null && iaaArray.size() > 0) {
                for (InAppAction iaa : iaaArray) {
                    Log.i("Ub_SignInWV", " OnBoardingWebView client iaa: " + iaa.toString());
                    if (iaa.getType() == InAppAction.InAppActionType.purchase || iaa.getType() == InAppAction.InAppActionType.catalog) {
                        // Backing out of the web flow calls goBack, which may remove this view or
                        // finish the activity.
                        CatalogWebView catalogView = new CatalogWebView(activity, iaa.getUrl(), postBillingHandler, 
                            /* handler for backing out of a web flow */
                            new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    goBack();
                                    return false;
                                }
                            }));
                        cwv = catalogView;
                        // Read before addView, so it equals the new child's index, e.g. 1 when one
                        // view is already shown.
                        cwvViewIndex = this.getChildCount();
                        addView(cwv.getView());
                        // Only the first matching action gets a view.
                        break;
                    }
                }
            }
            else {
                // Shown only for a null or empty list; a list with no purchase or catalog action
                // shows nothing.
                Toast.makeText(activity, "There's nothing for you to purchase or subscribe to.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
