// Stand-in for the Play Billing Library 1.x: a purchase, read from its JSON as Play sends it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String mOriginalJson;
    private final JSONObject mJson;

    /**
     * The signature argument is dropped in this stub; the library's Purchase keeps it and returns
     * it from getSignature().
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken", mJson.optString("token"));
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchaseList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            mResponseCode = responseCode;
            mPurchaseList = purchasesList;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }
    }
}
