package com.calrozo.sellebex24base.eventListeners;

/**
 * Swaps the pads at two positions; updateDatabase says whether the swap is also stored.
 */
public interface OnSwapPadViewsListener {
    /**
     * Call this method when two pad views should be swapped.
     */
    void onSwapPadViews(int from, int to, boolean updateDatabase);
}
