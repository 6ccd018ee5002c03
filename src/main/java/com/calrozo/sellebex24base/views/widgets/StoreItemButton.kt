/*
 * A store card that shows a subscription's duration, condition and price in one of two states.
 * setup fills the texts and resets to the purchasable state, with the purchase area shown and the
 * check mark and save badge hidden. setChecked switches to the owned state, and setSaveAmount
 * reveals the discount badge. Because setup hides both of those again, call setChecked or
 * setSaveAmount after setup.
 */
package com.calrozo.sellebex24base.views.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.calrozo.sellebex24base.R
import com.calrozo.myutillibrary.androidViews.TypefaceTextView
import com.calrozo.myutillibrary.androidViews.TypefaceTextViewBold

class StoreItemButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LinearLayout.inflate(context, R.layout.store_card_item, this)
        // The check mark starts hidden, so a card that is never set up does not appear owned.
        findViewById<LinearLayout>(R.id.storeCardChecked).visibility = View.INVISIBLE
    }

    fun setup(duration: String, condition: String, price: String) {
        setupCard(duration, condition, price)

        findViewById<LinearLayout>(R.id.storeCardChecked).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.storeCardPurchase).visibility = View.VISIBLE
        findViewById<TypefaceTextViewBold>(R.id.storeCardSaveAmount).visibility = View.INVISIBLE
    }

    /**
     * Replaces the condition text that setup wrote with activeTill. GONE, unlike INVISIBLE,
     * removes the purchase area from the layout so it leaves no gap.
     */
    fun setChecked(activeTill: String) {
        findViewById<LinearLayout>(R.id.storeCardChecked).visibility = View.VISIBLE
        findViewById<TypefaceTextView>(R.id.storeCardCondition).text = activeTill
        findViewById<LinearLayout>(R.id.storeCardPurchase).visibility = View.GONE
    }

    /**
     * Formats the percentage into the subscriptions_save string. Example: amount 20 becomes "20%".
     */
    fun setSaveAmount(amount: Int) {
        findViewById<TypefaceTextViewBold>(R.id.storeCardSaveAmount).visibility = View.VISIBLE
        findViewById<TypefaceTextViewBold>(R.id.storeCardSaveAmount).text =
            context.resources.getString(R.string.subscriptions_save, "${amount}%")
    }

    private fun setupCard(duration: String, condition: String, price: String) {
        findViewById<TypefaceTextViewBold>(R.id.storeCardDuration).text = duration
        findViewById<TypefaceTextView>(R.id.storeCardCondition).text = condition
        findViewById<TypefaceTextView>(R.id.storeCardPrice).text = price
    }

}
