/*
 * A LinearLayout fixed to horizontal orientation, with no behaviour of its own beyond that.
 */
package com.calrozo.sellebex24base.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Horizontal bar over a preset list that holds the list-type choices; CustomPresetsAdapter places
 * it as the list's header row (it uses no other member of it).
 */
public class PresetTypeSelector extends LinearLayout {

    public PresetTypeSelector(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public PresetTypeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Setting the orientation after super replaces any orientation given in the XML
        // attributes, so the bar is always horizontal.
        setOrientation(HORIZONTAL);
    }
}
