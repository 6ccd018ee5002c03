package com.calrozo.sellebex24base.eventListeners;

/**
 * Click callback whose return value decides whether the click is handled any further.
 */
public interface OnBooleanClickListener {
    /**
     * Call this method when clicked and return boolean flag
     * which tells whether click should be processed
     * further.
     *
     * @return false if click should not be processed, true otherwise
     */
    boolean onClick(Object... params);
}
