// Stand-in for the Play Billing Library (com.android.billingclient:billing), which no registry here serves.
// Only the members that billing/Billing.java calls. The stand-in store answers unpaid: no purchases, no history,
// no products, and a purchase flow that does not buy; a purchase exists only where a test puts one (BillingClient.putPurchase).
package com.android.billingclient.api;

public final class QueryPurchaseHistoryParams {
    final String productType;

    private QueryPurchaseHistoryParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchaseHistoryParams build() {
            // A product type that was never set passes through as null here, whereas the Play
            // Billing Library's build() throws IllegalArgumentException.
            return new QueryPurchaseHistoryParams(productType);
        }
    }
}
