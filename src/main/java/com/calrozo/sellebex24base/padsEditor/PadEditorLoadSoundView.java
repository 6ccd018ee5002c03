/*
 * Shows the panel for loading a sound into the selected pad, inflated from its own layout and
 * wired to the editor controllers through the base class init. A layout sequence spans several
 * global layout passes. While the waveform height is still zero, a pass only caps that height. The
 * next pass initialises the layout with the waveform view, and the pass after that hides the
 * loading overlay and unregisters the listener.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import com.calrozo.sellebex24base.R;

public class PadEditorLoadSoundView extends EditSoundViewBase {
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mWaveformView != null && mWaveformView.getLayoutParams().height == 0){
                mWaveformView.setMaxFixedHeight(getContext(), 192, true);
            }
            else if (mIsLayoutDone == false){
                mIsLayoutDone = true;
                tryInitLayout(mInitWaveformView);
            }
            else if (mIsLayoutDone == true){
                mLoadingOverlay.setVisibility(View.GONE);

                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };

    public PadEditorLoadSoundView(Context context, PadsEditorControllers controllers, int selectedPad) {
        super(context, selectedPad);

        inflate(context, R.layout.pad_editor_load_sound_view, this);

        init(controllers);

        getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    public void onPause(){
        super.onPause();
    }

    public void onResume(){
        super.onResume();
    }

    /**
     * Back closes this panel by hiding the editor's current fragment and reports the key as
     * handled; without an editor it reports unhandled.
     */
    @Override
    public boolean onBackPressed(int keyCode){
        if (mPadEditor == null)
            return false;
        else{
            mPadEditor.hideCurrentFragment();
            return true;
        }
    }

}
