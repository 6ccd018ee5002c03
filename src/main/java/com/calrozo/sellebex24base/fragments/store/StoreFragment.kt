/*
 * Builds the subscription store screen: it inflates the store layout, fills the week, month and
 * year product buttons with prices from the purchases repository, and marks the active
 * subscription's card. StoreFragment overrides the visibility, button-setup and UI-refresh methods
 * of BaseStoreFragment and adds no shared state of its own beyond presetIndex. Clicks lead to a
 * purchase, the manage-subscriptions page, a retry or a restore, and presetIndex decides whether
 * the back button and toolbar close icon return to a preset preview or use the base navigation.
 */
package com.calrozo.sellebex24base.fragments.store

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.calrozo.sellebex24base.R
import com.calrozo.sellebex24base.views.widgets.StoreItemButton
import com.calrozo.sellebex24base.views.widgets.StoreItemButtonFree
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil
import com.calrozo.myutillibrary.androidViews.SelleBexToolbar
import com.calrozo.myutillibrary.androidViews.TypefaceTextView
import com.calrozo.subscriptions.products.BillingConstants.SKU_ID_MONTH
import com.calrozo.subscriptions.products.BillingConstants.SKU_ID_WEEK
import com.calrozo.subscriptions.products.BillingConstants.SKU_ID_YEAR

import java.text.DateFormat
import java.util.Date
import java.util.Locale

class StoreFragment(context: Context, presetIndex: Int) : BaseStoreFragment(context) {
    /**
     * A value of -1 means the store was not opened for a preset. Any other value is the preset
     * index passed to moveToPresetPreviewFragment when the user leaves.
     */
    val presetIndex: Int

    init {
        View.inflate(context, R.layout.subscriptions_store, this)
        this.presetIndex = presetIndex
        // With no preset, the base class wires the toolbar navigation. Otherwise a close icon
        // replaces the navigation icon, and tapping it returns to the preset preview.
        if (presetIndex == -1) {
            setupTitleBarNavigationClickListener(findViewById<SelleBexToolbar>(R.id.storeToolbar))
        } else {
            findViewById<SelleBexToolbar>(R.id.storeToolbar).setNavigationOnClickListener(
                View.OnClickListener { v: View? -> goBackToPresetPreview() })
            findViewById<SelleBexToolbar>(R.id.storeToolbar)
                .setNavigationIcon(AppCompatResources.getDrawable(context, R.drawable.ic_round_highlight_off_24_px_1))
        }
        updateUiBase()
        // onResume is called by hand here, and only when the main activity is not paused.
        if (!getMainActivity().isPaused) {
            onResume()
        }
    }

    override fun setLoadedViewVisibility(isVisible: Boolean) {
        findViewById<LinearLayout>(R.id.storeLoadedView).setVisibility(if (isVisible) VISIBLE else GONE)
    }

    override fun setLoadingViewVisibility(isVisible: Boolean) {
        findViewById<FrameLayout>(R.id.storeLoadingContainer).setVisibility(if (isVisible) VISIBLE else GONE)
    }

    override fun setErrorViewVisibility(isVisible: Boolean) {
        findViewById<LinearLayout>(R.id.storeErrorView).setVisibility(if (isVisible) VISIBLE else GONE)
    }

    /**
     * The trial button and the terms text both depend on isTrialUsed. The trial button is labelled
     * with the weekly product's name and price.
     */
    override fun setupPurchaseButtons() {
        //Show products info into UI
        if (isTrialUsed()) {
            findViewById<TypefaceTextView>(R.id.storeTerms).setText(
                resources.getString(R.string.subscriptions_terms_regular)
            )
            findViewById<StoreItemButtonFree>(R.id.storePurchaseTrial).setVisibility(GONE)
        } else {
            findViewById<TypefaceTextView>(R.id.storeTerms).setText(
                resources.getString(R.string.subscriptions_terms_trial)
            )
            findViewById<StoreItemButtonFree>(R.id.storePurchaseTrial).setVisibility(VISIBLE)
        }

        // A missing SKU detail throws NullPointerException, so this needs all three products
        // already loaded in the purchases repository.
        val skuDetailsWeek = getPurchasesRepository().getSkuDetails(SKU_ID_WEEK)
            ?: throw NullPointerException()
        val skuDetailsMonth = getPurchasesRepository().getSkuDetails(SKU_ID_MONTH)
            ?: throw NullPointerException()
        val skuDetailsYear = getPurchasesRepository().getSkuDetails(SKU_ID_YEAR)
            ?: throw NullPointerException()

        /****** Compute save amount ******/
        val res: Pair<Int?, Int?> = getSaveAmount(
            listOf(
                skuDetailsWeek,
                skuDetailsMonth,
                skuDetailsYear
            )
        )
        // getSaveAmount returns the saving and the index of the product it belongs to. The index
        // follows the list order: 0 is week, 1 is month, 2 is year. Either value being null throws
        // here.
        val saveAmount = res.first!!
        val maxProduct = res.second!!

        findViewById<StoreItemButtonFree>(R.id.storePurchaseTrial).setup(
            getString(R.string.store_subscription_name_1week),
            resources.getString(
                R.string.subscriptions_condition_week,
                getPriceString(skuDetailsWeek)
            )
        )
        findViewById<StoreItemButton>(R.id.storePurchaseWeek).setup(
            getString(R.string.store_subscription_name_1week),
            getString(R.string.subscription_title_pricePerWeek),
            getPriceString(skuDetailsWeek)
        )
        findViewById<StoreItemButton>(R.id.storePurchaseMonth).setup(
            getString(R.string.store_subscription_name_1month),
            getString(R.string.subscription_title_pricePerMonth),
            getPriceString(skuDetailsMonth)
        )
        findViewById<StoreItemButton>(R.id.storePurchaseYear).setup(
            getString(R.string.store_subscription_name_1year),
            getString(R.string.subscription_title_pricePerYear),
            getPriceString(skuDetailsYear)
        )

        val activeSubscription = getSubscriptionsRepository().getActiveSubscription()
        // The save badge appears only when no subscription is active. An index outside 0 to 2
        // shows no badge.
        if (activeSubscription == null) {
            when (maxProduct) {
                0 -> findViewById<StoreItemButton>(R.id.storePurchaseWeek).setSaveAmount(
                    saveAmount
                )

                1 -> findViewById<StoreItemButton>(R.id.storePurchaseMonth).setSaveAmount(
                    saveAmount
                )

                2 -> findViewById<StoreItemButton>(R.id.storePurchaseYear).setSaveAmount(
                    saveAmount
                )
            }
        }
    }

    /**
     * Each listener captures activeSubscription as it was when updateUi ran, so a change of
     * subscription changes click behaviour only after updateUi runs again.
     */
    override fun updateUi() {
        val activeSubscription = getSubscriptionsRepository().getActiveSubscription()

        findViewById<LinearLayout>(R.id.storeErrorView).setOnClickListener(
            View.OnClickListener { view: View? -> getPurchasesRepository().retryAfterError() }
        )

        // The trial button starts a purchase of the weekly SKU, the same product as the week
        // button, and is tracked under that SKU.
        findViewById<StoreItemButtonFree>(R.id.storePurchaseTrial).setOnClickListener(
            View.OnClickListener {
                GoogleAnalyticsUtil.trackSubscriptionPurchaseClicked(
                    getContext(),
                    SKU_ID_WEEK
                )
                getPurchasesRepository().purchaseProduct(getMainActivity(), SKU_ID_WEEK)
            }
        )

        findViewById<StoreItemButton>(R.id.storePurchaseWeek).setOnClickListener(View.OnClickListener {
            // Tapping the card of the plan already owned opens the manage-subscriptions page
            // instead of starting a second purchase of it.
            val isActiveSubscriptionButton =
                activeSubscription != null && activeSubscription.getProductId() == SKU_ID_WEEK
            if (isActiveSubscriptionButton) {
                openManageSubscriptionsPage()
            } else if (!isActiveSubscriptionButton) {
                GoogleAnalyticsUtil.trackSubscriptionPurchaseClicked(
                    getContext(),
                    SKU_ID_WEEK
                )
                getPurchasesRepository().purchaseProduct(getMainActivity(), SKU_ID_WEEK)
            }
        })

        findViewById<StoreItemButton>(R.id.storePurchaseMonth).setOnClickListener(View.OnClickListener {
            val isActiveSubscriptionButton =
                activeSubscription != null && activeSubscription.getProductId() == SKU_ID_MONTH
            if (isActiveSubscriptionButton) {
                openManageSubscriptionsPage()
            } else if (!isActiveSubscriptionButton) {
                GoogleAnalyticsUtil.trackSubscriptionPurchaseClicked(
                    getContext(),
                    SKU_ID_MONTH
                )
                getPurchasesRepository().purchaseProduct(getMainActivity(), SKU_ID_MONTH)
            }
        })

        findViewById<StoreItemButton>(R.id.storePurchaseYear).setOnClickListener(View.OnClickListener {
            val isActiveSubscriptionButton =
                activeSubscription != null && activeSubscription.getProductId() == SKU_ID_YEAR
            if (isActiveSubscriptionButton) {
                openManageSubscriptionsPage()
            } else if (!isActiveSubscriptionButton) {
                GoogleAnalyticsUtil.trackSubscriptionPurchaseClicked(
                    getContext(),
                    SKU_ID_YEAR
                )
                getPurchasesRepository().purchaseProduct(getMainActivity(), SKU_ID_YEAR)
            }
        })
        findViewById<TextView>(R.id.storeRestorePurchases).setOnClickListener(
            View.OnClickListener { view: View? -> getPurchasesRepository().restorePurchases() }
        )

        //Reset the cards to their default state
        findViewById<FrameLayout>(R.id.storeBestOffer).setVisibility(VISIBLE)
        // Each call first restores the default visibility of the best-offer banner, the week card
        // and the trial card, so a plan that changed since the last call leaves no stale
        // visibility behind.
        findViewById<LinearLayout>(R.id.storePurchaseWeekLayout).setVisibility(GONE)
        findViewById<LinearLayout>(R.id.storePurchaseTrialLayout)
            .setVisibility(if (isTrialUsed()) GONE else VISIBLE)

        //Mark the card of the active subscription
        if (activeSubscription == null) {
            return
        }
        // An active weekly plan shows the week card and hides the trial card in its place. Other
        // plans leave those two at their defaults.
        if (activeSubscription.getProductId() == SKU_ID_WEEK) {
            findViewById<LinearLayout>(R.id.storePurchaseWeekLayout).setVisibility(VISIBLE)
            findViewById<LinearLayout>(R.id.storePurchaseTrialLayout).setVisibility(GONE)
            findViewById<StoreItemButton>(R.id.storePurchaseWeek)
                .setChecked(formatExpirationDateString(activeSubscription.getExpirationDate()))
        } else if (activeSubscription.getProductId() == SKU_ID_MONTH) {
            findViewById<StoreItemButton>(R.id.storePurchaseMonth)
                .setChecked(formatExpirationDateString(activeSubscription.getExpirationDate()))
        } else if (activeSubscription.getProductId() == SKU_ID_YEAR) {
            findViewById<StoreItemButton>(R.id.storePurchaseYear)
                .setChecked(formatExpirationDateString(activeSubscription.getExpirationDate()))
            // INVISIBLE, not GONE, so the banner still keeps its space in the layout.
            findViewById<FrameLayout>(R.id.storeBestOffer).setVisibility(INVISIBLE)
        }
    }

    /**
     * expirationDate is read as milliseconds since the epoch, formatted in the default locale's
     * medium date style, and placed into the active-till label.
     */
    private fun formatExpirationDateString(expirationDate: Long): String {
        val date = Date(expirationDate)
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
        return resources.getString(R.string.subscriptions_label_activeTill, dateFormat.format(date))
    }

    /**
     * With H = weekly SKU in history, A = a subscription is active, and W = the active product is
     * weekly, the result is (H or (A and not W)) and not (A and W). Three cases follow: an active
     * weekly plan gives false, another active plan gives true, and no active plan gives H.
     */
    private fun isTrialUsed(): Boolean {
        val activeSubscription = getSubscriptionsRepository().getActiveSubscription()
        return (getPurchasesRepository().hasSubscriptionInHistory(SKU_ID_WEEK)
                || null != activeSubscription
                && activeSubscription.getProductId() != SKU_ID_WEEK)
                && (null == activeSubscription
                || activeSubscription.getProductId() != SKU_ID_WEEK)
    }

    /**
     * Returning true consumes the back press when the store was opened for a preset. Otherwise the
     * base class decides.
     */
    override fun onBackPressed(previousFragment: Int): Boolean {
        if (presetIndex != -1) {
            goBackToPresetPreview()
            return true
        }
        return super.onBackPressed(previousFragment)
    }

    private fun goBackToPresetPreview() {
        // Navigation to the preset preview comes first, then the fragment-type back stack is
        // cleared with the argument 1.
        getMainActivity().moveToPresetPreviewFragment(presetIndex)
        getMainActivity().clearFragmentTypeBackStackAndAddFragments(1)
    }
}
