// Stand-in for the Play Billing Library (com.android.billingclient:billing), which no registry here serves.
// Only the members that billing/Billing.java calls. The stand-in store answers unpaid: no purchases, no history,
// no products, and a purchase flow that does not buy; a purchase exists only where a test puts one (BillingClient.putPurchase).
package com.android.billingclient.api;

public final class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            // Builds without a token here; the library's build throws.
            return new ConsumeParams(purchaseToken);
        }
    }
}
