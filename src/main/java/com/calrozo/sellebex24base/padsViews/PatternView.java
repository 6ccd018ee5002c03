/*
 * Draws four pattern tabs above sixteen step points, collected by tag from the pattern_view layout
 * when constructed. The editor sizes them through layoutPatternPointViews and
 * layoutPatternTabViews, then colors the active tab and pushes step states. highlightCurrentPoint
 * moves the playback outline onto a step, clears it from the step before, and reports whether that
 * step is on; it does nothing until the point layout has run.
 */
package com.calrozo.sellebex24base.padsViews;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.calrozo.sellebex24base.R;

public class PatternView extends LinearLayout{

    private int mColorNormal = getResources().getColor(R.color.ldp_white_alpha1);
    private int mColorActive = getResources().getColor(R.color.ldp_white_alpha2);

    /**
     * Set by layoutPatternPointViews; until then highlightCurrentPoint returns false without
     * touching any point.
     */
    volatile boolean mPatternLayoutDone = false;
    /**
     * Holds the last array passed to updatePointsWithPattern by reference, and is read by
     * highlightCurrentPoint.
     */
    boolean [] mPattern = null;

    View [] mTabs = new View[4];
    View [] mPoints = new View[16];

    public PatternView(Context context) {
        super(context);
        init(null, 0);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PatternView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Tags "tab1".."tab4" and "point1".."point16" fill indices 0..3 and 0..15; a missing tag
     * leaves a null slot.
     */
    private void init(AttributeSet attrs, int defStyle) {

        inflate(getContext(), R.layout.pattern_view, this);

        //collect tabs
        for(int i = 0; i < 4; i++){
            mTabs[i] = findViewWithTag("tab"+(i+1));
        }

        //collect points
        for(int i = 0; i < 16; i++){
            mPoints[i] = findViewWithTag("point"+(i+1));
        }

    }

    //---------------------
    // External methods
    //---------------------
    public void layoutPatternPointViews(int width, int height){
        // Each point gets an even margin of 1.5% of the height; a height of 1296 gives 19 px.
        int padding = paddingPoint(width,height);
        for(int i = 0; i < 16; i++){
            View point = mPoints[i];
            if (point != null){
                LayoutParams params = (LayoutParams) point.getLayoutParams();
                params.setMargins(padding, padding, padding, padding);
                point.setLayoutParams(params);
            }
        }
        mPatternLayoutDone = true;
    }


    public void layoutPatternTabViews(int width, int height, boolean isPatternFullScreen){
        int padding = paddingPoint(width,height);
        int paddingTop;
        int paddingBottom;
        // Full screen puts 3 paddings above the tabs and 4.5 below, otherwise 6 and 1.5; with
        // padding 19 that is 57 and 85 in full screen.
        if (isPatternFullScreen){
            paddingTop = 3*padding;
            paddingBottom = (int)(4.5 * padding);
        } else {
            paddingTop = 6 * padding;
            paddingBottom = (int)(1.5 * padding);
        }
        for(int i = 0; i < 4; i++){
            View tab = mTabs[i];
            if (tab != null) {
                LayoutParams params = (LayoutParams) tab.getLayoutParams();
                params.setMargins(padding, paddingTop, padding, paddingBottom);                    tab.setLayoutParams(params);
                // Each tab gets a new drawable in the normal color, so an active-tab color set
                // earlier is lost until setActiveTabAtIndex is called again.
                GradientDrawable shape = baseShape(width);
                if(Build.VERSION.SDK_INT < 16)
                    tab.setBackgroundDrawable(shape);
                else
                    tab.setBackground(shape);
            }
        }

    }

    /**
     * Index 0..3; every tab is reset to the normal color before the chosen one is set to the
     * active color, so exactly one shows as active.
     */
    public void setActiveTabAtIndex(int index){
        resetAllTabs();
        GradientDrawable shape =
                (GradientDrawable)mTabs[index].getBackground();
        if (shape != null)
            shape.setColor(mColorActive);
    }

    public void updatePointsWithPattern(boolean [] pattern){
        mPattern = pattern;
        for(int i = 0; i < 16; i++){
            // The array must hold at least sixteen entries.
            setPointStateAtIndex(pattern[i], i);
        }
    }

    public void setPointStateAtIndex(boolean isActive, int index){
        PatternViewPoint point = ((PatternViewPoint) (mPoints[index]));
        point.setIsActive(isActive);
    }


    private void resetAllTabs(){
        for(int i = 0; i < 4; i++){
            GradientDrawable shape =
                    (GradientDrawable)mTabs[i].getBackground();
            if (shape != null)
                shape.setColor(mColorNormal);
        }
    }

    private GradientDrawable baseShape(int coordSize) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(radiusCorner(coordSize));
        shape.setColor(mColorNormal);
        return shape;
    }

    //------------------------------
    // Highlight control
    //-----------------------------
    public void setPointHighlightAtIndex(boolean isHighlighted, int index){
        PatternViewPoint point = ((PatternViewPoint) (mPoints[index]));
        if((point != null) && (mPattern != null)) {
            point.setIsHighlighted(isHighlighted);
        }
    }

    /**
     * Wraps the cleared step backwards, so step 0 clears step 15; returns false before layout or
     * when no pattern has been set.
     */
    public boolean highlightCurrentPoint(int currentPoint){
        if (!mPatternLayoutDone)
            return false;

        setPointHighlightAtIndex(true,currentPoint);
        setPointHighlightAtIndex(false,currentPoint == 0 ? 15 : currentPoint-1);

        if(mPattern == null)
            return false;

        return mPattern[currentPoint];
    }

    //-----------------------------
    // Coordinates calculation
    // ----------------------------
    private int paddingPoint(int width, int height){
        // Both the point margin and the tab margins derive from this value, 1.5% of the height.
        return (int) (height * 0.015f);
    }

    /**
     * Corner radius is 1% of the given size; a width of 1080 gives 10 px.
     */
    private int radiusCorner(int coord){
        return (int) (coord * 0.01f);
    }

}
