// Stand-in for the Play Billing Library 1.x: which products querySkuDetailsAsync asks for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library class, this stub has no getSkusList or getSkuType getters.
 */
public class SkuDetailsParams {
    final List<String> mSkus;
    final String mType;

    private SkuDetailsParams(Builder b) {
        mSkus = b.mSkus == null ? new ArrayList<String>() : new ArrayList<>(b.mSkus);
        mType = b.mType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> mSkus;
        private String mType;

        private Builder() {
        }

        public Builder setSkusList(List<String> skus) {
            mSkus = skus;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(this);
        }
    }
}
