/*
 * Gives the pad editor's controllers a common base: each keeps the PadEditor it was built with and
 * the shared state object that editor returned at construction. The accessors reach the activity,
 * preset data, resources, context and audio decoder by forwarding to that editor, so controllers
 * built on one editor read and write the state through the same reference.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.content.res.Resources;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.util.AudioDecoder;
import com.calrozo.sellebex24presets.PresetConfig;
import com.calrozo.sellebex24presets.PresetConfigInfo;

public class PadEditorBaseController {
    protected PadEditor mPadEditor;
    protected PadEditorSharedState mSharedState;

    protected PadEditorBaseController(PadEditor padEditor){
        mPadEditor = padEditor;
        mSharedState = padEditor.getSharedState();
    }

    protected MainActivity getMainActivity(){
        // Returns null once a subclass has cleared mPadEditor, as
        // PadEditorMainUiController.recycle does. The other accessors here dereference the editor
        // directly.
        return (mPadEditor == null) ? null : mPadEditor.getMainActivity();
    }

    protected PresetConfigInfo getPresetConfigInfo(){
        return mPadEditor.getPresetConfigInfo();
    }

    protected PresetConfig getPresetConfig(){
        return mPadEditor.getPresetConfig();
    }

    protected Resources getResources(){
        return mPadEditor.getResources();
    }

    protected Context getContext(){
        return mPadEditor.getContext();
    }

    protected AudioDecoder getAudioDecoder(){
        return mPadEditor.getAudioDecoder();
    }

    protected PadEditorSharedState getSharedState(){
        return mSharedState;
    }

}
