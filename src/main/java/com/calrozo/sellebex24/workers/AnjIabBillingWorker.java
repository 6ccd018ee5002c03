/*
 * Sells coin packs through an anjlab BillingProcessor. The constructor creates the processor. When
 * the processor calls onBillingInitialized, a background thread fetches price text for the three
 * coin items one after another. The thread writes volatile price and error fields that other code
 * reads through getCoinsPrice, isBillingAvailable and isInitializationCompleted. It then posts to
 * the UI thread so the current fragment learns that initialization ended. Purchase results must be
 * forwarded through onActivityResult so that onProductPurchased can consume the item and credit
 * coins on the server. onDestroy clears the activity under the shared mutex, which the thread also
 * takes before touching the activity.
 */
package com.calrozo.sellebex24.workers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.util.List;

public class AnjIabBillingWorker implements BillingProcessor.IBillingHandler {

    /**
     * When set, purchases use the static test product instead of the real inapp item.
     */
    static public boolean USE_TEST_PURCHASES = false;

    MainActivity mActivity = null;
    BillingProcessor bp;
    /**
     * Price text stays empty until the price thread fills it; the fields are volatile because that
     * thread writes them while other threads read them.
     */
    private volatile String m200CoinsPrice = "";
    private volatile String m450CoinsPrice = "";
    private volatile String m1000CoinsPrice = "";
    /**
     * Set when any price lookup fails and never reset, so one failure keeps isBillingAvailable
     * false for this object's lifetime and stops the remaining lookups.
     */
    private volatile boolean mIsError = false;

    //Set while inapp prices are being requested, so callers can tell when initialization is finished.
    private volatile boolean mIsInappPriceThreadInProgress = true;
    /**
     * Guards mActivity between onDestroy and the price thread, so the thread never starts an
     * analytics call or a UI post after onDestroy has cleared the activity.
     */
    private final Object mutex = new Object();

    public AnjIabBillingWorker (MainActivity activity) {
        mActivity = activity;
        MiscUtils.log("Init AnjIabBillingWorker in RELEASE mode", false);
        // The processor reports back through this object's IBillingHandler callbacks, and
        // onBillingInitialized is what starts the price thread.
        bp = new BillingProcessor(mActivity, Settings.LDP_GOOGLE_LICENSE_KEY, this);
    }

    /*
    * Track successful transaction in google analytics and add coins on server.
    */
    private void addCoinsAndTrack(int coins) {
            GoogleAnalyticsUtil.trackSuccessTransactionWithProduct(mActivity, Integer.toString(coins) + " coins", coins);
            mActivity.addCoinsOnServer(coins, 1, false, true);
    }

    /*
    Return price text of product by it's id
     */
    private String getBillingDetails(final String id) {
        // Returns null only when there is no processor. A missing listing instead sets mIsError
        // and returns an empty string, and the price thread treats both cases as failure.
        if (bp == null)
            return null;
        SkuDetails skuDetails = bp.getPurchaseListingDetails(id);
        if (skuDetails != null) {
            return skuDetails.priceText;
        }
        else {
            mIsError = true;
            MiscUtils.log("Error reading product details for id " + id, true);
            return "";
        }
    }

    /*
    Check if IAB service in Google Play Market app is available and installed on device.
     */
    private static Intent getBindServiceIntent() {
        Intent in = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        in.setPackage("com.android.vending");
        return in;
    }
    /**
     * Resolves services matching the Play Store billing bind intent; returns true when at least
     * one matches, and false on a null or empty list.
     */
    static public boolean isIabServiceAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentServices(getBindServiceIntent(), 0);

        if (list == null)
            return false;
        return (list.size() > 0);
    }

    /*
    Return price by inapp items id.
     */
    public String getCoinsPrice(String id) {
        // Maps each item id to its cached price text. Any other id yields null, and a known id
        // yields an empty string until the thread has stored a price.
        switch (id) {
            case "sellebex24.buy150coins": {
                return m200CoinsPrice;
            }
            case "sellebex24.buy500coins": {
                return m450CoinsPrice;
            }
            case "sellebex24.buy800coins": {
                return m1000CoinsPrice;
            }
        }

        return null;
    }

    /**
     * Launches Purchase activity for specified inapp item id, purchase result reported by main
     * activity callback
     */
    public void initiatePurchase(String id) {
        // In test mode the static test product is bought whatever id was passed, and
        // onProductPurchased credits it with 10 coins.
        if (USE_TEST_PURCHASES) {
            bp.purchase(mActivity, "android.test.purchased");
        }
        else {
            MiscUtils.log("Initializing purchase of item " + id, false);
            bp.purchase(mActivity, id);
        }
    }

    public boolean isBillingAvailable() {
        // Both conditions must hold: the Play Store service can be installed while a price lookup
        // failed, and the lookups can succeed on a device where the service no longer resolves.
        return !mIsError && isIabServiceAvailable(mActivity);

    }

    public boolean isInitializationCompleted() {
        // Becomes true once the price thread finishes, whether or not it succeeded, or once
        // onBillingError fires.
        return ! mIsInappPriceThreadInProgress;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // True when the processor recognised the result as belonging to its purchase flow, in
        // which case it has already processed it.
        boolean handled = bp.handleActivityResult(requestCode, resultCode, data);
        return handled;
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        MiscUtils.log("Billing error: " + errorCode, true);

        if (mActivity != null) {
            if (error != null)
                GoogleAnalyticsUtil.trackFailedTransactionError(mActivity, "Error " + errorCode + ": " + error.getMessage());
            else
                GoogleAnalyticsUtil.trackFailedTransactionError(mActivity, "Error " + errorCode + ", message is NULL");
        }

        // An error also ends initialization, so isInitializationCompleted reports true even when
        // no price was fetched.
        mIsInappPriceThreadInProgress = false;
    }

    @Override
    public void onBillingInitialized() {
        MiscUtils.log("[AnjlabBillingWorker] Running InappPriceRequestThread at " + System.currentTimeMillis(), false);
        InappPriceRequestThread t = new InappPriceRequestThread();
        t.start();
    }

    @Override
    public void onProductPurchased(String itemName, TransactionDetails detail) {
        MiscUtils.log("Purchased inapp: " + itemName, false);
        // consume pack
        if (bp.consumePurchase(itemName)) {
            MiscUtils.log("Inapp " + itemName + " successfully consumed", false);
        }

        // Only the test product and the three coin ids credit coins. The test product skips
        // analytics tracking, and any other id is ignored.
        switch (itemName) {
            case "android.test.purchased": {
                mActivity.addCoinsOnServer(10, 1, false, true);
                break;
            }
            case "sellebex24.buy150coins": {
                addCoinsAndTrack(150);
                break;
            }
            case "sellebex24.buy500coins": {
                addCoinsAndTrack(500);
                break;
            }
            case "sellebex24.buy800coins": {
                addCoinsAndTrack(800);
                break;
            }
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    /*
     * Request inapp products prices in separate thread.
     */
    private class InappPriceRequestThread extends Thread {

        /**
         * Checks mActivity under the mutex, so onDestroy cannot clear it between the null check
         * and the analytics call.
         */
        private void trackInappRequestError() {
            synchronized (mutex) {
                if (mActivity == null)
                    return;

                GoogleAnalyticsUtil.trackInAppProductsRequestFailedWithError(mActivity, "getBillingDetails returned NULL");
            }
        }

        public void run() {
            String price = "";
            MiscUtils.log("[AnjlabBillingWorker] InappPriceRequestThread started at " + System.currentTimeMillis(), false);

            // Each lookup runs only if every earlier one succeeded. For example, if the first
            // listing is missing, getBillingDetails sets mIsError and returns an empty string, so
            // the check below fails, the error is tracked once and the other two lookups are
            // skipped.
            price = getBillingDetails("sellebex24.buy150coins");
            if (price != null && !mIsError) {
                m200CoinsPrice = price;
            }
            else {
                mIsError = true;
                trackInappRequestError();
            }

            if (!mIsError) {
                price = getBillingDetails("sellebex24.buy500coins");
                if (price != null && !mIsError) {
                    m450CoinsPrice = price;
                }
                else {
                    mIsError = true;
                    trackInappRequestError();
                }
            }

            if (!mIsError) {
                price = getBillingDetails("sellebex24.buy800coins");
                if (price != null && !mIsError) {
                    m1000CoinsPrice = price;
                }
                else {
                    mIsError = true;
                    trackInappRequestError();
                }
            }

            // Cleared before the UI post, so a fragment notified by the callback already sees
            // isInitializationCompleted as true.
            mIsInappPriceThreadInProgress = false;

            synchronized (mutex) {
                if (mActivity != null) {
                    MiscUtils.log("[AnjlabBillingWorker] Running onBillingWorkerInitializationCompleted at " + System.currentTimeMillis() + " at MAIN THREAD", false);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread because onDestroy may run after the
                            // task was posted but before it executes.
                            if (mActivity == null || mActivity.isFinishing())
                                return;

                            AbstractMenuFragment fragment =  mActivity.getCurrentFragment();

                            if (fragment != null) {
                                fragment.onBillingWorkerInitializationCompleted();
                            }
                        }
                    });
                }
            }

        }
    }

    /*
    Destroy object and remove all references to mActivity
    */
    public void onDestroy() {
        // Once the activity is cleared under the mutex, the price thread skips its analytics call
        // and its UI post; a task that was already posted checks mActivity again on its own.
        synchronized (mutex) {
            mActivity = null;
        }

        bp.release();
        MiscUtils.log("BillingWorker recycle called", false);
    }
}
