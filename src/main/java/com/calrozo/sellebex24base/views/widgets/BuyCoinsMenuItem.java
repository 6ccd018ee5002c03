/*
 * One entry in a coin menu that shows one of three faces: a coins item with a title and a price,
 * an earn-coins entry, or a promo-code entry. All three faces come from one inflated layout.
 * setType hides all three containers and shows the one for the given type. It also switches the
 * backgrounds, the best label and every text view in the item between a highlighted orange style
 * and a plain style. setInappText fills the title and price of the coins face and can be called
 * before or after setType.
 */
package com.calrozo.sellebex24base.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;

public class BuyCoinsMenuItem extends FrameLayout {

    /**
     * These are the type values setType accepts; any other value leaves all three containers
     * hidden.
     */
    public static final int TYPE_COINS_ITEM = 0;
    public static final int TYPE_EARN_COINS = 1;
    public static final int TYPE_ENTER_PROMOCODE = 2;

    private View mCoinsItemContainer;
    private View mEarnCoinsContainer;
    private View mPromoCodeContainer;

    private TextView mInappTitleText;
    private TextView mInappPriceText;

    /**
     * This badge is shown when setType gets showLabel true. Its style is the reverse of the
     * item's: highlighted items get a grey badge with text in the main colour, and plain items get
     * an orange badge with black text.
     */
    private TextView mBestLabel;

    public BuyCoinsMenuItem(Context context) {
        super(context);

        init(context);
    }

    public BuyCoinsMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public BuyCoinsMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public BuyCoinsMenuItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(context);
    }

    private void init(Context context) {
        // Inflating with this view as the parent attaches the layout to it and returns this view,
        // so lookups through container search the whole item.
        View container = inflate(context, R.layout.buy_coins_menu_item, this);

        mCoinsItemContainer = container.findViewById(R.id.buy_coins_menu_item_coins_container);
        mEarnCoinsContainer = container.findViewById(R.id.buy_coins_earned_coins_container);
        mPromoCodeContainer = container.findViewById(R.id.buy_coins_menu_item_enter_promo_code);
        mBestLabel = (TextView)container.findViewById(R.id.buy_coins_menu_item_best);

        mInappPriceText = (TextView)container.findViewById(R.id.buy_coins_menu_item_price_text);
        mInappTitleText = (TextView)container.findViewById(R.id.buy_coins_menu_item_quantity_text);

    }

    public void setType(int type, boolean isHighlighted, boolean showLabel) {

        mBestLabel.setVisibility((showLabel ? VISIBLE : GONE));

        // Every TextView in the tree is recoloured here, including mBestLabel. The label gets its
        // own colour in the lines below, so this call must come first or the label would keep the
        // generic text colour.
        checkAllChildren(BuyCoinsMenuItem.this, isHighlighted);

        if(isHighlighted){
            mCoinsItemContainer.setBackgroundResource(R.drawable.button_orange_clickable_background);
            mEarnCoinsContainer.setBackgroundResource(R.drawable.button_orange_clickable_background);
            mPromoCodeContainer.setBackgroundResource(R.drawable.button_orange_clickable_background);

            mBestLabel.setTextColor(getResources().getColor(R.color.ldp_dp24_color_main));
            mBestLabel.setBackgroundResource(R.drawable.rounded_rectangle_button_grey);
        }else{
            mCoinsItemContainer.setBackgroundResource(R.drawable.button_clickable_background_underlay);
            mEarnCoinsContainer.setBackgroundResource(R.drawable.button_clickable_background_underlay);
            mPromoCodeContainer.setBackgroundResource(R.drawable.button_clickable_background_underlay);

            mBestLabel.setTextColor(getResources().getColor(R.color.ldp_font_color_primary_black));
            mBestLabel.setBackgroundResource(R.drawable.rounded_rectangle_button_orange);
        }

        // Horizontal padding is set again after setBackgroundResource, which can replace the
        // view's padding with the new drawable's padding. Vertical padding is set to 0.
        mBestLabel.setPadding(getResources().getDimensionPixelSize(R.dimen.space), 0, getResources().getDimensionPixelSize(R.dimen.space), 0);

        // All three faces are hidden first, so changing an item from one type to another never
        // leaves two of them visible.
        mCoinsItemContainer.setVisibility(GONE);
        mEarnCoinsContainer.setVisibility(GONE);
        mPromoCodeContainer.setVisibility(GONE);

        switch (type){
            case TYPE_COINS_ITEM:
                mCoinsItemContainer.setVisibility(VISIBLE);
                break;

            case TYPE_EARN_COINS:
                mEarnCoinsContainer.setVisibility(VISIBLE);
                break;

            case TYPE_ENTER_PROMOCODE:
                mPromoCodeContainer.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Walks the tree depth first. A ViewGroup only passes the call on to its children. A leaf
     * TextView gets black text when highlighted and the primary font colour otherwise, and any
     * other leaf view is left unchanged.
     */
    private void checkAllChildren(View rootView, boolean isHighlighted) {

        if(rootView instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup)rootView;

            for(int i = 0; i < group.getChildCount(); i++){
                View view = group.getChildAt(i);
                checkAllChildren(view, isHighlighted);
            }
        }else {

            if (rootView instanceof TextView) {
                TextView text = (TextView) rootView;
                if (isHighlighted) {
                    text.setTextColor(getResources().getColor(R.color.ldp_font_color_primary_black));
                } else {
                    text.setTextColor(getResources().getColor(R.color.ldp_font_color_primary));
                }
            }
        }
    }

    /**
     * Only the coins face shows these texts, but they can be set whatever the current type is.
     */
    public void setInappText(String title, String price) {

        mInappTitleText.setText(title);
        mInappPriceText.setText(price);
    }
}
