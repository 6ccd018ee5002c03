/*
 * Plays the pads of a drum-pad preset through Android SoundPool instances. A background thread
 * drives a step sequencer and sidechain ducking, and it also hosts the repeat and tremolo effects.
 * The single instance comes from getInstance or getInstanceNoPermission. Its constructor decodes
 * each pad's WAV into RawSampleDataNative for a SoundPoolRecorder, loads the same files into one
 * shared pool plus a private pool per looping pad, and reports percent progress through a
 * Bundle-carrying runnable. playSample, stopSample, the panel methods and the timer loop do their
 * pool work under mMutex, and each play or stop is also sent to the recorder as a RecorderEvent.
 * recycle(false) ends the threads but keeps the pools and the instance so getExistingInstance can
 * rebuild them with softRecreate, while recycle(true) releases every pool and drops the instance;
 * editor methods swap one pad's sound at a time between the shared and private pools.
 */
package com.calrozo.sellebex24soundlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.calrozo.FileSystemHelper;
import com.calrozo.OnTrackAnalyticsListener;
import com.calrozo.sellebex24presets.PadInfo;
import com.calrozo.sellebex24presets.PresetConfig;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.sellebex24presets.SequencerData;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.mynativeutillibrary.NativeUtils;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.SignalGenerator;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;
import com.calrozo.wavfiletools.WavFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import static com.calrozo.sellebex24constants.Constants.LDP_BUNDLE_NAME_PROGRESS;
import static com.calrozo.sellebex24constants.Constants.LDP_NUM_POINTS_SEQUENCER;
import static com.calrozo.sellebex24constants.Constants.LDP_NUM_SAMPLES;
import static com.calrozo.sellebex24constants.Constants.LDP_NUM_SAMPLES_SOUND_PANEL;
import static com.calrozo.sellebex24constants.Constants.LDP_NUM_SAMPLES_V1;
import static com.calrozo.sellebex24constants.Constants.LDP_POINT_PARAMETER_KEY;

public class SoundPoolPadsPlayer {

    /**
     * Stream limit of each private pool made for a looping pad, both in the constructor and in
     * loadSoundIntoSeparateSoundPool.
     */
    private static final int SOUND_POOL_MAX_STREAMS = 10;
    /**
     * Stream limit of the shared pool at index LDP_NUM_SAMPLES, which holds every non-separate
     * pad, the metronome clicks and the panel sounds.
     */
    private static final int SOUND_POOL_MAX_STREAMS_DEFAULT = 36;

    /**
     * Static switches read during construction, so they must be set before getInstance runs.
     * USE_NY_SOUNDS_PANEL adds the panel samples to loading and progress. USE_V1_PRESETS_CONFIG
     * limits pads to LDP_NUM_SAMPLES_V1 and skips the fixWavFile and protectWavFile steps.
     */
    public static boolean USE_NY_SOUNDS_PANEL = false;
    public static boolean USE_V1_PRESETS_CONFIG = false;

    /**
     * Slot i below LDP_NUM_SAMPLES holds pad i's private pool or null, and the extra last slot is
     * the shared pool. The whole array becomes null after a hard recycle, which every play and
     * stop method tests first.
     */
    private SoundPool[] mSoundPools = new SoundPool[LDP_NUM_SAMPLES + 1];
    /**
     * True from playSample until the pad is stopped or unloaded; the timer only changes the volume
     * of pads flagged here.
     */
    private boolean[] mIsSoundPlaying = new boolean[LDP_NUM_SAMPLES];
    /**
     * Filled with true until the config is read, so pads without a sample stay silent; playSample
     * and stopSample return early for them.
     */
    private boolean[] mIsPadEmpty = new boolean[LDP_NUM_SAMPLES];
    /**
     * Sound id returned by load for each pad, valid only in the pool that pad uses, private or
     * shared.
     */
    private int[] mSoundIds = new int[LDP_NUM_SAMPLES];
    /**
     * Sound ids of the panel samples, all loaded into the shared pool.
     */
    private int[] mPanelSoundIds = new int[LDP_NUM_SAMPLES_SOUND_PANEL];
    private int mMetronomeSoundId1;
    private int mMetronomeSoundId2;
    private int mMutedSoundId = -1;
    private int mMutedLoopStreamId = -1;
    private boolean mMutedSoundLoaded = false;
    /**
     * Last stream id started for each pad; -1 means none, which stopSample checks before stopping.
     */
    private int[] mStreamIds = new int[LDP_NUM_SAMPLES];
    /**
     * Last stream of each panel slot, -1 meaning nothing to stop; reset in the constructor and in
     * softRecreate.
     */
    private int[] mStreamIdsPanel = new int[LDP_NUM_SAMPLES_SOUND_PANEL];

    /**
     * Raw resource ids of the two metronome clicks. Both must be set (not -1) before construction,
     * or the clicks are neither loaded nor counted by isPresetLoadedCompletely.
     */
    private static int mMetronome1ResId = -1;
    private static int mMetronome2ResId = -1;
    /**
     * Static, so it only takes effect if called before the instance is constructed.
     */
    public static void setMetronomeResources(
            int metronome1ResId,
            int metronome2ResId) {
        mMetronome1ResId = metronome1ResId;
        mMetronome2ResId = metronome2ResId;
    }

    /**
     * Count of finished items. Empty pads are counted at once in the constructor, and every other
     * sound is counted when the shared listener reports it. isPresetLoadedCompletely compares this
     * count with the expected total.
     */
    private int mSoundsLoaded = 0;

    private Runnable mTurnOffHighlightedByCodeRunnable;
    private BundleParameterRunnable mUpdatePatternPointsRunnable;
    /**
     * Replaced in softRecreate because a finished Thread cannot be started again.
     */
    private TimerTread mTimerThread = new TimerTread();
    private static SoundPoolPadsPlayer mInstance;
    /**
     * Lock shared by caller threads and the timer thread around pool play, stop and volume calls.
     * Java monitors are reentrant, so the nested synchronized blocks, and playSample called inside
     * the timer's lock, do not deadlock.
     */
    private final Object mMutex = new Object();
    /**
     * Set by the first riseError; it suppresses further toasts and makes isPresetLoadedCompletely
     * report true.
     */
    private boolean mIsErrorLoading = false;
    /**
     * Offset added to each pad's pitch rate in playSample and to 1.0 for panel sounds.
     */
    private float mGlobalPitch = 0;
    private PresetConfig mPresetConfig;
    private PresetConfigInfo mCurrentPresetInfo = null;
    private String mLoadedPresetName;
    private boolean mIsSoundChangedByEditor = false;
    private boolean mDisableSoftRecreate = false;
    private SoundPoolRecorder mSoundPoolRecorder;
    /**
     * Refilled on every getRateFromPitch call; index 12 is the neutral ratio 1.0.
     */
    private static double[] pitchRatio = new double[25];
    /**
     * Per-pad failure flags sized by mNumSamples. A flag is set when decoding fails or a pool
     * reports a bad load status, and a later successful editor load clears it.
     */
    private boolean[] mFailedToLoadSamples;
    /**
     * True when getInstanceNoPermission built the current instance, false when getInstance did.
     */
    private static boolean mIsNoExternalStoragePermission = false;
    /**
     * Folder the default preset is copied into when building without storage permission; recycle
     * deletes it and resets this to null.
     */
    private static File mInternalMemoryTempDir;

    /**
     * Volatile because cancelPresetLoading may run on another thread while the constructor's loops
     * poll it between pads.
     */
    private static volatile boolean mIsLoadingCancelled = false;

    private SequencerData mSequencerData;
    /**
     * Pitch per pad, passed to getRateFromPitch, so each value must stay within -12..12.
     */
    private int[] mPitchValue;
    /**
     * Decoded audio for the recorder: pads first, then panel sounds at LDP_NUM_SAMPLES + i.
     * softRecreate hands these cached objects to a new recorder instead of decoding again.
     */
    RawSampleDataNative[] mSamples = new RawSampleDataNative[LDP_NUM_SAMPLES + LDP_NUM_SAMPLES_SOUND_PANEL];

    private String mWorkingDirectory;
    private boolean mIsPlaying = false;
    /**
     * Loading progress in percent, accumulated as a float and reported truncated to int and capped
     * at 100.
     */
    private float mProgress;
    /**
     * Set when the user releases a pad (an external stopSample) and cleared on an external
     * playSample; effectRepeat only retriggers pads still held.
     */
    private boolean[] mIsSampleReleasedByFinger;
    /**
     * elapsedRealtime when each pad last started, or -1 after an external stop. effectRepeat steps
     * it forward, and effectTremolo uses it to stop after 10 seconds.
     */
    private long[] mPlayStartTimeForPad;

    /**
     * Panel file names are this prefix plus the 1-based slot and .wav, so slot 0 gives
     * panel_01.wav and slot 9 gives panel_010.wav.
     */
    private static final String SOUNDS_PANEL_PATH_PREFIX = "soundsPanelSamples/panel_0";
    /**
     * Shared-preferences key and value for the copied panel sounds; when the stored value differs,
     * the copied folder is deleted so it gets copied again.
     */
    private static final String LDP_NY_PANEL_SOUNDS_VERSION = "SoundPoolPadsPlayer_LDP_NY_PANEL_SOUNDS_VERSION";
    private static final int LDP_NY_PANEL_SOUNDS_VERSION_DESIRED = 2;

    /**
     * Number of pads actually loaded: LDP_NUM_SAMPLES, or LDP_NUM_SAMPLES_V1 in V1 mode.
     */
    private int mNumSamples;

    private SoundPoolPadsPlayer() {

    }

    /**
     * Builds the player in a fixed order. It decodes every pad for the recorder, creates the
     * shared pool with its listener and the private pools for looping pads, then queues all pool
     * loads, then the panel sounds, and finally starts the timer. Each cancel check returns early
     * and leaves the timer unstarted; recycle then treats the release as hard. Decode and copy
     * progress is reported on the calling thread, and load progress from the SoundPool listener.
     */
    private SoundPoolPadsPlayer(String workingDirectory,
                                final SequencerData sequencerData,
                                final Runnable onRecordStart,
                                final Runnable onRecordStop,
                                final BundleParameterRunnable onRecordProgress,
                                final Runnable onRecordError,
                                final PresetConfigInfo presetConfigInfo,
                                final Activity activity,
                                final String projectsPath,
                                OnTrackAnalyticsListener helper,
                                final BundleParameterRunnable updateLoadingPresetPanel) {

        // Cleared first so a cancel left over from a previous load does not abort this one.
        mIsLoadingCancelled = false;
        mDisableSoftRecreate = false;
        setSoundChangedByEditor(false);
        Arrays.fill(mIsPadEmpty, true);
        mProgress = 0;
        mIsSampleReleasedByFinger = new boolean[LDP_NUM_SAMPLES];
        mPlayStartTimeForPad = new long[LDP_NUM_SAMPLES];
        Arrays.fill(mPlayStartTimeForPad, -1);
        Arrays.fill(mStreamIdsPanel, -1);
        mNumSamples = LDP_NUM_SAMPLES;
        if (USE_V1_PRESETS_CONFIG) {
            mNumSamples = LDP_NUM_SAMPLES_V1;
        }
        mFailedToLoadSamples = new boolean[mNumSamples];

        mCurrentPresetInfo = presetConfigInfo;
        mSequencerData = sequencerData;
        mIsErrorLoading = false;
        mWorkingDirectory = workingDirectory;
        mLoadedPresetName = presetConfigInfo.getName();
        mSoundsLoaded = 0;
        mTrackHelper = helper;

        // Progress is split evenly over the expected events. Without the panel there are two per
        // pad, a decode and a load callback, so with 24 pads each adds 100/48, about 2.08 percent.
        // With the panel, each panel sound also adds a decode and a load. When the copy from
        // assets still has to run, each panel sound adds one more step.
        float numSoundsToLoad = LDP_NUM_SAMPLES * 2 + LDP_NUM_SAMPLES_SOUND_PANEL * 2;
        float progressPerLoad;

        if (!USE_NY_SOUNDS_PANEL) {
            progressPerLoad = (float) 100 / (float) (LDP_NUM_SAMPLES * 2);
        } else {
            if (!checkSoundPanelAssetsInInternalMemory(activity)) {
                numSoundsToLoad += LDP_NUM_SAMPLES_SOUND_PANEL;
            }

            progressPerLoad = (float) 100 / numSoundsToLoad;
        }

        final float progressPerSample = progressPerLoad;
        
        // One listener serves the shared pool and every private pool created here, so a single
        // counter covers them all. A non-zero status marks the first pad whose sound id matches as
        // failed, shows the preset error once and reports it to analytics. Status 0 advances
        // progress.
        final SoundPool.OnLoadCompleteListener onLoadCompleteSoundPanel = new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool arg0, int arg1, int arg2) {
                // Ignores callbacks that arrive after a hard recycle has set the pools to null.
                if (mSoundPools == null) {
                    return;
                }
                    if (arg2 != 0) {
                        for (int i = 0; i < mSoundIds.length; i++) {
                            if (mSoundIds[i] == arg1) {
                                mFailedToLoadSamples[i] = true;
                                MiscUtils.log("Detected failed to load pad index: " + i, true);
                                break;
                            }
                        }

                        MiscUtils.log("Something went wrong loading sample id " + arg1 + " status: " + arg2, true);

                        riseError(activity.getString(R.string.error_loading_preset,
                                        "Sound pool couldn't load sample. Sound pool index: " + arg1),
                                activity);

                        GoogleAnalyticsUtil.trackFailedToOpenPresetSample(activity, presetConfigInfo.getName(), "Status: " + arg2);
                    } else {
                        mProgress += progressPerSample;
                        runRunnableWithProgressParameter(updateLoadingPresetPanel, (int)mProgress);

                    }


                // Counted whether or not the load succeeded, so a failed load cannot stall the
                // completion check.
                mSoundsLoaded++;

                // Once the expected total is reached, each pad's file is passed to protectWavFile.
                // It runs only after the count is reached, so no queued load is still reading the
                // files. Custom presets and V1 mode skip this step.
                if (isPresetLoadedCompletely()) {
                    for (int i = 0; i < mNumSamples; i++) {
                        PadInfo info = mPresetConfig.getPadsInfoArray()[i];
                        String pathAbs = getSampleAbsolutePath(projectsPath, mCurrentPresetInfo.getName(), info, false);

                        if (pathAbs == null) {
                            continue;
                        }

                        if (!USE_V1_PRESETS_CONFIG && !mCurrentPresetInfo.isPresetCustom()) {
                            protectWavFile(pathAbs, activity);
                        }
                    }
                }
            }
        };

        // Every pad setting used below (file, loop, pitch, emptiness, group, sidechain) comes from
        // this config.
        mPresetConfig = new PresetConfig(presetConfigInfo);

        if (USE_V1_PRESETS_CONFIG) {
            mSoundPoolRecorder = new SoundPoolRecorder(onRecordStart, onRecordStop, onRecordProgress, onRecordError, mPresetConfig, mCurrentPresetInfo.isPresetCustom());
        } else {
            mSoundPoolRecorder = new SoundPoolRecorder(onRecordStart, onRecordStop, onRecordProgress, onRecordError, mPresetConfig, mCurrentPresetInfo.isPresetCustom());
        }

        //reset all native objects before loading anything else
        NativeUtils.onDestroy();

        // First pass, decoding each pad's WAV so the recorder can mix it. Empty pads are counted
        // as loaded here because no pool callback will ever arrive for them. A missing file only
        // raises an error; decoding then fails, and the pad is marked failed but still queued in
        // the pool below.
        for (int i = 0; i < mNumSamples; i++) {
            if (mIsLoadingCancelled) {
                return;
            }

            PadInfo info = mPresetConfig.getPadsInfoArray()[i];
            String pathAbs = getSampleAbsolutePath(projectsPath, mCurrentPresetInfo.getName(), info, false);

            if (pathAbs == null) {
                mSoundsLoaded++;
                continue;
            }

            if (!new File(pathAbs).exists()) {
                GoogleAnalyticsUtil.trackFailedToOpenPresetSample(activity, presetConfigInfo.getName(), "file: " + pathAbs + " was not found ou user's device");
                riseError(activity.getString(R.string.preset_files_missing), activity);
            }

            // Outside V1 mode the file goes through fixWavFile before it is decoded and later
            // loaded into a pool.
            if (!USE_V1_PRESETS_CONFIG)
                fixWavFile(pathAbs, activity);

            RawSampleDataNative r = new RawSampleDataNative(pathAbs, false);

            // A null WAV means decoding failed; the flag makes isPadEmpty report the pad as empty.
            if (r.getWavFile() == null) {
                r.close();

                mFailedToLoadSamples[i] = true;
                continue;
            }

            mSamples[i] = r;
            mSoundPoolRecorder.setSample(r, i);
            // Closed right after being stored and handed to the recorder. The same object is
            // reused later by softRecreate and getRecorderSampleData.
            r.close();

            mProgress += progressPerSample;
            runRunnableWithProgressParameter(updateLoadingPresetPanel, (int) mProgress);

        }

        // Pitch and emptiness come from the config's pad array, which must not be longer than
        // LDP_NUM_SAMPLES.
        mPitchValue = new int[LDP_NUM_SAMPLES];
        for (int i = 0; i < mPresetConfig.getPadsInfoArray().length; i++) {
            mPitchValue[i] = mPresetConfig.getPadsInfoArray()[i].getPitch();
            mIsPadEmpty[i] = mPresetConfig.getPadsInfoArray()[i].isSampleEmpty();
        }

        // The shared pool and its listener exist before any load is queued, so no completion
        // callback is missed.
        mSoundPools[LDP_NUM_SAMPLES] = new SoundPool(SOUND_POOL_MAX_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC, 0);
        mSoundPools[LDP_NUM_SAMPLES].setOnLoadCompleteListener(onLoadCompleteSoundPanel);

        for (int i = 0; i < mNumSamples; i++) {
            if (mIsLoadingCancelled) {
                return;
            }

            PadInfo info = mPresetConfig.getPadsInfoArray()[i];
            mIsSoundPlaying[i] = false;

            // Only looping pads get a private pool here, and the load loop below picks the pool by
            // the same getLoop test.
            if (info.getLoop()) {
                mSoundPools[i] = new SoundPool(SOUND_POOL_MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
                mSoundPools[i].setOnLoadCompleteListener(onLoadCompleteSoundPanel);
            }

        }

        for (int i = 0; i < mNumSamples; i++) {
            if (mIsLoadingCancelled) {
                return;
            }

            PadInfo info = mPresetConfig.getPadsInfoArray()[i];

            String pathAbs = getSampleAbsolutePath(projectsPath, mCurrentPresetInfo.getName(), info, false);

            if (pathAbs == null) {
                continue;
            }

            // Loads are asynchronous: the returned id is stored now and the listener reports
            // completion later.
            if (info.getLoop()) {
                mSoundIds[i] = mSoundPools[i].load(pathAbs, 1);
            } else {
                mSoundIds[i] = mSoundPools[LDP_NUM_SAMPLES].load(pathAbs, 1);
            }

            // No stream yet, so stopSample has nothing to stop for this pad.
            mStreamIds[i] = -1;
        }

        // The clicks go into the shared pool, and isPresetLoadedCompletely counts them only under
        // this same condition.
        if (mMetronome1ResId != -1 && mMetronome2ResId != -1) {
            mMetronomeSoundId1 = mSoundPools[LDP_NUM_SAMPLES].load(activity, mMetronome1ResId, 1);
            mMetronomeSoundId2 = mSoundPools[LDP_NUM_SAMPLES].load(activity, mMetronome2ResId, 1);
        }

        if (USE_NY_SOUNDS_PANEL) {
            // Copies the panel assets into internal storage when needed, before they are decoded
            // from there.
            copySoundPanelAssetsToInternalMemory(activity, progressPerSample, updateLoadingPresetPanel);

            for (int i = 0; i < LDP_NUM_SAMPLES_SOUND_PANEL; i++) {
                if (mIsLoadingCancelled) {
                    return;
                }

                // For slot 0 this reads soundsPanelSamples/panel_01.wav under the app files
                // directory.
                String pathAbs = activity.getFilesDir() + "/" + SOUNDS_PANEL_PATH_PREFIX + (i + 1) + ".wav";

                if (!(new File(pathAbs)).exists()) {
                    GoogleAnalyticsUtil.trackFailedToOpenPresetSample(activity, presetConfigInfo.getName(), "file: " + pathAbs + " was not found ou user's device");
                    riseError(activity.getString(R.string.preset_files_missing), activity);
                }

                RawSampleDataNative r = new RawSampleDataNative(pathAbs, false);

                if (r.getWavFile() == null) {
                    r.close();
                    continue;
                }

                // Panel samples sit after the pads, both in mSamples and in the recorder's index
                // space. This matches the LDP_NUM_SAMPLES + index used by the panel play and stop
                // events.
                mSamples[LDP_NUM_SAMPLES + i] = r;
                mSoundPoolRecorder.setSample(r, LDP_NUM_SAMPLES + i);
                mPanelSoundIds[i] = mSoundPools[LDP_NUM_SAMPLES].load(pathAbs, 1);
                r.close();

                mProgress += progressPerSample;
                runRunnableWithProgressParameter(updateLoadingPresetPanel, (int) mProgress);
            }
        }

        // Started last so the timer loop only runs once pools and sequencer data are in place.
        mTimerThread.start();
    }

    /**
     * Rebuilds what recycle(false) discarded. A new recorder is fed the cached decoded samples, so
     * no file is read again. It also clears panel stream ids, restores pad pitches from the
     * config, resets the sequencer and starts a new timer thread. Pools, sound ids and the config
     * are reused as they are.
     */
    private void softRecreate(final Runnable onRecordStart,
                              final Runnable onRecordStop,
                              final BundleParameterRunnable onRecordProgress,
                              final Runnable onRecordError,
                              final Activity activity,
                              OnTrackAnalyticsListener helper,
                              final BundleParameterRunnable updateLoadingPresetPanel) {

        runRunnableWithProgressParameter(updateLoadingPresetPanel, 0);
        mProgress = 0;
        // One progress step per sample handed over: 100/(pads + panel sounds), or 100/pads without
        // the panel.
        float progressPerLoad = (float) 100 / (float)(LDP_NUM_SAMPLES + LDP_NUM_SAMPLES_SOUND_PANEL);
        if (!USE_NY_SOUNDS_PANEL) {
            progressPerLoad = (float) 100 / (float)(LDP_NUM_SAMPLES);
        }

        if (USE_V1_PRESETS_CONFIG) {
            mSoundPoolRecorder = new SoundPoolRecorder(onRecordStart, onRecordStop, onRecordProgress, onRecordError, mPresetConfig, mCurrentPresetInfo.isPresetCustom());
        } else {
            mSoundPoolRecorder = new SoundPoolRecorder(onRecordStart, onRecordStop, onRecordProgress, onRecordError, mPresetConfig, mCurrentPresetInfo.isPresetCustom());
        }

        for (int i = 0; i < mNumSamples; i++) {
            mSoundPoolRecorder.setSample(mSamples[i], i);
            mProgress += progressPerLoad;
            runRunnableWithProgressParameter(updateLoadingPresetPanel, (int) mProgress);
        }

        if (USE_NY_SOUNDS_PANEL) {
            for (int i = 0; i < LDP_NUM_SAMPLES_SOUND_PANEL; i++) {
                mSoundPoolRecorder.setSample(mSamples[mNumSamples + i], LDP_NUM_SAMPLES + i);
                mProgress += progressPerLoad;
                runRunnableWithProgressParameter(updateLoadingPresetPanel, (int) mProgress);
            }
        }


        Arrays.fill(mStreamIdsPanel, -1);

        for (int i = 0; i < mPresetConfig.getPadsInfoArray().length; i++) {
            mPitchValue[i] = mPresetConfig.getPadsInfoArray()[i].getPitch();
        }

        // Sequencer state is reset and switched to SoundPool playback before the new timer starts
        // reading it.
        mSequencerData.reset();
        mSequencerData.applySoundPoolSequence();

        mTimerThread = new TimerTread();
        mTimerThread.start();
    }

    /**
     * Returns the current instance, or null, without rebuilding anything.
     */
    public static SoundPoolPadsPlayer getExistingInstanceNoReload() {
        return mInstance;
    }

    /**
     * Returns null when no instance exists. Otherwise the instance is soft-recreated first, so
     * this is the way back after recycle(false).
     */
    public static SoundPoolPadsPlayer getExistingInstance(final Runnable onRecordStart,
                                                          final Runnable onRecordStop,
                                                          final BundleParameterRunnable onRecordProgress,
                                                          final Runnable onRecordError,
                                                          final Activity activity,
                                                          OnTrackAnalyticsListener helper,
                                                          final BundleParameterRunnable updateLoadingPresetPanel) {
        if (mInstance != null) {
            mInstance.softRecreate(onRecordStart, onRecordStop, onRecordProgress, onRecordError, activity, helper, updateLoadingPresetPanel);
        }

        return mInstance;
    }

    /**
     * Builds the instance only when none exists. Later calls ignore every argument and return the
     * existing one.
     */
    public static SoundPoolPadsPlayer getInstance(String workingDirectory,
                                                  SequencerData sequencerData,
                                                  final Runnable onRecordStart,
                                                  final Runnable onRecordStop,
                                                  final BundleParameterRunnable onRecordProgress,
                                                  final Runnable onRecordError,
                                                  final PresetConfigInfo presetConfigInfo,
                                                  final Activity activity,
                                                  final String projectsPath,
                                                  OnTrackAnalyticsListener helper,
                                                  final BundleParameterRunnable updateLoadingPresetPanel) {
        if (mInstance == null) {
            mIsNoExternalStoragePermission = false;
            mInstance = new SoundPoolPadsPlayer(workingDirectory, sequencerData, onRecordStart,
                    onRecordStop, onRecordProgress, onRecordError, presetConfigInfo, activity, projectsPath,
                    helper, updateLoadingPresetPanel);
        }

        return mInstance;
    }

    /**
     * Works like getInstance, but first copies the bundled defaultPreset assets into
     * tempDefaultPreset/1 under the files directory and uses that as the working directory.
     * Non-custom samples therefore resolve there. A failed copy is logged, and construction goes
     * ahead with whatever was copied.
     */
    public static SoundPoolPadsPlayer getInstanceNoPermission(SequencerData sequencerData,
                                                              final Runnable onRecordStart,
                                                              final Runnable onRecordStop,
                                                              final BundleParameterRunnable onRecordProgress,
                                                              final Runnable onRecordError,
                                                              final PresetConfigInfo presetConfigInfo,
                                                              final Activity activity,
                                                              final String projectsPath,
                                                              OnTrackAnalyticsListener helper,
                                                              final BundleParameterRunnable updateLoadingPresetPanel) {
        if (mInstance == null) {
            File tempDir = activity.getFilesDir();
            File internalDefaultDir = new File(tempDir, "tempDefaultPreset/1");
            mInternalMemoryTempDir = internalDefaultDir;

            AssetManager am = activity.getAssets();
            String[] defaultFiles;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                // If the folder cannot be created, the IOException skips the copy loop entirely.
                defaultFiles = am.list("defaultPreset");

                if (!internalDefaultDir.exists() && !internalDefaultDir.mkdirs()) {
                    throw new IOException("Could not create temp dir!");
                }

                for (String filename : defaultFiles) {
                    File outFile = new File(internalDefaultDir, filename);
                    is = am.open("defaultPreset/" + filename);
                    fos = new FileOutputStream(outFile);
                    FileSystemUtils.copyFile(is, fos);
                    // Streams are set to null after closing, so the finally block only closes
                    // those left open by an exception.
                    is.close();
                    is = null;
                    fos.close();
                    fos = null;
                }

            } catch (IOException e) {
                e.printStackTrace();
                MiscUtils.log("Error loading preset: " + e.getMessage(), true);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }

                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    MiscUtils.log("Error while copying default preset from assets: " + e.getMessage(), true);
                }

            }

            // Trailing slash needed because getSampleAbsolutePath appends the file name directly
            // to the working directory.
            String defaultPresetPath = internalDefaultDir.getAbsolutePath() + "/";

            mIsNoExternalStoragePermission = true;
            mInstance = new SoundPoolPadsPlayer(defaultPresetPath, sequencerData, onRecordStart,
                    onRecordStop, onRecordProgress, onRecordError, presetConfigInfo, activity, projectsPath, helper,
                    updateLoadingPresetPanel);
        }

        return mInstance;
    }

    /**
     * Only sets the flag. The constructor's loops and isPresetLoadedCompletely poll it, and the
     * next construction clears it.
     */
    public static void cancelPresetLoading() {
        mIsLoadingCancelled = true;
    }

    public boolean isPresetLoadingCancelled() {
        return mIsLoadingCancelled;
    }

    /**
     * Wraps the percent in a new Bundle under LDP_BUNDLE_NAME_PROGRESS and runs the callback on
     * the current thread. Null callbacks are ignored, and values over 100 are capped.
     */
    private void runRunnableWithProgressParameter(BundleParameterRunnable runnable, int progress) {
        if (runnable == null) {
            return;
        }

        if (progress > 100) {
            progress = 100;
        }


        Bundle bundle = new Bundle();
        bundle.putInt(LDP_BUNDLE_NAME_PROGRESS, progress);
        runnable.setBundle(bundle);
        runnable.run();
    }

    /**
     * Decides whether the panel sounds must be copied. If the stored version differs from
     * LDP_NY_PANEL_SOUNDS_VERSION_DESIRED, the old folder, or a file of that name, is deleted. The
     * new version is saved only when the delete succeeded, so a failed delete is retried next
     * time.
     */
    private boolean checkSoundPanelAssetsInInternalMemory(Activity activity) {
        File tempDir = new File(activity.getFilesDir(), "soundsPanelSamples/");
        SharedPreferences prefs = activity.getSharedPreferences("drum_pads_24_shared_preferences", 0);

        if (prefs.getInt(LDP_NY_PANEL_SOUNDS_VERSION, 0) != LDP_NY_PANEL_SOUNDS_VERSION_DESIRED) {
            boolean result = true;

            if (tempDir.exists()) {
                if (tempDir.isDirectory()) {
                    //noinspection ConstantConditions
                    result = FileSystemUtils.deleteDirectoryRecursive(tempDir);
                } else if (tempDir.isFile()) {
                    result = tempDir.delete();
                }
            }

            if (result) {
                prefs.edit().putInt(LDP_NY_PANEL_SOUNDS_VERSION, LDP_NY_PANEL_SOUNDS_VERSION_DESIRED).apply();
            }

        }

        // True only when the folder exists and holds exactly LDP_NUM_SAMPLES_SOUND_PANEL entries;
        // file contents are not compared.
        return tempDir.exists() && tempDir.list().length == LDP_NUM_SAMPLES_SOUND_PANEL;
    }

    /**
     * Copies every file under the panelSounds assets into the internal folder, adding one progress
     * step per file, and is skipped when the check already passes. The constructor ran the check
     * before, so the version upgrade is already done here and only the entry count decides.
     */
    private void copySoundPanelAssetsToInternalMemory(Activity activity, float progressPerSample, BundleParameterRunnable updateSamplePadsRunnable) {
        if (checkSoundPanelAssetsInInternalMemory(activity)) {
            return;
        }

        File tempDir = new File(activity.getFilesDir(), "soundsPanelSamples/");
        AssetManager am = activity.getAssets();
        String[] defaultFiles;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            defaultFiles = am.list("panelSounds");

            // A folder failure throws into the catch, so nothing is copied and the decode loop
            // later reports missing files.
            if (!tempDir.exists() && !tempDir.mkdirs()) {
                throw new IOException("Could not create temp dir!");
            }

            for (String filename : defaultFiles) {
                File outFile = new File(tempDir, filename);
                is = am.open("panelSounds/" + filename);
                fos = new FileOutputStream(outFile);
                FileSystemUtils.copyFile(is, fos);
                is.close();
                is = null;
                fos.close();
                fos = null;

                mProgress += progressPerSample;
                runRunnableWithProgressParameter(updateSamplePadsRunnable, (int) mProgress);
            }

        } catch (IOException e) {
            e.printStackTrace();
            MiscUtils.log("Error loading panel sound: " + e.getMessage(), true);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }

                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                MiscUtils.log("Error while copying panel sounds from assets: " + e.getMessage(), true);
            }

        }
    }

    /**
     * Resolves a pad's WAV path, or null for empty pads. Custom samples come from
     * projectsPath/folder/name.wav, where the folder is current_project or the preset name. Other
     * samples come from the working directory, which ends in a slash: after setWorkingDirectory
     * with base, a file named kick becomes base/1/kick.wav.
     */
    public String getSampleAbsolutePath(String projectsPath, String presetName, PadInfo info, boolean isFromCurrentProject) {
        String pathAbs;
        if (info.isSampleEmpty()) {
            MiscUtils.log("getSampleAbsolutePath returns null - sample is empty", false);
            return null;
        }

        if (info.isSampleCustom()) {
            String basePresetFolderName = (isFromCurrentProject) ? "current_project" : presetName;
            MiscUtils.log("getSampleAbsolutePath. Sample is custom " + info.getFileName(), false);

            pathAbs = projectsPath + "/" + basePresetFolderName + "/" + info.getFileName() + ".wav";
        } else {
            MiscUtils.log("getSampleAbsolutePath. Sample is not custom " + info.getFileName(), false);
            pathAbs = getWorkingDirectory() + info.getFileName() + ".wav";
        }

        return pathAbs;
    }

    /**
     * Posts a long toast on the UI thread only the first time. Afterwards it just keeps
     * mIsErrorLoading set, which ends the loading wait in isPresetLoadedCompletely.
     */
    private void riseError(final String errorText, final Activity activity) {
        if (!mIsErrorLoading) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastFactory.makeText(activity, errorText, Toast.LENGTH_LONG).show();
                }
            });
        }

        mIsErrorLoading = true;
    }

    public static boolean hasExistingInstance() {
        return mInstance != null;
    }

    /**
     * Background loop that ducks playing pads and steps the sequencer, doing that work inside
     * mMutex. While paused it sleeps in 500 ms steps, and it exits once finish sets mIsFinishing;
     * recycle waits for this with join. Outside code calls effectRepeat, effectTremolo and
     * setSidechainStart on it.
     */
    class TimerTread extends Thread {
        volatile boolean mIsFinishing = false;
        /**
         * elapsedRealtime when ducking of each pad started; 0 means no ducking is active.
         */
        long[] sidechainStart = new long[LDP_NUM_SAMPLES];
        volatile boolean mIsPaused = false;

        public void finish() {
            mIsFinishing = true;
        }

        @Override
        public void run() {
            // A sequencer step lasts 120/bpm seconds times this eighth.
            final float pointPart = 1.0f / 8;
            long delayLength;
            int slptimer;
            int lastTimerPoint = -1;
            int pointer = 0;
            int amp;
            long progress;
            long pointProgress;
            float progressBuff;
            float progressMedian;
            long sequenceTime;
            long lastPointsUpdateTime = -1;

            for (int i = 0; i < sidechainStart.length; i++) {
                sidechainStart[i] = 0;
            }

            // When not paused the loop never sleeps, so it polls the clock continuously.
            while (!mIsFinishing) {
                if (mIsPaused) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        continue;
                    }
                } else {
                    long delay = SystemClock.elapsedRealtime();

                    synchronized (mMutex) {
                        // Ducking envelope per pad from the config's attack, release and level.
                        // With attack 100 ms, release 200 ms and level 40, the volume at 50 ms is
                        // 1 - 0.5 * 0.6 = 0.7 and reaches 0.4 at 100 ms. It rises back to 0.7 at
                        // 200 ms, and from 300 ms the pad returns to 1.0 and ducking stops.
                        for (int i = 0; i < LDP_NUM_SAMPLES; i++) {                     //react on sidechain
                            amp = mPresetConfig.getSidechainAttack();
                            int rel = mPresetConfig.getSidechainRelease();
                            int vol = mPresetConfig.getSidechainLevel();

                            if (sidechainStart[i] != 0) {
                                progress = Math.abs(delay - sidechainStart[i]);

                                float volume;
                                if (progress < amp) {
                                    progressBuff = (float) progress / amp;
                                    volume = 1.0f - progressBuff * (1.0f - (float) (vol) / 100);
                                } else if (progress < amp + rel) {
                                    pointProgress = progress - amp;
                                    progressBuff = (float) (pointProgress) / rel;
                                    progressMedian = 1.0f - (float) (vol) / 100;
                                    volume = (float) (vol) / 100 + progressBuff * progressMedian;
                                } else {
                                    sidechainStart[i] = 0;
                                    volume = 1.0f;
                                }

                                // Only pads with a private pool are changed here, on their last
                                // stream id.
                                if ((mSoundPools[i] != null) && (mIsSoundPlaying[i])) {
                                    mSoundPools[i].setVolume(mStreamIds[i], volume, volume);
                                }
                            }
                        }

                        // The position comes from time since getInitTime rather than from counting
                        // iterations, so a slow iteration does not shift later steps.
                        if (mSequencerData.isSoundPoolSequence()) {
                            sequenceTime = Math.abs(SystemClock.elapsedRealtime() - mSequencerData.getInitTime());

                            if (lastPointsUpdateTime == -1) {
                                lastPointsUpdateTime = sequenceTime;
                            }

                            // At 120 bpm a step is 120/120 * 0.125 * 1000 = 125 ms; slptimer is
                            // the step index within LDP_NUM_POINTS_SEQUENCER.
                            delayLength = (long) (120.0f / mPresetConfig.getBpm() * pointPart * 1000);
                            slptimer = (int) ((sequenceTime / delayLength) % LDP_NUM_POINTS_SEQUENCER);

                            // Highlighted pads are switched off after three quarters of a step:
                            // 125 * 3 / 4 = 93 ms at 120 bpm by integer division.
                            if (sequenceTime - lastPointsUpdateTime > delayLength * 3/4) {
                                if (mTurnOffHighlightedByCodeRunnable != null) {
                                    mTurnOffHighlightedByCodeRunnable.run();
                                }

                                lastPointsUpdateTime = sequenceTime;
                            }

                            if (lastTimerPoint != slptimer) {
                                boolean skip = false;
                                // only advance the sequencer point when the timer moved to the next point
                                if (slptimer - lastTimerPoint != 1 && !(slptimer == 0 && lastTimerPoint == LDP_NUM_POINTS_SEQUENCER - 1)) {
                                    // A jump, such as the loop starting mid-sequence or stalling
                                    // past a step, only resynchronises lastTimerPoint below
                                    // without playing.
                                    skip = true;
                                } else {
                                    // pointer counts advances itself rather than copying slptimer.
                                    // From lastTimerPoint -1 and pointer 0, slptimer 0 gives a
                                    // difference of 1 and plays point 1, and after a skip the two
                                    // indices can differ.
                                    ++pointer;
                                    if (pointer >= LDP_NUM_POINTS_SEQUENCER) {
                                        pointer = 0;
                                    }

                                }

                                if (!skip) {
                                    // The callback's existing bundle is reused and receives the
                                    // new point under LDP_POINT_PARAMETER_KEY.
                                    if (mUpdatePatternPointsRunnable != null) {
                                        mUpdatePatternPointsRunnable.getBundle().clear();
                                        mUpdatePatternPointsRunnable.getBundle().putInt(LDP_POINT_PARAMETER_KEY, pointer);
                                        mUpdatePatternPointsRunnable.run();
                                    }

                                    // Sequenced pads play with ignoreLoop true, so they never
                                    // loop. As internal calls, they leave the finger-release state
                                    // alone.
                                    for (int index = 0; index < LDP_NUM_SAMPLES; index++) {
                                        if (mSequencerData.getSequence()[index][pointer]) {
                                            playSample(index, true, false);
                                        }
                                    }
                                }

                                lastTimerPoint = slptimer;
                            }

                        }
                    }
                }

            }
            MiscUtils.log("Timer thread is finishing", false);
        }

        /**
         * Retriggers a held pad once per interval of 120/bpm/2 seconds, which is 500 ms at 120
         * bpm. The start time is advanced in whole intervals, and playSample then sets it to the
         * current time. Nothing happens when the pad is not playing or the user released it.
         * mMutex is not taken here, only inside stopSample and playSample.
         */
        public void effectRepeat(int index) {
            long elapsedMillis = SystemClock.elapsedRealtime();

            long delayLength = (long) (120.0f / mPresetConfig.getBpm() / 2 * 1000);

            if (elapsedMillis - mPlayStartTimeForPad[index] > delayLength) {
                while (elapsedMillis - mPlayStartTimeForPad[index] > delayLength) {
                    mPlayStartTimeForPad[index] += delayLength;
                }

                if (mIsSoundPlaying[index]) {
                    if (!mIsSampleReleasedByFinger[index]) {
                        stopSample(index, true, false);
                        playSample(index, true, false);
                    }
                }
            }
        }

        /**
         * Sets a playing pad's volume from a waveform whose period is 60/bpm * 4 * durationN
         * seconds. At 120 bpm and durationN 1 the period is 2 s, so 1000 ms after the sequencer's
         * init time amp is 0.5 periods. waveNo 0 to 3 picks the generator, and other values leave
         * wave at 0, giving volume 1 - level. Level 0 keeps full volume and level 1 follows the
         * wave.
         */
        public void effectTremolo(int padIndex, double durationN, double level, int waveNo) {
            double localAmp = SystemClock.elapsedRealtime() - mSequencerData.getInitTime();
            double bpm = 1.0d / (mPresetConfig.getBpm() / 60d);

            bpm = bpm * 4 * durationN;

            // Gives up once the pad has played over 10 s. A start time of -1 also makes this
            // difference large enough to return.
            if (SystemClock.elapsedRealtime() - mPlayStartTimeForPad[padIndex] > 10000) {
                return;
            }

            double delayInSeconds = 1.0d / bpm;
            double amp = delayInSeconds;
            amp = amp * localAmp;
            amp /= 1000;

            double wave = 0;
            switch (waveNo) {
                case 0:
                    wave = 0.5d * (1 + SignalGenerator.sin(360*amp));
                    break;
                case 1:
                    wave = SignalGenerator.pulse(amp);
                    break;
                case 2:
                    wave = SignalGenerator.triangle(amp);
                    break;
                case 3:
                    wave = SignalGenerator.saw(amp);
                    break;
            }

            double actualLevel = (wave*level + (1 - level));

            if (mIsSoundPlaying[padIndex]) {
                if (mPresetConfig.getPadsInfoArray()[padIndex].shouldUseSeparateSoundPool()) {
                    mSoundPools[padIndex].setVolume(mStreamIds[padIndex], (float) actualLevel, (float) actualLevel);
                } else {
                    mSoundPools[LDP_NUM_SAMPLES].setVolume(mStreamIds[padIndex], (float)actualLevel, (float)actualLevel);
                }
            }
        }

        /**
         * Called by playSample for each target pad; holding mMutex keeps the write from landing
         * inside the timer's read-and-reset.
         */
        public void setSidechainStart(int index) {
            synchronized (mMutex) {
                sidechainStart[index] = SystemClock.elapsedRealtime();
            }
        }

        /**
         * Read by the timer loop on its next iteration; volatile so the change is seen across
         * threads.
         */
        public void setIsPaused(boolean value) {
            mIsPaused = value;
        }
    }

    /**
     * Both runnables are called from the timer thread, not the UI thread, and recycle clears them.
     */
    public void setUpdatePatternPointsRunnable(BundleParameterRunnable runnable, Runnable turnOffHighlightedRunnable) {
        mUpdatePatternPointsRunnable = runnable;
        mTurnOffHighlightedByCodeRunnable = turnOffHighlightedRunnable;
    }

    /**
     * Linear search for the pad that holds a sound id; returns -1 when none does.
     */
    private int getIndexBySampleId(int sampleId) {
        for (int i = 0; i < LDP_NUM_SAMPLES; i++) {
            if (mSoundIds[i] == sampleId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Both getters delegate to the recorder, which is null after recycle until softRecreate.
     */
    public File getTempRecordFile() {
        return mSoundPoolRecorder.getTempRecordFile();
    }

    public String getRecordDirectoryPath() {
        return mSoundPoolRecorder.getRecordDirectoryPath();
    }

    /**
     * Takes effect on the pad's next playSample; 12 + value must stay within 0..24.
     */
    public void setPitch(int index, int value) {
        mPitchValue[index] = value;
    }

    /**
     * With every pitch 0 and the global offset 0, the pad rate goes back to 1.0.
     */
    public void resetPitch() {
        for (int i = 0; i < mPitchValue.length; i++) {
            mPitchValue[i] = 0;
        }

        setGlobalPitch(0);
    }

    public int getPitch(int index) {
        return mPitchValue[index];
    }

    /**
     * Restarts a panel sound in the shared pool at rate 1 + global pitch, clamped to 0.5..2.0, the
     * range SoundPool accepts. The play is recorded at index LDP_NUM_SAMPLES + index.
     */
    public void playSoundPanelSample(int index) {
        synchronized (mMutex) {
            if (mSoundPools == null) {
                return;
            }


            stopSoundPanelSample(index);

            float rate = mGlobalPitch + 1;

            if (rate > 2.0f) {
                rate = 2.0f;
            }

            if (rate < 0.5f) {
                rate = 0.5f;
            }

            mStreamIdsPanel[index] = mSoundPools[LDP_NUM_SAMPLES].play(mPanelSoundIds[index],
                    1.0f, 1.0f, 1, 0, rate);

            if (mSoundPoolRecorder != null) {
                mSoundPoolRecorder.addRecorderEvent(new RecorderEvent(1, false, SystemClock.elapsedRealtime(), LDP_NUM_SAMPLES + index, rate));
            }
        }
    }

    /**
     * Does nothing until the slot has been played once. The stream id is not reset after stopping,
     * so a later call repeats the stop and the recorder event.
     */
    public void stopSoundPanelSample(int index) {
        synchronized (mMutex) {
            if (mSoundPools == null) {
                return;
            }

            if (mStreamIdsPanel[index] == -1) {
                return;
            }

            mSoundPools[LDP_NUM_SAMPLES].stop(mStreamIdsPanel[index]);

            if (mSoundPoolRecorder != null) {
                mSoundPoolRecorder.addRecorderEvent(new RecorderEvent(2, false, SystemClock.elapsedRealtime(), LDP_NUM_SAMPLES + index, 1.0f));
            }
        }
    }

    /**
     * Maps a pitch in -12..12 to a rate by reading pitchRatio[12 + pitch] and inverting it. Pitch
     * 0 gives 1.0, pitch 12 gives 1/0.5 = 2.0 and pitch -12 gives 1/2.0 = 0.5. Values outside the
     * range index past the 25-entry table and throw.
     */
    public static double getRateFromPitch(int pitch) {
        double rate;

        pitchRatio[0] = 2.0;
        pitchRatio[1] = 1.887799;
        pitchRatio[2] = 1.781857;
        pitchRatio[3] = 1.681859;
        pitchRatio[4] = 1.587464;
        pitchRatio[5] = 1.498368;
        pitchRatio[6] = 1.414216;
        pitchRatio[7] = 1.334847;
        pitchRatio[8] = 1.259957;
        pitchRatio[9] = 1.189227;
        pitchRatio[10] = 1.122490;
        pitchRatio[11] = 1.059488;
        pitchRatio[12] = 1.0;
        pitchRatio[13] = 0.943899;
        pitchRatio[14] = 0.890928;
        pitchRatio[15] = 0.840903;
        pitchRatio[16] = 0.793708;
        pitchRatio[17] = 0.749162;
        pitchRatio[18] = 0.707127;
        pitchRatio[19] = 0.667423;
        pitchRatio[20] = 0.629978;
        pitchRatio[21] = 0.594614;
        pitchRatio[22] = 0.561245;
        pitchRatio[23] = 0.529744;
        pitchRatio[24] = 0.5;

        rate = pitchRatio[12+pitch];
        rate = 1/rate;

        return rate;
    }

    /**
     * Starts a pad from the beginning: its current stream is stopped first, then it plays at the
     * computed rate. loop is -1 (endless in SoundPool) only for looping pads when ignoreLoop is
     * false. Afterwards it starts ducking on the pad's sidechain targets, sends a recorder event
     * and stops other pads in the same nonzero group. isExternalMethodCall marks the pad as held
     * by the user.
     */
    public void playSample(int index, boolean ignoreLoop, boolean isExternalMethodCall) {
        synchronized (mMutex) {
            if (mSoundPools == null) {
                return;
            }

            if (mIsPadEmpty[index]) {
                return;
            }

            if (!stopSample(index, true, false)) {
                return;
            }

            if (isExternalMethodCall) {
                mIsSampleReleasedByFinger[index] = false;
            }

            int loop;
            if ( (mPresetConfig.getPadsInfoArray()[index].getLoop()) && (!ignoreLoop)) {
                loop = -1;
            } else {
                loop = 0;
            }

            // Pitch 12 gives 2.0; with mGlobalPitch 0.3 the sum 2.3 is clamped to 2.0. The global
            // pitch is added to the rate rather than turned into a ratio.
            double rate = getRateFromPitch(mPitchValue[index]);
            float rateF = (float)rate;
            rate = mGlobalPitch + rateF;

            if (rate > 2.0f) {
                rate = 2.0f;
            }

            if (rate < 0.5f) {
                rate = 0.5f;
            }

            synchronized (mMutex) {
                if (mPresetConfig.getPadsInfoArray()[index].shouldUseSeparateSoundPool()) {
                    mStreamIds[index] = mSoundPools[index].play(mSoundIds[index], 1.0f, 1.0f, 1, loop, (float) (rate));
                } else {
                    mStreamIds[index] = mSoundPools[LDP_NUM_SAMPLES].play(mSoundIds[index], 1.0f, 1.0f, 1, loop, (float) (rate));
                }

                mIsSoundPlaying[index] = true;
                mPlayStartTimeForPad[index] = SystemClock.elapsedRealtime();
            }

            // Sidechain entries are 1-based pad numbers, with -1 for unused, so entry 3 starts
            // ducking pad index 2 in the timer.
            int[] sidechains = mPresetConfig.getPadsInfoArray()[index].getSidechain();
            int sidechainPadNo;
            for (int i = 0; i < sidechains.length; i++) {
                if (sidechains[i] != -1) {
                    sidechainPadNo = sidechains[i] - 1;
                    mTimerThread.setSidechainStart(sidechainPadNo);
                }
            }

            if (mSoundPoolRecorder != null) {
                RecorderEvent event;

                // The recorder's loop flag follows the actual play call, so sequenced hits are
                // recorded as one-shots.
                event = new RecorderEvent(1, (loop == -1), SystemClock.elapsedRealtime(), index, (float) rate);

                mSoundPoolRecorder.addRecorderEvent(event);
            }




            //if group specified, stop all other samples in group
            for (int i = 0; i < mNumSamples; i++) {
                if (i == index) {
                    continue;
                }
                // Group 0 means no group. Any other shared value makes pads cut each other off, so
                // two pads in group 2 never sound together.
                int group = mPresetConfig.getPadsInfoArray()[index].getGroup();
                int groupToStop = mPresetConfig.getPadsInfoArray()[i].getGroup();
                if ((group == groupToStop) && (group != 0)) {
                    stopSample(i, true, false);
                }
            }
        }
    }

    /**
     * Stops a pad's last stream and sends a stop event, even when nothing was playing. An external
     * release marks the pad as released and clears its start time. Every return path gives true.
     */
    public boolean stopSample(int index, boolean ignoreLoop, boolean isExternalMethodCall) {
        synchronized (mMutex) {
            if (mSoundPools == null) {
                return true;
            }

            if (mIsPadEmpty[index]) {
                return true;
            }

            if (isExternalMethodCall) {
                mIsSampleReleasedByFinger[index] = true;
            }

            // With ignoreLoop false, a play-fully one-shot returns here without touching the
            // stream, so the sample runs to its end.
            if ((mPresetConfig.getPadsInfoArray()[index].getPlayFully()) && (!ignoreLoop) &&(!mPresetConfig.getPadsInfoArray()[index].getLoop())) {
                return true;
            }

            if (mStreamIds[index] != -1) {
                synchronized (mMutex) {
                    if (mPresetConfig.getPadsInfoArray()[index].shouldUseSeparateSoundPool()) {
                        mSoundPools[index].stop(mStreamIds[index]);
                    } else {
                        mSoundPools[LDP_NUM_SAMPLES].stop(mStreamIds[index]);
                    }

                    mIsSoundPlaying[index] = false;

                    if (isExternalMethodCall) {
                        mPlayStartTimeForPad[index] = -1;
                    }
                }

            }

            if (mSoundPoolRecorder != null) {
                mSoundPoolRecorder.addRecorderEvent(new RecorderEvent(2, false, SystemClock.elapsedRealtime(), index, 1.0f));
            }

            return true;
        }
    }

    /**
     * Pauses the timer, which then sleeps in 500 ms steps, and every pool's active streams;
     * onResume undoes both.
     */
    public void onPause() {
        synchronized (mMutex) {
            if (mTimerThread != null) {
                mTimerThread.setIsPaused(true);
            }
            for (int i = 0; i <= LDP_NUM_SAMPLES; i++) {
                if (mSoundPools[i] != null) {
                    mSoundPools[i].autoPause();
                }
            }
        }
    }

    public void onResume() {
        synchronized (mMutex) {
            if (mTimerThread != null) {
                mTimerThread.setIsPaused(false);
            }
            for (int i = 0; i <= LDP_NUM_SAMPLES; i++) {
                if (mSoundPools[i] != null) {
                    mSoundPools[i].autoResume();
                }
            }
        }
    }

    /**
     * Swapped under mMutex so the change never lands inside a timer iteration, which reads the
     * sequencer several times.
     */
    public void setSequencerData(SequencerData sequencerData) {
        synchronized (mMutex) {
            mSequencerData = sequencerData;
        }
    }

    /**
     * Checks external storage, creates the records folder and points the recorder at it. Returns
     * false, after a toast, when storage is unavailable, and false when there is no recorder. The
     * folder name is appended to the SD card path with no separator added. In build version 0 an
     * older records folder is renamed to the new name first.
     */
    public boolean prepareRecordingDirectory(final Context context, final String recordDirectoryName) {
        String str = MemoryStorage.getSdCardPath();

        boolean success = false;

        if (MemoryStorage.isAvailable()) {
            success = true;
        } else {
            MiscUtils.log("Error: SD card or external storage is not available", true);
            if (context instanceof Activity) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastFactory.makeText(context, context.getString(R.string.cant_start_record), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        if (!success) {
            return false;
        }

        if (VersionConfig.BUILD_VERSION == 0) {
            FileSystemUtils.tryToRenameOldRecordsDirectory(
                    MemoryStorage.getSdCardPath() + "Sellebex records",
                    MemoryStorage.getSdCardPath() + recordDirectoryName);
        }

        setupRecordsDir(recordDirectoryName, str);

        if (mSoundPoolRecorder == null) {
            return false;
        }

        mSoundPoolRecorder.setRecordsDirectory(str + recordDirectoryName);
        return true;
    }

    /**
     * Logs analytics, then starts the recorder, tagged with the preset id, only if the directory
     * could be prepared.
     */
    public void startRecording(final Context context, final String recordDirectoryName) {
        GoogleAnalyticsUtil.trackRecordStartedWithPreset(context, mLoadedPresetName);

        boolean readyToRecord = prepareRecordingDirectory(context, recordDirectoryName);

        if (!readyToRecord) {
            return;
        }

        mSoundPoolRecorder.startRecord(mCurrentPresetInfo.getId());
    }

    /**
     * Creates the folder when it is absent or not a directory. A failure is only logged, so
     * prepareRecordingDirectory still returns true.
     */
    private void setupRecordsDir(String recordDirectoryName, String sdCardPath) {
        boolean success = true;
        MiscUtils.log("Creating records dir... ", false);
        File recordsDir = new File(sdCardPath + recordDirectoryName + "/");

        if (!recordsDir.exists() || !recordsDir.isDirectory()) {
            success = recordsDir.mkdirs();
        }

        if (!success) {
            MiscUtils.log("Failed to create dir: " + sdCardPath + recordDirectoryName + "/", true);
        }
    }

    /**
     * Does nothing after recycle, when the recorder is null.
     */
    public void stopRecording(boolean shouldPreviewAlbum) {
        if (mSoundPoolRecorder != null) {
            mSoundPoolRecorder.stopRecord(shouldPreviewAlbum);

        }
    }

    /**
     * Reports the inverse of the recorder's mIsStopped flag, and true when there is no recorder.
     */
    public boolean isRecording() {
        if (mSoundPoolRecorder == null) {
            return true;
        }

        return !mSoundPoolRecorder.mIsStopped;
    }

    public int getPadColor(int index) {
        return mPresetConfig.getPadColor(index);
    }

    /**
     * A pad counts as empty when the config has no sample or its load failed.
     */
    public boolean isPadEmpty(int index) {
        return mIsPadEmpty[index] || mFailedToLoadSamples[index];
    }

    public void setPadEmpty(int index, boolean empty) {
        mIsPadEmpty[index] = empty;
    }

    /**
     * Shuts the player down. The timer and recorder are told to finish and both are joined. A hard
     * recycle, forced when loading was cancelled, releases every pool and drops the singleton. A
     * soft one keeps pools and instance for getExistingInstance, and both kinds clear recorder,
     * timer and callbacks and delete any temporary default preset folder.
     */
    public void recycle(boolean hardRecycle) {
        if (mIsLoadingCancelled) {
            hardRecycle = true;
        }

        if (mTimerThread != null) {
            mTimerThread.finish();
        }

        if (mSoundPoolRecorder != null) {
            mSoundPoolRecorder.onDestroy();
        }

        try {
            if (mTimerThread != null) {
                mTimerThread.join();

            }

            if (mSoundPoolRecorder != null) {
                mSoundPoolRecorder.join();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The pools go only once the timer thread has ended, so it can't play from a released pool.
        if (hardRecycle) {
            // Dropping the singleton means the next getInstance builds a fresh player.
            mInstance = null;
            synchronized (mMutex) {
                for (int i = 0; i <= LDP_NUM_SAMPLES; i++) {
                    if (mSoundPools[i] != null) {
                        mSoundPools[i].release();
                    }
                    mSoundPools[i] = null;
                }

                mSoundPools = null;
            }
        }
        mSoundPoolRecorder = null;
        mUpdatePatternPointsRunnable = null;
        mTurnOffHighlightedByCodeRunnable = null;
        mTimerThread = null;
        mTrackHelper = null;

        // Deleted on both hard and soft recycle.
        if (mInternalMemoryTempDir != null) {
            FileSystemUtils.deleteDirectory(mInternalMemoryTempDir);
            mInternalMemoryTempDir = null;
        }
    }

    public SequencerData getSequencerData() {
        return mSequencerData;
    }

    public PresetConfig getPresetConfig() {
        return mPresetConfig;
    }

    public PresetConfigInfo getPresetConfigInfo() {
        return mCurrentPresetInfo;
    }

    /**
     * Swaps config and info without reloading any sound; pitches and empty flags are refreshed
     * from the new config. When isSoundChangedByEditor is true, the editor-change flag is cleared.
     */
    public void setPresetConfigs(PresetConfigInfo presetInfo, PresetConfig config, boolean isSoundChangedByEditor) {
        mPresetConfig = config;
        mCurrentPresetInfo = presetInfo;
        for (int i = 0; i < mPresetConfig.getPadsInfoArray().length; i++) {
            mPitchValue[i] = mPresetConfig.getPadsInfoArray()[i].getPitch();
            mIsPadEmpty[i] = mPresetConfig.getPadsInfoArray()[i].isSampleEmpty();
        }
        if (isSoundChangedByEditor) {
            setSoundChangedByEditor(false);
        }
    }

    /**
     * Added to every later pad rate in playSample and to 1.0 for panel sounds.
     */
    public void setGlobalPitch(float value) {
        mGlobalPitch = value;
    }

    public float getGlobalPitch() {
        return mGlobalPitch;
    }

    /**
     * Moves a pad into a fresh private pool with a new file. The file is decoded for the recorder,
     * the pad's private pool is released or its sound is unloaded from the shared pool, and the
     * file is loaded into a new private pool. onLoadSampleDone runs when that load finishes, or
     * when fixing a protected file fails.
     */
    public void reloadSoundForLoop(final int id, String readSamplePath, Runnable onLoadSampleDone) {
        setSoundChangedByEditor(true);
        MiscUtils.log("Reloading sound for loop: " + id + ", " + readSamplePath, false);

        RawSampleDataNative sample = new RawSampleDataNative(readSamplePath, false);
        mSamples[id] = sample;
        mSoundPoolRecorder.setSample(sample, id);

        sample.close();
        mIsPadEmpty[id] = false;

        if (mSoundPools[id] != null) {
            mSoundPools[id].release();
        } else {
            // A sound this pad had in the shared pool is unloaded before the sound is loaded
            // into a new private pool.
            mSoundPools[LDP_NUM_SAMPLES].unload(mSoundIds[id]);
        }
        mIsSoundPlaying[id] = false;
        loadSoundIntoSeparateSoundPool(id, readSamplePath, onLoadSampleDone);
    }

    /**
     * Creates a private pool whose listener sets or clears the pad's failed flag by status and
     * then runs the callback. A file that hasWavFileProtection reports as protected goes through
     * fixWavFile first; if that fails, the callback runs and nothing is loaded.
     */
    private void loadSoundIntoSeparateSoundPool(final int sample, String readSamplePath, final Runnable onLoadSampleDone) {
        final boolean isWavFileProtected = WavFileUtils.hasWavFileProtection(readSamplePath, FileSystemHelper.getExternalFilesDir());
        mSoundPools[sample] = new SoundPool(SOUND_POOL_MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        mSoundPools[sample].setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status != 0) {
                    mFailedToLoadSamples[sample] = true;
                } else {
                    mFailedToLoadSamples[sample] = false;
                }

                mIsPadEmpty[sample] = false;

                if (onLoadSampleDone != null) {
                    onLoadSampleDone.run();
                }
            }
        });

        if (isWavFileProtected) {
            if (!new WavFileUtils().fixWavFile(readSamplePath)) {
                if (onLoadSampleDone != null) {
                    onLoadSampleDone.run();
                }

                return;
            }
        }

        mSoundIds[sample] = mSoundPools[sample].load(readSamplePath, 1);
    }

    /**
     * Loads into the shared pool. Setting a listener replaces the constructor's one, so later
     * shared-pool completions only update this pad's flags and no longer advance progress or
     * mSoundsLoaded.
     */
    private void loadSoundIntoCommonSoundPool(final int sample, String readSamplePath, final Runnable onLoadSampleDone) {
        final boolean isWavFileProtected = WavFileUtils.hasWavFileProtection(readSamplePath, FileSystemHelper.getExternalFilesDir());
        mSoundPools[LDP_NUM_SAMPLES].setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status != 0) {
                    mFailedToLoadSamples[sample] = true;
                } else {
                    mFailedToLoadSamples[sample] = false;
                }
                mIsPadEmpty[sample] = false;
                if (onLoadSampleDone != null) {
                    onLoadSampleDone.run();
                }
            }
        });

        if (isWavFileProtected) {
            if (!new WavFileUtils().fixWavFile(readSamplePath)) {
                if (onLoadSampleDone != null) {
                    onLoadSampleDone.run();
                }

                return;
            }
        }
        mSoundIds[sample] = mSoundPools[LDP_NUM_SAMPLES].load(readSamplePath, 1);
    }

    /**
     * Swaps one pad's sound. A null path empties the pad and unloads it. Otherwise the file is
     * decoded for the recorder and the old sound unloaded. The pad's pool choice is then reset to
     * its loop flag before loading into the private or shared pool.
     */
    public void replaceSound(int sample, String readSamplePath, Runnable onLoadSampleDone) {
        setSoundChangedByEditor(true);
        MiscUtils.log("Replacing sound " + sample + " with: " + readSamplePath, false);

        if (readSamplePath == null) {
            mIsPadEmpty[sample] = true;
            unloadSampleFromSoundPool(sample);
            return;
        }

        RawSampleDataNative sampleToSet = new RawSampleDataNative(readSamplePath, false);
        mSamples[sample] = sampleToSet;
        mSoundPoolRecorder.setSample(sampleToSet, sample);

        sampleToSet.close();
        mIsPadEmpty[sample] = false;

        unloadSampleFromSoundPool(sample);

        // Unloading ran first, so it used the pool the old sound was in; only now is the flag set
        // for the new sound.
        mPresetConfig.getPadsInfoArray()[sample].setShouldUseSeparateSoundPool(mPresetConfig.getPadsInfoArray()[sample].getLoop());
        if (mPresetConfig.getPadsInfoArray()[sample].shouldUseSeparateSoundPool()) {
            loadSoundIntoSeparateSoundPool(sample, readSamplePath, onLoadSampleDone);
        } else {
            loadSoundIntoCommonSoundPool(sample, readSamplePath, onLoadSampleDone);
        }
    }

    /**
     * Frees a pad's sound from the pool it uses now. A private pool is released whole and set to
     * null. The shared pool keeps running, and only the pad's stream and sound are stopped and
     * unloaded.
     */
    private void unloadSampleFromSoundPool(int sample) {
        if (mPresetConfig.getPadsInfoArray()[sample].shouldUseSeparateSoundPool()) {
            if (mSoundPools[sample] != null) {
                mSoundPools[sample].release();
                mSoundPools[sample] = null;
            }
        } else {
            if (mIsSoundPlaying[sample]) {
                mSoundPools[LDP_NUM_SAMPLES].stop(mStreamIds[sample]);
            }
            mSoundPools[LDP_NUM_SAMPLES].unload(mSoundIds[sample]);
        }

        mIsSoundPlaying[sample] = false;
    }

    /**
     * Only custom presets get pitches restored from the config; others keep their current values.
     */
    public void restorePitchForPadEditor() {
        if (getPresetConfigInfo().isPresetCustom()) {
            for (int i  = 0; i < getPresetConfig().getPadsInfoArray().length; i++) {
                setPitch(i, getPresetConfig().getPadsInfoArray()[i].getPitch());
            }
        }
    }

    public String getWorkingDirectory() {
        return mWorkingDirectory;
    }

    public RawSampleDataNative getRecorderSampleData(int sample) {
        return mSoundPoolRecorder.getSample(sample);
    }

    /**
     * Passes oldProjectName as the projects path and openProjectName as the preset name to
     * getSampleAbsolutePath.
     */
    public String getPathForSample(String oldProjectName, String openProjectName, int sample, boolean isFromCurrentProject) {
        return getSampleAbsolutePath(oldProjectName, openProjectName, mPresetConfig.getPadsInfoArray()[sample], isFromCurrentProject);
    }

    public String getLoadedPresetName() {
        return mLoadedPresetName;
    }

    /**
     * Plays click 1 for part 0 and click 2 for any other part, at full volume and rate 1. The ids
     * are only loaded when the metronome resources were set before construction.
     */
    public void playMetronome(int part) {
        if (part == 0) {
            mSoundPools[LDP_NUM_SAMPLES].play(mMetronomeSoundId1, 1.0f, 1.0f, 1, 0, 1.0f);
        } else {
            mSoundPools[LDP_NUM_SAMPLES].play(mMetronomeSoundId2, 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    /**
     * Samples live in a subfolder named 1, and the trailing slash lets getSampleAbsolutePath
     * append file names directly.
     */
    public void setWorkingDirectory(String presetsPath) {
        mWorkingDirectory = presetsPath + "/1/";
    }

    /**
     * Play and stop ignore every pad until setPresetConfigs or a replace refreshes the flags.
     */
    public void setAllPadsEmpty() {
        Arrays.fill(mIsPadEmpty, true);
    }

    public boolean isSoundChangedByEditor() {
        return mIsSoundChangedByEditor;
    }

    private void setSoundChangedByEditor(boolean isSoundChangedByEditor) {
        mIsSoundChangedByEditor = isSoundChangedByEditor;
    }

    /**
     * Only reflects load failures, not whether the pad has a sample.
     */
    public boolean isSampleLoadedSuccessfully(int index) {
        return !mFailedToLoadSamples[index];
    }

    /**
     * Only stored here; callers read it through isSoftRecreateDisabled.
     */
    public void setDisableSoftRecreateForPadEditor(boolean disableSoftRecreateForPadEditor) {
        mDisableSoftRecreate = disableSoftRecreateForPadEditor;
    }

    public boolean isSoftRecreateDisabled() {
        return mDisableSoftRecreate;
    }

    /**
     * Compares mSoundsLoaded with pads plus metronome clicks plus panel sounds; with 24 pads, the
     * metronome set and the panel off, 26 completions are needed. An earlier error returns true so
     * the wait ends, and a cancel returns false. Reaching the total also sets mIsPlaying.
     */
    public boolean isPresetLoadedCompletely() {
        if (mIsErrorLoading) {
            return true;
        }

        if (mIsLoadingCancelled) {
            return false;
        }

        int summaryLoadedElements = 0;

        if (mMetronome1ResId != -1 && mMetronome2ResId != -1) {
            summaryLoadedElements += 2;
        }

        if (USE_NY_SOUNDS_PANEL) {
            summaryLoadedElements += LDP_NUM_SAMPLES_SOUND_PANEL;
        }

        Log.e("DP24", "Checking is preset loaded completely. Loaded: " + mSoundsLoaded + ", summ: " + (mNumSamples + summaryLoadedElements));

        if (mSoundsLoaded < mNumSamples + summaryLoadedElements) {
            return false;
        } else {
            if (!mIsPlaying) {
                mIsPlaying = true;
            }

            return true;
        }
    }

    /**
     * Runs WavFileUtils.fixWavFile on the file and, on failure, raises the preset error with its
     * error text; the constructor calls it before decoding.
     */
    private void fixWavFile(String path, Activity activity) {
        WavFileUtils wavFileUtils = new WavFileUtils();
        if (!wavFileUtils.fixWavFile(path)) {
            riseError(activity.getString(R.string.error_loading_preset, wavFileUtils.getErrorString()), activity);
        }
    }

    /**
     * Run only after loading completes, for non-custom presets outside V1 mode; a failure goes
     * through riseError the same way.
     */
    private void protectWavFile(String path, Activity activity) {
        WavFileUtils wavFileUtils = new WavFileUtils();
        if (!wavFileUtils.protectWavFile(path)) {
            riseError(activity.getString(R.string.error_loading_preset, wavFileUtils.getErrorString()), activity);
        }
    }

    /**
     * Set by the constructor and cleared by recycle.
     */
    OnTrackAnalyticsListener mTrackHelper;
}
