/*
 * A store card for the free tier: it inflates its own layout and, through setup, shows a duration
 * and condition. The condition line is removed from the layout when its text is blank.
 */
package com.calrozo.sellebex24base.views.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.calrozo.sellebex24base.R
import com.calrozo.myutillibrary.androidViews.TypefaceTextView

class StoreItemButtonFree @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LinearLayout.inflate(context, R.layout.store_card_item_free, this)
    }

    fun setup(duration: String, condition: String) {
        setupFreeCard(duration, condition)
    }

    private fun setupFreeCard(duration: String, condition: String) {
        val tv = findViewById<TypefaceTextView>(R.id.storeCardFreeCondition)
        tv.text = condition
        // isBlank is also true for whitespace-only text such as "  ", so that hides the line as
        // well. GONE frees the line's space rather than leaving an empty gap.
        tv.visibility = when(condition.isBlank()) {
            true -> View.GONE
            false -> View.VISIBLE
        }
    }
}
