package com.calrozo.sellebex24base.eventListeners;

/**
 * There are only two scenes; the flag picks one of them.
 */
public interface OnSwitchSceneListener {
    /**
     * Call this method when the scene should be switched.
     *
     * @param switchToFirstScene if true, 1st scene must be shown. If false, 2nd scene
     *                           must be shown.
     */
    void onSwitchScene(boolean switchToFirstScene);
}
