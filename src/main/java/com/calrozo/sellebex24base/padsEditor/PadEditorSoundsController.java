/*
 * Loads a sound file onto one pad of the preset being edited. Input that is not a `.wav` is first
 * decoded into a temporary file. The WAV is then checked for format and length, and is either
 * copied into the preset folder and handed to the pads player, or opened in a waveform fragment
 * for cropping. Cropping writes a new WAV into the preset folder and sends it back through the
 * same pad-loading path. Shared state from the base controller holds the preset folder and a cache
 * that links converted and downloaded files to their copies, and every asynchronous callback
 * checks `mIsDestroyed` before it touches the UI.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.widget.Toast;

import com.calrozo.FileSystemHelper;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24soundlibrary.RawSampleDataNative;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PadEditorSoundsController extends PadEditorBaseController {

    /**
     * Set by `recycle()`. Decoder, player, cropper and loader callbacks can arrive after that
     * point, and they return early when this is true.
     */
    private boolean mIsDestroyed = false;

    /**
     * The waveform loader currently in use. Each new waveform load destroys the previous loader
     * before replacing it, so at most one is held.
     */
    private PadEditorSampleLoader mPadEditorSampleLoader;

    /**
     * Nulled by `recycle()`, so callbacks must test `mIsDestroyed` before dereferencing it.
     */
    private PadEditorMainUiController mMainUiController;

    public PadEditorSoundsController(PadEditor editor, PadEditorMainUiController mainUiController) {
        super(editor);
        mMainUiController = mainUiController;
    }

    /**
     * The destroyed flag is set before the loader is torn down and the UI controller is dropped,
     * so any callback that fires during or after this sees the flag and exits.
     */
    public void recycle() {
        mIsDestroyed = true;
        if (mPadEditorSampleLoader != null) {
            mPadEditorSampleLoader.onDestroy();
        }
        mMainUiController = null;
    }

    /**
     * Entry point for putting a chosen file on a pad. For example, `drum.mp3` is decoded first and
     * its converted copy is then checked, while `kick.wav` goes straight to the WAV check.
     */
    void startLoadSoundToPadProcess(final int padIndex, final String soundFilePath) {
        MiscUtils.log("[PAD EDITOR] loading sound to pad: " + padIndex + ", path: " + soundFilePath,
                false);

        if (hasToConvertInputFile(soundFilePath)) {
            MiscUtils.log("[PAD EDITOR] converting audio file: " + soundFilePath, false);
            convertAudioFile(soundFilePath, new Runnable() {
                @Override
                public void run() {
                    // The link is read back from the cache that the decoder's success callback
                    // filled in. If it is still null, nothing further happens.
                    String convertedFileLink = mSharedState.convertedFilesCache.getConvertedLink();
                    if (convertedFileLink != null) {
                        checkWavFileLength(padIndex, convertedFileLink);
                    }
                }
            });
        }  else {
            checkWavFileLength(padIndex, soundFilePath);
        }
    }

    private boolean hasToConvertInputFile(String soundFilePath) {
        // Only names ending exactly in `.wav` or in the decoder's temporary output name skip
        // conversion. The test is case-sensitive, so `Loop.WAV` or `loop.mp3` are both decoded.
        return !(soundFilePath.endsWith(".wav") || soundFilePath.endsWith("tempMp3.conv"));
    }

    private void convertAudioFile(final String inputFilePath, final Runnable onCompleteRunnable) {
        MiscUtils.log("[PAD EDITOR] starting to convertAudioFile : " + inputFilePath, false);

        // Every conversion writes to the same file in the preset folder, so each decode overwrites
        // the previous temporary output.
        final String outputFilePath = new File(mSharedState.customPresetPath, "tempMp3.conv").getAbsolutePath();
        // Clears the cached original/converted pair so that it only holds values once this decode
        // has succeeded.
        mSharedState.convertedFilesCache.setConvertedLink(null, null);

        Runnable onSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                // Stores the original input path alongside the output. `loadWavSoundToPad` and
                // `loadSoundWaveformFromFile` read the original link back to name or display the
                // file instead of the temporary name.
                mSharedState.convertedFilesCache.setConvertedLink(inputFilePath, outputFilePath);
                MiscUtils.log("[PAD EDITOR] File successfully converted: " +
                        inputFilePath + " to " + outputFilePath, false);
                onCompleteRunnable.run();
            }
        };

        Runnable onProgressRunnable = new Runnable() {
            @Override
            public void run() {
                if (mIsDestroyed) {
                    return;         // Controller was recycled
                }
                // Shows the file name without its extension together with the decoder's current
                // percentage.
                mMainUiController.setWaitPanelText(getResources().getString(
                        R.string.import_audio_file_progress,
                        MiscUtils.getFileNameWithoutExtension(inputFilePath),
                        "" + getAudioDecoder().getPercentCompleted()));
            }
        };

        Runnable onErrorRunnable = new Runnable() {
            @Override
            public void run() {
                if (mIsDestroyed) {
                    return;         // Controller was recycled
                }
                MiscUtils.log("[PAD EDITOR] error converting audio file: " +
                        getAudioDecoder().getLastErrorString(), true);
                ToastFactory.makeText(getContext(), getAudioDecoder().getLastErrorString(),
                        Toast.LENGTH_LONG).show();
                mMainUiController.hideWaitPanel();
                GoogleAnalyticsUtil.trackPadEditorSoundLoadingFailed(getContext(), "error converting audio file: " +
                        getAudioDecoder().getLastErrorString());
            }
        };

        // Any earlier decoder is recycled before a new one is created, so `getAudioDecoder()`
        // refers to just this decode from here on.
        if (getAudioDecoder() != null) {
            getAudioDecoder().recycle();
        }
        mPadEditor.createNewAudioDecoder();
        getAudioDecoder().decodeToFileAsync(getMainActivity(),
                inputFilePath, outputFilePath, onSuccessRunnable, onProgressRunnable, onErrorRunnable);

        // The wait panel starts at "0" percent, and the progress callback replaces that text as
        // decoding advances.
        mMainUiController.showWaitPanel();
        mMainUiController.setWaitPanelText(getResources().getString(
                R.string.import_audio_file_progress,
                MiscUtils.getFileNameWithoutExtension(inputFilePath),
                "0"));
    }

    /**
     * Rejects files that fail the format check. Accepted files go straight to the pad when short
     * enough, and to the waveform/crop fragment otherwise.
     */
    private void checkWavFileLength(final int padIndex, final String soundFilePath) {
        MiscUtils.log("[PAD EDITOR] checkWavFileLength was called " + soundFilePath, false);
        RawSampleDataNative sampleData = new RawSampleDataNative(soundFilePath, true);
        if (!sampleData.checkFileFormat(false)) {
            ToastFactory.makeText(getContext(),
                    getResources().getString(R.string.wav_format_error),
                    Toast.LENGTH_LONG).show();
            // Hides the wait panel that may have been shown during conversion.
            mMainUiController.hideWaitPanel();
            MiscUtils.log("[PAD EDITOR] wav file format error", true);
            GoogleAnalyticsUtil.trackPadEditorSoundLoadingFailed(getContext(),
                    "wav file has wrong format, uses compression different from PCM or is not a wav file at all");
        } else {
            // Frames divided by 44.1 give milliseconds at 44100 frames per second. For example,
            // 88200 frames gives 2000 ms, which is passed on as 2 s.
            float length = (sampleData.getNumFrames() / 44.1f);       // in ms
            // A direct load needs both a length accepted by `WavFileCropper.checkFragmentLength`
            // and a base file name under 90 characters. Failing either, for example a valid length
            // but a 95-character name, opens the waveform fragment instead.
            if (WavFileCropper.checkFragmentLength(0f, length / 1000f) &&
                    MiscUtils.getFileNameWithoutExtension(soundFilePath).length() < 90) {
                MiscUtils.log("[PAD EDITOR] wav file format is OK, length is: " + length + " ms." +
                        " Loading to pad", false);
                loadWavSoundToPad(padIndex, soundFilePath);
            } else {
                MiscUtils.log("[PAD EDITOR] wav file format is OK, length is: " + length + " ms." +
                        " Too long, showing load sound fragment", false);

                loadSoundWaveformFromFile(soundFilePath, padIndex);
            }
        }
    }

    /**
     * Works out which file inside the preset folder the pad should point to, copying the sound
     * there when needed. It then asks the pads player to swap the sound in and updates the config
     * once that finishes.
     */
    private void loadWavSoundToPad(final int padIndex, String soundFilePath) {

        String linkToFile = soundFilePath;
        boolean fileIsFromCurrentPreset = false;

        // File was converted from the original audio file
        if (soundFilePath.endsWith("tempMp3.conv")) {
            // The decoder's temporary file is copied beside itself, in the preset folder, under a
            // name derived from the original input. The pad therefore never refers to the
            // temporary name that the next conversion would overwrite.
            String suggestedFileName = mPadEditor.getSuggestedWavFileNameForCrop(
                    mSharedState.convertedFilesCache.getOriginalLink());
            String newCopyPath = new File(new File(soundFilePath).getParentFile(), suggestedFileName).getAbsolutePath();
            MiscUtils.log("[PAD EDITOR] File is not from current preset. Copying file " + soundFilePath
                    + " to path " + newCopyPath, false);
            try {
                FileSystemUtils.copyFile(new FileInputStream(soundFilePath),
                        new FileOutputStream(newCopyPath));
                // After a successful copy, the rest of the method works on the new copy, which
                // already lives in the preset folder and so needs no second copy.
                soundFilePath = newCopyPath;
                linkToFile = newCopyPath;
                fileIsFromCurrentPreset = true;
            } catch (IOException e) {
                e.printStackTrace();
                MiscUtils.log("[PAD EDITOR] Error while trying to copy converted file " + soundFilePath + " to "
                        + newCopyPath + " to load on a pad", true);
                ToastFactory.makeText(getContext(),
                        getResources().getString(R.string.pad_editor_error_copying_file, newCopyPath),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        File downloadedPresetsDir = FileSystemHelper.getSpecialDirectory("/Download/");
        boolean soundFileIsFromDownloadedPreset = false;
        // A file counts as coming from a downloaded preset when its grandparent directory is the
        // `/Download/` special directory, as in `.../Download/SomePreset/kick.wav`.
        if (new File(soundFilePath).getParentFile().getParent().equals(downloadedPresetsDir.getAbsolutePath())) {
            soundFileIsFromDownloadedPreset = true;
            MiscUtils.log("[PAD EDITOR] sample is from downloaded preset", false);
        }

        // The parent path must equal the preset path string exactly for the file to be treated as
        // already inside the current preset.
        if (new File(soundFilePath).getParent().equals(mSharedState.customPresetPath) &&
                soundFilePath.endsWith(".wav")) {
            MiscUtils.log("[PAD EDITOR] sample is from current preset", false);
            fileIsFromCurrentPreset = true;
        }

        // A non-null result means this downloaded file was loaded before and a copy already exists
        // in the preset, so it is reused rather than copied again.
        String currentCopy = mSharedState.convertedFilesCache.getDownloadedPresetCopyName(soundFilePath);
        if (currentCopy != null) {
            MiscUtils.log("[PAD EDITOR] current copy is not null: " + currentCopy, false);
            fileIsFromCurrentPreset = true;
        }

        final String finalPathToApply;

        // There are three outcomes. A foreign file is copied under a suggested name, a cached
        // downloaded file maps to its earlier copy, and a file already in the preset is used where
        // it is.
        if (!fileIsFromCurrentPreset) {

            finalPathToApply = new File(mSharedState.customPresetPath,
                    mPadEditor.getSuggestedWavFileName(soundFilePath)).getAbsolutePath();

            MiscUtils.log("[PAD EDITOR] File is not from current preset. Copying file " + soundFilePath
                    + " to path " + finalPathToApply, false);
            try {
                FileSystemUtils.copyFile(new FileInputStream(soundFilePath),
                        new FileOutputStream(finalPathToApply));
            } catch (IOException e) {
                e.printStackTrace();
                MiscUtils.log("[PAD EDITOR] Error while trying to copy file " + soundFilePath + " to "
                        + finalPathToApply + " to load on a pad", true);
                ToastFactory.makeText(getContext(),
                        getResources().getString(R.string.pad_editor_error_copying_file, finalPathToApply),
                        Toast.LENGTH_LONG).show();
                return;
            }

        } else if (currentCopy != null) {
            // The cache stores copy names without an extension (see the call that adds to it
            // below), so `.wav` is appended here.
            finalPathToApply = new File(mSharedState.customPresetPath,
                    currentCopy + ".wav").getAbsolutePath();
        } else {
            finalPathToApply = soundFilePath;
        }

        // The copy name is recorded only the first time a downloaded-preset file is loaded, which
        // lets later loads of the same file hit the lookup above.
        if (currentCopy == null && soundFileIsFromDownloadedPreset) {
            mSharedState.convertedFilesCache.addFileToDownloadedPresetFileCache(soundFilePath,
                    MiscUtils.getFileNameWithoutExtension(finalPathToApply));
            MiscUtils.log("[PAD EDITOR] link with name "
                    + MiscUtils.getFileNameWithoutExtension(finalPathToApply)
                    + " was added to cache with path: " + linkToFile, false);
        } else {
            MiscUtils.log("[PAD EDITOR] link to file: " + linkToFile + " was not added to "
                    + "downloaded cache", false);
        }

        // Runs after the player has replaced the pad's sound. It then stores the base file name in
        // the preset config, recolours the pads in both views, hides the wait panel and refreshes
        // the file tree.
        Runnable onReplacedRunnable = new Runnable() {
            @Override
            public void run() {
                if (mIsDestroyed) {
                    return;         // Controller was recycled
                }
                final String padFileName = MiscUtils.getFileNameWithoutExtension(finalPathToApply);
                MiscUtils.log("[PAD EDITOR] padFileName is: " + padFileName, false);
                getPresetConfig().setPadFileName(padIndex, padFileName, getPresetConfigInfo());
                mPadEditor.setCurrentPadFileName(padFileName);
                mPadEditor.getPadsViewBase().setPadButtonColors();
                mMainUiController.hideWaitPanel();
                mMainUiController.getPadsViewBase().setPadButtonColors();
                mPadEditor.getFileChooserTreeWorker().updateCurrentProjectDirectory();
                MiscUtils.log("[PAD EDITOR] file was successfully loaded on pad " + padIndex, false);
                ToastFactory.makeText(getContext(), getResources().
                        getString(R.string.pad_editor_sound_applied_to_pad,
                                MiscUtils.getFileNameWithoutExtension(finalPathToApply)), Toast.LENGTH_SHORT).show();
                GoogleAnalyticsUtil.trackPadEditorSoundLoaded(getContext(),
                        (new File(finalPathToApply)).getName());
            }
        };

        MiscUtils.log("[PAD EDITOR] applying file " + finalPathToApply + " to pad " + padIndex, false);
        // The config and UI changes are deferred to the callback, so they happen only after the
        // player has swapped in the new file.
        getMainActivity().getSoundPoolPadsPlayer().replaceSound(padIndex, finalPathToApply, onReplacedRunnable);
    }

    /**
     * The crop bounds arrive in milliseconds and are converted to seconds. For example, a start of
     * 500 and an end of 2500 crop from 0.5 s to 2.5 s, and the analytics call reports a length of
     * 2 after the cast to long.
     */
    public void cropWavFilePart(final int padIndex, final String localFileName,
                                final String originalLink,
                                final float cropFragmentStart, final float cropFragmentEnd,
                                final float fadeDurationBegin, final float fadeDurationEnd,
                                final float appliedGain,
                                final boolean inverted) {

        String fileName = (new File(localFileName)).getName();

        final String cropResultToastMessage = getResources().getString(R.string.importing_file, fileName);

        mMainUiController.showWaitPanel();
        mMainUiController.setWaitPanelText(cropResultToastMessage);

        // The cropped file is written into the preset folder. When `localFileName` ends in `.wav`,
        // `loadWavSoundToPad` therefore sees it as part of the current preset and does not copy it
        // again.
        final String croppedFilePath = mSharedState.customPresetPath + "/" + localFileName;
        MiscUtils.log("Inside cropAndApplySoundPart. mCroppedFilePath is "
                + croppedFilePath + ", mCurrentProjectPath is: " + mSharedState.customPresetPath, false);

        final WavFileCropper wavFileCropper = new WavFileCropper(originalLink, getMainActivity());
        Runnable onCropCompleted = new Runnable() {
            @Override
            public void run() {
                // The result is handled through `runOnUiThread` because it shows toasts, hides the
                // wait panel and may go on to update pads.
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsDestroyed) {
                            return;         // Controller was recycled
                        }
                        if (!wavFileCropper.getResultState()) {
                            ToastFactory.makeText(getContext(), wavFileCropper.getErrorMessage(),
                                    Toast.LENGTH_LONG).show();
                            MiscUtils.log(wavFileCropper.getErrorMessage(), true);
                            mMainUiController.hideWaitPanel();
                            GoogleAnalyticsUtil.trackPadEditorSoundLoadingFailed(getContext(),
                                    wavFileCropper.getErrorMessage());
                        } else {
                            MiscUtils.log("[PAD EDITOR] Cropped file: " + croppedFilePath, false);
                            loadWavSoundToPad(padIndex, croppedFilePath);
                        }
                    }
                });
            }
        };

        GoogleAnalyticsUtil.trackPadEditorSoundGoingToBeCropped(getContext(),
                (new File(croppedFilePath)).getName(), (long) (cropFragmentEnd / 1000f - cropFragmentStart / 1000f));

        // Only the fragment bounds are scaled from ms to seconds. The fade durations, gain and
        // inversion flag are passed on exactly as received.
        wavFileCropper.cropWavFile(cropFragmentStart / 1000f, cropFragmentEnd / 1000f,
                fadeDurationBegin, fadeDurationEnd, appliedGain, inverted, croppedFilePath,
                onCropCompleted, getResources().getString(R.string.save_file_error));
    }

    /**
     * Loads waveform data to fragment and switches to sound fragment
     * @param padIndexFromMemory     index of pad where the sound record was made
     */
    public void loadSoundWaveformFromMemory(final int padIndexFromMemory) {
        // Unlike the file variant, this method does not itself show the wait panel before starting
        // the load.
        MiscUtils.log("[PAD EDITOR] loading waveform from memory, pad index: "
                + padIndexFromMemory, false);

        File dir = FileSystemHelper.getSpecialDirectory("/user_presets/");
        // Warns when the user-presets directory has less than 100 MB (104857600 bytes) of usable
        // space, but the load continues anyway.
        if (dir != null && dir.getUsableSpace() < 1024 * 1024 * 100) {
            ToastFactory.makeText(getContext(),
                    getResources().getString(R.string.free_space_low_message_projects),
                    Toast.LENGTH_LONG).show();
        }

        // Destroys any loader still running so that only the new one can deliver results.
        if (mPadEditorSampleLoader != null) {
            mPadEditorSampleLoader.onDestroy();
        }

        mPadEditorSampleLoader = new PadEditorSampleLoader();

        RawSampleDataNative sampleData =
                getMainActivity().getSoundPoolPadsPlayer().getRecorderSampleData(padIndexFromMemory);
        // The path where this pad's recording belongs within the named preset. It depends on
        // whether the preset is new, and it is handed to both the loader and the load-sound
        // fragment.
        final String path = getMainActivity().getSoundPoolPadsPlayer().getPathForSample(
                getMainActivity().getCustomPresetsDir(),
                getPresetConfigInfo().getName(),
                padIndexFromMemory, mPadEditor.isPresetNew());

        MiscUtils.log("[PAD EDITOR] sound applied to pad path is: " + path, false);
        Runnable onSampleLoadedRunnable = new Runnable() {
            @Override
            public void run() {
                if (mIsDestroyed) {
                    return;
                }   // Controller was recycled

                // A null loader is treated as success. On failure the result is only logged, and
                // the fragment is not opened.
                if (mPadEditorSampleLoader == null || mPadEditorSampleLoader.isDoneWithoutErrors()) {
                    mMainUiController.hideWaitPanel();

                    // `true` tells the fragment the data came from a recording in memory rather
                    // than from a file.
                    mPadEditor.switchToLoadSoundFragment(true, path, padIndexFromMemory);
                } else {
                    MiscUtils.log("[PAD EDITOR] failed to load waveform data from pad index: "
                            + padIndexFromMemory, true);
                }
            }
        };

        MiscUtils.log("[PAD EDITOR] Inside loadSoundWaveformFromMemory. Path is "
                + path + ", padIndex: " + padIndexFromMemory, false);

        mPadEditorSampleLoader.loadSoundSampleFromMemory(sampleData,
                mPadEditor, path,
                onSampleLoadedRunnable);
    }

    /**
     * Loads waveform data to fragment and switches to sound fragment
     * @param filePath               path to file with sound to load
     * @param padIndexToApply        index of pad where the sound will be applied
     */
    public void loadSoundWaveformFromFile(final String filePath, final int padIndexToApply) {
        // Opens the waveform fragment for a file so the user can crop it before it is applied to
        // `padIndexToApply`.
        MiscUtils.log("[PAD EDITOR] loading waveform from file: " + filePath, false);
        Runnable onSampleLoadedRunnable = new Runnable() {
            @Override
            public void run() {
                if (mIsDestroyed) {
                    return;
                }   // Controller was recycled
                if (mPadEditorSampleLoader == null || mPadEditorSampleLoader.isDoneWithoutErrors()) {
                    mMainUiController.hideWaitPanel();

                    mPadEditor.switchToLoadSoundFragment(false, filePath, padIndexToApply);
                } else {
                    MiscUtils.log("[PAD EDITOR] failed to load waveform data from file: "
                            + filePath, true);
                }
            }
        };

        // The panel is shown before the low-space check and the load start, and its text is set
        // only after the load has begun.
        mMainUiController.showWaitPanel();

        File dir = FileSystemHelper.getSpecialDirectory("/user_presets/");
        if (dir != null && dir.getUsableSpace() < 1024 * 1024 * 100) {
            ToastFactory.makeText(getContext(),
                    getResources().getString(R.string.free_space_low_message_projects),
                    Toast.LENGTH_LONG).show();
        }

        if (mPadEditorSampleLoader != null) {
            mPadEditorSampleLoader.onDestroy();
        }

        mPadEditorSampleLoader = new PadEditorSampleLoader();
        mPadEditorSampleLoader.loadSoundSample(mPadEditor, filePath, onSampleLoadedRunnable);

        String fileName = new File(filePath).getName();
        // For a decoded file, the original file's name is shown in place of the temporary output
        // name.
        if (filePath.endsWith("tempMp3.conv")) {
            fileName = new File(mSharedState.convertedFilesCache.getOriginalLink()).getName();
        }

        mMainUiController.setWaitPanelText(getResources().getString(R.string.importing_file, fileName));
    }

    /**
     * This is not a plain getter. Each call destroys the current loader and returns a fresh one,
     * which also becomes the loader that later waveform callbacks check.
     */
    public PadEditorSampleLoader getPadEditorSampleLoader() {
        if (mPadEditorSampleLoader != null) {
            mPadEditorSampleLoader.onDestroy();
        }

        mPadEditorSampleLoader = new PadEditorSampleLoader();

        return mPadEditorSampleLoader;
    }

    /**
     * Intentionally left empty; there is nothing to pause here.
     */
    public void onPause() {
    }
}
