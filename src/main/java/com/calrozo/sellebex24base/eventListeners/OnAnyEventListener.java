package com.calrozo.sellebex24base.eventListeners;

/**
 * Generic callback; the caller and the implementer must agree on the count, order and types of
 * params.
 */
public interface OnAnyEventListener {
    /**
     * Call this method when any event occurs to trigger the action
     */
    void onEvent(Object... params);
}
