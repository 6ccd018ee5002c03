/*
 * Copies a Rect into existing layout params, mutating and returning the same object: left and top
 * become margins, with the top optionally shifted, and width and height become the rect's size.
 */
package com.calrozo.myutillibrary.otherUtils;

import android.graphics.Rect;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class LayoutHelper {
    //Set position and size of parameters according to rect and addTopMargin
	public static FrameLayout.LayoutParams getFrameLayoutParamsBasedOnRect (FrameLayout.LayoutParams params, Rect rect, int addTopMargin) {
        params.setMargins(rect.left, rect.top + addTopMargin, 0, 0);
        params.width = rect.width();
        params.height = rect.height();
        return params;
	}
	
	/**
	 * Same as the FrameLayout variant but with no top offset; the right and bottom margins are
	 * reset to 0.
	 */
	public static LinearLayout.LayoutParams getLinearLayoutParamsBasedOnRect (LinearLayout.LayoutParams params, Rect rect) {
        params.setMargins(rect.left, rect.top, 0, 0);
        params.width = rect.width();
        params.height = rect.height();
        return params;
    }
}
