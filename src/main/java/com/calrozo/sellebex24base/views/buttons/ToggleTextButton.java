/*
 * Text toggle button built from an inflated layout holding a clickable frame, a text view and a
 * selection-stroke view. A tap or simulateClick first unchecks the group's other buttons, then
 * flips or forces the checked state through check and unCheck. Those two methods draw the state
 * for the chosen style and can fire the check or uncheck listener. setButtonStyle stores the style
 * and redraws the current state without notifying.
 */
package com.calrozo.sellebex24base.views.buttons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class ToggleTextButton extends AbstractToggleButton implements View.OnClickListener{


    /**
     * Style codes read by check and unCheck; for any other value the views are left untouched and
     * only the checked flag changes.
     */
    public static final int STYLE_PLAIN_GREY = 0;
    public static final int STYLE_SELECTABLE = 1;
    public static final int STYLE_SELECTABLE_NO_STROKE = 2;

    private TextView        mTextView;
    private FrameLayout     mClickableContainer;
    private View            mSelectionStroke;
    private boolean         mIsChecked = false;
    /**
     * When false, a click can only check: a button that is already checked stays checked and fires
     * its check listener again.
     */
    private boolean         mIsUncheckable = true;
    private int             mButtonStyle = STYLE_PLAIN_GREY;

    private OnClickListener mOnCheckListener = null;
    private OnClickListener mOnUnCheckListener = null;

    public ToggleTextButton(Context context) {
        super(context);
        initLayout();
    }

    public ToggleTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public ToggleTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    public ToggleTextButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout();
    }

    /**
     * Inflates into this view, so the three child views exist from construction on; the setters
     * and the state methods rely on these references being non-null.
     */
    private void initLayout(){

        View layoutContainer = inflate(getContext(), R.layout.toggle_text_button, this);

        mTextView = ((TextView) layoutContainer.findViewById(R.id.toggle_text_button_text_view));
        mClickableContainer = ((FrameLayout) layoutContainer.findViewById(R.id.toggle_text_button_clickable_container));
        mSelectionStroke = layoutContainer.findViewById(R.id.toggle_text_button_selection_stroke);

        mClickableContainer.setOnClickListener(this);
    }

    /**
     * TextView.setTextSize(float) reads its argument as scaled pixels, so the pixel size is first
     * passed through MiscUtils.convertPixelsToDp.
     */
    public void setButtonTextSize(int sizeInPixels){
        mTextView.setTextSize(MiscUtils.convertPixelsToDp(sizeInPixels, getContext()));
    }

    /**
     * Margins and gravity are reset to centered, then the current state is redrawn in the new
     * style with notifyListener false, so a style change never fires a listener.
     */
    public void setButtonStyle(int buttonStyle_differentValues){

        mButtonStyle = buttonStyle_differentValues;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mTextView.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.gravity = Gravity.CENTER;
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setLayoutParams(layoutParams);
        mTextView.requestLayout();

        if(mIsChecked){
            check(false);
        }else{
            unCheck(false);
        }
    }

    public void onClick(View v){

        handleClick(v, true);
    }

    /**
     * Runs the same path as a tap on the container, with listener notification chosen by the
     * caller.
     */
    public void simulateClick(boolean notifyListener){
        handleClick(ToggleTextButton.this, notifyListener);
    }

    private void handleClick(View clickedView, boolean notifyListener){

        // Peers are unchecked before this button's flag is read. If this button is in its own
        // group list, it is reset to unchecked first, so the toggle below always ends checked.
        unCheckOtherButtons();

        if(mIsUncheckable){

            // Toggle case: an unchecked button becomes checked and fires the check listener, and a
            // checked one becomes unchecked and fires the uncheck listener.
            mIsChecked = !mIsChecked;

            if (mIsChecked) {
                check(notifyListener);
            } else {
                unCheck(notifyListener);
            }
        }else{
            mIsChecked = true;
            check(notifyListener);
        }
    }

    public void check(boolean notifyListener){

        switch (mButtonStyle){

            case STYLE_PLAIN_GREY:
                mClickableContainer.setSelected(true);
                break;
            case STYLE_SELECTABLE:
                mSelectionStroke.setVisibility(View.VISIBLE);
                break;
            // In this style the stroke stays hidden whether the button is checked or unchecked.
            case STYLE_SELECTABLE_NO_STROKE:
                mSelectionStroke.setVisibility(View.INVISIBLE);
                break;
        }

        mIsChecked = true;
        if(mOnCheckListener != null && notifyListener){
            mOnCheckListener.onClick(ToggleTextButton.this);
        }
    }

    public void unCheck(boolean notifyListener){

        switch (mButtonStyle){

            case STYLE_PLAIN_GREY:
                mClickableContainer.setSelected(false);
                break;
            case STYLE_SELECTABLE:
                mSelectionStroke.setVisibility(View.INVISIBLE);
                break;
            case STYLE_SELECTABLE_NO_STROKE:
                mSelectionStroke.setVisibility(View.INVISIBLE);
                break;
        }


        mIsChecked = false;
        if(mOnUnCheckListener != null && notifyListener){
            mOnUnCheckListener.onClick(ToggleTextButton.this);
        }
    }

    public void setText(String text){
        mTextView.setText(text);
    }

    public void setUncheckable(boolean uncheckable){
        mIsUncheckable = uncheckable;
    }

    public void setContainerBackground(int resId){
        mClickableContainer.setBackgroundResource(resId);
    }

    public void setContainerBackground(Drawable drawable){
        mClickableContainer.setBackgroundDrawable(drawable);
    }

    public void setSelectionStroke(Drawable drawable){
        mSelectionStroke.setBackgroundDrawable(drawable);
    }

    public void setOnCheckClickListener(OnClickListener listener){
        mOnCheckListener = listener;
    }

    public void setOnUnCheckClickListener(OnClickListener listener){
        mOnUnCheckListener = listener;
    }

    public boolean isChecked(){
        return mIsChecked;
    }
    public void setDisabled(boolean b){
    }
}
