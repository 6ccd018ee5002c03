/*
 * Base class for a store screen that keeps its views in step with a products repository and a
 * subscriptions repository held by the application object. Each resume attaches listeners to both
 * repositories, asks the application to sync the active purchase and redraws; each pause detaches
 * them. Every repository callback goes through updateUiBase, which chooses among the loading,
 * loaded and error views supplied by subclasses. getSaveAmount compares per-period prices across
 * subscription options.
 */
package com.calrozo.sellebex24base.fragments.store

import android.content.Context
import android.net.Uri
import com.android.billingclient.api.SkuDetails
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment
import com.calrozo.sellebex24base.mainActivity.MainApplication
import com.calrozo.myutillibrary.otherUtils.AndroidUtils
import com.calrozo.myutillibrary.otherUtils.MiscUtils
import com.calrozo.myutillibrary.systemUtils.Iso8601DurationParser
import com.calrozo.subscriptions.products.ProductsRepository
import com.calrozo.subscriptions.subscriptions.SubscriptionsRepository
import java.math.BigDecimal
import java.math.RoundingMode

abstract class BaseStoreFragment(context: Context)
    : AbstractMenuFragment(context) {
    private val subscriptionsManagerUrl = "https://play.google.com/store/account/subscriptions"

    private val mPriceDivisor = 1000000.toDouble()
    private val mOnStateChangedListener: ProductsRepository.OnStateChangedListener = getOnStateChangeListener()
    private val mOnSubscriptionsApiTaskCompletedListener: SubscriptionsRepository.OnApiTaskCompletedListener = getOnSubscriptionsApiTaskCompletedListener()

    /**
     * Set by the subscriptions callbacks and read by isError. It starts true, so no error is shown
     * before any sync has finished.
     */
    protected var mSubscriptionsSyncSuccess: Boolean = true

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so callbacks only redraw while the fragment is
        // resumed.
        getPurchasesRepository().addOnStateChangedListener(mOnStateChangedListener)
        getSubscriptionsRepository().setOnTaskCompletedListener(mOnSubscriptionsApiTaskCompletedListener)
        (getMainActivity()?.application as MainApplication).syncActivePurchase()
        // Draws the current state at once instead of waiting for the next callback.
        updateUiBase()
    }

    override fun onPause() {
        super.onPause()
        getPurchasesRepository().removeOnStateChangedListener(mOnStateChangedListener)
        getSubscriptionsRepository().setOnTaskCompletedListener(null)
    }

    override fun onDestroy() {
        // Runs the same detach steps as onPause before destruction.
        onPause()
        super.onDestroy()
    }

    /**
     * Visibility is built up in stages. Loading (state 1 or a running subscriptions task) shows
     * the spinner. A repository that is not loaded hides the loaded view. Error (state 3 or a
     * failed sync) shows the error view. updateUi runs only when none of these blocked it.
     */
    protected fun updateUiBase() {
        var shouldSetupControls = true
        val state = getPurchasesRepository().getState()
        if (isLoading(state)) {
            shouldSetupControls = false
            setLoadingViewVisibility(true)
        } else {
            setLoadingViewVisibility(false)
            setLoadedViewVisibility(true)
        }

        if (!getPurchasesRepository().isLoaded()) {
            shouldSetupControls = false
            setLoadedViewVisibility(false)
        } else {
            // Runs whenever the repository is loaded, even if an error view is then shown.
            setupPurchaseButtons()
        }

        if (isError(state)) {
            shouldSetupControls = false
            setErrorViewVisibility(true)
        } else {
            setErrorViewVisibility(false)
        }

        // Restates the final visibility, because the earlier branches may have set it in a
        // different combination.
        if (shouldSetupControls) {
            setLoadedViewVisibility(true)
            setErrorViewVisibility(false)
            updateUi()
        }
    }

    private fun getOnStateChangeListener(): ProductsRepository.OnStateChangedListener {
        return object : ProductsRepository.OnStateChangedListener {
            override fun onStateChanged(state: Int) {
                updateUiBase()
            }
        }
    }

    private fun getOnSubscriptionsApiTaskCompletedListener(): SubscriptionsRepository.OnApiTaskCompletedListener {
        return object : SubscriptionsRepository.OnApiTaskCompletedListener {
            override fun onTaskSuccess(taskCode: Int) {
                // The flag is set before redrawing so that isError sees the new result. The
                // subclass hook runs after the redraw.
                mSubscriptionsSyncSuccess = true
                updateUiBase()
                onSubscriptionPurchased()
            }

            override fun onTaskFailed(taskCode: Int, errorMessage: String) {
                mSubscriptionsSyncSuccess = false
                updateUiBase()
                onSubscriptionPurchaseFailed()
            }
        }
    }

    protected open fun onSubscriptionPurchased() {

    }

    protected open fun onSubscriptionPurchaseFailed() {

    }

    protected fun getPriceString(skuDetails: SkuDetails): String {
        return skuDetails.price
    }

    protected open fun setupPurchaseButtons() {

    }

    private fun isLoading(purchasesRepositoryState: Int): Boolean {
        return (purchasesRepositoryState == 1 ||
                getSubscriptionsRepository().isTaskRunning())
    }

    private fun isError(purchasesRepositoryState: Int): Boolean {
        return (purchasesRepositoryState == 3 ||
                !mSubscriptionsSyncSuccess)
    }

    protected abstract fun setLoadingViewVisibility(isVisible: Boolean)
    protected abstract fun setLoadedViewVisibility(isVisible: Boolean)
    protected abstract fun setErrorViewVisibility(isVisible: Boolean)
    protected abstract fun updateUi()

    protected fun openManageSubscriptionsPage() {
        AndroidUtils.launchViewIntent(
                context,
                Uri.parse(subscriptionsManagerUrl))
    }

    protected fun getPurchasesRepository(): ProductsRepository {
        return (getMainActivity().application as MainApplication).productsRepository
    }

    protected fun getSubscriptionsRepository(): SubscriptionsRepository {
        return (getMainActivity().application as MainApplication).subscriptionsRepository
    }

    protected fun getString(id: Int): String {
        return resources.getString(id)
    }

    /**
     * Returns the saving in whole percent and the index of the cheapest option per period unit.
     * Despite their names, minimumPricePerDay ends up holding the highest per-unit price and
     * maximumPricePerDay the lowest.
     */
    protected fun getSaveAmount(skuDetails: List<SkuDetails>): Pair<Int, Int> {
        try {
            var minimumPricePerDay = BigDecimal.valueOf(0)
            var maximumPricePerDay = BigDecimal.valueOf(Long.MAX_VALUE)
            var minimumPriceSubPosition = -1

            skuDetails.forEachIndexed { i, skuDetailsItem ->
                val period = Iso8601DurationParser.parseDuration(skuDetailsItem.subscriptionPeriod.toString())
                val price = BigDecimal.valueOf(skuDetailsItem.priceAmountMicros)
                // Dividing by a zero period throws ArithmeticException, which leads to the
                // fallback return.
                val pricePerDay = price.divide(BigDecimal.valueOf(period.toLong()), 200, RoundingMode.HALF_UP)
                if (pricePerDay > minimumPricePerDay) {
                    minimumPricePerDay = pricePerDay
                }
                // The comparison is strict, so on a tie the earliest index is kept.
                if (pricePerDay < maximumPricePerDay) {
                    maximumPricePerDay = pricePerDay
                    minimumPriceSubPosition = i
                }
            }
            // Example: per-unit prices of 100 and 80 give 1 - 80/100 = 0.2. An empty list leaves
            // the divisor at 0 and throws.
            val finalValue = BigDecimal.valueOf(1).subtract(maximumPricePerDay.divide(minimumPricePerDay, 200, RoundingMode.HALF_UP))
            // toInt truncates, so 19.9 percent becomes 19.
            return (Pair<Int, Int>(finalValue.multiply(BigDecimal.valueOf(100)).toInt(), minimumPriceSubPosition))

        } catch (e: ArithmeticException) {
            MiscUtils.log("Error while calculating subscription save amount.", true)
            for (skuDetailsItem in skuDetails) {
                MiscUtils.log("Subscription period: " + skuDetailsItem.subscriptionPeriod.toString())
                MiscUtils.log("Subscription price micros: " + skuDetailsItem.priceAmountMicros.toString())
            }
        }
        // Reached only after an ArithmeticException. Each item's period and price micros are
        // logged first.
        return Pair<Int, Int>(0, 3)
    }
}
