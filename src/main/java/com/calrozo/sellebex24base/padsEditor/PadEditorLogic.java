/*
 * Prepares the pad editor's shared state and the preset it edits. The constructor reads saved
 * flags from shared preferences and reconciles them with the caller's start-from-scratch and
 * save-after-reload options. It then either reuses the loaded preset or builds an empty preset
 * config and hands it to the sound pool player. setupPresetFromScratch is the separate step that,
 * when starting fresh, clears file names, player pads and per-pad settings.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrozo.sellebex24base.util.InitialPresetDataProvider;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.sellebex24presets.PadInfo;
import com.calrozo.sellebex24presets.PresetConfig;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class PadEditorLogic extends PadEditorBaseController {

    public PadEditorLogic(PadEditor padEditor, boolean startFromScratch, boolean saveTempPresetAfterReload, String warningDialogPresetName){
        super(padEditor);
        mPadEditor = padEditor;

        // This preferences file holds the flags that outlive a reload: whether a temporary preset
        // is unsaved and whether a save was forced.
        SharedPreferences sharedPreferences = getMainActivity().getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        mSharedState.hasUnsavedTempPreset = sharedPreferences.getBoolean("pad_editor_has_temp_preset", false);

        mSharedState.startPresetFromScratch = startFromScratch;
        mSharedState.saveTempPresetAfterReload = saveTempPresetAfterReload;

        // The default name is the one saveButtonClickHandler recognises as a cue to suggest a
        // fresh name instead.
        if (warningDialogPresetName != null)
            mSharedState.customPresetName = warningDialogPresetName.trim();
        else
            mSharedState.customPresetName = "My Awesome Soundpack";

        // Persisting the force flag lets a later construction still save the temp preset when its
        // caller passes false. Example: startFromScratch true, saveAfterReload false, stored temp
        // true and force true. The stored force flag sets save to true, the pending temp preset
        // keeps it, and start-from-scratch is turned off.
        if (mSharedState.saveTempPresetAfterReload && mSharedState.hasUnsavedTempPreset){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("pad_editor_force_save_preset", true);
            editor.apply();
        }

        if (sharedPreferences.getBoolean("pad_editor_force_save_preset", false))
            mSharedState.saveTempPresetAfterReload = true;

        // With no pending temp preset, both the argument and the stored force flag are overridden.
        if (!mSharedState.hasUnsavedTempPreset)
            mSharedState.saveTempPresetAfterReload = false;

        // Restoring a temp preset takes precedence over starting empty.
        if (mSharedState.saveTempPresetAfterReload)
            mSharedState.startPresetFromScratch = false;

        String lastOpenedPresetId = InitialPresetDataProvider.getLastOpenedPresetId(getMainActivity());
        PadEditor.logTime("obtained preset id");

        // When reusing the loaded preset, its change flag is reset. The save path points at the
        // preset's own folder if it is custom, or at a current_project folder for a built-in one.
        if (getPresetConfigInfo() != null && mSharedState.startPresetFromScratch == false){
            getPresetConfigInfo().setHasChanges(false);

            if (getPresetConfigInfo().isPresetCustom()) {
                getSharedState().customPresetPath = getMainActivity().getCustomPresetsDir() +
                        "/" + getPresetConfigInfo().getName();
            }
            else{
                getSharedState().customPresetPath = getMainActivity().getCustomPresetsDir() + "/current_project";
            }
        }
        else{
            // Otherwise a fresh config with Constants.LDP_NUM_SAMPLES pads is created under the
            // last opened preset id and installed in the player.
            PresetConfigInfo presetConfigInfo = new PresetConfigInfo(lastOpenedPresetId);

            PresetConfig customPresetConfig = new PresetConfig(presetConfigInfo, Constants.LDP_NUM_SAMPLES);

            getSharedState().customPresetPath = PadEditorUtils.getCurrentProjectDirectory(getMainActivity());

            getMainActivity().getSoundPoolPadsPlayer().setPresetConfigs(presetConfigInfo, customPresetConfig, true);
        }

        // Copies the bpm from the player's current config into the edited preset info, then resets
        // every pad's sidechain.
        getPresetConfigInfo().setBpm(getMainActivity().getSoundPoolPadsPlayer().getPresetConfig().getBpm());
        clearSidechain();

        PadEditor.logTime("custom preset config initialized");
    }

    public void setupPresetFromScratch(){
        if (mSharedState.startPresetFromScratch) {
            // Pad count here comes from the config's array, while resetPresetValues loops over
            // Constants.LDP_NUM_SAMPLES.
            for (int i = 0; i < getPresetConfig().getPadsInfoArray().length; i++) {
                getPresetConfig().setPadFileName(i, "", getPresetConfigInfo());
            }

            getMainActivity().getSoundPoolPadsPlayer().setAllPadsEmpty();

            resetPresetValues();

            // Cleared after the resets so the untouched blank preset does not start out flagged as
            // changed.
            getPresetConfigInfo().setHasChanges(false);

            MiscUtils.log("Starting new preset from scratch.", false);
        }
    }
    /**
     * Writes the same defaults to the player's PadInfo objects and through the PresetConfig
     * setters, so the live pads and the edited config agree. The defaults are blue, group 0, no
     * loop, play fully and pitch 0. Pad colours are redrawn on each iteration.
     */
    private void resetPresetValues(){
        for (int i = 0; i < Constants.LDP_NUM_SAMPLES; i++){
            PadInfo padInfo = getMainActivity().getSoundPoolPadsPlayer().
                    getPresetConfig().getPadsInfoArray()[i];

            padInfo.setPadColor("blue");
            getPresetConfig().setColor(i, "blue", getPresetConfigInfo());

            padInfo.setGroup(0);
            getPresetConfig().setGroup(i, 0, getPresetConfigInfo());

            padInfo.setLoop(false);
            getPresetConfig().setLoopMode(i, false, getPresetConfigInfo());

            padInfo.setPlayFully(true);
            getPresetConfig().setPlayMode(i, true, getPresetConfigInfo());

            getMainActivity().getSoundPoolPadsPlayer().setPitch(i, 0);
            getPresetConfig().setPitch(i, 0, getPresetConfigInfo());

            mPadEditor.getMainUiController().getPadsViewBase().setPadButtonColors();
        }
    }
    /**
     * Each pad gets its own new {-1} array, so no two pads share one sidechain array instance.
     */
    private void clearSidechain(){
        for (int i = 0; i < getPresetConfig().getPadsInfoArray().length; i++){
            int[] sidechain = {-1};
            getPresetConfig().getPadsInfoArray()[i].setSidechain(sidechain);
        }
    }
}
