/*
 * Owns one BillingManager and acts as its update listener. When billing setup finishes, it loads
 * the details of the three store products and the owned purchases. On each purchases update, it
 * picks the newest subscription purchase and caches it in mOwnedSubscription. Every billing
 * callback ends in notifyStateChanged, which posts to the main thread and reports BillingManager's
 * current state to all state listeners. The constructor starts billing at once, so callbacks can
 * arrive before any listener is registered.
 */
package com.calrozo.subscriptions.products;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The subscription products of the store: their details (prices, periods) and the subscription
 * purchase owned on this device, loaded through one BillingManager. Listeners are called on the
 * main thread.
 */
public class ProductsRepository implements BillingManager.BillingUpdatesListener {

    public interface OnStateChangedListener {
        /**
         * @param state one of BillingConstants.STATE_*
         */
        void onStateChanged(int state);
    }

    public interface OnPurchasesUpdatedListener {
        /**
         * @param ownedSubscription the newest owned subscription purchase, or null
         */
        void onPurchasesUpdated(Product ownedSubscription);
    }

    private final BillingManager mBillingManager;
    /**
     * Every listener call is posted through this handler, so listeners always run on the main
     * thread, whatever thread the billing callback came from.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets the dispatch loop iterate while listeners are added or removed without a
     * ConcurrentModificationException. A listener added during a dispatch is not called in that
     * pass.
     */
    private final List<OnStateChangedListener> mStateListeners = new CopyOnWriteArrayList<>();
    /**
     * There is a single purchases listener. Setting a new one replaces the old one, and null
     * removes it.
     */
    private OnPurchasesUpdatedListener mPurchasesUpdatedListener;
    /**
     * Volatile because onPurchasesUpdated writes it from the billing callback while UI code reads
     * it through the getter and purchaseProduct.
     */
    private volatile Product mOwnedSubscription = null;

    public ProductsRepository(Application app) {
        mBillingManager = new BillingManager(app);
        // Updates that arrive before setOnPurchasesUpdatedListener survive only in
        // mOwnedSubscription. Their state notices reach no listener.
        mBillingManager.initBilling(this);
    }

    private static List<String> getStoreSkus() {
        // The no-trial week product is not in this list, so isLoaded never waits for its details
        // and its details are never requested here.
        return Arrays.asList(BillingConstants.SKU_ID_WEEK, BillingConstants.SKU_ID_MONTH,
                BillingConstants.SKU_ID_YEAR);
    }

    private static boolean isSubscriptionSku(String sku) {
        // Purchases of the no-trial week product still count as owned subscriptions.
        return getStoreSkus().contains(sku) || BillingConstants.SKU_ID_WEEK_NO_TRIAL.equals(sku);
    }

    public void addOnStateChangedListener(OnStateChangedListener listener) {
        // Adding the same listener twice is ignored, so it is called once per change.
        if (!mStateListeners.contains(listener)) {
            mStateListeners.add(listener);
        }
    }

    public void removeOnStateChangedListener(OnStateChangedListener listener) {
        mStateListeners.remove(listener);
    }

    public void setOnPurchasesUpdatedListener(OnPurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    /**
     * One of BillingConstants.STATE_IDLE, STATE_LOADING, STATE_ERROR.
     */
    public int getState() {
        return mBillingManager.getState();
    }

    /**
     * True once the details of every store product have been received.
     */
    public boolean isLoaded() {
        // Missing details for any one product means not loaded. For example, week and month
        // received but year missing gives false.
        for (String sku : getStoreSkus()) {
            if (mBillingManager.getSkuDetails(sku) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null when the product's details have not been received.
     */
    public SkuDetails getSkuDetails(String productId) {
        return mBillingManager.getSkuDetails(productId);
    }

    public boolean hasSubscriptionInHistory(String productId) {
        return mBillingManager.hasSubscriptionInHistory(productId);
    }

    /**
     * The newest subscription purchase owned on this device, or null.
     */
    public Product getOwnedSubscriptionPurchase() {
        return mOwnedSubscription;
    }

    /**
     * Buys a subscription; an owned different subscription is replaced by it.
     */
    public void purchaseProduct(Activity activity, String productId) {
        // The volatile field is read once, so the check and the old product id come from the same
        // value.
        Product owned = mOwnedSubscription;
        String oldSku = null;
        // Buying the product already owned passes no old product, so it starts a plain purchase
        // rather than a replacement.
        if (owned != null && !owned.getProductId().equals(productId)) {
            oldSku = owned.getProductId();
        }
        mBillingManager.initiatePurchaseFlow(activity, productId, oldSku, BillingClient.SkuType.SUBS);
    }

    /**
     * Reloads the owned purchases and the purchase history from the store.
     */
    public void restorePurchases() {
        mBillingManager.queryPurchases(true);
    }

    /**
     * Reconnects when the billing service setup failed, otherwise reloads products and purchases.
     */
    public void retryAfterError() {
        // Any setup result other than OK tears down the billing connection and builds it again
        // from scratch.
        if (mBillingManager.getBillingClientResponseCode() != BillingClient.BillingResponse.OK) {
            mBillingManager.destroy();
            mBillingManager.initBilling(this);
        } else {
            loadProductsAndPurchases();
        }
    }

    private void loadProductsAndPurchases() {
        // Starts both loads without waiting for either one to finish.
        mBillingManager.querySubscriptionSkuDetailsAsync(BillingClient.SkuType.SUBS, getStoreSkus());
        mBillingManager.queryPurchases(true);
    }

    private void notifyStateChanged() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The state is read when the runnable runs, not when the change was signalled.
                // Several quick changes therefore all report the latest state.
                int state = mBillingManager.getState();
                for (OnStateChangedListener listener : mStateListeners) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    // BillingManager.BillingUpdatesListener

    @Override
    public void onStateChanged(int newState) {
        // newState is not used; notifyStateChanged reads the current state itself.
        notifyStateChanged();
    }

    @Override
    public void onBillingClientSetupFinished() {
        loadProductsAndPurchases();
    }

    @Override
    public void onConsumeFinished(String token, int result) {
        // subscriptions are never consumed
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        Product newest = null;
        // Iterates over a copy, so a later change to the caller's list cannot affect the loop.
        for (Purchase purchase : new ArrayList<>(purchases)) {
            if (!isSubscriptionSku(purchase.getSku())) {
                continue;
            }
            Product product = new Product(purchase);
            // Keeps the latest purchaseTime, and ties keep the earlier entry. For example, times
            // 100 and 200 choose 200. A purchase without a time (0) wins only if no other purchase
            // has a later time.
            if (newest == null || product.getPurchaseTime() > newest.getPurchaseTime()) {
                newest = product;
            }
        }
        final Product owned = newest;
        // The field is overwritten even with null, so an update with no subscription purchases
        // clears the owned subscription.
        mOwnedSubscription = owned;

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the runnable runs. A listener set after the post still
                // receives this update, and one cleared by then does not.
                OnPurchasesUpdatedListener listener = mPurchasesUpdatedListener;
                if (listener != null) {
                    listener.onPurchasesUpdated(owned);
                }
            }
        });
        // Both posts go through the same handler, so the purchase callback always runs before the
        // state notice.
        notifyStateChanged();
    }

    @Override
    public void onSkuDetailsUpdated(ArrayList<SkuDetails> skuDetails) {
        // The details list is not kept here. getSkuDetails reads details from BillingManager, so
        // this callback only triggers a state refresh.
        notifyStateChanged();
    }
}
