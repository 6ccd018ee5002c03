/*
 * Wraps one billing Purchase and derives everything from it on demand: the product id, a JSON form
 * for the server, and a purchase time read back out of that JSON.
 */
package com.calrozo.subscriptions.products;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription purchase owned on this device, as sent to the server with the user data request
 * so the server can confirm it.
 */
public class Product {

    private final Purchase mPurchase;

    public Product(Purchase purchase) {
        mPurchase = purchase;
    }

    public String getProductId() {
        // ProductsRepository compares this id against its subscription product ids.
        return mPurchase.getSku();
    }

    /**
     * The purchase as the store sent it (productId, purchaseToken, orderId, purchaseTime,
     * packageName, ...). An unreadable purchase gives productId and purchaseToken only.
     */
    public JSONObject toJSONObject() {
        try {
            // getOriginalJson is the store's raw purchase JSON, so every store field is kept, not
            // only the fields read here.
            return new JSONObject(mPurchase.getOriginalJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("productId", mPurchase.getSku());
            json.put("purchaseToken", mPurchase.getPurchaseToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Epoch milliseconds, 0 when unknown.
     */
    long getPurchaseTime() {
        // Parses the JSON again on every call. optLong gives 0 when purchaseTime is missing,
        // including in the fallback object, so such a purchase ranks as the oldest.
        return toJSONObject().optLong("purchaseTime", 0);
    }
}
