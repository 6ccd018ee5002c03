/*
 * Frame layout that flips its own selected flag on each click and swaps between a normal and a
 * highlighted background drawable to match. The background is only set through setIsSelected or a
 * click, so a new instance keeps the background from its XML or style until then.
 */
package com.calrozo.sellebex24base.views.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.calrozo.sellebex24base.R;

public class ToggleTopMenuButtonLayout extends FrameLayout implements View.OnClickListener{

    private boolean mIsSelected = false;

    public ToggleTopMenuButtonLayout(Context context) {
        super(context);
        init();
    }

    public ToggleTopMenuButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToggleTopMenuButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(){

        setOnClickListener(this);
    }

    /**
     * The attributes are not read; this path does the same as the no-argument init.
     */
    private void init(Context context, AttributeSet attrs){

        init();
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

        setIsSelected(!mIsSelected);
    }

    private void changeState() {

        int backgoundResId = R.drawable.button_top_menu;
        if (mIsSelected) {
            backgoundResId = R.drawable.button_top_menu_bg_highlight;
        }

        setBackgroundResource(backgoundResId);

    }
}
