/*
 * Adapts SoundPoolPadsPlayer to AudioPlayerInterface for MainActivity. It holds one player
 * reference, which loadPreset replaces by reusing the library's existing instance or creating a
 * new one, with or without storage permission. A SequencerData owned here is handed to new players
 * and is reset and reapplied whenever a preset loads or the menu opens. onDestroy recycles the
 * player and drops the activity, after which loadPreset returns early.
 */
package com.calrozo.sellebex24base.audioPlayer;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.sellebex24presets.SequencerData;
import com.calrozo.sellebex24soundlibrary.BundleParameterRunnable;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;

import java.io.File;

public class SelleBex24SoundPoolPlayer implements AudioPlayerInterface {

    private SoundPoolPadsPlayer mSoundPoolPadsPlayer;
    /**
     * Guards mSoundPoolPadsPlayer in onDestroy, onPause, onResume, loadPreset and isPresetLoaded.
     * The other methods read the field without taking it.
     */
    private final Object mSoundPoolPadsPlayerMutex = new Object();

    private MainActivity mActivity;
    private SequencerData mSequencerData;

    public SelleBex24SoundPoolPlayer(MainActivity activity) {

        mActivity = activity;

        mSequencerData = new SequencerData();
    }

    public void onDestroy() {

        synchronized (mSoundPoolPadsPlayerMutex) {
            if (mSoundPoolPadsPlayer != null) {
                // Passes false where recyclePlayer passes true, and leaves the field set.
                mSoundPoolPadsPlayer.recycle(false);
            }
        }

        mActivity = null;
    }

    public void onPause() {

        synchronized (mSoundPoolPadsPlayerMutex) {
            if (mSoundPoolPadsPlayer != null) {
                mSoundPoolPadsPlayer.onPause();
                // Pausing also ends any active recording, with clipOverhead true, while the lock
                // is still held.
                stopRecording(true);
            }
        }
    }

    public void onResume() {

        synchronized (mSoundPoolPadsPlayerMutex) {
            if (mSoundPoolPadsPlayer != null) {
                mSoundPoolPadsPlayer.onResume();
            }
        }
    }

    public void stopRecording(boolean clipOverhead) {

        // The player must already exist. When it isn't recording, this returns before the pads
        // screen or the memory thread is touched.
        if (!mSoundPoolPadsPlayer.isRecording()) {
            return;
        }

        // The pads screen is marked stopped before the player stops, and the memory-measuring
        // thread is stopped last.
        mActivity.mPadsScreen.setRecordingStopped();

        mSoundPoolPadsPlayer.stopRecording(clipOverhead);

        mActivity.stopMemoryMeasuringThread();
    }

    public Object getAudioPlayerInstance() {

        return mSoundPoolPadsPlayer;
    }

    public String getRecordDirectoryPath() {

        return mSoundPoolPadsPlayer.getRecordDirectoryPath();
    }

    public String getLoadedPresetName() {

        return mSoundPoolPadsPlayer.getLoadedPresetName();
    }

    public File getTempRecordFile() {

        return mSoundPoolPadsPlayer.getTempRecordFile();
    }

    public void onMenuOpened() {

        // Opening the menu discards the in-memory sequence and applies the reset data to the sound
        // pool.
        mSequencerData.reset();
        mSequencerData.applySoundPoolSequence();
    }

    public void recyclePlayer() {

        // Nulling the field after recycle(true) makes the null checks in the lifecycle methods
        // skip the old player.
        if (mSoundPoolPadsPlayer != null) {
            mSoundPoolPadsPlayer.recycle(true);
            mSoundPoolPadsPlayer = null;
        }
    }

    public void loadPreset(final Object... params) {

        synchronized (mSoundPoolPadsPlayerMutex) {

            if (mSoundPoolPadsPlayer != null) {
                // The current player's pitch is reset first, even when the activity is gone and
                // nothing else happens.
                mSoundPoolPadsPlayer.resetPitch();
            }

            // mActivity is null after onDestroy, nothing more to do here
            if (mActivity == null) {
                return;
            }

            // Argument order: 0 storage permission, 1 custom presets directory path, 2
            // PresetConfigInfo, 3 load started, 4 loaded completely, 5 reached state, 6 error, 7
            // reuse player, 8 at ready state. Fewer than nine arguments throws an index exception,
            // a wrong type throws ClassCastException, and a null boolean throws on unboxing.
            boolean haveStoragePermission = (boolean)params[0];
            String customPresetsDirPath = (String)params[1];
            PresetConfigInfo configInfo = (PresetConfigInfo)params[2];
            Runnable onLoadStartedRunnable = (Runnable)params[3];
            Runnable onLoadedCompletelyRunnable = (Runnable)params[4];
            BundleParameterRunnable onReachedStateRunnable = (BundleParameterRunnable)params[5];
            Runnable onErrorRunnable = (Runnable)params[6];
            boolean reusePlayer = (boolean)params[7];
            BundleParameterRunnable onLoadingAtReadyStateRunnmable = (BundleParameterRunnable)params[8];

            // try replace loading sounds to existing player, or create new if failed

            String rootPath = customPresetsDirPath + "/" + configInfo.getId() + "/";
            // The rootPath built above is the presets directory plus the preset id, for example
            // "/x/presets" and "house" giving "/x/presets/house/". Only the permission branch uses
            // it.
            if (haveStoragePermission) {

                if (reusePlayer) {
                    // getExistingInstance can return null, in which case the check below falls
                    // through to creating a new player.
                    mSoundPoolPadsPlayer = SoundPoolPadsPlayer.getExistingInstance(onLoadStartedRunnable, onLoadedCompletelyRunnable, onReachedStateRunnable, onErrorRunnable, mActivity, null, onLoadingAtReadyStateRunnmable);
                    if (mSoundPoolPadsPlayer != null) {
                        mSoundPoolPadsPlayer.resetPitch();
                    }
                }

                if (!reusePlayer || (mSoundPoolPadsPlayer == null)) {

                    mSoundPoolPadsPlayer = SoundPoolPadsPlayer.getInstance(rootPath, mSequencerData, onLoadStartedRunnable, onLoadedCompletelyRunnable, onReachedStateRunnable, onErrorRunnable, configInfo, mActivity, mActivity.getCustomPresetsDir(), null, onLoadingAtReadyStateRunnmable);
                }
            }
            else {
                if (reusePlayer) {
                    mSoundPoolPadsPlayer = SoundPoolPadsPlayer.getExistingInstance(onLoadStartedRunnable, onLoadedCompletelyRunnable, onReachedStateRunnable, onErrorRunnable, mActivity, null, onLoadingAtReadyStateRunnmable);
                    if (mSoundPoolPadsPlayer != null) {
                        mSoundPoolPadsPlayer.resetPitch();
                    }
                }
                if (!reusePlayer || (mSoundPoolPadsPlayer == null)) {
                    // Without permission the player is built without rootPath, from the config and
                    // the custom presets directory.
                    mSoundPoolPadsPlayer = SoundPoolPadsPlayer.getInstanceNoPermission(mSequencerData, onLoadStartedRunnable, onLoadedCompletelyRunnable, onReachedStateRunnable, onErrorRunnable, configInfo, mActivity, mActivity.getCustomPresetsDir(), null, onLoadingAtReadyStateRunnmable);
                }
            }

            // Runs for whichever instance was chosen above, using the records_directory string
            // resource as the folder name.
            mSoundPoolPadsPlayer.prepareRecordingDirectory(mActivity, mActivity.getString(R.string.records_directory));

            // reset sequence in memory on new preset loading!
            mSequencerData.reset();
            // Applying the reset sequence clears the pattern from the previous preset.
            mSequencerData.applySoundPoolSequence();
        }
    }

    public boolean isPresetLoaded() {

        synchronized (mSoundPoolPadsPlayerMutex) {
            // Holding the lock keeps this read from interleaving with a load that replaces the
            // player.
            return mSoundPoolPadsPlayer.isPresetLoadedCompletely();
        }
    }

    public boolean isPresetLoadingCancelled() {

        return mSoundPoolPadsPlayer.isPresetLoadingCancelled();
    }

    public void cancelPresetLoading() {

        // The cancel is a static call, so it does not depend on mSoundPoolPadsPlayer and works
        // even while the field is null.
        SoundPoolPadsPlayer.cancelPresetLoading();
    }

    public void onPermissionToReadExternalStorageGranted(String rootPath) {

        // player may not have been created yet
        if (mSoundPoolPadsPlayer == null) {
            return;
        }
        // The granted directory path becomes the player's working directory. The interface calls
        // this parameter directoryPath.
        mSoundPoolPadsPlayer.setWorkingDirectory(rootPath);
    }

    public void initWithExistingSoundPoolInstance() {

        // Takes the library's existing instance without reloading it, and does not take the lock.
        mSoundPoolPadsPlayer = SoundPoolPadsPlayer.getExistingInstanceNoReload();
    }
}
