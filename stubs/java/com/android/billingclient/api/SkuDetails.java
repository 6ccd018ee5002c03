// Stand-in for the Play Billing Library 1.x: a product's details, read from its JSON as Play sends it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    /**
     * Package-private in this stub; the library's SkuDetails.getType() is public.
     */
    String getType() {
        return mJson.optString("type");
    }

    public String getPrice() {
        return mJson.optString("price");
    }

    public long getPriceAmountMicros() {
        return mJson.optLong("price_amount_micros");
    }

    public String getSubscriptionPeriod() {
        return mJson.optString("subscriptionPeriod");
    }
}
