/*
 * Decides which tutorial to show in reaction to app events and records in private
 * SharedPreferences which ones are done. The constructor loads the done flags and view counters
 * into fields, and each register method checks those cached fields before asking a TutorialDisplay
 * to draw. Each flag change updates the field and also writes the preference, so the decision
 * survives a restart. The pad click count lives only in memory and restarts at zero with every new
 * instance.
 */
package com.calrozo.sellebex24base.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class TutorialWorker {

    /**
     * Genre codes passed to OnSearchTutorialClickListener when a genre button in the search
     * tutorial is tapped.
     */
    public static final int GENRE_HIP_HOP = 0;
    public static final int GENRE_DUBSTEP = 1;
    public static final int GENRE_FUTURE_BASS = 2;
    public static final int GENRE_DNB = 3;
    public static final int GENRE_TRAP = 4;
    public static final int GENRE_HOUSE = 5;

    private static final String SHARED_PREFS_NAME = "TutorialTracker_SHARED_PREFS_NAME";
    private static final String PREF_PADS_SCREEN_VIEWS_COUNT = "PREF_PADS_SCREEN_VIEWS_COUNT";
    private static final String PREF_MENU_SCREEN_VIEWS_COUNT = "PREF_MENU_SCREEN_VIEWS_COUNT";
    private static final String PREF_SWITCH_SCENES_TUTORIAL_DONE = "PREF_SWITCH_SCENES_TUTORIAL_DONE";
    private static final String PREF_SEARCH_POPUP_TUTORIAL_DONE = "PREF_SEARCH_POPUP_TUTORIAL_DONE";
    private static final String PREF_FEED_TUTORIAL_DONE = "PREF_FEED_TUTORIAL_DONE";
    private static final String PREF_MENU_TUTORIAL_DONE = "PREF_MENU_TUTORIAL_DONE";
    private static final String PREF_CURRENT_PACK_TUTORIAL_DONE = "PREF_CURRENT_PACK_TUTORIAL_DONE";
    private static final String PREF_PADS_EDITOR_TUTORIAL_DONE = "PREF_PADS_EDITOR_TUTORIAL_DONE";
    /**
     * Number of pad clicks in the current instance after which the switch-scenes tutorial appears.
     */
    private static final int SWITCH_SCENES_TUTORIAL_PAD_CLICKS = 10;

    private Context mAppContext;

    private int mPadClicks = 0;
    private boolean mSwitchScenesTutorialDone = false;
    private boolean mMenuTutorialDone = false;
    private boolean mMenuSearchTutorialDone = false;
    private boolean mMenuCurrentPackTutorialDone = false;
    private int mPadsScreenViewsCount = 0;
    private int mMenuScreenViewsCount = 0;
    private boolean mPadsEditorTutorialDone = false;
    private boolean mFeedTutorialDone = false;

    private TutorialDisplay mTutorialDisplay;

    /**
     * Private, so every instance goes through the constructor that loads the saved state and
     * creates the display.
     */
    private TutorialWorker () {
    }

    public TutorialWorker(Context appCtx) {
        mAppContext = appCtx;
        mTutorialDisplay = new TutorialDisplay();

        SharedPreferences prefs = mAppContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        mSwitchScenesTutorialDone = prefs.getBoolean(PREF_SWITCH_SCENES_TUTORIAL_DONE, false);
        mMenuTutorialDone = prefs.getBoolean(PREF_MENU_TUTORIAL_DONE, false);
        mMenuSearchTutorialDone = prefs.getBoolean(PREF_SEARCH_POPUP_TUTORIAL_DONE, false);
        mMenuCurrentPackTutorialDone = prefs.getBoolean(PREF_CURRENT_PACK_TUTORIAL_DONE, false);
        mPadsScreenViewsCount = prefs.getInt(PREF_PADS_SCREEN_VIEWS_COUNT, 0);
        mMenuScreenViewsCount = prefs.getInt(PREF_MENU_SCREEN_VIEWS_COUNT, 0);
        mPadsEditorTutorialDone = prefs.getBoolean(PREF_PADS_EDITOR_TUTORIAL_DONE, false);
        mFeedTutorialDone = prefs.getBoolean(PREF_FEED_TUTORIAL_DONE, false);
    }

    /**
     * Writes with apply(), which saves asynchronously; callers update their cached field
     * themselves, normally before calling this.
     */
    private void setParameterTrue(final String parameter) {
        SharedPreferences.Editor editor = mAppContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(parameter, true);
        editor.apply();
    }

    /**
     * Starts from the cached field, increments it, saves it and writes it back to the field; for
     * example, a menu count of 3 is saved and cached as 4. An unrecognised key starts from 0, is
     * saved as 1, and updates no field.
     */
    private void increaseIntParameter(final String parameter) {
        int parameterValue = 0;
        switch (parameter) {
            case PREF_PADS_SCREEN_VIEWS_COUNT:
                parameterValue = mPadsScreenViewsCount;
                break;
            case PREF_MENU_SCREEN_VIEWS_COUNT:
                parameterValue = mMenuScreenViewsCount;
                break;
        }

        SharedPreferences.Editor editor = mAppContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(parameter, ++parameterValue);
        editor.apply();

        switch (parameter) {
            case PREF_PADS_SCREEN_VIEWS_COUNT:
                mPadsScreenViewsCount = parameterValue;
                break;
            case PREF_MENU_SCREEN_VIEWS_COUNT:
                mMenuScreenViewsCount = parameterValue;
                break;
        }
    }

    /**
     * The first menu opening shows the search tutorial and the next one shows the menu tutorial;
     * after that only the counter grows. Each flag is set and saved before its overlay is drawn,
     * so an exception during display does not bring that tutorial back.
     */
    public void registerMenuScreenOpened(FrameLayout tutorialParentLayout, OnSearchTutorialClickListener listener) {
        increaseIntParameter(PREF_MENU_SCREEN_VIEWS_COUNT);
        if (!mMenuSearchTutorialDone) {
            mMenuSearchTutorialDone = true;
            setParameterTrue(PREF_SEARCH_POPUP_TUTORIAL_DONE);
            mTutorialDisplay.showSearchTutorial(tutorialParentLayout, listener);
        } else if (!mMenuTutorialDone) {
            mMenuTutorialDone = true;
            setParameterTrue(PREF_MENU_TUTORIAL_DONE);
            mTutorialDisplay.showMenuTutorial(tutorialParentLayout);
        }
    }

    public void registerPadsScreenOpened() {
        increaseIntParameter(PREF_PADS_SCREEN_VIEWS_COUNT);
    }

    /**
     * Called when a search started from the search tutorial is closed: points at the current pack bar.
     */
    public void registerSearchMenuClosed(FrameLayout tutorialParentLayout) {
        // The flag is set only by registerCurrentPackPressed, so this overlay appears again on
        // every close until the current pack is pressed.
        if (!mMenuCurrentPackTutorialDone) {
            mTutorialDisplay.showCurrentPackTutorial(tutorialParentLayout);
        }
    }

    public void registerCurrentPackPressed() {
        mMenuCurrentPackTutorialDone = true;
        setParameterTrue(PREF_CURRENT_PACK_TUTORIAL_DONE);
    }

    public boolean tryCloseTutorial() {
        boolean actuallyClosedTutorial = mTutorialDisplay.tryCloseTutorial();
        MiscUtils.log("[TutorialWorker] tryCloseTutorial called. Closed? " + actuallyClosedTutorial, false);
        return actuallyClosedTutorial;
    }

    public void setEventActions(Runnable onShowTutorialHandler, Runnable onCloseTutorialHandler) {
        mTutorialDisplay.setEventActions(onShowTutorialHandler, onCloseTutorialHandler);
    }

    public boolean isTutorialVisible() {
        return mTutorialDisplay.isTutorialVisible();
    }

    /**
     * Once 10 clicks are reached in this instance, every further click calls
     * showSwitchScenesTutorial again until registerSceneSwitch saves the done flag; for example,
     * clicks 10 and 11 both reach the display.
     */
    public void registerPadClick(FrameLayout tutorialParentLayout) {
        mPadClicks++;
        if (!mSwitchScenesTutorialDone && mPadClicks >= SWITCH_SCENES_TUTORIAL_PAD_CLICKS) {
            mTutorialDisplay.showSwitchScenesTutorial(tutorialParentLayout);
        }
    }

    public void registerSceneSwitch() {
        mSwitchScenesTutorialDone = true;
        setParameterTrue(PREF_SWITCH_SCENES_TUTORIAL_DONE);
    }

    public interface OnSearchTutorialClickListener {
        void onSearchButtonClicked(final int genre);
    }
}
