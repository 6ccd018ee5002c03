/*
 * Compound view showing a circular knob with a value label and a footer. Vertical drags on its
 * root move a position in 0..1, which setValue maps to and from a configurable range. setValue
 * clamps the ranged value, derives the position and arc angle, formats the label and notifies the
 * listener, and both drags and programmatic changes go through it. Volume mode fixes the range to
 * 0..200 and shows the value as a signed percentage offset from 100.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.androidViews.KnobControlCircleView;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ViewUtils;

import java.text.DecimalFormat;

public class KnobControlView extends LinearLayout {

    /**
     * Each dp of vertical drag moves the position by 0.01, so a 100 dp drag spans the whole range.
     */
    private static final float KNOB_SENSITIVITY_PART_PER_DP = 0.01f;

    private static final int DEFAULT_STROKE_WIDTH_DP = 4;
    private static final int DEFAULT_BACKGROUND_STROKE_WIDTH_DP = 2;

    /**
     * Opaque ARGB background ring colour used by setStyle(int, int).
     */
    private static final int DEFAULT_BACKGROUND_COLOR = 0xFF616161;

    FrameLayout mContainer;
    TextView mValueText;
    TextView mFooterText;
    KnobControlCircleView mCircleView;

    View mRoot;

    int mDefaultStrokeWidth;
    int mDefaultBackgroundStrokeWidth;

    OnValueChangedListener mOnValueChangedListener;

    /**
     * mValue is the position in 0..1; mRangedValue is the same value expressed in
     * mValueRangeFrom..mValueRangeTo.
     */
    float mValue = 0f;
    float mRangedValue = 0f;
    float mValueRangeFrom = 0f;
    float mValueRangeTo = 1f;
    int mDecimalDigits = 2;

    boolean mIsVolumeMode = false;

    public KnobControlView(Context context) {
        super(context);
        init(context);
    }

    public KnobControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KnobControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public KnobControlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context){
        inflate(context, R.layout.knob_control_view, this);
        mContainer = (FrameLayout)findViewById(R.id.knob_control_container);
        mFooterText = (TextView)findViewById(R.id.knob_control_footer);
        mValueText = (TextView)findViewById(R.id.knob_control_value);
        mCircleView = (KnobControlCircleView)findViewById(R.id.knob_control_circle_view);

        mDefaultStrokeWidth = (int)MiscUtils.dpToPx(context, DEFAULT_STROKE_WIDTH_DP);
        mDefaultBackgroundStrokeWidth = (int)MiscUtils.dpToPx(context, DEFAULT_BACKGROUND_STROKE_WIDTH_DP);

        mRoot = findViewById(R.id.knob_control_root);
        mRoot.setOnTouchListener(new OnTouchListener() {
            float startY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    // Keeps an enclosing scroll view from taking the drag while the knob is held;
                    // released on up or cancel.
                    ViewUtils.blockParentScrollView(v);

                    startY = event.getRawY();
                } else if(event.getAction() == MotionEvent.ACTION_MOVE){

                    float deltaDp = MiscUtils.convertPixelsToDp(
                            event.getRawY() - startY,
                            getContext());

                    // Dragging up gives a negative delta and raises the value; for example 30 dp
                    // upward adds 0.3 before clamping to 0..1.
                    mValue -= (deltaDp * KNOB_SENSITIVITY_PART_PER_DP);
                    if(mValue < 0f){
                        mValue = 0f;
                    }

                    if(mValue > 1f){
                        mValue = 1f;
                    }

                    // Maps the position back into the range, e.g. 0.5 in 0..200 gives
                    // setValue(100).
                    setValue(mValue*(mValueRangeTo - mValueRangeFrom) + mValueRangeFrom);

                    // Resets the baseline so each move applies only the distance since the
                    // previous event.
                    startY = event.getRawY();

                } else if(event.getAction() == MotionEvent.ACTION_CANCEL ||
                        event.getAction() == MotionEvent.ACTION_UP){
                    startY = 0;
                    ViewUtils.unblockParentScrollView(v);
                }

                // Every event is consumed so the drag is never passed on.
                return true;
            }
        });

        // Placeholder until setFooterText or setText is called.
        mFooterText.setText("NOT SET");
    }


    public void setStyle(int strokeColor, int backgroundStrokeColor,
                         float strokeWidth, float backgroundStrokeWidth,
                         float textSize) {

        mCircleView.setStyle(strokeColor, backgroundStrokeColor, strokeWidth, backgroundStrokeWidth,
                textSize);

    }

    public void setStyle(int strokeColor, int backgroundStrokeColor,
                         float strokeWidth, float backgroundStrokeWidth) {

        mCircleView.setStyle(strokeColor, backgroundStrokeColor, strokeWidth, backgroundStrokeWidth);

    }

    /**
     * Uses the default background colour and the dp stroke widths computed in init; the digit
     * count affects labels from the next setValue on.
     */
    public void setStyle(int strokeColor, int decimalDigits){
        mCircleView.setStyle(strokeColor, DEFAULT_BACKGROUND_COLOR, mDefaultStrokeWidth,
                mDefaultBackgroundStrokeWidth);

        mDecimalDigits = decimalDigits;
    }

    /**
     * Centres the knob at half a turn with setValue(100), which also notifies a listener if one is
     * already set.
     */
    public void setVolumeMode(){
        mIsVolumeMode = true;
        mValueRangeFrom = 0;
        mValueRangeTo = 200;
        mDecimalDigits = 0;

        setValue(100);
    }

    /**
     * Example with range 0..10: setValue(12) clamps to 10, giving position 1 and a 360 degree arc;
     * setValue(2.5) gives position 0.25 and 90 degrees.
     */
    public void setValue(float value){

        mRangedValue = value;

        if(mRangedValue > mValueRangeTo){
            mRangedValue = mValueRangeTo;
        }

        if(mRangedValue < mValueRangeFrom){
            mRangedValue = mValueRangeFrom;
        }

        mValue = ((mRangedValue - mValueRangeFrom)/(mValueRangeTo-mValueRangeFrom));

        float angle = mValue*360.0f;
        // A zero position still gets a 0.1 degree arc.
        if(angle < 0.1f){
            angle = 0.1f;
        }

        mCircleView.setAngle(angle);

        if(! mIsVolumeMode) {
            // Default-locale format with a fixed digit count, so with 2 digits 0.5 shows as 0.50
            // using the locale's separator.
            DecimalFormat df = new DecimalFormat();

            df.setMaximumFractionDigits(mDecimalDigits);
            df.setMinimumFractionDigits(mDecimalDigits);

            mValueText.setText(df.format(mRangedValue));
        } else {
            // Truncates before labelling and notifying, e.g. 137.8 becomes 137 and shows "+37 %";
            // 75 shows "-25 %".
            mRangedValue = (int)mRangedValue;
            if(mRangedValue < 100){
                int minusValue = (int)(100 -  mRangedValue);
                mValueText.setText("-"+ minusValue +" %");
            } else if(mRangedValue > 100){
                int plusValue =(int)(mRangedValue -  100);
                mValueText.setText("+"+plusValue+" %");
            } else {
                mValueText.setText("0 %");
            }

        }

        if(mOnValueChangedListener != null){
            mOnValueChangedListener.onValueChanged(mRangedValue);
        }
    }

    public float getValue(){
        return mRangedValue;
    }

    public void setFooterText(String text){
        mFooterText.setText(text);
    }

    /**
     * Only stores the bounds; the knob is not redrawn until the next setValue, and mValue keeps
     * its fraction, so the next drag maps into the new range.
     */
    public void setValueRange(float valueFrom, float valueTo){
        mValueRangeFrom = valueFrom;
        mValueRangeTo = valueTo;
    }

    /**
     * Same effect as setFooterText.
     */
    public void setText(String text){
        mFooterText.setText(text);
    }

    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener){
        mOnValueChangedListener = onValueChangedListener;
    }

    public interface OnValueChangedListener{
        void onValueChanged(float value);
    }
}
