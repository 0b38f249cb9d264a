// Stand-in for the Play Billing Library (com.android.billingclient:billing), which no registry here serves.
// Only the members that billing/Billing.java calls. The stand-in store answers unpaid: no purchases, no history,
// no products, and a purchase flow that does not buy; a purchase exists only where a test puts one (BillingClient.putPurchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The store's client: answers on the main thread, as the Play store does. */
public class BillingClient {
    private static final Map<String, List<Purchase>> purchases = new HashMap<String, List<Purchase>>();

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** The only way a purchase comes to exist here: a test's own call. */
    public static synchronized void putPurchase(String productType, Purchase purchase) {
        if (!purchases.containsKey(productType)) purchases.put(productType, new ArrayList<Purchase>());
        purchases.get(productType).add(purchase);
    }

    /** A new phone's store: no purchases (a test's own call, so that one test's purchase does not outlive it). */
    public static synchronized void removePurchases() {
        purchases.clear();
    }

    private static synchronized List<Purchase> purchasesOf(String productType) {
        List<Purchase> list = purchases.get(productType);
        return list == null ? new ArrayList<Purchase>() : new ArrayList<Purchase>(list);
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    /**
     * Does nothing here. Later calls still answer, whereas the library's ended client answers them
     * with a disconnected error.
     */
    public void endConnection() {
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        main.post(new Runnable() {
            public void run() {
                responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchasesOf(params.productType));
            }
        });
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, final PurchaseHistoryResponseListener responseListener) {
        main.post(new Runnable() {
            public void run() {
                responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), new ArrayList<PurchaseHistoryRecord>());
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        main.post(new Runnable() {
            public void run() {
                responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, "no products in this store"), new ArrayList<ProductDetails>());
            }
        });
    }

    /** The flow does not buy: the user leaves it without a purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "not bought"), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /**
     * Ignores the token and answers OK. The stored purchase's isAcknowledged still reads its
     * unchanged JSON, unlike the library, which acknowledges with the store.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        main.post(new Runnable() {
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "acknowledged"));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        main.post(new Runnable() {
            public void run() {
                synchronized (BillingClient.class) {
                    for (List<Purchase> list : purchases.values()) {
                        for (int i = list.size() - 1; i >= 0; i--) {
                            if (params.purchaseToken != null && params.purchaseToken.equals(list.get(i).getPurchaseToken())) list.remove(i);
                        }
                    }
                }
                responseListener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.purchaseToken);
            }
        });
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even with no listener set; the library's build throws then.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
