/*
 * Lifecycle callbacks that a pads editor controller implements.
 */
package com.calrozo.sellebex24base.padsEditor;

public interface PadsEditorControllerInterface {

    public void onDestroy();

    public void onResume();

    public void onPause();
}
