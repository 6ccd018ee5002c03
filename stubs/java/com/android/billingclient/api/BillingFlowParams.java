// Stand-in for the Play Billing Library 1.x: what a purchase flow buys.
package com.android.billingclient.api;

public class BillingFlowParams {
    final String mSku;
    final String mType;
    final String mOldSku;

    private BillingFlowParams(Builder b) {
        mSku = b.mSku;
        mType = b.mType;
        mOldSku = b.mOldSku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Holds only sku, type and old sku; the library's builder has further setters such as
     * setAccountId.
     */
    public static class Builder {
        private String mSku;
        private String mType;
        private String mOldSku;

        private Builder() {
        }

        public Builder setSku(String sku) {
            mSku = sku;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            mOldSku = oldSku;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }
}
