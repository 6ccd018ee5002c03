/*
 * Declares what a pads screen offers its owner: teardown and a destroyed check, access to the menu
 * button and its arrow drawable, notifications around preset loading and menu opening, recording
 * and pads-editor entry points, the ads banner, the new-presets label and pad animations.
 */
package com.calrozo.sellebex24base.padsScreen;

import android.view.View;

import drawerarrowdrawable.DrawerArrowDrawable;

public interface PadsScreenInterface {
    void onDestroy();
    View getHamburgerMenuButton();
    DrawerArrowDrawable getDrawerArrowDrawable();
    void onPresetStartedToLoad();
    /**
     * The player is typed Object here. SelleBex24PadsScreen casts it to SoundPoolPadsPlayer.
     */
    void onPresetLoaded(Object soundPoolPadsPlayer, Runnable currentSceneChangeRunnable, Runnable onAfterSceneChangeRunnable);
    void onPresetLoadedFirstTime();
    void onMenuOpened();
    void setRecordingStopped();
    void setupAdsBanner();
    boolean isScreenReady();
    boolean isDestroyed();
    void startRecord();
    void showPadsEditor();
    void updateTopMenuNewPresetsLabel(int mNewGalleryPresetsCount);
    void showWelcomeAnimation(int num, boolean withAnimation);
    void updatePadsAnimationState();
}
