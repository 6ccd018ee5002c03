/*
 * Wraps a Play Billing client so callers can connect, load subscription product details, query
 * owned purchases, launch purchases and consume tokens, with every outcome reported through one
 * BillingUpdatesListener. initBilling must run first: it builds the client, registers this object
 * as the purchase listener and connects, and until then the client and listener fields are null.
 * Each request is wrapped in a Runnable and handed to executeServiceRequest, which runs it at once
 * when connected or reconnects first. Progress is tracked in mState through onStateChanged, and
 * results are cached in mSkuDetails, mPurchases and purchasesHistory for the getters.
 */
package com.calrozo.subscriptions.products;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {
    private BillingClient mBillingClient;
    private BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Sentinel held by mBillingClientResponseCode until the first connection attempt reports a
     * result.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    private int mBillingClientResponseCode= BILLING_MANAGER_NOT_INITIALIZED;
    /**
     * Set true only by a successful setup callback and false on disconnect; executeServiceRequest
     * uses it to decide whether to reconnect before running a request.
     */
    private boolean mIsServiceConnected;
    /**
     * Created lazily by consumeAsync; it holds every token passed there, so repeated calls with
     * the same token are dropped.
     */
    private Set<String> mTokensToBeConsumed;
    private final Application mApp;
    private ArrayList<SkuDetails> mSkuDetails;
    /**
     * Current owned purchases: replaced wholesale after a purchase query, but appended to when a
     * purchase flow reports new purchases.
     */
    private final List<Purchase> mPurchases;
    /**
     * Subscription purchase history from the last queryPurchases(true); it starts empty and takes
     * whatever list the history callback delivers, null included.
     */
    private List<Purchase> purchasesHistory;
    private int mState = BillingConstants.STATE_IDLE;

    public interface ServiceConnectedListener {
        /**
         *
         * @param resultCode Billing response code
         */
        void onServiceConnected(int resultCode);
    }

    /**
     * Where a step both changes state and delivers data, the state change is reported before the
     * data callback.
     */
    public interface BillingUpdatesListener {
        void onStateChanged(int newState);

        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onSkuDetailsUpdated(ArrayList<SkuDetails> skuDetails);
    }

    public BillingManager(Application app) {
        MiscUtils.log("Creating Billing client.");
        mApp = app;
        mPurchases = new ArrayList<>();
        mSkuDetails = new ArrayList<>();
        purchasesHistory = new ArrayList<>();
    }

    public int getState() {
        return mState;
    }

    /**
     * Precondition for all other requests: onStateChanged and every queued Runnable dereference
     * the listener and client set here. On a successful connection the state returns to STATE_IDLE
     * and onBillingClientSetupFinished fires; on failure startServiceConnection reports
     * STATE_ERROR and the setup callback never runs.
     */
    public void initBilling(BillingUpdatesListener billingUpdatesListener) {
        mBillingUpdatesListener = billingUpdatesListener;
        mBillingClient = BillingClient.newBuilder(mApp).setListener(this).build();
        onStateChanged(BillingConstants.STATE_LOADING);
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                onStateChanged(BillingConstants.STATE_IDLE);
                mBillingUpdatesListener.onBillingClientSetupFinished();
                MiscUtils.log("Setup successful.");
            }
        });
    }

    /**
     * Called by the billing client after a purchase flow and by onQueryPurchasesFinished. On OK
     * the purchases are appended to mPurchases and the whole list is passed on; canceled or other
     * codes are only logged and leave the list unchanged, yet STATE_IDLE is still set.
     */
    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        onStateChanged(BillingConstants.STATE_IDLE);
        if (resultCode == BillingClient.BillingResponse.OK) {
            for (Purchase purchase : purchases) {
                mPurchases.add(purchase);
            }
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (resultCode == BillingClient.BillingResponse.USER_CANCELED) {
            MiscUtils.log("onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            MiscUtils.log("onPurchasesUpdated() got unknown resultCode: " + resultCode);
        }
    }

    /**
     * The outcome is not returned here; the client reports it through onPurchasesUpdated because
     * this object was registered as its listener in initBilling.
     */
    public void initiatePurchaseFlow(final Activity activity, final String skuId, final String oldSku,
                                     final @BillingClient.SkuType String billingType) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                MiscUtils.log("Launching in-app purchase flow. Replace old SKU? " + oldSku);
                BillingFlowParams purchaseParams;
                // A non-null oldSku makes the flow replace that existing subscription with skuId
                // instead of starting a separate purchase.
                if (oldSku != null) {
                    purchaseParams = BillingFlowParams.newBuilder()
                            .setSku(skuId).setType(billingType)
                            .setOldSku(oldSku)
                            .build();
                } else {
                    purchaseParams = BillingFlowParams.newBuilder()
                            .setSku(skuId).setType(billingType)
                            .build();
                }
                mBillingClient.launchBillingFlow(activity, purchaseParams);
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    public Context getContext() {
        return mApp;
    }

    /**
     * Destroy BillingManager. Ends the billing client connection if it is ready.
     */
    public void destroy() {
        MiscUtils.log("Destroying the manager.");

        // The client is ended and dropped only while ready; onQueryPurchasesFinished treats a null
        // client as disposal.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Query a list of SKU details from the Google Play Billing service.
     */
    public void querySubscriptionSkuDetailsAsync(@BillingClient.SkuType final String itemType,
                                                 final List<String> skuList) {

        // Loading is reported before any connection attempt, so a failed reconnect ends in
        // STATE_ERROR rather than staying in loading.
        onStateChanged(BillingConstants.STATE_LOADING);

        Runnable querySkuDetailsRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(
                                int responseCode, List<SkuDetails> skuDetailsList) {
                            // On an error the cached details are kept and the listener only sees
                            // STATE_ERROR, not onSkuDetailsUpdated.
                            if (responseCode != BillingClient.BillingResponse.OK) {
                                MiscUtils.log("Unsuccessful query for type: subs. Error code: " + responseCode, true);
                                onStateChanged(BillingConstants.STATE_ERROR);
                            } else if (skuDetailsList != null
                                    && skuDetailsList.size() > 0) {
                                // Clearing before copying makes the cache equal the latest
                                // response instead of accumulating across queries.
                                mSkuDetails.clear();
                                for (SkuDetails details : skuDetailsList) {
                                    mSkuDetails.add(details);
                                }
                                onStateChanged(BillingConstants.STATE_IDLE);
                                mBillingUpdatesListener.onSkuDetailsUpdated(mSkuDetails);

                            } else {
                                // An OK reply with a null or empty list keeps the previous cache,
                                // so the listener receives the earlier details, or an empty list
                                // if none were ever loaded.
                                onStateChanged(BillingConstants.STATE_IDLE);
                                MiscUtils.log("Sku details received with code OK but list is empty", true);
                                mBillingUpdatesListener.onSkuDetailsUpdated(mSkuDetails);
                            }
                        }
                });
            }
        };
        executeServiceRequest(querySkuDetailsRequest);
    }

    /**
     * Returns the live cache field itself; a later successful query clears and refills this same
     * list.
     */
    public List<SkuDetails> getSkuDetails() {
        return mSkuDetails;
    }

    public List<Purchase> getPurchases() {
        return mPurchases;
    }

    /**
     * Linear search by product id, returning the first match, or null when the id is absent or
     * details have not loaded yet.
     */
    public SkuDetails getSkuDetails(String productId) {
        for (SkuDetails productDetails : mSkuDetails) {
            if (productDetails.getSku().equals(productId)) {
                return productDetails;
            }
        }
        return null;
    }

    public void consumeAsync(final String purchaseToken) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            MiscUtils.log("Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                // Reports the token and response code exactly as the client delivers them;
                // consumption makes no state change.
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, responseCode);
            }
        };

        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(purchaseToken, onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest);
    }

    /**
     * Holds the last setup result, or BILLING_MANAGER_NOT_INITIALIZED before the first setup
     * callback; it is written after the success Runnable has run.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {

        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
            MiscUtils.log("Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
            onStateChanged(BillingConstants.STATE_ERROR);
            return;
        }

        MiscUtils.log("Query inventory was successful.");

        // Update the UI and purchases inventory with new list of purchases
        mPurchases.clear();
        // Clearing first turns the append in onPurchasesUpdated into a replacement: a result with
        // two purchases leaves exactly those two in mPurchases, and that call also sets STATE_IDLE
        // and notifies the listener.
        onPurchasesUpdated(BillingResponse.OK, result.getPurchasesList());
    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>
     * Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     */
    public boolean areSubscriptionsSupported() {
        // Calls the client directly instead of through executeServiceRequest, so initBilling must
        // already have created the client.
        int responseCode = mBillingClient.isFeatureSupported(
                BillingClient.FeatureType.SUBSCRIPTIONS);
        if (responseCode != BillingResponse.OK) {
            MiscUtils.log("areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingResponse.OK;
    }

    public boolean hasSubscriptionInHistory(String subscritionId) {
        // Before any history query this scans the initial empty list and returns false; a
        // subscription id matches only by exact SKU equality.
        if (purchasesHistory == null)
            return false;

        for (int i = 0; i < purchasesHistory.size(); i++) {
            if (purchasesHistory.get(i).getSku().equals(subscritionId))
                return true;
        }

        return false;
    }

    /**
     * Query in-app and subscription purchases, optionally refreshing the subscription purchase history.
     */
    public void queryPurchases(final boolean updateCache) {
        onStateChanged(BillingConstants.STATE_LOADING);

        final Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                final long time = System.currentTimeMillis();
                // In-app purchases are queried synchronously first; subscriptions are merged in
                // only if that query succeeds and the feature is supported.
                final Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                MiscUtils.log("Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");

                if (areSubscriptionsSupported() && purchasesResult.getResponseCode() == BillingResponse.OK) {

                    // With updateCache the history is fetched first and the merge and report
                    // happen in its callback, so the result arrives only after purchasesHistory
                    // has been replaced.
                    if (updateCache) {
                        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                                purchasesHistory = purchasesList;
                                queryPurchases(purchasesResult, time);
                                onQueryPurchasesFinished(purchasesResult);
                            }
                        });
                    } else {
                        queryPurchases(purchasesResult, time);
                        onQueryPurchasesFinished(purchasesResult);
                    }

                }  else if (purchasesResult.getResponseCode() == BillingResponse.OK) {
                    // Without subscription support the report contains in-app purchases only.
                    MiscUtils.log("Skipped subscription purchases query since they are not supported");
                    onQueryPurchasesFinished(purchasesResult);
                } else {
                    MiscUtils.log("queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
                    // onQueryPurchasesFinished sees the bad code and sets STATE_ERROR without
                    // touching mPurchases.
                    onQueryPurchasesFinished(purchasesResult);
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Appends subscription purchases into the in-app result's own list, so the single result later
     * passed to onQueryPurchasesFinished carries both kinds; if the subscription query fails, the
     * in-app purchases are reported alone.
     */
    private void queryPurchases(Purchase.PurchasesResult purchasesResult, long time) {

        final Purchase.PurchasesResult subscriptionResult
                = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

        if (subscriptionResult.getPurchasesList() != null)
            MiscUtils.log("Querying subscriptions result code: "
                    + subscriptionResult.getResponseCode()
                    + " res: " + subscriptionResult.getPurchasesList().size());
        if (subscriptionResult.getResponseCode() == BillingResponse.OK) {
            purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
        } else {
            MiscUtils.log("Got an error response trying to query subscription purchases", true);
        }
    }


    /**
     * Public so callers can reconnect, and executeOnSuccess may be null. On failure the Runnable
     * is dropped and the state becomes STATE_ERROR; the response code is stored after the Runnable
     * runs, so code run on success still reads the previous value.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        MiscUtils.log("Billing service startServiceConnection called");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingResponse int result) {
                MiscUtils.log("Setup finished. Response code: " + result);

                if (result == BillingResponse.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    onStateChanged(BillingConstants.STATE_ERROR);
                }
                mBillingClientResponseCode = result;
            }

            @Override
            public void onBillingServiceDisconnected() {
                MiscUtils.log("Billing service disconnected");
                // Only the flag is reset; the next executeServiceRequest reconnects before running
                // its request.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * If a billing client is connected just
     * execute a Runnable immediately. Otherwise, call startServiceConnection
     * to execute it when connection is established
     */
    private void executeServiceRequest(Runnable runnable) {
        // A queued request runs only if its own reconnection succeeds; after a failed setup it is
        // not retried.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * Stores before notifying, so a listener calling getState inside onStateChanged sees the new
     * value; the listener set by initBilling must exist.
     */
    private void onStateChanged(int newState) {
        mState = newState;
        mBillingUpdatesListener.onStateChanged(newState);
    }
}
