/*
 * Abstract FrameLayout base that adds a single requirement, getScene, so PadsSlidingTouchView can
 * skip pads outside the current scene without knowing the concrete pad type; the constructors only
 * pass through to FrameLayout.
 */
package com.calrozo.sellebex24base.padsViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class PadButtonBase extends FrameLayout {

    public PadButtonBase(Context context) {
        super(context);
    }

    public PadButtonBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PadButtonBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PadButtonBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract int getScene();
}
