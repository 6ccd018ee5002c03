/*
 * Drives the sound-editing screen for one pad, where the user trims, fades, reverses, sets the
 * volume of and renames a sample before it is applied. init looks up and wires the toolbar,
 * buttons, waveform view and knobs. setupViews then stores the PadEditor, file name, path and
 * flags and calls tryInitLayout, which does its work only when mPadEditor is set and mIsLayoutDone
 * is true. Knob values are scaled into mFadeIn, mFadeOut and mVolume, which feed both the waveform
 * preview and the PadEditor play and apply calls. Selector moves and zoom or scroll enable
 * buttons, while crop, reset and the length check dim them again.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnBooleanClickListener;
import com.calrozo.sellebex24base.eventListeners.OnInputProvidedListener;
import com.calrozo.sellebex24base.eventListeners.OnPlayButtonTextChangedListener;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24presets.PadInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.StringUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

public class EditSoundViewBase extends AbstractMenuFragment {

    /**
     * Gate read by tryInitLayout: unless this is true, setupViews only stores its arguments.
     */
    protected boolean mIsLayoutDone = false;
    protected boolean mIsLoop = false;
    /**
     * Passed to getSuggestedWavFileName, and also turns on the name-clash handling in the crop
     * button.
     */
    protected boolean mSaveOldName = false;
    /**
     * When true, tryInitLayout shows mWavName as given instead of asking PadEditor for a suggested
     * name.
     */
    protected boolean mIsConvertedFile = false;
    /**
     * Once set by a rename, this keeps setHasNoChanges from hiding the done button.
     */
    protected boolean mHasNameChanged = false;
    protected boolean mCheckSoundLengthOnStart = true;
    protected TextView mWaveformStartTime, mWaveformEndTime, mTimeLabel, mPlayButton;
    protected TextView mResetButton, mReverseButton, mCropButton;
    protected View mLoadingOverlay;
    protected View mChangeSoundNameButton;
    protected String mWavFilePath, mWavName;
    protected TextView mCroppedWavName;
    protected PadsEditorControllers mControllers;
    protected PadEditorSharedState mSharedState;
    protected Toolbar mToolbar;
    /**
     * Fade values are fractions from 0 to 1: the knob value from 0 to 100 divided by 100.
     */
    protected float mFadeIn = 0;
    protected float mFadeOut = 0;
    protected float mVolume = 1;
    protected boolean mIsReverse = false;
    protected WaveformView mWaveformView;
    protected PadEditor mPadEditor;
    /**
     * Stores the flag passed to setupViews, which tryInitLayout also receives directly as its
     * argument.
     */
    protected boolean mInitWaveformView;
    protected int mPadIndex;
    private KnobControlView mFadeInKnob, mFadeOutKnob, mVolumeKnob;

    public EditSoundViewBase(Context context, int padIndex) {
        super(context);
        mPadIndex = padIndex;
    }

    protected void init(PadsEditorControllers controllers) {

        // The toolbar must be found before setHasNoChanges runs below, because that method reads
        // its menu.
        mToolbar = (Toolbar) findViewById(R.id.load_sound_toolbar);
        this.mToolbar.inflateMenu(R.menu.toolbar_menu_with_done_button);
        this.mToolbar.setNavigationOnClickListener(onBackClickListener);
        this.mToolbar.setOnMenuItemClickListener(new androidx.appcompat.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The done menu item runs the same path as applying, with a null view, because
                // mOnApplyClickListener ignores its argument.
                if (item.getItemId() == R.id.toolbar_done_button) {
                    mOnApplyClickListener.onClick(null);
                }
                return false;
            }
        });

        mControllers = controllers;

        mCropButton = (TextView) findViewById(R.id.projects_button_crop);
        mReverseButton = (TextView) findViewById(R.id.projects_button_reverse);
        MiscUtils.setViewBackgroundTint(mCropButton, getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint_light));
        mWaveformStartTime = (TextView) findViewById(R.id.pad_editor_external_waveform_view_start);
        mWaveformEndTime = (TextView) findViewById(R.id.pad_editor_external_waveform_view_end);
        // This call reads mToolbar, both waveform time views and mCropButton, so it must stay
        // after those lookups or it throws on a null field.
        setHasNoChanges();

        mPlayButton = (TextView) findViewById(R.id.projects_button_load_sound_play);
        mPlayButton.setOnClickListener(mOnPlayClickListener);

        mResetButton = (TextView) findViewById(R.id.projects_button_reset);

        mLoadingOverlay = findViewById(R.id.load_sound_view_loading_overlay);

        // Picks the longest of the crop, play and stop labels and shows it on the play button, so
        // the button is sized for the widest label. For example, labels of 4, 4 and 5 characters
        // leave the 5-character one; on a tie the earlier label stays because the test is strict.
        // tryInitLayout later reads this width and then sets the text back to the play label.
        String str = "";
        String[] strs = {
                getResources().getString(R.string.pad_editor_crop),
                getResources().getString(R.string.button_play),
                getResources().getString(R.string.button_stop),
        };
        for (int i = 0; i < strs.length; i++) {
            if(strs[i].length() > str.length()) {
                str = strs[i];
            }
        }

        mPlayButton.setText(str);

        MiscUtils.setViewBackgroundTint(mPlayButton, getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint_light));
        MiscUtils.setViewBackgroundTint(mResetButton, getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint_light));
        MiscUtils.setViewBackgroundTint(mReverseButton, getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint_light));
        mResetButton.setOnClickListener(mOnClickResetListener);

        mWaveformView = findViewById(R.id.projects_waveform_view);
        mWaveformView.setExternalTimeViews(mWaveformStartTime, mWaveformEndTime);

        mCroppedWavName = (TextView) findViewById(R.id.projects_load_sound_wav_name);

        mChangeSoundNameButton = findViewById(R.id.projects_load_sound_edit_wav_name);
        // Opens the rename dialog with the current name. The save listener applies the entered
        // name, and the input listener rejects names that cannot be created as files.
        mChangeSoundNameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().showChangeFileNameDialog(
                                                                        mOnSaveClickListener,
                                                                        mOnDontSaveClickListener,
                                                                        mOnInputProvidedListener,
                                                                        mCroppedWavName.getText().toString());
            }
        });

        mTimeLabel = (TextView) findViewById(R.id.projects_play_time_text_view);

        // Reset starts disabled and is enabled only by zooming, scrolling or setHasChanges.
        setTextButtonInactive(mResetButton);

        mCropButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cuts the waveform down to the current selection, after which crop and reset both
                // go inactive until a selector moves again.
                mWaveformView.limitToSelectedFragment();
                setCropButtonInactive();
                setTextButtonInactive(mResetButton);

                //trying to deal with filenames clashing problem here
                if(mSaveOldName) {
                    if(checkFileAssignedToOtherPad((String) mCroppedWavName.getText())) {
                        String cropNameOriginal = (String)mCroppedWavName.getText();
                        String origName = removeCropPostfix(cropNameOriginal);
                        String suggestedWavName = mPadEditor.getSuggestedWavFileNameForCrop(origName);
                        mCroppedWavName.setText(MiscUtils.getFileNameWithoutExtension(suggestedWavName));
                    }
                }
            }
        });

        mReverseButton.setOnClickListener(v -> {
            // The flag only changes the button tint here; it takes effect when it is passed to
            // onApplyHandler.
            mIsReverse = !mIsReverse;
            MiscUtils.setViewBackgroundTint(mReverseButton, getResources().getColorStateList(mIsReverse
                    ? R.color.blue_background_buttons_state_list_tint : R.color.main_colors_buttons_state_list_tint_light));
        });

        mFadeInKnob = (KnobControlView) findViewById(R.id.load_sound_view_knob_fade_in);
        mFadeInKnob.setStyle(getResources().getColor(R.color.ldp_color_blue), 0);
        // Fade knobs work on 0 to 100, and the shared listener divides by 100 into the fraction
        // fields.
        mFadeInKnob.setValueRange(0.0f, 100.0f);
        mFadeInKnob.setValue(0.0f);
        mFadeInKnob.setFooterText(getResources().getString(R.string.edit_sound_fade_in_label));

        mFadeOutKnob = (KnobControlView) findViewById(R.id.load_sound_view_knob_fade_out);
        mFadeOutKnob.setStyle(getResources().getColor(R.color.ldp_color_blue), 0);
        mFadeOutKnob.setValueRange(0.0f, 100.0f);
        mFadeOutKnob.setValue(0.0f);
        mFadeOutKnob.setFooterText(getResources().getString(R.string.edit_sound_fade_out_label));

        mVolumeKnob = (KnobControlView) findViewById(R.id.load_sound_view_knob_volume);
        mVolumeKnob.setStyle(getResources().getColor(R.color.ldp_color_blue), 0);
        mVolumeKnob.setVolumeMode();
        mVolumeKnob.setFooterText(getResources().getString(R.string.edit_sound_volume_label));

        // Both fade knobs share one listener type, which rereads both knobs on every change, so
        // the two fractions always reach the waveform together.
        mFadeInKnob.setOnValueChangedListener(getOnKnobValueChangeListener());
        mFadeOutKnob.setOnValueChangedListener(getOnKnobValueChangeListener());
        mVolumeKnob.setOnValueChangedListener(getOnVolumeKnobChangeListener());
    }

    protected OnInputProvidedListener mOnInputProvidedListener = new OnInputProvidedListener() {
        @Override
        public boolean onInputIsReadyToValidate(String fileNameWithoutExt) {

            // Returning false, together with the error toast, tells the caller the name is not
            // acceptable.
            if(!MiscUtils.checkFileCanBeCreated(fileNameWithoutExt, getContext())) {
                ToastFactory.makeText(getContext(),
                                        getResources().getString(R.string.save_file_error),
                                        Toast.LENGTH_LONG).show();
                return false;
            }

            return true;
        }
    };

    protected OnBooleanClickListener mOnSaveClickListener = new OnBooleanClickListener() {
        @Override
        public boolean onClick(Object... list) {
            // The dialog passes the entered name as the first element. setNameChanged then keeps
            // the apply button visible even if the audio itself is unchanged.
            String enteredName = list[0].toString();
            mCroppedWavName.setText(enteredName);
            setNameChanged();
            GoogleAnalyticsUtil.trackPadEditorSampleRenamed(getContext(), enteredName);
            return true;
        }
    };

    /**
     * Cancelling the dialog leaves the name and all state as they are.
     */
    protected OnBooleanClickListener mOnDontSaveClickListener = new OnBooleanClickListener() {
        @Override
        public boolean onClick(Object... list) {
            // do nothing
            return true;
        }
    };

    protected OnClickListener mOnClickResetListener = new OnClickListener(){
        public void onClick(View v) {


            // Resets the view and selection first, then regenerates the histogram bitmap so the
            // drawing matches the restored zoom and selection.
            mWaveformView.resetZoom();
            mWaveformView.resetSelectorsLayout();
            mWaveformView.selectFragmentByDuration(5669.0f, true);
            mWaveformView.generateHistogramBitmap();

            // checkSoundLength decides the button state afresh, and reset is dimmed last because
            // setHasChanges in that check would otherwise leave it enabled.
            checkSoundLength();
            setTextButtonInactive(mResetButton);
        }
    };

    private KnobControlView.OnValueChangedListener getOnKnobValueChangeListener() {
        return (v) -> {
            // Example: a fade-in knob at 25 and a fade-out knob at 50 give mFadeIn 0.25 and
            // mFadeOut 0.5.
            mFadeIn = mFadeInKnob.getValue() / 100.0f;
            mFadeOut = mFadeOutKnob.getValue() / 100.0f;
            mWaveformView.setFadeInOut(mFadeIn, mFadeOut);
        };
    }

    private KnobControlView.OnValueChangedListener getOnVolumeKnobChangeListener() {
        return (v) -> {
            // The knob value is divided by 100, so a value of 80 gives mVolume 0.8. That number
            // goes to the preview here and to play and apply later.
            mVolume = mVolumeKnob.getValue() / 100.0f;
            mWaveformView.setMasterVolume(mVolume);
        };
    }

    /**
     * Strips a trailing "_crop_<number>". Example: "kick_crop_3" has its last "_" at index 9, the
     * ending "3" is numeric, and the head "kick_crop_" (10 characters) becomes "kick". Names such
     * as "kick_3", "kick_", or "_crop_3" (nothing left before the ending) come back unchanged.
     */
    private String removeCropPostfix(String nameOriginal) {
        int postfixIndex = nameOriginal.lastIndexOf("_");
        String nameNew = nameOriginal;
        if(postfixIndex != -1 && postfixIndex < nameOriginal.length() - 1) {
            String postfix = nameOriginal.substring(postfixIndex + 1);
            if (StringUtils.isNumber(postfix)) {
                String nameBeforeNumber = nameOriginal.substring(0, postfixIndex + 1);
                if(nameBeforeNumber.endsWith("_crop_")) {
                    //remove "_crop_"
                    if (nameBeforeNumber.length() - 6 > 0) {
                        nameNew = nameBeforeNumber.substring(0, nameBeforeNumber.length() - 6);
                    }
                }
            }
        }

        return nameNew;
    }

    /**
     * Inactive means not clickable and drawn in the tertiary font colour. Button tints are handled
     * separately by the callers.
     */
    protected void setTextButtonInactive(TextView button) {
        button.setClickable(false);
        button.setTextColor(getResources().getColor(R.color.ldp_font_color_tertiary));
    }

    protected void setTextButtonActive(TextView button) {
        button.setClickable(true);
        button.setTextColor(getResources().getColor(R.color.ldp_font_color_primary));
    }

    /**
     * Stores the editor, file and flags that tryInitLayout and the listeners rely on, and then
     * tries the layout step. The shared state is also read later by checkSoundLength and
     * checkFileAssignedToOtherPad.
     */
    public void setupViews(PadEditor padEditor, String fileName, boolean saveOldName, boolean isConvertedFile, String filePath,
                           boolean initWaveformView) {
        mSaveOldName = saveOldName;
        mPadEditor = padEditor;
        mSharedState = padEditor.getSharedState();
        mWavName = fileName;
        mWavFilePath = filePath;
        mIsConvertedFile = isConvertedFile;
        mInitWaveformView = initWaveformView;
        tryInitLayout(initWaveformView);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters the play-text callback that tryInitLayout registered, so PadEditor stops
        // updating mPlayButton after this view leaves the window.
        mPadEditor.setOnPlayButtonTextChangeListener(null);
    }

    protected OnClickListener onBackClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed(0);
        }
    };

    protected OnClickListener mOnPlayClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Plays only the selected range, in milliseconds, using the current knob fractions,
            // loop flag, time label and waveform view.
            float wavStartTimeMs = mWaveformView.getSelectionTimeStartMs();
            float wavEndTimeMs = mWaveformView.getSelectionTimeEndMs();
            mPadEditor.onPlayClickHandler(wavStartTimeMs,
                                                wavEndTimeMs,
                                                mFadeIn,
                                                mFadeOut,
                                                mVolume,
                                                mIsLoop,
                                                mTimeLabel,
                                                mWaveformView);
        }
    };

    protected void setNameChanged() {
        mHasNameChanged = true;
        showApplyButton();
    }
    
    /**
     * Any selector move enables apply, reset and crop and highlights the start and end time
     * labels.
     */
    protected void setHasChanges() {
        showApplyButton();
        setTextButtonActive(mResetButton);
        mWaveformStartTime.setTextColor(getResources().getColor(R.color.ldp_color_icon_blue));
        mWaveformEndTime.setTextColor(getResources().getColor(R.color.ldp_color_icon_blue));
        setTextButtonActive(mCropButton);
        MiscUtils.setViewBackgroundTint(mCropButton, getResources().getColorStateList(R.color.blue_background_buttons_state_list_tint));
    }
    
    /**
     * Does not touch the reset button. The done button stays visible after a rename, because
     * mHasNameChanged overrides hiding it.
     */
    protected void setHasNoChanges() {
        if(!mHasNameChanged) {
            mToolbar.getMenu().findItem(R.id.toolbar_done_button).setVisible(false);
        }
        
        mWaveformStartTime.setTextColor(getResources().getColor(R.color.ldp_font_color_tertiary));
        mWaveformEndTime.setTextColor(getResources().getColor(R.color.ldp_font_color_tertiary));
        setCropButtonInactive();
    }

    private void setCropButtonInactive() {
        setTextButtonInactive(mCropButton);
        MiscUtils.setViewBackgroundTint(mCropButton, getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint_light));
    }

    protected void showApplyButton() {
        mToolbar.getMenu().findItem(R.id.toolbar_done_button).setVisible(true);
    }

    /**
     * Needs both the PadEditor from setupViews and mIsLayoutDone, and silently does nothing
     * otherwise. It prepares the waveform, makes the first selection, and registers the play-text,
     * selector and zoom listeners.
     */
    protected void tryInitLayout(boolean initWaveformView) {
        if(mPadEditor != null &&
                mIsLayoutDone) {
            if(initWaveformView) {
                mWaveformView.initForSingleSelection(mPadEditor);
            }
            else {
                mWaveformView.initForEmptyFile();
            }
            mWaveformView.selectFragmentByDuration(5669.0f, true);
            mPadEditor.setOnPlayButtonTextChangeListener(new OnPlayButtonTextChangedListener() {
                @Override
                public void onPlayButtonTextChanged(boolean isPlay) {
                    String text = isPlay ? getResources().getString(R.string.button_play) : getResources().getString(R.string.button_stop);
                    mPlayButton.setText(text);
                }
            });
            mWaveformView.setOnSelectorMoveListener(new WaveformView.OnSelectorMoveListener() {
                @Override
                public void onSelectorMoved() {
                    setHasChanges();
                }
            });

            mWaveformView.setOnZoomScrollListener(new WaveformView.OnZoomScrollListener() {
                @Override
                public void onZoomedOrScrolled() {
                    setTextButtonActive(mResetButton);
                }
            });

            //if file is converted, we set the name of file without generating new one
            if(!mIsConvertedFile) {
                // A non-converted file gets a name suggested by PadEditor from the pad index, the
                // keep-old-name flag and the original name, with the extension removed.
                mCroppedWavName.setText(MiscUtils.getFileNameWithoutExtension(mPadEditor.getSuggestedWavFileName(mPadIndex, mSaveOldName, mWavName)));
            }
            else {
                mCroppedWavName.setText(mWavName);
            }

            if(mCheckSoundLengthOnStart)
                checkSoundLength();

            int playBtnWidth = mPlayButton.getWidth();
            int resetBtnWidth = mResetButton.getWidth();
            int cropBtnWidth = mCropButton.getWidth();
            // The play, reset and crop buttons all get one width. For example, on a 1080-pixel
            // screen the limit is 972: a widest button of 340 gives 1020, which is over the limit,
            // so all three are set to 324 (30% of the screen).
            int maxSideButtonWidth = Math.max(playBtnWidth, resetBtnWidth);
            if(maxSideButtonWidth * 3.0f >= MiscUtils.getScreenWidthInPixels(getMainActivity()) * 0.9f) {
                maxSideButtonWidth = (int)(0.3f * MiscUtils.getScreenWidthInPixels(getMainActivity()));
            }
            mPlayButton.getLayoutParams().width = maxSideButtonWidth;
            mResetButton.getLayoutParams().width = maxSideButtonWidth;
            mCropButton.getLayoutParams().width = maxSideButtonWidth;
            mPlayButton.requestLayout();
            mResetButton.requestLayout();
            mCropButton.requestLayout();

            // The longest-label text set in init is only needed for measuring, so the normal play
            // label is restored here.
            mPlayButton.setText(getResources().getString(R.string.button_play));
        }
    }

    protected void checkSoundLength() {
        // The frame count is divided by 44.1 and truncated. For example, 220500 frames give 5000,
        // which is below 5669, so the no-changes branch runs.
        int durationSeconds = (int)(mSharedState.numFrames / 44.1f);

        // The apply button is shown in both branches. Only the long case shows the overlay message
        // and enables crop and reset through setHasChanges.
        if(durationSeconds < 5669) {
            setHasNoChanges();
            showApplyButton();
        }
        else {
            getMainActivity().showOverlayMessage(getResources().getString(R.string.max_wav_length_overlay_message));
            setHasChanges();
        }
    }

    protected OnClickListener mOnApplyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            float wavStartTimeMs = mWaveformView.getSelectionTimeStartMs();
            float wavEndTimeMs = mWaveformView.getSelectionTimeEndMs();

            // The length check takes seconds, so the millisecond bounds are divided by 1000. If it
            // fails, the overlay message is shown and the editing buttons are re-enabled.
            if(WavFileCropper.checkFragmentLength(wavStartTimeMs / 1000.0f, wavEndTimeMs / 1000.0f)) {
                if(!checkFileAssignedToOtherPad((String)mCroppedWavName.getText())) {
                    // The screen is closed before cropping starts, and onApplyHandler then
                    // receives all the crop, fade, volume and reverse parameters.
                    onBackPressed(0);

                    // Keeping the same base name as the source file means the cached version of
                    // that file is removed before the new crop is written.
                    if(mCroppedWavName.getText().toString()
                            .equals(MiscUtils.getFileNameWithoutExtension(mWavFilePath))) {

                        //removing previous cropped version of this wav file from cache
                        mPadEditor.removeFileFromCache();
                    }
                    String croppedWavName = mCroppedWavName.getText().toString() + ".wav";

                    MiscUtils.log("[EDIT SOUND VIEW BASE] starting to crop file. Cropped name: " +
                            croppedWavName + ", wavFilePath: " + mWavFilePath, false);

                    mPadEditor.onApplyHandler(mPadIndex,
                            croppedWavName,
                            mWavFilePath,
                            wavStartTimeMs,
                            wavEndTimeMs,
                            mFadeIn,
                            mFadeOut,
                            mVolume,
                            mIsReverse);
                }
                else {
                    ToastFactory.makeText(getContext(), getResources().getString(R.string.file_already_assigned_to_other_pad),
                            Toast.LENGTH_LONG).show();
                    // On a name clash, the rename dialog is opened by clicking the rename button
                    // in code, so the user can choose a free name.
                    mChangeSoundNameButton.performClick();
                }
            }
            else {
                getMainActivity().showOverlayMessage(getResources().getString(R.string.max_wav_length_overlay_message));
                setHasChanges();
            }
        }
    };

    /**
     * Returns true when any other pad holds a custom sample whose base name, ignoring extensions,
     * equals cropName. Built-in samples and the currently selected pad are skipped, so a pad never
     * clashes with itself.
     */
    private boolean checkFileAssignedToOtherPad(String cropName) {
        for(int i = 0; i < mPadEditor.getPresetConfig().getPadsInfoArray().length; i++) {
            PadInfo padInfo = mPadEditor.getPresetConfig().getPadsInfoArray()[i];
            if(padInfo.isSampleCustom()) {
                String fileName = padInfo.getFileName();

                if(MiscUtils.getFileNameWithoutExtension(cropName)
                        .equals(MiscUtils.getFileNameWithoutExtension(fileName))
                && i != mSharedState.selectedPadIndex) {
                    return true;
                }
            }
        }
        return false;
    }
}
