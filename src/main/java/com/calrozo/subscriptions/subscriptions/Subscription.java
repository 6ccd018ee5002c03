package com.calrozo.subscriptions.subscriptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription as confirmed by the server ("subscription" object of the getUserData answer):
 * the product id and the expiration date in epoch milliseconds.
 */
public class Subscription {

    private static final String KEY_PRODUCT_ID = "productId";
    private static final String KEY_EXPIRATION_DATE = "expirationDate";

    private final String mProductId;
    private final long mExpirationDate;

    /**
     * Throws when "productId" or "expirationDate" is missing.
     */
    public Subscription(JSONObject json) throws JSONException {
        mProductId = json.getString(KEY_PRODUCT_ID);
        mExpirationDate = json.getLong(KEY_EXPIRATION_DATE);
    }

    public String getProductId() {
        return mProductId;
    }

    /**
     * Epoch milliseconds.
     */
    public long getExpirationDate() {
        return mExpirationDate;
    }

    public boolean isActive() {
        return System.currentTimeMillis() < mExpirationDate;
    }

    /**
     * Same keys the constructor reads, so a stored copy can be read back.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_PRODUCT_ID, mProductId);
            json.put(KEY_EXPIRATION_DATE, mExpirationDate);
        } catch (JSONException e) {
            // put only fails for non-finite numbers, which a long can't be
            e.printStackTrace();
        }
        return json;
    }
}
