/*
 * Supplies color filters for light-show pads. The constructor builds one LightingColorFilter per
 * palette color, multiplying by that color and adding nothing, and initAnimation picks a mode at
 * random. Single-color mode returns the same randomly chosen filter on every call, while the two
 * multi-color modes cycle through their palette in order. Calling initAnimation again re-rolls the
 * mode and restarts the cycle.
 */
package com.calrozo.sellebex24base.lightShow;

import android.graphics.LightingColorFilter;

public class LightShowPaletteProvider {

    private static final int TYPE_SINGLE_COLOR = 1;
    private static final int TYPE_MULTI_COLOR_1 = 2;
    private static final int TYPE_MULTI_COLOR_2 = 3;

    private int type;
    /**
     * Next index for the multi-color cycle; shared by both multi-color palettes and reset by
     * initAnimation.
     */
    private int count = 0;
    private int mSingleColorPaletteColor = 0;
    private LightingColorFilter[] mFiltersMultiColorPaletteOne = new LightingColorFilter[LightShowColorPalettes.multiColorPaletteOne.length];
    private LightingColorFilter[] mFiltersMultiColorPaletteTwo = new LightingColorFilter[LightShowColorPalettes.multiColorPaletteTwo.length];
    private LightingColorFilter[] mFiltersSingleColorPalette = new LightingColorFilter[LightShowColorPalettes.singleColorPalette.length];
    private boolean mAllowMulticolor;

    public LightShowPaletteProvider(boolean isLocked, boolean allowMulticolor) {


        for (int i=0;i<LightShowColorPalettes.singleColorPalette.length;i++) {
            mFiltersSingleColorPalette[i] = new LightingColorFilter(LightShowColorPalettes.singleColorPalette[i], 0);
        }

        for (int i=0;i<LightShowColorPalettes.multiColorPaletteOne.length;i++) {
            mFiltersMultiColorPaletteOne[i] = new LightingColorFilter(LightShowColorPalettes.multiColorPaletteOne[i], 0);
        }

        for (int i=0;i<LightShowColorPalettes.multiColorPaletteTwo.length;i++) {
            mFiltersMultiColorPaletteTwo[i] = new LightingColorFilter(LightShowColorPalettes.multiColorPaletteTwo[i], 0);
        }

        mAllowMulticolor = allowMulticolor;

        initAnimation(isLocked);
    }

    public void initAnimation(boolean isLocked) {

        count = 0;

        // rand is 0..99: 51..99 picks single color, 26..50 multi-color one, and 0..25 multi-color
        // two; isLocked, or multi-color not being allowed, always picks single color.
        int rand = (int)(Math.random() * 100);
        if (rand > 50 || isLocked || !mAllowMulticolor) {
            type = TYPE_SINGLE_COLOR;
            // Math.random() is below 1, so the index is 0..21 for the 22-entry table.
            mSingleColorPaletteColor = (int)(Math.random() * (float)mFiltersSingleColorPalette.length);
        } else if (rand > 25) {
            type = TYPE_MULTI_COLOR_1;
        } else {
            type = TYPE_MULTI_COLOR_2;
        }
    }

    public LightingColorFilter getNextColorFilter() {
        switch (type) {
            case TYPE_SINGLE_COLOR:
                return mFiltersSingleColorPalette[mSingleColorPaletteColor];
            case TYPE_MULTI_COLOR_1:
                return getColorFromMulticolorPalette(mFiltersMultiColorPaletteOne);
            case TYPE_MULTI_COLOR_2:
                return getColorFromMulticolorPalette(mFiltersMultiColorPaletteTwo);

        }

        return null;
    }

    /**
     * Returns the current index, then advances with wrap-around; for the 6-entry palette,
     * successive calls yield 0, 1, 2, 3, 4, 5, 0.
     */
    private LightingColorFilter getColorFromMulticolorPalette(LightingColorFilter[] mColorPalette) {
        int paletteSize = mColorPalette.length;
        int index = count;

        count++;
        if (count == paletteSize)
            count = 0;

        return mColorPalette[index];
    }

}
