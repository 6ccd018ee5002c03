/*
 * Owns the pads editor's media player controller, built in the constructor with a back-reference
 * to this holder, and forwards onDestroy to it.
 */
package com.calrozo.sellebex24base.padsEditor;

public class PadsEditorControllers {
    private PadsEditorMediaPlayerController mMediaPlayerController;

    public PadsEditorControllers() {
        mMediaPlayerController = new PadsEditorMediaPlayerController(this);
    }

    public void onDestroy() {
        mMediaPlayerController.onDestroy();
    }

    public PadsEditorMediaPlayerController getMediaPlayerController() {
        return mMediaPlayerController;
    }
}
