// Stand-in for the Play Billing Library (com.android.billingclient:billing), which no registry here serves.
// Only the members that billing/Billing.java calls. The stand-in store answers unpaid: no purchases, no history,
// no products, and a purchase flow that does not buy; a purchase exists only where a test puts one (BillingClient.putPurchase).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
