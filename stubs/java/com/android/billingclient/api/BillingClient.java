// Stand-in for the Play Billing Library 1.x (int response codes): nothing is owned and every purchase flow ends unpurchased, unless a test's own call says otherwise; until a test gives it products, setup answers BILLING_UNAVAILABLE as on a device that can't reach the store; answers arrive on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public abstract class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract boolean isReady();

    public abstract int isFeatureSupported(String feature);

    public abstract int launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract void consumeAsync(String purchaseToken, ConsumeResponseListener listener);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener);

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new ClientImpl(mContext, mListener);
        }
    }

    // ---- the stand-in's store (process-wide) ----

    private static final Object LOCK = new Object();
    /** Products Play knows about; a test adds them. */
    private static final List<SkuDetails> sCatalog = new ArrayList<>();
    /** [skuType, Purchase] of what the user owns now. */
    private static final List<Object[]> sOwned = new ArrayList<>();
    /** [skuType, Purchase] of every purchase ever made. */
    private static final List<Object[]> sHistory = new ArrayList<>();
    private static Integer sNextFlowResponse;
    private static int sPurchaseCount;

    /** Test hook: makes a product known to Play (its JSON needs productId, type, price ...). */
    public static void addSkuDetailsForTest(SkuDetails details) {
        synchronized (LOCK) {
            sCatalog.add(details);
        }
    }

    /**
     * Test hook: how the next purchase flow of a known product ends (used once). OK buys it;
     * without this call the user cancels (USER_CANCELED).
     */
    public static void setNextPurchaseFlowResponseForTest(int responseCode) {
        synchronized (LOCK) {
            sNextFlowResponse = responseCode;
        }
    }

    /** Test hook: forgets products, purchases and the next flow response. */
    public static void resetForTest() {
        synchronized (LOCK) {
            sCatalog.clear();
            sOwned.clear();
            sHistory.clear();
            sNextFlowResponse = null;
        }
    }

    private static final class ClientImpl extends BillingClient {
        private final Context mContext;
        private final PurchasesUpdatedListener mListener;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private volatile boolean mReady;

        ClientImpl(Context context, PurchasesUpdatedListener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        public void startConnection(final BillingClientStateListener listener) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // without products from a test, setup fails as on a device that can't reach the store
                    synchronized (LOCK) {
                        mReady = !sCatalog.isEmpty();
                    }
                    listener.onBillingSetupFinished(mReady ? BillingResponse.OK : BillingResponse.BILLING_UNAVAILABLE);
                }
            });
        }

        @Override
        public void endConnection() {
            mReady = false;
        }

        @Override
        public boolean isReady() {
            return mReady;
        }

        @Override
        public int isFeatureSupported(String feature) {
            if (!mReady) {
                return BillingResponse.SERVICE_DISCONNECTED;
            }
            return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.OK : BillingResponse.FEATURE_NOT_SUPPORTED;
        }

        @Override
        public int launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (!mReady) {
                return BillingResponse.SERVICE_DISCONNECTED;
            }
            int response;
            List<Purchase> purchases = null;
            synchronized (LOCK) {
                if (find(params.mSku, params.mType) == null) {
                    response = BillingResponse.ITEM_UNAVAILABLE;
                } else if (owned(params.mSku) != null) {
                    response = BillingResponse.ITEM_ALREADY_OWNED;
                } else {
                    response = sNextFlowResponse != null ? sNextFlowResponse : BillingResponse.USER_CANCELED;
                    sNextFlowResponse = null;
                }
                if (response == BillingResponse.OK) {
                    Purchase purchase = newPurchase(params.mSku, params.mType);
                    if (params.mOldSku != null) {
                        Object[] old = owned(params.mOldSku);
                        if (old != null) {
                            sOwned.remove(old);
                        }
                    }
                    sOwned.add(new Object[]{params.mType, purchase});
                    sHistory.add(new Object[]{params.mType, purchase});
                    purchases = new ArrayList<>();
                    purchases.add(purchase);
                }
            }
            final int code = response;
            final List<Purchase> result = purchases;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onPurchasesUpdated(code, result);
                }
            });
            return code == BillingResponse.USER_CANCELED ? BillingResponse.OK : code;
        }

        @Override
        public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
            final List<SkuDetails> found = new ArrayList<>();
            synchronized (LOCK) {
                for (String sku : params.mSkus) {
                    SkuDetails details = find(sku, params.mType);
                    if (details != null) {
                        found.add(details);
                    }
                }
            }
            final int code = mReady ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSkuDetailsResponse(code, code == BillingResponse.OK ? found : null);
                }
            });
        }

        @Override
        public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
            int response = BillingResponse.ITEM_NOT_OWNED;
            synchronized (LOCK) {
                for (Object[] entry : sOwned) {
                    if (SkuType.INAPP.equals(entry[0])
                            && ((Purchase) entry[1]).getPurchaseToken().equals(purchaseToken)) {
                        sOwned.remove(entry);
                        response = BillingResponse.OK;
                        break;
                    }
                }
            }
            final int code = mReady ? response : BillingResponse.SERVICE_DISCONNECTED;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConsumeResponse(code, purchaseToken);
                }
            });
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            if (!mReady) {
                return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
            }
            synchronized (LOCK) {
                return new Purchase.PurchasesResult(BillingResponse.OK, ofType(sOwned, skuType));
            }
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
            // Every purchase of the type is returned, several per product if it was bought again
            // after consuming, whereas the library gives only the most recent purchase of each
            // product.
            final List<Purchase> history;
            synchronized (LOCK) {
                history = ofType(sHistory, skuType);
            }
            final int code = mReady ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseHistoryResponse(code, code == BillingResponse.OK ? history : null);
                }
            });
        }

        private Purchase newPurchase(String sku, String type) {
            int n = ++sPurchaseCount;
            try {
                JSONObject json = new JSONObject();
                json.put("orderId", "GPA.0000-0000-0000-" + n);
                json.put("packageName", mContext.getPackageName());
                json.put("productId", sku);
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", 0);
                json.put("purchaseToken", "stand-in-token-" + n);
                json.put("autoRenewing", SkuType.SUBS.equals(type));
                // The purchase gets no real signature, while purchases from the library carry
                // Google Play's signature of this JSON.
                return new Purchase(json.toString(), "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static SkuDetails find(String sku, String type) {
        for (SkuDetails details : sCatalog) {
            if (details.getSku().equals(sku) && (type == null || type.equals(details.getType()))) {
                return details;
            }
        }
        return null;
    }

    private static Object[] owned(String sku) {
        for (Object[] entry : sOwned) {
            if (((Purchase) entry[1]).getSku().equals(sku)) {
                return entry;
            }
        }
        return null;
    }

    private static List<Purchase> ofType(List<Object[]> entries, String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Object[] entry : entries) {
            if (skuType != null && skuType.equals(entry[0])) {
                list.add((Purchase) entry[1]);
            }
        }
        return list;
    }
}
