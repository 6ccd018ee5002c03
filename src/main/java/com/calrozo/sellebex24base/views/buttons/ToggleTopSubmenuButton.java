/*
 * AppCompat button that flips a selected flag on each click and redraws itself with a normal or
 * highlighted background and text color, reapplying the cached typeface each time. The initial
 * flag can come from an XML boolean attribute.
 */
package com.calrozo.sellebex24base.views.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.systemUtils.CachedTypeface;

public class ToggleTopSubmenuButton extends AppCompatButton implements View.OnClickListener {

    private boolean mIsSelected = false;

    public ToggleTopSubmenuButton(Context context) {
        super(context);
        init();
    }

    public ToggleTopSubmenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToggleTopSubmenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(){

        setOnClickListener(this);
    }

    private void init(Context context, AttributeSet attrs){

        init();
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ToggleTopSubmenuButton,
                0, 0);

        try {
            // The flag read from XML is only stored. Background and text color follow it after the
            // next click or setIsSelected call, because changeState is not run here.
            mIsSelected = a.getBoolean(R.styleable.ToggleTopMenuButton_isSelected, false);
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading throws.
            a.recycle();
        }
    }

    public boolean getIsSelected(){
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected){
        mIsSelected = isSelected;
        changeState();
    }

    @Override
    public void onClick(View v){

        // Same effect as setIsSelected(!mIsSelected).
        mIsSelected = !mIsSelected;
        changeState();
    }

    private void changeState() {

        int backgoundResId = R.drawable.button_top_submenu_bg_normal;
        int textColorResId = R.color.button_text_normal;

        if (mIsSelected) {
            backgoundResId = R.drawable.button_top_submenu_bg_highlight;
            textColorResId = R.color.button_text_highlight;
        }

        setBackgroundResource(backgoundResId);
        // The typeface is set again on every state change, not only once at construction.
        setTypeface(CachedTypeface.GetCachedTypeface(getContext()));
        setTextColor(getResources().getColor(textColorResId));

    }
}
