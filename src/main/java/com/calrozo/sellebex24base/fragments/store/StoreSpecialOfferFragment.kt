/*
 * Shows a single special-offer subscription screen and throttles how often it may be shown. The
 * companion's isReadyToShow allows one display per day by stamping the time in SharedPreferences.
 * On creation the screen picks the weekly or monthly SKU from isTrialUsed, then calls the base
 * class's updateUiBase. It resumes itself right away unless the activity is paused.
 * setupPurchaseButtons and updateUi fill in the texts and click handlers. updateUi also closes the
 * screen as soon as an active subscription exists.
 */
package com.calrozo.sellebex24base.fragments.store

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.calrozo.sellebex24base.R
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil
import com.calrozo.myutillibrary.androidViews.SelleBexToolbar
import com.calrozo.myutillibrary.androidViews.TypefaceTextView
import com.calrozo.myutillibrary.androidViews.TypefaceTextViewBold
import com.calrozo.subscriptions.products.BillingConstants

class StoreSpecialOfferFragment(context: Context) : BaseStoreFragment(context) {
    //subscription id
    private lateinit var skuId: String

    companion object Manager {
        const val msInDay = DateUtils.DAY_IN_MILLIS
        const val lastDisplayTime = "StoreSpecialOfferFragment_Manager_lastDisplayTime"

        /**
         * Calling this counts as a display: a true result also stamps the current time. With no
         * stored value the default 0 makes the first call return true. Example: shown at time T, a
         * call at T+23h returns false and leaves the stamp unchanged. A call at T+25h returns true
         * and moves the stamp to T+25h.
         */
        fun isReadyToShow(sp: SharedPreferences): Boolean {
            val lastDisplayTimeMs = sp.getLong(lastDisplayTime, 0)
            if (System.currentTimeMillis() - lastDisplayTimeMs < msInDay) {
                return false
            }
            else {
                val editor = sp.edit()
                editor.putLong(lastDisplayTime, System.currentTimeMillis())
                editor.apply()
                return true
            }
        }
    }

    init {
        View.inflate(context, R.layout.subscriptions_launch_offer_store, this)

        // skuId is assigned before updateUiBase, so it is already initialized if anything reached
        // from there reads it.
        val trialUsed = isTrialUsed()
        skuId = if (trialUsed) BillingConstants.SKU_ID_MONTH else BillingConstants.SKU_ID_WEEK

        findViewById<SelleBexToolbar>(R.id.storeToolbar).setNavigationOnClickListener{
            onBackPressed(mainActivity.popPreviousFragmentType())
        }

        this.updateUiBase()

        // Only resumes here when the activity is running, so a screen built while the activity is
        // paused is not resumed early.
        if (!mainActivity.isPaused) {
            onResume()
        }
    }

    override fun setLoadedViewVisibility(isVisible: Boolean) {
        val v = findViewById<LinearLayout>(R.id.storeLoadedView)
        v.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun setLoadingViewVisibility(isVisible: Boolean) {
        val v = findViewById<FrameLayout>(R.id.storeLoadingContainer)
        v.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun setErrorViewVisibility(isVisible: Boolean) {
        val v = findViewById<LinearLayout>(R.id.storeErrorView)
        v.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun setupPurchaseButtons() {
        // Requires the details of both SKUs to be loaded, because the !! throws if either lookup
        // returns null.
        val weekSku = getPurchasesRepository().getSkuDetails(BillingConstants.SKU_ID_WEEK)!!
        val monthSku = getPurchasesRepository().getSkuDetails(BillingConstants.SKU_ID_MONTH)!!

        // Uses the same trial test as init, so the terms and price shown match the SKU that skuId
        // will purchase: monthly after a trial, weekly with the trial terms before it.
        if (isTrialUsed()) {
            findViewById<TypefaceTextView>(R.id.storeTermsSpecialOffer).let {
                it.text = resources.getString(R.string.subscriptions_terms_regular)
            }
            findViewById<TypefaceTextView>(R.id.storeSpecialOfferCondition).let {
                it.text = resources.getString(R.string.subscriptions_condition_month, getPriceString(monthSku))
            }

        }
        else {
            findViewById<TypefaceTextView>(R.id.storeTermsSpecialOffer).let {
                it.text = resources.getString(R.string.subscriptions_terms_trial)
            }
            findViewById<TypefaceTextView>(R.id.storeSpecialOfferCondition).let {
                it.text = resources.getString(R.string.subscriptions_condition_week, getPriceString(weekSku))
            }
        }
    }

    override fun updateUi() {
        findViewById<LinearLayout>(R.id.storeErrorView).let {
            it.setOnClickListener{
                getPurchasesRepository().retryAfterError()
            }
        }

        findViewById<TypefaceTextViewBold>(R.id.storePurchaseTrialLaunchOffer).let {
            it.setOnClickListener{
                //GoogleAnalyticsUtils
                GoogleAnalyticsUtil.trackSubscriptionPurchaseClicked(context, skuId)

                getPurchasesRepository().purchaseProduct(mainActivity, skuId)
            }
        }

        findViewById<TextView>(R.id.storeRestorePurchases).let {
            it.setOnClickListener{
                getPurchasesRepository().restorePurchases()
            }
        }

        // Runs on every call, so the screen marks ads as removed and closes itself once a purchase
        // or restore yields an active subscription.
        if (getSubscriptionsRepository().getActiveSubscription() != null) {
            mainActivity.onIsAdsRemovedValueReceived()
            onBackPressed(mainActivity.popPreviousFragmentType())
        }
    }

    /**
     * True when the weekly SKU is in purchase history, or when a non-weekly subscription is
     * active. An active weekly subscription always forces false. Example: weekly in history and
     * weekly active gives false. No history with monthly active gives true. No history and nothing
     * active gives false.
     */
    private fun isTrialUsed(): Boolean {
        val activeSubscription = getSubscriptionsRepository().getActiveSubscription()
        val pastSubscription =
            getPurchasesRepository().hasSubscriptionInHistory(BillingConstants.SKU_ID_WEEK)
        return (pastSubscription ||
                (activeSubscription != null
                        && activeSubscription.productId != BillingConstants.SKU_ID_WEEK))
                && !(activeSubscription != null
                                && activeSubscription.productId == BillingConstants.SKU_ID_WEEK)
    }

    /**
     * Every close, whether from the toolbar or from updateUi after a purchase, logs the close
     * event before the base class handles navigation.
     */
    override fun onBackPressed(previousFragment: Int): Boolean {
        //Google analytics
        GoogleAnalyticsUtil.trackSpecialOfferCloseClicked(context)

        return super.onBackPressed(previousFragment)
    }

}
