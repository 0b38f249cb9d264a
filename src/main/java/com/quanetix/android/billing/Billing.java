package com.quanetix.android.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.quanetix.android.R;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Billing implements PurchasesUpdatedListener, ConsumeResponseListener {
    public static final String TAG="ub-bil";
    /**
     * Same values as BillingClient.BillingResponseCode.
     */
    public static final int BILLING_RESPONSE_RESULT_OK=0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED=1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE=2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE=3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE=4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR=5;
    public static final int BILLING_RESPONSE_RESULT_ERROR=6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED=7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED=8;
    private static final String PURCHASE_SERVICE_API_NAME="google_in_app_purchase_service";

    private List<Purchase> customerINAPPPurchases=new ArrayList<Purchase>();
    private List<Purchase> customerSUBSPurchases=new ArrayList<Purchase>();
    private List<PurchaseHistoryRecord> customerExpiredSubs=new ArrayList<PurchaseHistoryRecord>();
    private int billingSetupResponseCode=-100;  //-100 means no setup response received yet
    /**
     * Static so the duplicate guard also covers purchases reported to a replaced instance.
     */
    private static ArrayList<String> currentlyProcessingOrderIds=new ArrayList<String>();
    private BillingClient billingClient;

    private boolean connectionStarted=false;
    private HashMap<String,ProductDetails> iapsProductDetails=new HashMap<String,ProductDetails>();
    private HashMap<String,ProductDetails> subsProductDetails=new HashMap<String,ProductDetails>();
    private static boolean sih=false;  //sih=subscription in house
    public static HashMap<String,String> productTypeMapCache=new HashMap<String,String>();

    private static SyncActivity syncActivity=null;
    private static Handler postBillingHandler=null;
    private static Handler cancelHandler=null;

    public static Billing instance=null;

    public static String ckBackup=null;  //customer key backup value

    /**
     * With an instance already present and no forced rebuild, the callback fires at once with what
     * 0. A forced rebuild replaces the instance without ending the previous client's connection
     * here.
     */
    public static void init(final Context context, boolean forceNewInstance, Handler postInitCallback) {
        if(instance==null || forceNewInstance) {
            Logr.i(TAG,"Billing init(), app version: "+UBActivity.getBuildString(context));
            Logr.i(TAG,"Billing init(), instance: "+(instance!=null?"not null":"is null")+", forceNewInstance: "+forceNewInstance);
            instance=new Billing(context,postInitCallback);
        } else {
            Logr.i(TAG,"Billing init(), instance already set, postInitCallback: "+(postInitCallback!=null?"not null":"is null"));
            if(postInitCallback!=null) postInitCallback.sendEmptyMessage(0);
        }
    }

    public static Billing getInstance() {
        return instance;
    }

    public static void resetInstance() {
        instance=null;
    }

    /**
     * Builds and connects the Play client. postQueryHandler is signalled exactly once per setup
     * result: after the purchase queries on success, immediately on failure.
     */
    private Billing(Context context, final Handler postQueryHandler) {
        sih=UBActivity.getSubData() != null;
        billingClient=BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        Logr.i(TAG,"Billing clearing currentlyProcessingOrderIds");
        // The list is static and shared across instances, so a new instance starts with no orders
        // marked in flight.
        currentlyProcessingOrderIds.clear();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingSetupResponseCode=billingResult.getResponseCode();
                if(billingSetupResponseCode==BillingClient.BillingResponseCode.OK) queryPurchasesAndHistoryFromPlayAsync(postQueryHandler);
                else {
                    Logr.e(TAG,"onBillingSetupFinished(), billingResult.getResponseCode() is: "+billingSetupResponseCode);
                    if(postQueryHandler!=null) postQueryHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logr.i(TAG,"onBillingServiceDisconnected()");
            }
        });
    }

    /**
     * Runs three queries in a chain: INAPP purchases, then SUBS purchases, then SUBS purchase
     * history. postQueryHandler is signalled once, only after the last one answers.
     */
    private void queryPurchasesAndHistoryFromPlayAsync(final Handler postQueryHandler) {
        QueryPurchasesParams.Builder queryPurchasesParamsBuilder=QueryPurchasesParams.newBuilder();
        queryPurchasesParamsBuilder.setProductType(BillingClient.ProductType.INAPP);
        billingClient.queryPurchasesAsync(queryPurchasesParamsBuilder.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseHistoryRecords) {
                // The response code isn't checked; the list is replaced by whatever Play returned.
                customerINAPPPurchases=purchaseHistoryRecords;
                Logr.i(TAG,"onBillingSetupFinished(), customerINAPPPurchases size: "+customerINAPPPurchases.size());
                for(Purchase r: customerINAPPPurchases) {
                    try {
                        JSONObject jsonObj=new JSONObject(r.getOriginalJson());
                        Logr.i(TAG," purchase json: "+jsonObj.toString(2));
                        Logr.i(TAG," signature: "+r.getSignature());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                QueryPurchasesParams.Builder queryPurchasesParamsBuilder=QueryPurchasesParams.newBuilder();
                queryPurchasesParamsBuilder.setProductType(BillingClient.ProductType.SUBS);
                billingClient.queryPurchasesAsync(queryPurchasesParamsBuilder.build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseHistoryRecords) {
                        customerSUBSPurchases=purchaseHistoryRecords;
                        Logr.i(TAG,"onBillingSetupFinished(), customerSUBSPurchases size: "+customerSUBSPurchases.size());
                        for(Purchase r: customerSUBSPurchases) {
                            try {
                                JSONObject jsonObj=new JSONObject(r.getOriginalJson());
                                Logr.i(TAG," purchase json: "+jsonObj.toString(2));
                                Logr.i(TAG," signature: "+r.getSignature());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        QueryPurchaseHistoryParams.Builder queryPurchaseHistoryParamsBuilder=QueryPurchaseHistoryParams.newBuilder();
                        queryPurchaseHistoryParamsBuilder.setProductType(BillingClient.ProductType.SUBS);
                        billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParamsBuilder.build(), new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
                                // A null history list keeps the previous customerExpiredSubs.
                                if(purchaseHistoryRecords!=null) {
                                    customerExpiredSubs=purchaseHistoryRecords;
                                    Logr.i(TAG, "onBillingSetupFinished(), history list size: " + customerExpiredSubs.size());
                                    for (PurchaseHistoryRecord r : customerExpiredSubs) {
                                        try {
                                            JSONObject jsonObj = new JSONObject(r.getOriginalJson());
                                            Logr.i(TAG, " - " + jsonObj.toString(2) + ", signature: " + r.getSignature());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if(postQueryHandler!=null) postQueryHandler.sendEmptyMessage(0);
                            }
                        });
                    }
                });
            }
        });
    }

    public boolean endConnection() {
        boolean result=false;
        if(Billing.instance!=null) {
            if (Billing.instance.connectionStarted) {
                billingClient.endConnection();
                Logr.i(TAG,"Billing connection ended");
                result=true;
            } else Logr.w(TAG,"connection ending but Billing client hasn't been started");
        } else Logr.w(TAG,"connection ending but Billing instance hasn't been set");
        return result;
    }

    public List<Purchase> getCustomerInAppPurchases() {
        return this.customerINAPPPurchases;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Logr.i(TAG, "onPurchasesUpdated(), billingResult.getResponseCode(): "+billingResult.getResponseCode());
        processPurchases(billingResult,purchases);
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        Logr.i(TAG,"onConsumeResponse(), billingResult: "+billingResult+", purchaseToken: "+purchaseToken);
    }

    /**
     * Handles one purchase result: sends the purchase to the purchase service, then acknowledges
     * it with Play. Only the last element of the list is processed; any earlier ones are ignored.
     * A static list of order ids blocks a second run for the same order while the first is still
     * waiting on the server.
     */
    private void processPurchases(BillingResult billingResult, List<Purchase> purchases) {
        if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK && purchases!=null && purchases.size()>0) {
            Logr.i(TAG, "processPurchases(), purchases size: " + purchases.size());
            // Only the last purchase in the list is handled.
            Purchase lastPurchase=purchases.get(purchases.size()-1);
            // Pending purchases (allowed by enablePendingPurchases) are only logged and skipped
            // here.
            if(lastPurchase.getPurchaseState()== Purchase.PurchaseState.PURCHASED) {
                String purchaseJSONStr=null;
                try {
                    final String orderId=lastPurchase.getOrderId();
                    Logr.i(TAG,"currentlyProcessingOrderIds size: "+currentlyProcessingOrderIds.size());
                    for(String id : currentlyProcessingOrderIds) Logr.i(TAG," - "+id);
                    // A repeated update for an order already in flight returns early. The id is
                    // removed only when the service callback below finishes.
                    if(currentlyProcessingOrderIds.contains(orderId)) {
                        Logr.w(TAG,"processPurchases(), already processing: "+orderId);
                        return;
                    } else {
                        Logr.i(TAG,"processPurchases(), adding to currentlyProcessingPurchases: "+orderId);
                        currentlyProcessingOrderIds.add(orderId);
                    }
                } catch (Exception e) {
                    Logr.w(TAG,"processPurchases(), exception: "+e.toString());
                }
                purchaseJSONStr = lastPurchase.getOriginalJson();
                try {
                    JSONObject jsonObj = new JSONObject(purchaseJSONStr);
                    Logr.i(TAG, "processPurchases(), purchaseJSON: " + jsonObj.toString(2));
                    Logr.i(TAG, " signature: " + lastPurchase.getSignature());
                } catch (JSONException e) {
                    Logr.e(TAG, "processPurchases(), json error, purchaseJSONStr: " + purchaseJSONStr);
                }
                final Handler postCallPurchaseServiceHandler=new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // The Message passed to handleMessage is recycled by the Looper once this
                        // method returns, so a fresh copy is built for re-sending later from the
                        // asynchronous acknowledge callback.
                        Message msg2=new Message();
                        msg2.arg1=msg.arg1;
                        msg2.arg2=msg.arg2;
                        msg2.what=msg.what;
                        msg2.obj=msg.obj;
                        boolean isAcknowledged = lastPurchase.isAcknowledged();
                        Logr.i(TAG, "postCallPurchaseServiceHandler(), acknowledged: " + isAcknowledged + ", msg.what: " + msg.what);
                        // Acknowledge only after the purchase service reported success (what 0)
                        // and only if Play hasn't already marked it acknowledged. Play refunds
                        // purchases left unacknowledged, so a server failure here leaves the
                        // purchase to be refunded rather than granted.
                        if (!isAcknowledged && msg.what==0) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams= AcknowledgePurchaseParams.newBuilder().setPurchaseToken(lastPurchase.getPurchaseToken()).build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    Logr.i(TAG, "postCallPurchaseServiceHandler(), onAcknowledgePurchaseResponse, postBillingHandler: "+(Billing.postBillingHandler==null? "is null":"is not null")+", billing result: "+(billingResult!=null? "("+billingResult.getDebugMessage()+")" : "is null"));
                                    // This clears every id in the list, not just this order, so
                                    // any other purchase in flight loses its duplicate guard at
                                    // the same moment.
                                    currentlyProcessingOrderIds.clear();
                                    if(Billing.postBillingHandler != null) Billing.postBillingHandler.sendMessage(msg2);
                                }
                            });
                        } else {
                            String err=null;
                            if(msg.what!=0) {
                                err=(String)msg.obj;
                                Logr.e(TAG,"postCallPurchaseServiceHandler(), error: "+(err==null?"is null":err));
                            }
                            Logr.i(TAG,"postCallPurchaseServiceHandler(), isAcknowledged: "+isAcknowledged+""+(Billing.postBillingHandler==null? "is null":"is not null"));
                            currentlyProcessingOrderIds.clear();
                            if(Billing.postBillingHandler != null) Billing.postBillingHandler.sendMessage(msg2);
                        }
                        return false;
                    }
                });
                // When Billing.syncActivity is null, callPurchaseServiceAfterPurchaseMade returns
                // false without ever running postCallPurchaseServiceHandler. The order id then
                // stays in the processing list until the next clear.
                if(purchaseJSONStr != null) {
                    callPurchaseServiceAfterPurchaseMade(Billing.syncActivity, billingResult.getResponseCode(), purchaseJSONStr, lastPurchase.getSignature(), postCallPurchaseServiceHandler);
                    // Drops the static activity reference after one use. A later purchase update
                    // reaches the server only if launchGooglePlay has set the activity again.
                    Billing.syncActivity=null;
                }
            } else Logr.i(TAG,"onPurchasesUpdated(), purchase state is not PURCHASED, getPurchaseState: "+lastPurchase.getPurchaseState());
        } else if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.USER_CANCELED) {
            if(Billing.cancelHandler!= null) Billing.cancelHandler.sendEmptyMessage(0);
        }
    }

    private JSONArray getAndroidProductArrayFromJSON(JSONObject j) {
        JSONArray androidProductArray=null;
        try {
            if(j.has("products")) androidProductArray=j.getJSONArray("products");
            else if (j.has("android-product-list")) {
                androidProductArray=j.getJSONArray("android-product-list");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return androidProductArray;
    }

    private String getProdIDFromJSON(JSONObject j) {
        String prodId=null;
        try {
            if(j.has("id")) prodId=j.getString("id");
            else if(j.has("product_id")) prodId=j.getString("product_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return prodId;
    }

    /**
     * Sorts the product ids in listJSON into INAPP and SUBS lists by inv_type. It queries Play for
     * INAPP first, then SUBS, and hands the original json string to resultHandler once both maps
     * are filled. As a side effect it also rebuilds productTypeMapCache through getAndroidTypes.
     */
    private void queryProductsFromGoogle(Context context, JSONArray listJSON, final String json, final Handler resultHandler) throws JSONException {
        try {
            int numItems = listJSON.length();
            final ArrayList<String> inappProdStringList = new ArrayList<>();
            final ArrayList<String> subsProdStrList = new ArrayList<>();
            Billing.getAndroidTypes(listJSON,PropsLoader.getCreatorId(context));
            for (int i = 0; i < numItems; i++) {
                JSONObject j = listJSON.getJSONObject(i);
                String type = j.getString("type");
                if (type.equals("catalog")) {
                    JSONArray androidProductArray = getAndroidProductArrayFromJSON(j);
                    if(androidProductArray != null) {
                        int numProdInList = androidProductArray.length();
                        for (int k = 0; k < numProdInList; k++) {
                            JSONObject innerObj = androidProductArray.getJSONObject(k);
                            String idValue = getProdIDFromJSON(innerObj);
                            if (idValue != null && !idValue.isEmpty()) {
                                String invType = innerObj.getString("inv_type");
                                // In catalog entries, "subs", INAPPSUB and INAPPADDON count as
                                // subscriptions.
                                if (invType.equalsIgnoreCase("subs") || invType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPSUB.name()) || invType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPADDON.name())) {
                                    subsProdStrList.add(idValue);  //sort items into inapp and subs lists
                                } else inappProdStringList.add(idValue);
                            }
                        }
                    } else Logr.e(TAG,"in_app_action json object has neither 'android-product-list' nor 'products'");
                } else {
                    String invType=j.optString("inv_type");
                    String pid=j.optString("product_id");
                    // In non-catalog entries, INAPPADDON, INAPPSUB and INAPPBUNDLERENEWAL count as
                    // subscriptions; anything else, including a missing inv_type, is INAPP.
                    if(invType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPADDON.name()) || invType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPSUB.name()) || invType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPBUNDLERENEWAL.name())) {
                        subsProdStrList.add(pid);
                    } else inappProdStringList.add(pid);
                }
            }
            Logr.i(TAG, "queryProductsFromGoogle(), subsProdStrList: " + subsProdStrList.size());
            for (String prod : subsProdStrList) Logr.i(TAG, " " + prod);
            Logr.i(TAG, "queryProductsFromGoogle(), inappProdStringList: " + inappProdStringList.size());
            for (String inapp : inappProdStringList) Logr.i(TAG, " " + inapp);
            final Handler doneQueryingHandler=new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Message resultMsg=new Message();
                    resultMsg.obj=json;
                    resultHandler.sendMessage(resultMsg);
                    return false;
                }
            });
            final Handler postInAppQueryHandler=new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // SUBS is queried only after the INAPP answer, so both detail maps are
                    // complete before doneQueryingHandler runs.
                    queryProductsFromGoogle(subsProdStrList,BillingClient.ProductType.SUBS,subsProductDetails,json,doneQueryingHandler);
                    return false;
                }
            });
            // With no ids at all, Play is not queried and the json goes straight to resultHandler.
            if(inappProdStringList.size()==0 && subsProdStrList.size()==0) {
                Message resultMsg=new Message();
                resultMsg.obj=json;
                resultHandler.sendMessage(resultMsg);
            } else queryProductsFromGoogle(inappProdStringList,BillingClient.ProductType.INAPP,iapsProductDetails,json,postInAppQueryHandler);
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills productDetails with Play's details for the given ids of one product type, then always
     * sends json to resultHandler. An empty id list skips the query.
     */
    private void queryProductsFromGoogle(ArrayList<String> productStringList, String productType, final HashMap<String,ProductDetails> productDetails, final String json, final Handler resultHandler) {
        Logr.i(TAG,"queryProductsFromGoogle()");
        Logr.i(TAG," productStringList size: "+productStringList.size());
        Logr.i(TAG," productType: "+productType);
        if(productStringList.size()==0) {
            Message resultMsg=new Message();
            resultMsg.obj=json;
            resultHandler.sendMessage(resultMsg);
            return;
        }
        ImmutableList.Builder<QueryProductDetailsParams.Product> productsList=ImmutableList.builder();
        for(String prodStr : productStringList) {
            productsList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(prodStr).setProductType(productType).build());
        }
        QueryProductDetailsParams queryProductDetailsParams=QueryProductDetailsParams.newBuilder().setProductList(productsList.build()).build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                // Cleared on every response, errors included. After a failed query the map is
                // empty and later price lookups find nothing.
                productDetails.clear();
                if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
                    Logr.i(TAG, "queryProductsFromGoogle(), productDetailsList: " + (productDetailsList == null ? "is null" : productDetailsList.size()));
                    if (productDetailsList != null && productDetailsList.size() > 0) {
                        for (ProductDetails pd : productDetailsList) {
                            String prodId=pd.getProductId();
                            productDetails.put(prodId, pd);
                            // Pulls the embedded JSON out of ProductDetails.toString only for
                            // logging; nothing else depends on it.
                            String pdStr = "{" + PalmHelper.getStringBetween(pd.toString(), "jsonString='{", "}'") + "}";
                            if (!pdStr.isEmpty()) {
                                try {
                                    JSONObject pdObj = new JSONObject(pdStr);
                                    Logr.i(TAG, " pdStr detail: " + pdObj.toString(2));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else Logr.e(TAG, " pdStr detail: " + pd.toString());
                        }
                    }
                } else Logr.e(TAG,"queryProductsFromGoogle(), error: "+billingResult.getDebugMessage());
                Message resultMsg=new Message();
                resultMsg.obj=json;
                resultHandler.sendMessage(resultMsg);
            }
        });
    }

    public void getInAppActions(Context context, Handler postThreadHandler) {
        getInAppActions(context,postThreadHandler,null,null);
    }

    /**
     * Fetches the in-app actions JSON from the server, loads matching product details from Play,
     * and posts a Message to postThreadHandler. arg1 is 0 on success, 1 when no JSON came back,
     * and 2 on a missing price or a JSON error. The Bundle key "ACTION_LIST" holds the actions.
     */
    public void getInAppActions(final Context context, final Handler postThreadHandler, String subPrefix, ArrayList<String> accessoryProdsToAddToList) {
        final PropsLoader props=PropsLoader.getProperties(context);
        final String customerKey=props.getCustomerKey();
        final boolean isSandbox=UBActivity.isSandbox();
        final Handler actionsHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg1) {
                String jsondata = (String) msg1.obj;
                int resultCode=0;
                ArrayList<InAppAction> actions=new ArrayList<InAppAction>();
                StringBuffer priceSubListBuf = new StringBuffer();
                try {
                    Logr.i(TAG,"in-app-actions json length "+(jsondata==null? "json is null" : jsondata.length()));
                    if (jsondata != null) {
                        boolean hasRelatedProductAction = false;
                        JSONArray listJSON = new JSONArray(jsondata);
                        Logr.i(TAG,"in-app-actions json:");
                        Logr.i(TAG,listJSON.toString(2));
                        int numItems=listJSON.length();
                        if(numItems > 0) {
                            JSONObject j=listJSON.getJSONObject(0);
                            // Only the first array element is checked for a related-products
                            // action.
                            hasRelatedProductAction=j.optBoolean("hasRelatedProducts", false);
                            if(hasRelatedProductAction) {
                                String relatedProductsUrl=j.optString("relatedProductsUrl",null);
                                boolean hasProductIdsList=j.has("android-product-list");
                                boolean hasProductId=j.has("product_id");
                                Logr.i(TAG,"Billing.getInAppActions(), relatedProductsUrl: "+(relatedProductsUrl==null? "is null" : relatedProductsUrl)+", hasAndroidList: "+hasProductIdsList+", hasProductId: "+hasProductId);
                                // The related-products action is used only when its url is set and
                                // that element lists no product ids. Otherwise the flag is reset
                                // and the normal price handling below runs.
                                if(relatedProductsUrl!=null && !relatedProductsUrl.isEmpty() && !hasProductIdsList && !hasProductId) {
                                    String callToAction=j.optString("relatedCallToAction",null);
                                    actions.add(new InAppAction(callToAction,relatedProductsUrl));
                                } else {
                                    hasRelatedProductAction=false;
                                }
                            } else Logr.i(TAG,"Billing.getInAppActions(), hasRelatedProducts: "+hasRelatedProductAction);
                            boolean hasTrialMsg=false;
                            if(!hasRelatedProductAction) {
                                // A missing "type" throws JSONException, which ends up as
                                // resultCode 2.
                                if (j.getString("type").equals("trialmessage")) {
                                    hasTrialMsg=true;
                                    InAppAction a = new InAppAction(j, "", "", "", customerKey, isSandbox);
                                    String pricesString = "";
                                    for (String productId: Billing.this.subsProductDetails.keySet()) {
                                        String price=getSubscriptionPrice(productId,Billing.this.subsProductDetails,null,null);
                                        Logr.i(TAG,"Billing.getInAppActions(), trialmessage iaa url building, productId: "+productId+", price: "+price);
                                        // Every subscription gets an entry. Its price is "-1234"
                                        // when Play gave none.
                                        if(price != null) pricesString += "&price=" + productId + "|" + price;
                                        else pricesString += "&price=" + productId + "|-1234";
                                    }
                                    a.appendToUrl(pricesString);
                                    actions.add(a);
                                }
                            }
                            if(!hasRelatedProductAction && !hasTrialMsg) {
                                HashMap<String,String> idToPriceMap=new HashMap<String,String>();
                                HashMap<String,String> idToIntroPriceMap=new HashMap<String,String>();
                                HashMap<String,String> idToFullPriceMap=new HashMap<String,String>();
                                for (String productId : Billing.this.iapsProductDetails.keySet()) {
                                    // INAPP products are priced from their one-time offer.
                                    ProductDetails prodDeets = Billing.this.iapsProductDetails.get(productId);
                                    ProductDetails.OneTimePurchaseOfferDetails oneTimeOfferDetails = prodDeets.getOneTimePurchaseOfferDetails();
                                    idToPriceMap.put(productId, oneTimeOfferDetails.getFormattedPrice());
                                }
                                for (String productId : Billing.this.subsProductDetails.keySet()) {
                                    StringBuilder introPriceBuilder = new StringBuilder();
                                    StringBuilder fullPriceBuilder = new StringBuilder();
                                    String price=getSubscriptionPrice(productId,Billing.this.subsProductDetails,introPriceBuilder,fullPriceBuilder);
                                    idToPriceMap.put(productId, price);
                                    String introPrice=introPriceBuilder.toString();
                                    String fullPrice=fullPriceBuilder.toString();
                                    if(introPrice!=null && !introPrice.isEmpty()) idToIntroPriceMap.put(productId,introPrice);
                                    if(fullPrice!=null && !fullPrice.isEmpty()) idToFullPriceMap.put(productId,fullPrice);
                                }
                                int ps = idToPriceMap.size();
                                // No prices from Play at all means resultCode 2 and no catalog or
                                // product actions.
                                if (ps > 0) {
                                    int len = listJSON.length();
                                    for (int i = 0; i < len; i++) {
                                        String price="";
                                        String introPrice="";
                                        JSONObject j1 = listJSON.getJSONObject(i);
                                        String type = j1.getString("type");
                                        if (type.equals("catalog")) {
                                            boolean usingAndroidList=false;
                                            JSONArray productIdsList=null;
                                            if(j1.has("android-product-list")) {
                                                productIdsList = j1.getJSONArray("android-product-list");
                                                usingAndroidList=true;
                                            } else if(j1.has("product_id")) {
                                                // In catalog entries "product_id" must be an array;
                                                // in other entries it is a single string.
                                                productIdsList = j1.getJSONArray("product_id");
                                            }
                                            else Logr.e(TAG,"in_app_action json object has neither 'product_id' or 'android-product-list'");
                                            if (productIdsList == null) continue;
                                            String productId="";
                                            String pricingInBodyUrlStr="";
                                            for (int k = 0; k < productIdsList.length(); k++) {
                                                productId = productIdsList.getString(k);
                                                if(usingAndroidList) {
                                                    JSONObject o = (JSONObject) productIdsList.get(k);
                                                    productId=o.getString("product_id");
                                                }
                                                price=idToPriceMap.get(productId);
                                                introPrice=idToIntroPriceMap.get(productId);
                                                String fullPrice=idToFullPriceMap.get(productId);
                                                Logr.i(TAG,"productId: "+productId+", price: "+price+", introPrice: "+introPrice+", fullPrice: "+fullPrice);
                                                // With an intro price, the url carries both prices.
                                                // For example, intro "$0.99" and full "$4.99" add
                                                // "&introprice=id|$0.99&price=id|$4.99&pricinginbody=true".
                                                if(introPrice!=null && !introPrice.isEmpty()) {
                                                    pricingInBodyUrlStr += "&introprice=" + productId + "|" + introPrice;
                                                    price=fullPrice;
                                                }
                                                if (price != null)
                                                    pricingInBodyUrlStr += "&price=" + productId + "|" + price + "&pricinginbody=true";
                                                else Log.e(TAG, "catalog price from Google is null, productId: " + productId);
                                            }
                                            // The action is built from the last id in the list and
                                            // its prices.
                                            InAppAction a = new InAppAction(j1, productId, price, introPrice, customerKey, isSandbox);
                                            a.appendToUrl(pricingInBodyUrlStr);
                                            a.setBuyButtonText(context);
                                            actions.add(a);
                                        } else {
                                            String prodId = j1.getString("product_id");
                                            price = idToPriceMap.get(prodId);
                                            introPrice=idToIntroPriceMap.get(prodId);
                                            if (price != null) {
                                                InAppAction a = new InAppAction(j1, prodId, price, introPrice, customerKey, isSandbox);
                                                a.setBuyButtonText(context);
                                                actions.add(a);
                                            } else {
                                                Logr.e(TAG, "price from Google is null, productId: " + prodId);
                                                resultCode = 2;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    Logr.e(TAG, "Billing.getInAppActions() -> idToPriceMap from google is 0 sized");
                                    resultCode = 2;
                                }
                            }
                        }
                    } else resultCode = 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultCode=2;
                } finally {
                    Logr.i(TAG,"putting actions into parcelableArrayList");
                    for(InAppAction action : actions) Logr.i(TAG," "+action.toString());
                    Bundle out=new Bundle();
                    Logr.i(TAG,"resultCode: "+resultCode+", num actions: "+actions.size());
                    out.putParcelableArrayList("ACTION_LIST",actions);
                    Message m=new Message();
                    m.arg1 = resultCode;
                    if(resultCode!=0) m.obj=priceSubListBuf.toString();
                    m.setData(out);
                    postThreadHandler.sendMessage(m);
                }
                return false;
            }
        });
        final Handler gotJSONResultHandler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String json=(String)msg.obj;
                if(json!=null) {
                    JSONArray listJSON= null;
                    try {
                        listJSON = new JSONArray(json);
                        try {
                            Billing.this.queryProductsFromGoogle(context,listJSON,json,actionsHandler);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null obj makes actionsHandler report resultCode 1.
                    actionsHandler.sendEmptyMessage(0);  //no json, let actionsHandler report the error
                }
                return false;
            }
        });

        String pid=UBActivity.getPartnerId(context);
        String hardwareId=UBActivity.getDeviceID(context);
        String platform=UBActivity.getPlatform(context);
        String creatorId=PropsLoader.getCreatorId(context);
        String partnerId=UBActivity.getPartnerId(context);
        String url = props.getBaseUrl(context)+ UBActivity.getMainServletName()+"/inappstore?pid="+pid+"&cid="+creatorId+"&pkg="+context.getPackageName()+(UBActivity.appIsTrialEnabled(context)?"&freetrial=true" : "")+"&dk=46&v=2";
        url+=(customerKey!=null && !customerKey.isEmpty() ?"&ck="+customerKey : "")+(isSandbox?"&sb=true":"");
        if(subPrefix!=null) url+=subPrefix;
        Logr.i(TAG,"getInAppActions(), url: "+url);
        HttpConn.getWebDataInThread(url,gotJSONResultHandler,(customerKey!=null && !customerKey.isEmpty()),customerKey,hardwareId,platform,creatorId,partnerId);
    }

    /**
     * Returns the first pricing phase of the first subscription offer, or null when there is none.
     * The builders are filled only when both are given and the offer has at least two phases.
     * Example: phases "$0.99" then "$4.99" return "$0.99", with intro "$0.99" and full "$4.99".
     */
    public String getSubscriptionPrice(String productId, Map<String,ProductDetails> productDetailsMap, StringBuilder introPriceResultStr, StringBuilder fullPriceResultStr) {
        String price=null;
        // productId must be a key of the map, otherwise prodDeets is null and the next line
        // throws.
        ProductDetails prodDeets = productDetailsMap.get(productId);
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = prodDeets.getSubscriptionOfferDetails();
        if(subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
            Logr.i(TAG,"getting price for subscription product: "+productId+", for offer details search for 'pdStr detail' in this log");
            ProductDetails.SubscriptionOfferDetails offerDetails0 = subscriptionOfferDetails.get(0);
            ProductDetails.PricingPhases pricingPhases = offerDetails0.getPricingPhases();
            if(pricingPhases != null) {
                List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                if(pricingPhaseList != null && pricingPhaseList.size() > 0) {
                    price=pricingPhaseList.get(0).getFormattedPrice();
                    // With one phase the builders are left untouched, so callers see empty
                    // strings.
                    if(pricingPhaseList.size() > 1 && introPriceResultStr!=null && fullPriceResultStr!=null) {
                        introPriceResultStr.setLength(0);
                        introPriceResultStr.append(pricingPhaseList.get(0).getFormattedPrice());
                        fullPriceResultStr.setLength(0);
                        fullPriceResultStr.append(pricingPhaseList.get(1).getFormattedPrice());
                    }
                }
            }
        }
        return price;
    }

    /**
     * Ties keep the first one found, and INAPP purchases are scanned before SUBS.
     */
    private Purchase getEarliestPurchaseObject() {
        Purchase result=null;
        if(customerINAPPPurchases!=null) {
            for(Purchase p : customerINAPPPurchases) {
                if(p!=null && (result==null || p.getPurchaseTime() < result.getPurchaseTime())) result=p;
            }
        }
        if(customerSUBSPurchases!=null) {
            for(Purchase p : customerSUBSPurchases) {
                if(p!=null && (result==null || p.getPurchaseTime() < result.getPurchaseTime())) result=p;
            }
        }
        return result;
    }

    private Purchase getMostRecentPurchaseObject() {
        Purchase result=null;
        if(customerINAPPPurchases!=null) {
            for(Purchase p : customerINAPPPurchases) {
                if(p!=null && (result==null || p.getPurchaseTime() > result.getPurchaseTime())) result=p;
            }
        }
        if(customerSUBSPurchases!=null) {
            for(Purchase p : customerSUBSPurchases) {
                if(p!=null && (result==null || p.getPurchaseTime() > result.getPurchaseTime())) result=p;
            }
        }
        return result;
    }

    private PurchaseHistoryRecord getFirstPurchaseHistoryRecord() {
        PurchaseHistoryRecord result=null;
        if(customerExpiredSubs!=null) {
            for(PurchaseHistoryRecord p : customerExpiredSubs) {
                if(p!=null && (result==null || p.getPurchaseTime() < result.getPurchaseTime())) result=p;
            }
        }
        return result;
    }

    private PurchaseHistoryRecord getLastPurchaseHistoryRecord() {
        PurchaseHistoryRecord result=null;
        if(customerExpiredSubs!=null) {
            for(PurchaseHistoryRecord p : customerExpiredSubs) {
                if(p!=null && (result==null || p.getPurchaseTime() > result.getPurchaseTime())) result=p;
            }
        }
        return result;
    }

    private String getArrayLengthsString() {
        StringBuilder result=new StringBuilder();
        result.append(customerINAPPPurchases==null? "inapps-null" : customerINAPPPurchases.size());
        result.append("|");
        result.append(customerSUBSPurchases==null? "subs-null" : customerSUBSPurchases.size());
        result.append("|");
        result.append((customerExpiredSubs==null? "exp-null" : customerExpiredSubs.size()));
        return result.toString();
    }

    /**
     * Fills the builders from the cached Play results; they are appended to, not cleared. The
     * current data is the newest INAPP or SUBS purchase. The first and last history entries come
     * from the history records, and both fall back to the earliest current purchase when there are
     * none. Returns true when any record was found.
     */
    public boolean getMostRecentPurchaseDataAndSignature(StringBuilder currentData, StringBuilder currentSignature, StringBuilder firstHistoryData, StringBuilder firstHistorySignature, StringBuilder lastHistoryData, StringBuilder lastHistorySignature, StringBuilder arrayLengths) {
        Purchase earliestPurchase=getEarliestPurchaseObject();
        Purchase lastPurchase=getMostRecentPurchaseObject();
        PurchaseHistoryRecord firstHistoryRecord=getFirstPurchaseHistoryRecord();
        PurchaseHistoryRecord lastHistoryRecord=getLastPurchaseHistoryRecord();
        boolean historyFound=false;
        if(earliestPurchase!=null || lastPurchase!=null || firstHistoryRecord!=null || lastHistoryRecord!=null) historyFound=true;
        if(lastPurchase!=null) {
            currentData.append(lastPurchase.getOriginalJson());
            currentSignature.append(lastPurchase.getSignature());
        }
        if(firstHistoryRecord!=null) {
            firstHistoryData.append(firstHistoryRecord.getOriginalJson());
            firstHistorySignature.append(firstHistoryRecord.getSignature());
        } else {
            if(lastPurchase!=null && earliestPurchase!=null) {
                //only set the first history when there is both a first and a last purchase
                firstHistoryData.append(earliestPurchase.getOriginalJson());
                firstHistorySignature.append(earliestPurchase.getSignature());
            }
        }
        if(lastHistoryRecord!=null) {
            lastHistoryData.append(lastHistoryRecord.getOriginalJson());
            lastHistorySignature.append(lastHistoryRecord.getSignature());
        } else {
            if(lastPurchase!=null && earliestPurchase!=null) {
                lastHistoryData.append(earliestPurchase.getOriginalJson());
                lastHistorySignature.append(earliestPurchase.getSignature());
            }
        }
        arrayLengths.append(getArrayLengthsString());
        return historyFound;
    }

    public int getBillingResponseResult() {return this.billingSetupResponseCode;}

    /**
     * Reports to handler with what 2 when setup hasn't succeeded (including no setup response
     * yet), and what 1 when Play returned nothing. Otherwise the purchase service reply arrives
     * through callPurchaseService.
     */
    public void queryPurchasedItems(UBActivity activity, Handler handler) {
        if(this.billingSetupResponseCode!=BillingClient.BillingResponseCode.OK) {
            Logr.e(TAG,"queryPurchasedItems(), an error occurred, resp code: "+this.billingSetupResponseCode);
            if(handler!=null) {
                Message msg=new Message();
                msg.what=2;
                handler.sendMessage(msg);
            }
            return;
        }
        StringBuilder currentPurchaseData=new StringBuilder();
        StringBuilder currentPurchaseSignature=new StringBuilder();
        StringBuilder firstHistoryData=new StringBuilder();
        StringBuilder firstHistorySignature=new StringBuilder();
        StringBuilder lastHistoryData=new StringBuilder();
        StringBuilder lastHistorySignature=new StringBuilder();
        StringBuilder arrayLengths=new StringBuilder();
        boolean historyFound=getMostRecentPurchaseDataAndSignature(currentPurchaseData,currentPurchaseSignature,firstHistoryData,firstHistorySignature,lastHistoryData,lastHistorySignature,arrayLengths);
        if(!historyFound) {
            Logr.i(TAG,"queryPurchasedItems(), purchaseData, no purchases");
            if(handler!=null) {
                Message msg=new Message();
                msg.what=1;
                handler.sendMessage(msg);
            }
            return;
        }
        String currentData=currentPurchaseData.toString();
        String currentSig=currentPurchaseSignature.toString();
        String firstData=firstHistoryData.toString();
        String firstSig=firstHistorySignature.toString();
        String lastData=lastHistoryData.toString();
        String lastSig=lastHistorySignature.toString();
        String len=arrayLengths.toString();
        Logr.i(TAG,"queryPurchasedItems(), purchaseData: "+currentData+", signature: "+currentSig);
        callPurchaseService(activity,currentData,currentSig,firstData,firstSig,lastData,lastSig,len,handler);
    }

    private static String getCKAndDeviceIDStr(String ck, String hid) {
        return "no-more-nonces:"+(ck==null? "" : ck)+":"+(hid==null? "" : hid);
    }

    /**
     * Starts the Play purchase flow for an action whose product details were already loaded by
     * getInAppActions. The activity and handlers are stored statically because the outcome arrives
     * later through onPurchasesUpdated, not as a return value.
     */
    public void launchGooglePlay(SyncActivity syncActivity, InAppAction action, Handler billingResultHandler, Handler postBillingHandler, Handler cancelHandler) {
        int responseCode=0;
        int networkStatus=UBActivity.getConnectionType(syncActivity);
        // Returns without notifying billingResultHandler when there is no connection, the action
        // is null or the activity is null.
        if(networkStatus==-1 || action==null) {
            Logr.e(TAG,"launchGooglePlay(), no connection");
            UBActivity.getNoConnectionDialog(syncActivity,null,true).show();
            return;
        }
        if(syncActivity==null) {
            Logr.e(TAG, "launchGooglePlay(), activity is null");
            return;
        }
        Billing.syncActivity=syncActivity;
        Billing.postBillingHandler=postBillingHandler;
        Billing.cancelHandler=cancelHandler;
        ((UBAndroid)syncActivity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.iap_view, null, "displayed", "Billing", "");
        PropsLoader props=PropsLoader.getProperties(syncActivity);
        String customerKey=props.getCustomerKey();
        String deviceId=UBActivity.getDeviceID(syncActivity);
        // Built as "no-more-nonces:<ck>:<hid>", with null parts turned into empty strings. For
        // example, ck null and hid "abc" give "no-more-nonces::abc". callPurchaseService sends the
        // same string as "oai".
        String obfuscatedAccountId=getCKAndDeviceIDStr(customerKey,deviceId);
        String googlePlayPurchaseType=action.getGoogleType();
        String prodId=action.getProductId();
        ProductDetails prodDeets=null;
        if(googlePlayPurchaseType.equals("subs")) prodDeets=this.subsProductDetails.get(prodId);
        else prodDeets=this.iapsProductDetails.get(prodId);
        Logr.i(TAG, "launchGooglePlay(), obfuscatedAccountId: "+obfuscatedAccountId);
        Logr.i(TAG,"launchGooglePlay(), actionPurchaseType: "+googlePlayPurchaseType);
        if(prodDeets!=null) {
            if(sih && googlePlayPurchaseType.equals("subs")) sihPurchase(syncActivity,prodDeets,obfuscatedAccountId);
            else {
                String offerToken=null;
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails=prodDeets.getSubscriptionOfferDetails();
                // Subscriptions use their first offer's token. INAPP products have no subscription
                // offers, so no token is set for them.
                if(subscriptionOfferDetails!=null && subscriptionOfferDetails.size()>0) offerToken=subscriptionOfferDetails.get(0).getOfferToken();
                BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder=BillingFlowParams.ProductDetailsParams.newBuilder();
                productDetailsParamsBuilder.setProductDetails(prodDeets);
                if(offerToken!=null) productDetailsParamsBuilder.setOfferToken(offerToken);
                ImmutableList<BillingFlowParams.ProductDetailsParams> detailsParams=ImmutableList.of(productDetailsParamsBuilder.build());
                BillingFlowParams billingFlowParams=BillingFlowParams.newBuilder().setProductDetailsParamsList(detailsParams).setObfuscatedAccountId(obfuscatedAccountId).build();
                BillingResult billingResult=billingClient.launchBillingFlow(syncActivity,billingFlowParams);
                responseCode=billingResult.getResponseCode();
            }
            // On the sih branch responseCode stays 0, since no billing flow is launched here.
            Logr.i(TAG,"launchGooglePlay(), launchBillingFlow response code: "+responseCode);
        } else {
            Logr.e(TAG,"launchGooglePlay(), prod id not found, action: "+prodId+", type: "+googlePlayPurchaseType);
            // A product missing from the details maps (for example, if getInAppActions hasn't run
            // or its query failed) is reported as ITEM_UNAVAILABLE.
            responseCode=BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
        }
        if(billingResultHandler!=null) {
            Message msg=new Message();
            msg.arg1=responseCode;
            billingResultHandler.sendMessage(msg);
        }
    }

    /**
     * Shows a confirm dialog, then builds a Purchase locally instead of going through Play. It is
     * fed to processPurchases with an OK result, so it takes the same server path. Because
     * "acknowledged" is true, the acknowledge call to Play is skipped.
     */
    private void sihPurchase(final Activity a, final ProductDetails prodDeets, final String devPayload) {
        final String[] subData=UBActivity.getSubData();
        if(a==null || subData==null) return;
        final String prodId=prodDeets.getProductId();
        AlertDialog.Builder builder=new AlertDialog.Builder(a);
        builder.setMessage("Purchase subscription: "+prodId);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long nowMS=System.currentTimeMillis();
                Date now=new Date(nowMS);
                // UTC formatting makes the order id independent of the device time zone. With
                // millisecond resolution, two confirmations rarely share an id, so they aren't
                // rejected as duplicates.
                SimpleDateFormat s=new SimpleDateFormat("yyyy-MMdd-HHmm-ssSSS");
                s.setTimeZone(TimeZone.getTimeZone("UTC"));
                String orderId=subData[0]+s.format(now);
                // The token suffix is the raw epoch milliseconds, so it differs on each
                // confirmation.
                String purchaseToken=subData[1]+nowMS;
                String sig=subData[2];
                Purchase p=null;
                try {
                    JSONObject json = new JSONObject();
                    json.put("orderId",orderId);
                    json.put("packageName",a.getPackageName());
                    json.put("productId",prodId);
                    json.put("purchaseTime",nowMS);
                    // The value 1 is what Purchase.getPurchaseState maps to PURCHASED, which
                    // processPurchases requires.
                    json.put("purchaseState",1);
                    json.put("purchaseToken",purchaseToken);
                    json.put("obfuscatedAccountId",devPayload);
                    json.put("acknowledged",true);
                    String jsonObjStr=json.toString(2);
                    p = new Purchase(jsonObjStr,sig);
                } catch (JSONException e) {
                    Log.e(TAG,"sihPurchase(), json exception e: "+e.toString());
                }
                if(p!=null) {
                    ArrayList<Purchase> list=new ArrayList<Purchase>();
                    list.add(p);
                    BillingResult result=BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
                    processPurchases(result,list);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public static boolean callPurchaseServiceAfterPurchaseMade(UBActivity activity, int purchaseResultCode, String json, String signature, Handler postHandler) {
        Logr.i(TAG,"Billing.callPurchaseServiceAfterPurchaseMade()");
        if(activity==null) {
            Logr.e(TAG,"Billing.callPurchaseServiceAfterPurchaseMade(), error, activity is null");
            return false;
        }
        ((UBAndroid)activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.in_app_billing, null, "update", "Billing", "");
        callPurchaseService(activity, json, signature, null, null, null, null, null, postHandler);
        return true;
    }

    /**
     * Posts purchase data to the purchase service on a background thread. The reply is handled on
     * the thread that called this method, which must have a Looper because the Handler binds to
     * it. postHandler gets what 0 on success, 3 on an empty reply, or 4 with the expired-trial
     * text in obj (arg1 1).
     */
    protected static void callPurchaseService(final UBActivity activity, String currentPurchaseData, String currentPurchaseSignature, String firstHistoryData, String firstHistorySignature, String lastHistoryData, String lastHistorySignature, String purchaseLengths, final Handler postHandler) {
        final Handler postThreadHandler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String json=(String)msg.obj;
                int resultCode=0;
                String payload="";
                try {
                    if(json!=null && !json.isEmpty()) {
                        json = json.trim();
                        Logr.i(TAG,"callPurchaseService() json: "+json);
                        Logr.i(TAG,"callPurchaseService() json length: "+json.length());
                        PropsLoader props=PropsLoader.getProperties(activity);
                        JSONObject jsonObj=new JSONObject(json);
                        // A missing "customer_key" throws and skips the property updates below.
                        String customerKey=jsonObj.getString("customer_key");
                        Logr.i(TAG,"callPurchaseService(), customerKey: "+customerKey);
                        if(customerKey != null && !customerKey.isEmpty()) {
                            props.setPreliminaryCustomerKey(activity,customerKey);
                            Billing.ckBackup=customerKey;
                        }
                        props.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
                        // A missing key_status counts as active.
                        String is_key_active = jsonObj.optString("key_status", "active").equalsIgnoreCase("active") ? "true" : "false";
                        props.setProperty(PropsLoader.Property.is_key_active.name(), is_key_active);
                        Logr.i(TAG,"callPurchaseService(), is_key_active set to: "+is_key_active);
                        props.save(activity);
                        if(UBActivity.appIsTrialEnabled(activity)) Trials.getInstance(activity).processTrialInfoFromGIAPS(activity,json);
                    } else {
                        Logr.i(TAG, "callPurchaseService(), json null");
                        resultCode=3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logr.i(TAG, "callPurchaseService(), JSONException: "+e.getMessage());
                } finally {
                    if(postHandler!=null) {
                        Message resultMsg=new Message();
                        int msgWhat=resultCode;
                        int msgArg1=0;
                        if(UBActivity.appIsTrialEnabled(activity)) {
                            payload=Trials.getInstance(activity).getMessageIfExpired(activity);
                            if(!payload.isEmpty()) msgWhat=4;
                            msgArg1=!payload.isEmpty()? 1:0;
                        }
                        resultMsg.what=msgWhat;
                        resultMsg.arg1=msgArg1;
                        resultMsg.obj=payload;
                        postHandler.sendMessage(resultMsg);
                    }
                }
                return false;
            }
        });
        PropsLoader props=PropsLoader.getProperties(activity);
        String baseUrl=props.getBaseUrl(activity);
        String url=baseUrl+ UBActivity.getMainServletName()+"/"+PURCHASE_SERVICE_API_NAME+"?";
        final String pkg=activity.getPackageName();
        final String ck=props.getCustomerKey();
        final String hid=UBActivity.getDeviceID(activity);
        ArrayList<String> names=new ArrayList<String>();
        ArrayList<String> vals=new ArrayList<String>();
        HttpConn.addNV(names,vals,"appID", pkg);
        HttpConn.addNV(names,vals,"hid", hid);
        HttpConn.addNV(names,vals,"oai", getCKAndDeviceIDStr(ck,hid));
        // The current purchase is preferred, then the last history record. If neither exists,
        // empty values are still sent.
        if(currentPurchaseData!=null && !currentPurchaseData.isEmpty()) {
            HttpConn.addNV(names, vals, "IN_APP_PURCHASE_DATA", currentPurchaseData);
            HttpConn.addNV(names, vals, "IN_APP_DATA_SIGNATURE", currentPurchaseSignature);
        } else if(lastHistoryData!=null && !lastHistoryData.isEmpty()) {
            HttpConn.addNV(names,vals,"IN_APP_PURCHASE_DATA",lastHistoryData);
            HttpConn.addNV(names,vals,"IN_APP_DATA_SIGNATURE",lastHistorySignature);
        } else {
            HttpConn.addNV(names,vals,"IN_APP_PURCHASE_DATA","");
            HttpConn.addNV(names,vals,"IN_APP_DATA_SIGNATURE","");
        }
        if(firstHistoryData!=null && !firstHistoryData.isEmpty()) {
            HttpConn.addNV(names,vals,"fhid", firstHistoryData);
            HttpConn.addNV(names,vals,"fhis", firstHistorySignature);
        }
        if(purchaseLengths!=null) HttpConn.addNV(names,vals,"al",purchaseLengths);
        // Network calls can't run on the main thread on Android. On UnknownHostException no reply
        // is posted, so postHandler is never called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logr.i(TAG, "callPurchaseService(), url: "+url);
                    Logr.i(TAG, "callPurchaseService(), pairs: ");
                    for(int i=0,len=names.size();i<len;i++) {
                        Logr.i(TAG, " "+names.get(i)+"="+vals.get(i));
                    }
                    String result=HttpConn.httpPost(url,names,vals,false,null, null, null, null, null);
                    Message msg=new Message();
                    msg.obj=result;
                    postThreadHandler.sendMessage(msg);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static boolean isBuyUrl(String url) {
        return url.startsWith("iap://");
    }

    public static boolean isUBAppStoreUrl(String url) {
        return url.startsWith("ubappstore://");
    }

    public static boolean isRelatedProductUrl(String url) {
        return url.startsWith("relatedproduct");
    }

    public static String getProductIdFromCatalogButton(String url) {
        String result="";
        String target="db?";
        if(url.contains(target)) result = url.substring(url.lastIndexOf(target)+target.length());
        return result;
    }

    /**
     * Returns everything after the last "pkg=", including any later parameters. For example,
     * "a?pkg=com.x&y=1" gives "com.x&y=1". Returns null when absent.
     */
    public static String getPkgFromUrl(String url) {
        String result=null;
        String target="pkg=";
        if(url.contains(target)) result = url.substring(url.lastIndexOf(target)+target.length());
        return result;
    }

    /**
     * Maps product_id to inv_type from either per-entry fields or an "android-product-list". The
     * cache is cleared first and replaced only after a full parse. A null array or a JSON error
     * leaves it empty, even though the partial map is returned.
     */
    public static HashMap getAndroidTypes(JSONArray j, String creatorId) {
        HashMap<String,String> idType=new HashMap<String,String>();
        Billing.productTypeMapCache.clear();
        if(j==null) {
            Logr.i(TAG,"getAndroidTypes() - json is NULL");
            return idType;
        }
        try {
            int numItems=j.length();
            for(int i=0;i<numItems;i++) {
                JSONObject item=j.getJSONObject(i);
                if(item.has("android-product-list")) {
                    JSONArray productArray= item.getJSONArray("android-product-list");
                    int productArrayLen=productArray.length();
                    for(int h=0;h<productArrayLen;h++) {
                        idType.put(productArray.getJSONObject(h).getString("product_id"), productArray.getJSONObject(h).getString("inv_type"));
                    }
                } else if(item.has("product_id")) {
                    String id = item.getString("product_id");
                    String invType=item.getString("inv_type");
                    if(invType!=null) {
                        idType.put(id,invType);
                    }
                }
            }
        } catch (JSONException e) {
            Logr.e(TAG, "Billing.getAndroidTypes()-> "+e.getMessage());
            return idType;
        }
        Billing.productTypeMapCache=idType;
        return idType;
    }

    /**
     * Returns "" for an unknown id.
     */
    public static String getGoogleTypeFromCache(String productId) {
        String type="";
        if(Billing.productTypeMapCache.containsKey(productId)) type=Billing.productTypeMapCache.get(productId);
        return type;
    }

    /**
     * The consume result arrives in onConsumeResponse, which only logs it.
     */
    public void consumePurchasedItem(Purchase purchase) {
        if(purchase!=null) {
            String token=purchase.getPurchaseToken();
            ConsumeParams consumeParams=ConsumeParams.newBuilder().setPurchaseToken(token).build();
            billingClient.consumeAsync(consumeParams,this);
            ArrayList<String> prods=(ArrayList<String>)purchase.getProducts();
            Logr.i(TAG,"consumePurchasedItem(), consuming purchase: "+((prods!=null && prods.size()>0) ? prods.get(0):  "prods are empty or null"));
        } else Logr.e(TAG,"consumePurchasedItem(), purchase in param is null");
    }
}
