/*
 * Holds state shared by the pad editor controllers; its fields are package-private and it has no
 * methods, so classes in this package read and write them directly.
 */
package com.calrozo.sellebex24base.padsEditor;

import com.calrozo.sellebex24presets.PadInfo;

/**
 * Storage for pad editor properties that need to be shared between pad editor controllers.
 */

public class PadEditorSharedState {

    PadInfo selectedPadInfo;

    String customPresetName;
    String customPresetPath = null;

    boolean hasUnsavedTempPreset;

    boolean startPresetFromScratch;

    boolean saveTempPresetAfterReload;

    int[] audioValues;
    /**
     * Declared volatile, so a value written on one thread is visible to readers on another.
     */
    volatile float maxAudioValue;

    long numFrames;

    ConvertedFilesCache convertedFilesCache = new ConvertedFilesCache();
    boolean shouldRestorePadSwitches;
    boolean isProjectSavedDuringSession = false;
    boolean isPresetSaving = false;
    String lastLoadFilePath = null;
    int selectedPadIndex = 0;

}
