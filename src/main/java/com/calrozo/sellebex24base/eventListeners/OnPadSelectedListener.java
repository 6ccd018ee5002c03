package com.calrozo.sellebex24base.eventListeners;

/**
 * Receives the position of the selected pad; the caller defines its range.
 */
public interface OnPadSelectedListener {
    /**
     * Call this method when pad was selected and you need to
     * perform some action.
     */
    void onPadSelected(int padPosition);
}
