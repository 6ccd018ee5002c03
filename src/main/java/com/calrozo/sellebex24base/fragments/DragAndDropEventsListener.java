/*
 * Callbacks for swapping two pads by drag and drop and for requesting a scene change.
 */
package com.calrozo.sellebex24base.fragments;

import android.view.View;

public interface DragAndDropEventsListener {
    void onSwapPads(View padOneView, View padTwoView, boolean swapFilesFlag);
    void onSceneChangeRequested();
}
