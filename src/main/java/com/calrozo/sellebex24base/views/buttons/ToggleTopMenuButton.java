/*
 * An image button that flips a selected flag on each click and shows a highlighted or a normal
 * background to match. The flag can start from an XML attribute, and each later change goes
 * through setIsSelected, which stores the value and then redraws the background.
 */
package com.calrozo.sellebex24base.views.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import androidx.appcompat.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;

import com.calrozo.sellebex24base.R;

public class ToggleTopMenuButton extends AppCompatImageButton implements View.OnClickListener {

    /**
     * Set from XML during inflation or by setIsSelected, and read by changeState to pick the
     * background.
     */
    private boolean mIsSelected = false;

    public ToggleTopMenuButton(Context context) {
        super(context);
        init();
    }

    public ToggleTopMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToggleTopMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init() {
        this.setOnClickListener(this);
    }

    private void init(Context context, AttributeSet attrs) {
        init();

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ToggleTopSubmenuButton, 0, 0);
        try {
            // Only the flag is stored here; the background stays as inflated until setIsSelected
            // runs through a click or a call.
            mIsSelected = a.getBoolean(R.styleable.ToggleTopMenuButton_isSelected, false);
        } finally {
            a.recycle();
        }
    }

    public boolean getIsSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
        changeState();
    }

    @Override
    public void onClick(View v) {
        // Routing through setIsSelected makes a click also redraw the background: false becomes
        // true and shows the highlight drawable.
        setIsSelected(!mIsSelected);
    }

    private void changeState() {

        // Normal background is the default, replaced only when the flag is true.
        int resourceBg = R.drawable.button_top_menu;
        if(mIsSelected)
            resourceBg = R.drawable.button_top_menu_bg_highlight;

        this.setBackgroundResource(resourceBg);
    }

}
