package com.calrozo.sellebex24base.eventListeners;

/**
 * Called each time the pads switch between playing and paused, so the play/pause icon can follow.
 */
public interface OnPlayButtonTextChangedListener {
    /**
     * Call this method when play button text was changed from play
     * to pause and vice-versa.
     *
     * @param isPlaying flag indicating if pads are in playing state and "pause" icon is
     *                  currently visible. If not in playing state, then "play" icon is visible.
     */
    void onPlayButtonTextChanged(boolean isPlaying);
}
