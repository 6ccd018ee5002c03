/*
 * Shows a pattern of 16 points tagged "point1" to "point16" and 4 tabs tagged "tab1" to "tab4",
 * inflated from a layout resource and looked up by tag. The layout methods size their margins from
 * the frame size and give each tab its own rounded GradientDrawable; the tab methods then recolour
 * these by casting the background. updatePointsWithPattern stores a boolean array that drives
 * point states, and highlightCurrentPoint moves a highlight one point at a time, wrapping from 0
 * back to 15.
 */
package com.calrozo.sellebex24base.views.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.views.buttons.PatternViewPoint;

public class PatternView extends LinearLayout {

    /**
     * Read in a field initializer, which runs after the superclass constructor, so resources are
     * available; mColorNormal also marks inactive tabs.
     */
    private int mColorNormal = getResources().getColor(R.color.ldp_white_alpha1);
    private int mColorActive = getResources().getColor(R.color.ldp_white_alpha2);

    // Set once the points are laid out; highlighting waits for it.
    volatile boolean mPatternLayoutDone = false;
    /**
     * Holds one value per point; the caller's array is stored as given, not copied.
     */
    boolean[] mPattern = null;

    public PatternView(Context context) {
        super(context);
        init(null, 0);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PatternView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.pattern_view, this);
    }

    /**
     * Each point gets equal margins of 1.5% of the frame height, for example 12 px for a height of
     * 800; missing tags are skipped, and highlighting is only enabled once this has run.
     */
    public void layoutPatternPointViews(int frameWidth, int frameHeight) {
        // default pattern point padding
        int paddingPoint = paddingPoint(frameWidth, frameHeight);

        for (int i = 0; i < 16; i++) {
            View viewPoint = findViewWithTag("point" + (i + 1));
            if (viewPoint != null) {
                LinearLayout.LayoutParams viewPointParams = ((LayoutParams) viewPoint.getLayoutParams());
                viewPointParams.setMargins(paddingPoint, paddingPoint, paddingPoint, paddingPoint);
                viewPoint.setLayoutParams(viewPointParams);
            }
        }

        mPatternLayoutDone = true;
    }

    /**
     * With a point margin of 12, fullscreen tabs get a top margin of 36 and a bottom margin of 54,
     * while other tabs get 72 and 18. Each tab gets a new drawable, so recolouring one tab leaves
     * the others unchanged.
     */
    public void layoutPatternTabViews(int frameWidth, int frameHeight, boolean isFullscreen) {
        // default pattern point padding
        int paddingPoint = paddingPoint(frameWidth, frameHeight);

        int paddingTabTop;
        int paddingTabBottom;
        if (isFullscreen) {
            paddingTabTop = paddingPoint * 3;
            paddingTabBottom = (int) (paddingPoint * 4.5);
        } else {
            paddingTabTop = paddingPoint * 6;
            paddingTabBottom = (int) (paddingPoint * 1.5);
        }

        for (int i = 0; i < 4; i++) {
            View viewTab = findViewWithTag("tab" + (i + 1));
            if (viewTab != null) {
                LinearLayout.LayoutParams viewTabParams = ((LayoutParams) viewTab.getLayoutParams());
                viewTabParams.setMargins(paddingPoint, paddingTabTop, paddingPoint, paddingTabBottom);
                viewTab.setLayoutParams(viewTabParams);

                GradientDrawable shapeTab = baseShape(frameWidth);
                // setBackground only exists from Jelly Bean, so earlier versions use
                // setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    viewTab.setBackgroundDrawable(shapeTab);
                } else {
                    viewTab.setBackground(shapeTab);
                }
            }
        }
    }

    /**
     * tabIndex is zero-based from 0 to 3. Every tab is reset to the normal colour first, so only
     * one tab is shown active.
     */
    public void setActiveTabAtIndex(int tabIndex) {

        int tabNumber = tabIndex + 1;
        resetAllTabs();

        View viewTab = findViewWithTag("tab" + tabNumber);
        GradientDrawable shapeTab = ((GradientDrawable) viewTab.getBackground());
        if (shapeTab != null)
            shapeTab.setColor(mColorActive);
    }

    /**
     * The array must have at least 16 entries, because exactly the first 16 are read.
     */
    public void updatePointsWithPattern(boolean[] pattern) {

        mPattern = pattern;

        for (int i = 0; i < 16; i++) {
            setPointStateAtIndex(pattern[i], i);
        }
    }

    public void setPointStateAtIndex(boolean value, int index) {

        PatternViewPoint viewPoint = (PatternViewPoint) findViewWithTag("point" + (index + 1));
        viewPoint.setIsActive(value);
    }

    private void resetAllTabs() {
        // reset active
        for (int i = 0; i < 4; i++) {
            View viewTab = findViewWithTag("tab" + (i + 1));
            GradientDrawable shapeTab = ((GradientDrawable) viewTab.getBackground());
            if (shapeTab != null) {
                shapeTab.setColor(mColorNormal);
            }
        }
    }

    private GradientDrawable baseShape(int frameWidth) {

        GradientDrawable shapePoint = new GradientDrawable();
        shapePoint.setCornerRadius(radiusCorner(frameWidth));
        shapePoint.setColor(mColorNormal);
        return shapePoint;
    }

    private int paddingPoint(int frameWidth, int frameHeight) {
        return (int) (frameHeight * 0.015f);
    }

    /**
     * Corner radius is 1% of the frame width, truncated; for example 12 px for a width of 1200.
     */
    private int radiusCorner(int frameWidth) {
        return (int) (frameWidth * 0.01f);
    }

    public void setPointHighlightAtIndex(boolean value, int index) {
        PatternViewPoint viewPoint = (PatternViewPoint) findViewWithTag("point" + (index + 1));

        // only highlight when the point exists and a pattern is set
        if (viewPoint != null && mPattern != null) {
            viewPoint.setIsHighlighted(value);
        }
    }

    // Highlights the current point and clears the previous one;
    // returns the pattern value at the current point
    public boolean highlightCurrentPoint(int currentPoint) {
        boolean value = false;
        if(mPatternLayoutDone){
            setPointHighlightAtIndex(true, currentPoint);
            int lastPoint;
            // Wraps around so that clearing the previous point also works when the highlight moves
            // from the last point back to the first.
            if(currentPoint == 0){
                lastPoint = 15;
            }else{
                lastPoint = currentPoint-1;
            }
            setPointHighlightAtIndex(false, lastPoint);

            if (mPattern != null) {
                value = mPattern[currentPoint];
            }
        }

        return value;
    }

}
