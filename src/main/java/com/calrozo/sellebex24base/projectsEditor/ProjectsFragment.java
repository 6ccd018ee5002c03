/*
 * Runs the project editor screen, where the user selects a pad and changes its color, choke group,
 * play mode and pitch, loads a sound file into it, duplicates or swaps pads, opens another
 * project, and saves on leaving. Each edit is written both to the live PadInfo in the pads player
 * and to mProjectConfig, and the hasChanges flag on that config decides what onBackPressed does. A
 * chosen file is decoded to WAV in the project directory if needed, then read into waveform data
 * by ProjectsSampleLoader. A load-sound or auto-slice sub-fragment is shown in a container, and it
 * calls back into onApplyHandler, cropAndApplySoundPart and replaceSoundForAutoSlice. Preview
 * playback uses one MediaPlayer that is rebuilt for each play, timed by runnables on mHandler, and
 * each stop path clears that handler. When the fragment is recreated from saved state, no views
 * are built and the lifecycle methods do nothing.
 */
package com.calrozo.sellebex24base.projectsEditor;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnAnyEventListener;
import com.calrozo.sellebex24base.eventListeners.OnBooleanClickListener;
import com.calrozo.sellebex24base.eventListeners.OnPadSelectedListener;
import com.calrozo.sellebex24base.eventListeners.OnPlayButtonTextChangedListener;
import com.calrozo.sellebex24base.eventListeners.OnSwapPadViewsListener;
import com.calrozo.sellebex24base.eventListeners.OnSwitchSceneListener;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24base.padsViews.PadsViewBase;
import com.calrozo.sellebex24base.util.AudioDecoder;
import com.calrozo.sellebex24base.util.InitialPresetDataProvider;
import com.calrozo.sellebex24base.views.animations.AnimationHelper;
import com.calrozo.sellebex24base.views.buttons.ToggleTextButton;
import com.calrozo.sellebex24base.views.widgets.ConditionalScrollView;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24baseapp.selleBexAppStructure.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.sellebex24constants.FileSystemUtils;
import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24constants.ToastFactory;
import com.calrozo.sellebex24presets.PadInfo;
import com.calrozo.sellebex24presets.ProjectConfig;
import com.calrozo.sellebex24presets.RawSampleData;
import com.calrozo.wavfiletools.WavFileUtils;

import java.io.File;
import java.io.IOException;

/**
 * mPadIndex and mPadInfo point at the selected pad. The color, group, play-mode and pitch
 * listeners write through them, so a pad must have been selected through mOnPadSelectedListener
 * before those controls are used.
 */
public class ProjectsFragment extends AbstractMenuFragment {

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes. When the projects directory has less usable space
     * than this, loadNewSampleForWaveform shows a warning toast but goes on loading.
     */
    static final int SPACE_TOO_LOW_LIMIT = 100*1024*1024;

    /**
     * Key for the success flag in Bundles returned by reloadMediaPlayer and by the
     * project-selected listener.
     */
    public static final String BUNDLE_PARAM_BOOLEAN = "bunlde_param_boolean";
    /**
     * Key for the prepared duration in milliseconds in the Bundle from reloadMediaPlayer; it stays
     * 0 when loading fails.
     */
    public static final String BUNDLE_PARAM_DURATION_MS = "bunlde_param_duration_ms";

    /**
     * Replaced on every reloadMediaPlayer call, which releases the previous instance. It is null
     * before the first load and after onDetach.
     */
    private MediaPlayer mMediaPlayer;
    private PadsViewBase mPadsViewBase;
    /**
     * Only one loader is kept: a new load destroys the previous loader before creating the next
     * one.
     */
    private ProjectsSampleLoader mProjectsSampleLoader;
    /**
     * Maps a chosen non-WAV file to the WAV it was decoded into, so choosing the same file again
     * through the load-file click can skip decoding.
     */
    private ConvertedFilesCache mConvertedFilesCache;

    /**
     * Mirrors the pads view scene. The scenes button flips it, and the pads view reports changes
     * back through mOnSwitchSceneListener.
     */
    private boolean mIsSceneA = true;
    /**
     * Makes the global layout listener act only on the first layout pass, although it stays
     * registered.
     */
    private boolean mIsLayoutDone = false;
    /**
     * Loop bounds in milliseconds. The loop runnable reads them again on each pass, so
     * setNextLoopStartAndEnd can move a running loop from its next pass on.
     */
    private float mMediaPlayerNextLoopStartMs;
    private float mMediaPlayerNextLoopEndStartMs;

    private ToggleTextButton mDragPads, mDuplicate;
    /**
     * While true, each pad selection overwrites the selected pad with a copy of the pad at
     * mDuplicateIndex, captured when the mode was switched on.
     */
    private boolean mIsDuplicateMode = false;
    private int mDuplicateIndex = -1;

    private TextView mPlayFullyButton, mLoopButton;
    private TextView mPitchValue;
    private View mPitchAdd, mPitchSub;
    private ConditionalScrollView mScrollViewContainer;

    /**
     * Shared by the playback runnables. Calls to removeCallbacksAndMessages(null) drop every
     * pending loop or stop step at once.
     */
    Handler mHandler;

    private ToggleTextButton mColorBlue;
    private ToggleTextButton mColorPurple;
    private ToggleTextButton mColorGreen;
    private ToggleTextButton mColorOrange;

    private ToggleTextButton mChoke1;
    private ToggleTextButton mChoke2;
    private ToggleTextButton mChoke3;
    private ToggleTextButton mChoke4;

    private View mWaitPanel;
    private TextView mWaitPanelText;
    private FileChooserTreeWorker mFileChooserTreeWorker;
    /**
     * WAV path of the last sample loaded into the waveform without errors. It is the source for
     * cropping, and while it is null, cropAndApplySoundPart does nothing.
     */
    private String mSoundEditorWavPath = null;

    /**
     * Set in onDestroyView. Async callbacks check it before touching views or navigating.
     */
    private boolean mIsDestroying = false;
    /**
     * True between onPause and onResume. It blocks the sub-fragment switches, which commit
     * fragment transactions.
     */
    private boolean mIsOnPause = false;
    /**
     * Destination file name for crops. After a successful load it becomes the suggested name, and
     * setCroppedWavFileName can replace it.
     */
    private String mWaveFromFileName;
    private LinearLayout mProjectChooserContainer;
    private ToggleTextButton mEditPadsButton;
    private ToggleTextButton mLoadProjectButton;
    private View mScenesButton;
    private TextView mScenesButtonText;
    private ToggleTextButton mLoadSoundButton;
    private LinearLayout mFragmentsContainer;
    private LinearLayout mSoundFileChooserContainer;
    private ProjectLoadSoundFragment mProjectLoadSoundFragment;
    private View mOpenSoundEditorButton;
    private AudioDecoder mAudioDecoder;
    private TextView mCurrentPadFileName;
    private PadInfo mPadInfo;
    private PadInfo mDuplicatePadInfo;
    private ImageButton mBtnBack;

    /**
     * Directory that receives decoded WAVs and cropped files. It is either the current-project
     * cache directory or projectsDir/projectName.
     */
    private String mCurrentProjectPath;
    private int mPadIndex;
    private AutoSliceFragment mAutoSliceFragment;
    /**
     * Waveform data for the loaded sample, filled through the package-private setters below.
     * mNumFrames also gives the sample length used for auto-cropping after a load.
     */
    private int[] mAudioValues;
    private float mMaxAudioValue;
    private long mNumFrames;
    /**
     * One slot per pad, allocated by prepareForAutoSlice. Auto-slice crops fill it, and
     * replaceSoundForAutoSlice reads it, so it must be allocated before an auto-slice crop runs.
     */
    private String[] mCroppedWavFilesPaths;
    /**
     * File last chosen in the sound file chooser, set through setLastLoadFilePath.
     */
    private String mLastLoadFilePath = null;
    /**
     * File currently previewed or loaded; it may be the decoded WAV instead of the chosen file.
     * Play clicks reload the MediaPlayer from this path.
     */
    private String mLastMediaPlayerPath = null;
    private OnPlayButtonTextChangedListener mOnWavefromTextChangeListener = null;
    /**
     * Fragment code from the last back press. saveProject(true) navigates there after a save
     * triggered by back.
     */
    private int mPreviousFragment;
    /**
     * Pad selected again when the edit-pads tab is shown or when a sample load fails.
     */
    private int mLastSelectedPad = 0;
    /**
     * Records every edit made here. Its hasChanges flag decides whether leaving saves, asks, or
     * just exits.
     */
    private ProjectConfig mProjectConfig;

    /**
     * new Handler() binds to the Looper of the constructing thread, so the fragment must be
     * created on a thread that has one, such as the main thread.
     */
    public ProjectsFragment() {
        mHandler = new Handler();
        mLastMediaPlayerPath = null;
        mConvertedFilesCache = new ConvertedFilesCache();
    }

    /**
     * Fades out the sub-fragment container and sets it to GONE when the fade ends. It also pauses
     * preview playback and drops pending runnables, so a loop step cannot restart the player after
     * it is hidden.
     */
    public void hideCurrentFragment() {
        AnimationHelper.fadeOutView(mFragmentsContainer, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFragmentsContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }, false);
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called while a sample is read, so the waveform data matches the file last handed to the
     * loader.
     */
    void setAudioValues(int[] audioValues) {
        mAudioValues = audioValues;
    }

    void setNumFrames(long numFrames) {
        mNumFrames = numFrames;
    }

    void setMaxAudioValue(int maxAudioValue) {
        mMaxAudioValue = (float)maxAudioValue;
    }

    float getMaxAudioValue() {
        return mMaxAudioValue;
    }

    int[] getAudioValues() {
        return mAudioValues;
    }

    long getNumFrames() {
        return mNumFrames;
    }

    public ConditionalScrollView getScrollViewContainer() {
        return mScrollViewContainer;
    }

    /**
     * Pending runnables are removed before pausing, so a scheduled loop step cannot seek and start
     * the player again. Pausing keeps the player prepared.
     */
    public void stopMediaPlayer() {
        mHandler.removeCallbacksAndMessages(null);
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void resetZoom() {

    }

    /**
     * Crops the marked range, in milliseconds, into the selected pad as a normal crop with no
     * completion listener. For example, 1500 and 3250 are turned into 1.5 s and 3.25 s by
     * cropAndApplySoundPart.
     */
    public void onApplyHandler(float leftMarkerVal, float rightMarkerVal) {
        cropAndApplySoundPart(leftMarkerVal, rightMarkerVal, false, mPadIndex, null);
    }

    /**
     * Skipped while paused, because committing a fragment transaction after the state is saved
     * throws. The container starts at alpha 0 and fades in. mLastMediaPlayerPath must be set,
     * since its file name is passed to the new fragment.
     */
    private void switchToLoadSoundFragment() {
        if (!mIsOnPause) {
            mFragmentsContainer.setVisibility(View.VISIBLE);
            mFragmentsContainer.setAlpha(0f);
            AnimationHelper.fadeInView(mFragmentsContainer, AnimationHelper.getEmptyAnimationListener(), true);

            stopMediaPlayer();
            ProjectLoadSoundFragment projectLoadSoundFragment = new ProjectLoadSoundFragment();
            projectLoadSoundFragment.setupViews(this, new File(mLastMediaPlayerPath).getName());
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.projects_fragments_container, projectLoadSoundFragment);
            ft.commit();
            mProjectLoadSoundFragment = projectLoadSoundFragment;
        }
    }

    /**
     * With isTransitionOnly true the container is taken to be visible already, so the standard
     * open transition is used instead of the fade-in. The current MediaPlayer instance is handed
     * to the new fragment after commit.
     */
    public void switchToAutoSliceFragment(boolean isTransitionOnly) {
        if (!mIsOnPause) {
            stopMediaPlayer();
            if (!isTransitionOnly) {
                mFragmentsContainer.setVisibility(View.VISIBLE);
                mFragmentsContainer.setAlpha(0f);
                AnimationHelper.fadeInView(mFragmentsContainer, AnimationHelper.getEmptyAnimationListener(), true);
            }
            AutoSliceFragment autoSliceFragment = new AutoSliceFragment();
            autoSliceFragment.setupViews(this);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (isTransitionOnly) {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
            ft.replace(R.id.projects_fragments_container, autoSliceFragment);
            ft.commit();
            autoSliceFragment.setMediaPlayer(mMediaPlayer);
            mAutoSliceFragment = autoSliceFragment;
        }
    }

    /**
     * Used by sub-fragments to stop preview playback. The play label is reset first, then the
     * player is paused and pending loop steps are dropped.
     */
    public void onMediaPlayerPauseHandler() {
        if (mMediaPlayer != null) {
            if (mOnWavefromTextChangeListener != null) {
                mOnWavefromTextChangeListener.onPlayButtonTextChanged(getString(R.string.button_play));
            }
            mMediaPlayer.pause();
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * params[0], when present, is the file name entered in the save dialog; otherwise the existing
     * project name is used. The project name "current_project" marks the unnamed working project,
     * and saveProjectAndCleanUp receives that as a flag. On success the last opened preset is
     * reloaded with this config, and navigation goes to mPreviousFragment after a back press or to
     * the type popped from the activity after a dialog save. The result is returned to the dialog
     * listener.
     */
    private boolean saveProject(final boolean isOnBackPress, Object... params) {
        boolean saveResult;
        String projectFileName =
                params.length == 0 ? mProjectConfig.getProjectName() : (String)params[0];

        final boolean saveCurrentProjectToCache =
                mProjectConfig.getProjectName().equals("current_project");

        saveResult = ProjectsEditorUtils.saveProjectAndCleanUp(
                getActivity(),
                ((MainActivity)getActivity()).getProjectsDir(),
                saveCurrentProjectToCache,
                projectFileName,
                mProjectConfig);

        if (saveResult) {
            MainActivity activity = (MainActivity)getActivity();
            // Skips reloading and navigation when the activity is gone, finishing, or this view is
            // being destroyed, but the save result is still returned.
            if (activity != null && !activity.isFinishing() && !mIsDestroying) {
                PresetsDataSet pds = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(getActivity());
                getActivity().getPreferences(Context.MODE_PRIVATE);
                String presetId = InitialPresetDataProvider.getLastOpenedPresetId(getActivity());

                activity.loadSoundPoolPlayerPresetAsync(pds.getPresetConfigInfoById(presetId), null, mProjectConfig, false);
                int nextFragmentCode = mPreviousFragment;
                if (!isOnBackPress) {
                    nextFragmentCode = activity.popPreviousFragmentType();
                }
                activity.replaceFragment(nextFragmentCode, true);
            }
        }

        return saveResult;
    }

    /**
     * Pausing also pauses playback, drops a pending loop or stop runnable and resets the play
     * label. mIsOnPause then blocks sub-fragment transactions until onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        // A recreated instance never built views, so there is nothing to pause.
        if (!mIsRecreated) {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
                mHandler.removeCallbacksAndMessages(null);
                if (mOnWavefromTextChangeListener != null) {
                    mOnWavefromTextChangeListener.onPlayButtonTextChanged(getString(R.string.button_play));
                }
            }
            mIsOnPause = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mIsRecreated) {
            mIsOnPause = false;
        }
    }

    /**
     * Updates the scenes button label to match mIsSceneA.
     */
    private void configureViewsAfterSwitchScenes() {
        if (mIsSceneA) {
            mScenesButtonText.setText(R.string.projects_scene_a);
        } else {
            mScenesButtonText.setText(R.string.projects_scene_b);
        }
    }

    /**
     * Handles back in this order: a visible sub-fragment that consumes it, then a running
     * auto-slice, which is cancelled, then a running decode, which is recycled. After those comes
     * leaving the screen. Each press consumed here while the screen stays open hands
     * nextFragmentCode back through returnFragmentToBackStack.
     */
    @Override
    public boolean onBackPressed(int nextFragmentCode) {
        if (mFragmentsContainer.getVisibility() == View.VISIBLE) {
            if (mProjectLoadSoundFragment != null) {
                if (mProjectLoadSoundFragment.onBackPressed()) {
                    ((MainActivity)getActivity()).returnFragmentToBackStack(nextFragmentCode);
                    return true;
                }
            }

            if (mAutoSliceFragment != null) {
                if (mAutoSliceFragment.onBackPressed()) {
                    ((MainActivity)getActivity()).returnFragmentToBackStack(nextFragmentCode);
                    return true;
                }
            }
        }

        if (mAutoSliceFragment != null && mAutoSliceFragment.isAutoSliceInProgress()) {
            mAutoSliceFragment.cancelAutoSlice();
            ((MainActivity)getActivity()).returnFragmentToBackStack(nextFragmentCode);
            return true;
        }

        if (mAudioDecoder != null && mAudioDecoder.isWorking()) {
            mAudioDecoder.recycle();
            mAudioDecoder = null;
            hideWaitPanel();
            ((MainActivity)getActivity()).returnFragmentToBackStack(nextFragmentCode);
            return true;
        } else {
            // Stored before any save, so saveProject(true) below knows where to go afterwards.
            mPreviousFragment = nextFragmentCode;
            // Unchanged projects leave through the base class. A changed unnamed project opens the
            // save dialog. A changed named project is saved silently and navigates by itself
            // inside saveProject.
            if (!mProjectConfig.hasChanges()) {
                return super.onBackPressed(nextFragmentCode);
            } else {
                if (mProjectConfig.getProjectName()
                    .equals("current_project")) {

                    ((MainActivity)getActivity())
                        .showSaveProjectDialog(mOnDialogSaveClickListener, mOnDialogDontSaveClickListener);
                    ((MainActivity)getActivity()).returnFragmentToBackStack(nextFragmentCode);
                } else {
                    saveProject(true);
                }
                return true;
            }
        }
    }

    /**
     * Toggles preview: a second click while playing pauses the player. Starting schedules a
     * runnable after end minus start milliseconds. For example, 1000 and 2500 give 1500 ms, after
     * which the player pauses, or, when looping, seeks back and reposts with the current loop
     * length.
     */
    public void onPlayClickHandler(float mSoundPartStartMs, float mSoundPartEndMs, final boolean loop) {

        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            if (mOnWavefromTextChangeListener != null) {
                mOnWavefromTextChangeListener.onPlayButtonTextChanged(getString(R.string.button_play));
            }
            mHandler.removeCallbacksAndMessages(null);
        } else {
            mHandler.removeCallbacksAndMessages(null);
            // A fresh player is built for each start. loadNewSampleForWaveform may have stopped
            // the previous one, and a stopped MediaPlayer cannot start again without preparing.
            reloadMediaPlayer(mLastMediaPlayerPath, false);

            mMediaPlayer.seekTo((int)mSoundPartStartMs);
            mMediaPlayer.start();
            if (mOnWavefromTextChangeListener != null) {
                mOnWavefromTextChangeListener.onPlayButtonTextChanged(getString(R.string.button_stop));
            }
            mMediaPlayerNextLoopStartMs = mSoundPartStartMs;
            mMediaPlayerNextLoopEndStartMs = mSoundPartEndMs;
            Runnable nextLoop = new Runnable() {
                @Override
                public void run() {
                    if (mMediaPlayer != null) {
                        // The play label is reset only for one-shot preview, since a loop keeps
                        // playing.
                        if (mOnWavefromTextChangeListener != null && !loop) {
                            mOnWavefromTextChangeListener.onPlayButtonTextChanged(getString(R.string.button_play));
                        }
                        mMediaPlayer.pause();
                        if (loop) {
                            mMediaPlayer.seekTo((int) mMediaPlayerNextLoopStartMs);
                            mMediaPlayer.start();
                            mHandler.postDelayed(this,
                                    (long) (mMediaPlayerNextLoopEndStartMs - mMediaPlayerNextLoopStartMs));
                        }
                    }
                }
            };
            mHandler.postDelayed(nextLoop, (long)(mSoundPartEndMs - mSoundPartStartMs));
        }
    }

    /**
     * Replaces the preview player with one prepared on filePath and optionally starts it. The
     * returned Bundle holds the success flag and the duration in milliseconds, 0 on failure. A
     * protected WAV is made readable before loading and protected again in finally, whether
     * preparing succeeded or not.
     */
    Bundle reloadMediaPlayer(String filePath, boolean start) {
        boolean isProtected = false;

        // The path is recorded even if loading fails, so later play clicks retry the same file.
        mLastMediaPlayerPath = filePath;
        Bundle args = new Bundle();
        args.putInt(BUNDLE_PARAM_DURATION_MS, 0);

        if (filePath.endsWith(".wav")) {
            isProtected = WavFileUtils.hasWavFileProtection(filePath);
        }

        if (isProtected) {
            WavFileUtils wavFileUtils = new WavFileUtils();
            wavFileUtils.fixWavFile(filePath);
        }

        boolean bResult = true;

        // stop() throws IllegalStateException in states where it is not allowed; that is caught
        // here so release() still runs.
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mMediaPlayer = new MediaPlayer();

        try {
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.prepare();
            args.putInt(BUNDLE_PARAM_DURATION_MS, mMediaPlayer.getDuration());
            if (start) {
                mMediaPlayer.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            MiscUtils.log("Error loading audio into MediaPlayer! Path: " + filePath + ", message: " + e.getMessage(), true);
            ToastFactory.makeText(getActivity(), getString(R.string.media_player_load_error, filePath, e.getMessage()), Toast.LENGTH_LONG).show();
            bResult = false;
        } finally {
            if (isProtected) {
                WavFileUtils wavFileUtils = new WavFileUtils();
                wavFileUtils.protectWavFile(filePath);
            }
        }

        args.putBoolean(BUNDLE_PARAM_BOOLEAN, bResult);
        return args;
    }

    /**
     * Takes the base name of the waveform's WAV and lets ProjectsEditorUtils pick a file name that
     * is free in the project directory.
     */
    public String getSuggestedWavFileName() {
        return ProjectsEditorUtils.getAvailableWavFileName(
                mCurrentProjectPath, MiscUtils.getFileNameWithoutExtension(mSoundEditorWavPath));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When recreated from saved state, no views are inflated
        if (savedInstanceState != null) {
            // Lifecycle methods below check this flag and skip all work, since none of the view
            // fields are set.
            mIsRecreated = true;
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_projects_main, container, false);

        mBtnBack = (ImageButton) rootView.findViewById(R.id.menu_title_button_back);
        ((TextView)rootView.findViewById(R.id.menu_title_text))
                .setText(getResources().getText(R.string.menu_projects));
        mBtnBack.setOnClickListener(getDefaultOnClickBackListener());

        mScenesButton = rootView.findViewById(R.id.projects_button_scenes);
        mEditPadsButton = (ToggleTextButton)rootView.findViewById(R.id.projects_button_edit_pads);
        mLoadSoundButton = (ToggleTextButton)rootView.findViewById(R.id.projects_button_load_sound);
        mLoadProjectButton = (ToggleTextButton)rootView.findViewById(R.id.projects_button_load_project);
        mScenesButtonText = (TextView) rootView.findViewById(R.id.projects_button_scenes_text);

        mEditPadsButton.setText(getString(R.string.projects_edit_pads));
        mLoadSoundButton.setText(getString(R.string.projects_load_sound));
        mLoadProjectButton.setText(getString(R.string.projects_load_project));


        // The three tab buttons act as a radio group: none can be unchecked directly, and each
        // names the other two as its group.
        mEditPadsButton.setUncheckable(false);
        mLoadSoundButton.setUncheckable(false);
        mLoadProjectButton.setUncheckable(false);

        mEditPadsButton.addViewsToGroup(mLoadSoundButton, mLoadProjectButton);
        mLoadSoundButton.addViewsToGroup(mEditPadsButton, mLoadProjectButton);
        mLoadProjectButton.addViewsToGroup(mEditPadsButton, mLoadSoundButton);

        // Marks Edit pads as the starting tab. This runs before its check listener is attached
        // below.
        mEditPadsButton.simulateClick(false);

        mColorBlue = (ToggleTextButton)rootView.findViewById(R.id.projects_button_color_blue);
        mColorPurple  = (ToggleTextButton)rootView.findViewById(R.id.projects_button_color_purple);
        mColorGreen = (ToggleTextButton)rootView.findViewById(R.id.projects_button_color_green);
        mColorOrange = (ToggleTextButton)rootView.findViewById(R.id.projects_button_color_orange);

        mColorBlue.setButtonStyle(2);
        mColorPurple.setButtonStyle(2);
        mColorGreen.setButtonStyle(2);
        mColorOrange.setButtonStyle(2);

        mColorBlue.addViewsToGroup(mColorPurple, mColorGreen, mColorOrange);
        mColorPurple.addViewsToGroup(mColorBlue, mColorGreen, mColorOrange);
        mColorGreen.addViewsToGroup(mColorBlue, mColorPurple, mColorOrange);
        mColorOrange.addViewsToGroup(mColorBlue, mColorPurple, mColorGreen);

        mColorBlue.setUncheckable(false);
        mColorPurple.setUncheckable(false);
        mColorGreen.setUncheckable(false);
        mColorOrange.setUncheckable(false);

        mColorBlue.setColorBackground(getResources().getColor(R.color.ldp_color_blue));
        mColorPurple.setColorBackground(getResources().getColor(R.color.ldp_color_purple));
        mColorGreen.setColorBackground(getResources().getColor(R.color.ldp_color_green));
        mColorOrange.setColorBackground(getResources().getColor(R.color.ldp_color_orange));

        // The tags are the color strings stored by mOnColorClickListener in both PadInfo and the
        // project config.
        mColorBlue.setTag("blue");
        mColorPurple.setTag("purple");
        mColorGreen.setTag("green");
        mColorOrange.setTag("orange");

        mColorBlue.setOnCheckClickListener(mOnColorClickListener);
        mColorPurple.setOnCheckClickListener(mOnColorClickListener);
        mColorGreen.setOnCheckClickListener(mOnColorClickListener);
        mColorOrange.setOnCheckClickListener(mOnColorClickListener);

        // The choke buttons exclude each other but may also be unchecked. Check and uncheck both
        // run mOnGroupClickListener, which works out the group from whichever button is checked.
        mChoke1 = (ToggleTextButton)rootView.findViewById(R.id.projects_button_choke_1);
        mChoke2 = (ToggleTextButton)rootView.findViewById(R.id.projects_button_choke_2);
        mChoke3 = (ToggleTextButton)rootView.findViewById(R.id.projects_button_choke_3);
        mChoke4 = (ToggleTextButton)rootView.findViewById(R.id.projects_button_choke_4);

        mChoke1.setButtonStyle(2);
        mChoke2.setButtonStyle(2);
        mChoke3.setButtonStyle(2);
        mChoke4.setButtonStyle(2);

        mChoke1.addViewsToGroup(mChoke2, mChoke3, mChoke4);
        mChoke2.addViewsToGroup(mChoke1, mChoke3, mChoke4);
        mChoke3.addViewsToGroup(mChoke1, mChoke2, mChoke4);
        mChoke4.addViewsToGroup(mChoke1, mChoke2, mChoke3);

        mChoke1.setText("1");
        mChoke2.setText("2");
        mChoke3.setText("3");
        mChoke4.setText("4");

        mChoke1.setOnCheckClickListener(mOnGroupClickListener);
        mChoke2.setOnCheckClickListener(mOnGroupClickListener);
        mChoke3.setOnCheckClickListener(mOnGroupClickListener);
        mChoke4.setOnCheckClickListener(mOnGroupClickListener);

        mChoke1.setOnUnCheckClickListener(mOnGroupClickListener);
        mChoke2.setOnUnCheckClickListener(mOnGroupClickListener);
        mChoke3.setOnUnCheckClickListener(mOnGroupClickListener);
        mChoke4.setOnUnCheckClickListener(mOnGroupClickListener);

        mDragPads = (ToggleTextButton)rootView.findViewById(R.id.projects_button_mode_drag_pads);
        mDuplicate = (ToggleTextButton)rootView.findViewById(R.id.projects_button_mode_duplicate);

        mDragPads.setButtonStyle(1);
        mDuplicate.setButtonStyle(1);

        // Drag and duplicate modes exclude each other, and checking one unchecks the other
        // automatically.
        mDragPads.addViewsToGroup(mDuplicate);
        mDuplicate.addViewsToGroup(mDragPads);

        mDragPads.setText(getString(R.string.drag_pads));
        mDuplicate.setText(getString(R.string.duplicate));

        mDragPads.setOnCheckClickListener(mOnCheckDragPadsListener);
        mDragPads.setOnUnCheckClickListener(mOnUnCheckDragPadsListener);
        mDuplicate.setOnCheckClickListener(mOnCheckDuplicateListener);
        mDuplicate.setOnUnCheckClickListener(mOnUnCheckDuplicateListener);
        mDuplicate.setAutoUnCheckOtherButtons(true);
        mDragPads.setAutoUnCheckOtherButtons(true);

        mPlayFullyButton = (TextView)rootView.findViewById(R.id.projects_one_shot_button);
        mLoopButton = (TextView)rootView.findViewById(R.id.projects_loop_button);

        mPlayFullyButton.setOnClickListener(mOnPlayFullyClickListener);
        mLoopButton.setOnClickListener(mOnLoopClickListener);

        mPitchAdd = rootView.findViewById(R.id.projects_pitch_add);
        mPitchSub = rootView.findViewById(R.id.projects_pitch_sub);
        mPitchValue = (TextView)rootView.findViewById(R.id.projects_pitch_value);
        mPitchAdd.setOnClickListener(mOnPitchAddClick);
        mPitchSub.setOnClickListener(mOnPitchSubClick);

        mScrollViewContainer = (ConditionalScrollView)rootView.findViewById(R.id.projects_scroll_view);
        mSoundFileChooserContainer = (LinearLayout)rootView.findViewById(R.id.projects_file_chooser_container);
        mProjectChooserContainer = (LinearLayout)rootView.findViewById(R.id.projects_project_chooser_container);
        FileChooserTree fileChooserTree = (FileChooserTree)rootView.findViewById(R.id.projects_file_chooser);
        FileChooserTree projectChooserTree = (FileChooserTree)rootView.findViewById(R.id.projects_project_chooser);
        // Shows the sound file chooser, loads its first page, and gives the tree the stored
        // presets data set.
        mLoadSoundButton.setOnCheckClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSoundFileChooserContainer.setVisibility(View.VISIBLE);
                mScrollViewContainer.setVisibility(View.GONE);
                mProjectChooserContainer.setVisibility(View.GONE);
                mFileChooserTreeWorker.loadInitialPageFileChooser(false);
                PresetsDataSet pds = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(getActivity());
                mFileChooserTreeWorker.getFileChooserTree().setPresetsDataSet(pds);
            }
        });
        // Selecting the last pad again refreshes every control and the waveform for it.
        mEditPadsButton.setOnCheckClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSoundFileChooserContainer.setVisibility(View.GONE);
                mScrollViewContainer.setVisibility(View.VISIBLE);
                mProjectChooserContainer.setVisibility(View.GONE);
                mPadsViewBase.selectPad(mLastSelectedPad);
            }
        });
        // Shows the project chooser and lists the projects directory.
        mLoadProjectButton.setOnCheckClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSoundFileChooserContainer.setVisibility(View.GONE);
                mScrollViewContainer.setVisibility(View.GONE);
                mProjectChooserContainer.setVisibility(View.VISIBLE);
                mFileChooserTreeWorker.loadDataSetForProjectsDirectory();
            }
        });

        mWaitPanel = rootView.findViewById(R.id.projects_wait_operation_overlay);
        mWaitPanelText = (TextView) rootView.findViewById(R.id.projects_wait_operation_text);

        String initPresetId = InitialPresetDataProvider.getLastOpenedPresetId(getActivity());

        // A null config means no project is loaded. A new config is then based on the last opened
        // preset and writes into the current-project directory. Otherwise the loaded config's
        // change flag is cleared, so opening this screen alone does not prompt a save.
        mProjectConfig = ((MainActivity)getActivity()).getSoundPoolPadsPlayer().getCurrentProjectConfig();

        if (mProjectConfig == null) {
            mProjectConfig = new ProjectConfig(initPresetId);
            mCurrentProjectPath =
                    ProjectsEditorUtils.getCurrentProjectDirectory(getActivity());
        } else {
            mProjectConfig.setHasChanges(false);
            mCurrentProjectPath =
                    ((MainActivity)getActivity()).getProjectsDir() + "/" + mProjectConfig.getProjectName();
        }

        // The worker connects both chooser trees to the load-file, auto-slice and project-selected
        // listeners, rooted at the project path.
        mFileChooserTreeWorker = new FileChooserTreeWorker(this, fileChooserTree,
                projectChooserTree, mOnLoadFileClickListener, mOnAutoSliceTreeViewClickListener,
                mOnProjectSelectedListener, mCurrentProjectPath);

        mFragmentsContainer = (LinearLayout)rootView.findViewById(R.id.projects_fragments_container);
        // Hidden until a sub-fragment is shown in it.
        mFragmentsContainer.setVisibility(View.GONE);

        mOpenSoundEditorButton = rootView.findViewById(R.id.projects_sound_editor_open_current_pad_button);
        mOpenSoundEditorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToLoadSoundFragment();
            }
        });

        mCurrentPadFileName = (TextView)rootView.findViewById(R.id.projects_sound_editor_file_name);

        mPadsViewBase = (PadsViewBase)rootView.findViewById(R.id.projects_pads_view_base);
        mPadsViewBase.setOnSwitchSceneListener(mOnSwitchSceneListener);
        mPadsViewBase.setOnPadSelectedListener(mOnPadSelectedListener);
        mPadsViewBase.setOnSwapPadViewsListener(mOnSwapPadViewsListener);
        // The listeners are set before initView, then the pads player is attached and its pitch
        // settings are restored.
        mPadsViewBase.initView((MainActivity)getActivity());
        mPadsViewBase.setSoundPoolPadsPlayerInstance(((MainActivity)getActivity()).getSoundPoolPadsPlayer());
        ((MainActivity) getActivity()).getSoundPoolPadsPlayer().restorePitch();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Recreated instances have no views, so neither listener is attached.
        if (!mIsRecreated) {
            mScenesButton.setOnClickListener(mOnScenesClickListener);
            view.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }

    /**
     * On the first layout pass, hides the activity's wait panel after 500 ms. It uses its own
     * Handler, so the removeCallbacksAndMessages calls in the playback code cannot cancel it. The
     * activity check covers detaching during the delay.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (!mIsLayoutDone) {
                mIsLayoutDone = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            ((MainActivity)getActivity()).hideWaitPanel(true);
                        }
                    }
                }, 500);
            }
        }
    };


    /**
     * Flips the local scene flag together with the pads view, then updates the label.
     */
    private View.OnClickListener mOnScenesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mIsSceneA = !mIsSceneA;
            mPadsViewBase.switchScenes();
            configureViewsAfterSwitchScenes();
        }
    };

    private OnSwitchSceneListener mOnSwitchSceneListener = new OnSwitchSceneListener() {
        @Override
        public void onSwitchScene(boolean isSceneA) {
            mIsSceneA = isSceneA;
            configureViewsAfterSwitchScenes();
        }
    };

    /**
     * Releases view references, stops and releases the preview player, and destroys the loader and
     * file chooser worker. mHandler is also set to null here.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (!mIsRecreated) {
            mBtnBack = null;
            if (mPadsViewBase != null) {
                mPadsViewBase.recycle();
                mPadsViewBase = null;
            }
            mScenesButton = null;
            mEditPadsButton = null;
            mLoadSoundButton = null;
            mLoadProjectButton = null;
            mColorBlue = null;
            mColorPurple = null;
            mColorGreen = null;
            mColorOrange = null;
            mChoke1 = null;
            mChoke2 = null;
            mChoke3 = null;
            mChoke4 = null;
            mDragPads = null;
            mDuplicate = null;
            mPlayFullyButton = null;
            mLoopButton = null;
            mPitchAdd = null;
            mPitchSub = null;
            mPitchValue = null;
            mScrollViewContainer = null;
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            mWaitPanel = null;
            mWaitPanelText = null;

            mSoundFileChooserContainer = null;
            mProjectChooserContainer = null;

            if (mProjectsSampleLoader != null) {
                mProjectsSampleLoader.onDestroy();
                mProjectsSampleLoader = null;
            }

            mHandler = null;

            if (mFileChooserTreeWorker != null) {
                mFileChooserTreeWorker.recycle();
                mFileChooserTreeWorker = null;
            }

            mWaveFromFileName = null;
            mFragmentsContainer = null;
            mProjectLoadSoundFragment = null;
            mAutoSliceFragment = null;
            mOpenSoundEditorButton = null;
            mOnWavefromTextChangeListener = null;
            mCurrentPadFileName = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!mIsRecreated) {
            // Set before onDetach runs, so pending crop, load and decode callbacks stop touching
            // the views from here on.
            mIsDestroying = true;
            if (mAudioDecoder != null) {
                mAudioDecoder.recycle();
                mAudioDecoder = null;
            }
        }
    }

    /**
     * Fades the wait panel out; mFadeOutWaitPanelListener then makes it INVISIBLE.
     */
    public void hideWaitPanel() {
        AnimationHelper.fadeOutView(mWaitPanel, mFadeOutWaitPanelListener, false);
    }

    private View.OnClickListener mOnCheckDragPadsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPadsViewBase.setDragMode(true);
        }
    };

    private View.OnClickListener mOnUnCheckDragPadsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPadsViewBase.setDragMode(false);
        }
    };

    /**
     * The pad selected now becomes the copy source. The mode stays on until it is unchecked, so
     * with source 2, selecting pads 5 and then 7 overwrites both with copies of pad 2.
     */
    private View.OnClickListener mOnCheckDuplicateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mIsDuplicateMode = true;
            ToastFactory.makeText(getActivity(), getString(R.string.duplicate_mode_message), Toast.LENGTH_LONG).show();
            mDuplicateIndex = mPadIndex;
            mDuplicatePadInfo = mPadInfo;
        }
    };

    private View.OnClickListener mOnUnCheckDuplicateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mIsDuplicateMode = false;
        }
    };

    /**
     * Runs for every pad selection. In duplicate mode it first overwrites the pad with a copy. It
     * then sets the choke, color, play-mode and pitch controls from the pad's PadInfo and loads
     * the pad's in-memory sample into the waveform.
     */
    private OnPadSelectedListener mOnPadSelectedListener = new OnPadSelectedListener() {
        @Override
        public void onPadSelected(int padIndex) {
            mLastSelectedPad = padIndex;
            MainActivity activity = (MainActivity) getActivity();
            PadInfo padInfo = activity.getSoundPoolPadsPlayer().getPresetConfig().getPadsInfoArray()[padIndex];

            if (mIsDuplicateMode) {
                PadInfo duplicatePadInfo = duplicatePad(activity, padIndex, padInfo);
                if (duplicatePadInfo != null) {
                    padInfo = duplicatePadInfo;
                }
            }

            mPadIndex = padIndex;
            mPadInfo = padInfo;
            // choke group: 1-4, anything else means no group
            switch (padInfo.getGroup()) {
                case 1:
                    mChoke1.unCheck(false);
                    mChoke1.simulateClick(false);
                    break;
                case 2:
                    mChoke2.unCheck(false);
                    mChoke2.simulateClick(false);
                    break;
                case 3:
                    mChoke3.unCheck(false);
                    mChoke3.simulateClick(false);
                    break;
                case 4:
                    mChoke4.unCheck(false);
                    mChoke4.simulateClick(false);
                    break;
                default:
                    mChoke1.unCheck(false);
                    mChoke2.unCheck(false);
                    mChoke3.unCheck(false);
                    mChoke4.unCheck(false);
                    break;
            }

            // pad color: 1 blue, 2 green, 3 orange, 4 purple
            switch (padInfo.getPadColor()) {
                case 1:
                    mColorBlue.simulateClick(false);
                    break;
                case 2:
                    mColorGreen.simulateClick(false);
                    break;
                case 3:
                    mColorOrange.simulateClick(false);
                    break;
                case 4:
                    mColorPurple.simulateClick(false);
                    break;
            }
            setOneShotMode(padInfo.getPlayFully());
            setLoopMode(padInfo.getLoop());

            updatePitchValue(padIndex);

            // Loads from memory, so no wait panel is shown for an ordinary selection.
            loadNewSampleForWaveform(true, padIndex, false, false);
        }
    };

    private Animation.AnimationListener mFadeOutWaitPanelListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mWaitPanel.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Toggles one-shot and always clears loop. For example, going from touch to one-shot sets play
     * fully true, play mode 1 and loop mode 0 in the config.
     */
    View.OnClickListener mOnPlayFullyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final boolean isFullyPlay = mPadInfo.getPlayFully();
            mPadInfo.setPlayFully(!isFullyPlay);
            setOneShotMode(!isFullyPlay);
            mPadInfo.setLoop(false);
            setLoopMode(false);
            mProjectConfig.setLoopMode(mPadIndex, 0);
            mProjectConfig.setPlayMode(mPadIndex, isFullyPlay ? 0 : 1);
        }
    };

    /**
     * Toggles loop and always clears one-shot, so loop and one-shot are never both on after either
     * click.
     */
    View.OnClickListener mOnLoopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final boolean isLoop = mPadInfo.getLoop();
            mPadInfo.setLoop(!isLoop);
            setLoopMode(!isLoop);
            mPadInfo.setPlayFully(false);
            setOneShotMode(false);
            mProjectConfig.setLoopMode(mPadIndex, isLoop ? 0 : 1);
            mProjectConfig.setPlayMode(mPadIndex, 0);
        }
    };

    private void setLoopMode(boolean loop) {
        if (loop) {
            mLoopButton.setText(getString(R.string.loop_on));
        } else {
            mLoopButton.setText(getString(R.string.loop_off));
        }
    }

    private void setOneShotMode(boolean oneShot) {
        if (oneShot) {
            mPlayFullyButton.setText(getString(R.string.one_shot));
        } else {
            mPlayFullyButton.setText(getString(R.string.touch));
        }
    }

    /**
     * The clicked button's tag string is stored in the pad and the config, then all pad buttons
     * are repainted.
     */
    View.OnClickListener mOnColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String color = (String)v.getTag();
            mPadInfo.setPadColor(color);
            mPadsViewBase.setPadButtonsColors();
            mProjectConfig.setColor(mPadIndex, color);
        }
    };

    /**
     * Sets the group to 0, then takes it from the checked button. Unchecking every button leaves
     * group 0, and if several were checked, the last one tested wins.
     */
    View.OnClickListener mOnGroupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPadInfo.setGroup(0);
            mProjectConfig.setGroup(mPadIndex, 0);
            if (mChoke1.isChecked()) {
                mPadInfo.setGroup(1);
                mProjectConfig.setGroup(mPadIndex, 1);
            }
            if (mChoke2.isChecked()) {
                mPadInfo.setGroup(2);
                mProjectConfig.setGroup(mPadIndex, 2);
            }
            if (mChoke3.isChecked()) {
                mPadInfo.setGroup(3);
                mProjectConfig.setGroup(mPadIndex, 3);
            }
            if (mChoke4.isChecked()) {
                mPadInfo.setGroup(4);
                mProjectConfig.setGroup(mPadIndex, 4);
            }
        }
    };

    /**
     * Pitch steps from -5 to 10 and wraps: 10 + 1 = 11 becomes -5. The pad is then played so the
     * new pitch can be heard, and the value is stored in the config.
     */
    View.OnClickListener mOnPitchAddClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pitch =
                    ((MainActivity)getActivity()).getSoundPoolPadsPlayer().getPitch(mPadIndex);
            pitch += 1;
            if (pitch > 10) {
                pitch = -5;
            }
            ((MainActivity)getActivity()).getSoundPoolPadsPlayer().setPitch(mPadIndex, pitch);
            updatePitchValue(mPadIndex);
            ((MainActivity)getActivity()).getSoundPoolPadsPlayer().playSample(mPadIndex, true);
            mProjectConfig.setPitch(mPadIndex, pitch);
        }
    };

    /**
     * Wraps the other way: -5 - 1 = -6 becomes 10.
     */
    View.OnClickListener mOnPitchSubClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pitch =
                    ((MainActivity)getActivity()).getSoundPoolPadsPlayer().getPitch(mPadIndex);
            pitch -= 1;
            if (pitch < -5) {
                pitch = 10;
            }
            ((MainActivity)getActivity()).getSoundPoolPadsPlayer().setPitch(mPadIndex, pitch);
            updatePitchValue(mPadIndex);
            ((MainActivity)getActivity()).getSoundPoolPadsPlayer().playSample(mPadIndex, true);
            mProjectConfig.setPitch(mPadIndex, pitch);
        }
    };

    /**
     * Reads the pitch from the pads player rather than from PadInfo, so the label matches what is
     * played.
     */
    private void updatePitchValue(int padIndex) {
        final int pitchValue =
                ((MainActivity)getActivity()).getSoundPoolPadsPlayer().getPitch(padIndex);
        mPitchValue.setText("" + pitchValue);
    }

    /**
     * Only records the swap in the config; the pads view has already moved the pads.
     */
    private OnSwapPadViewsListener mOnSwapPadViewsListener = new OnSwapPadViewsListener() {
        @Override
        public void onSwapPadViews(int padIndexSource, int padIndexDest) {
            mProjectConfig.addPadSwitch(padIndexSource, padIndexDest);
        }
    };

    /**
     * params[0] is the file name entered in the dialog.
     */
    private OnBooleanClickListener mOnDialogSaveClickListener = new OnBooleanClickListener() {
        @Override
        public boolean onClick(Object... params) {
            return saveProject(false, params);
        }
    };

    /**
     * Discards the edits: the last opened project config is reloaded with its preset, and
     * navigation returns to the popped previous fragment type.
     */
    private OnBooleanClickListener mOnDialogDontSaveClickListener = new OnBooleanClickListener() {
        @Override
        public boolean onClick(Object... params) {
            MainActivity a = (MainActivity)getActivity();
            if (a != null) {
                PresetsDataSet pds =
                        PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(getActivity());
                String presetId =
                        InitialPresetDataProvider.getLastOpenedPresetId(getActivity());
                ProjectConfig projectConfig = InitialPresetDataProvider.getLastOpenedProjectConfig(a);
                a.loadSoundPoolPlayerPresetAsync(pds.getPresetConfigInfoById(presetId), null, projectConfig, false);
                int nextFragmentCode = a.popPreviousFragmentType();
                a.replaceFragment(nextFragmentCode, true);
            }
            return true;
        }
    };

    /**
     * The padInfo argument is replaced by a clone of the source pad, which is stored in the
     * preset's pad array at padIndex. Pitch and colors are copied. The wait panel stays up until
     * replaceSound finishes loading the sound at pathLink[0]. The config records the copy with the
     * link pathLink[1] and is marked changed.
     */
    private PadInfo duplicatePad(MainActivity activity, int padIndex, PadInfo padInfo) {
        padInfo = activity.getSoundPoolPadsPlayer().getPresetConfig().getPadsInfoArray()[mDuplicateIndex].clone();
        activity.getSoundPoolPadsPlayer().getPresetConfig().getPadsInfoArray()[padIndex] = padInfo;
        final int pitch = activity.getSoundPoolPadsPlayer().getPitch(mDuplicateIndex);
        activity.getSoundPoolPadsPlayer().setPitch(padIndex, pitch);
        mPadsViewBase.setPadButtonsColors();
        updatePitchValue(padIndex);

        mWaitPanel.setVisibility(View.VISIBLE);
        mWaitPanelText.setText(getString(R.string.duplicating_pad_wait));

        final Runnable onSampleLoadDone = new Runnable() {
            @Override
            public void run() {
                if (!mIsDestroying) {
                    AnimationHelper.fadeOutView(mWaitPanel, mFadeOutWaitPanelListener, false);
                }
            }
        };

        String[] pathLink = activity.getSoundPoolPadsPlayer().getSamplePathAndLink(
                ((MainActivity) getActivity()).getProjectsDir(), padInfo, mDuplicateIndex, mProjectConfig);
        mProjectConfig.duplicatePad(mDuplicateIndex, padIndex, pathLink[1], mDuplicatePadInfo);

        activity.getSoundPoolPadsPlayer().replaceSound(padIndex, pathLink[0], onSampleLoadDone);
        mProjectConfig.setHasChanges(true);
        return padInfo;
    }

    /**
     * Returns to the edit tab, reads the chosen project file into a new config, and loads its base
     * preset asynchronously. When that finishes, the fragment for code 11 is shown and the
     * previous type is popped, unless the activity is finishing or this view is being destroyed.
     * The returned Bundle carries false.
     */
    private OnFileSelectedListener mOnProjectSelectedListener = new OnFileSelectedListener() {
        @Override
        public Bundle OnFileSelected(String filePath, int fileType) {
            Bundle args = new Bundle();
            mScrollViewContainer.setVisibility(View.VISIBLE);
            mProjectChooserContainer.setVisibility(View.GONE);
            mEditPadsButton.simulateClick(false);

            mProjectConfig = new ProjectConfig(getActivity(), new File(filePath), false);
            String presetId = mProjectConfig.getBasePresetId();
            PresetsDataSet pds = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(getActivity());

            final MainActivity activity = (MainActivity)getActivity();
            final Runnable onPresetLoaded = new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing() && !mIsDestroying) {
                        activity.replaceFragment(11, true);
                        activity.popPreviousFragmentType();
                    }
                }
            };

            activity.loadSoundPoolPlayerPresetAsync(pds.getPresetConfigInfoById(presetId), null, mProjectConfig,
                    onPresetLoaded, false);
            args.putBoolean(BUNDLE_PARAM_BOOLEAN, false);
            return args;
        }
    };

    public void setCroppedWavFileName(String fileName) {
        mWaveFromFileName = fileName;
    }

    /**
     * Uses the cached decoded WAV when this file was decoded before. Once loaded, the sample is
     * either cropped into the pad directly or opened in the load-sound editor.
     */
    private View.OnClickListener mOnLoadFileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mLastLoadFilePath != null) {
                String newPath = mConvertedFilesCache.getConvertedLink(mLastLoadFilePath);
                if (newPath == null) {
                    mLastMediaPlayerPath = mLastLoadFilePath;
                } else {
                    mLastMediaPlayerPath = newPath;
                }
                loadNewSampleForWaveform(false, -1, false, true);
            }
        }
    };

    /**
     * Takes the chosen file as is, without the cache lookup, and opens auto-slice once it is
     * loaded.
     */
    private View.OnClickListener mOnAutoSliceTreeViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mLastMediaPlayerPath = mLastLoadFilePath;
            loadNewSampleForWaveform(false, -1, true, false);
        }
    };

    /**
     * A WAV or an in-memory pad sample goes straight to ProjectsSampleLoader. Any other file is
     * first decoded into the project directory, and this method is then called again with the same
     * flags. For example, "beat.mp3" becomes mCurrentProjectPath + "/beat.wav", and that path ends
     * in .wav on the second pass.
     */
    private void loadNewSampleForWaveform(final boolean isSampleFromMemory, final int padIndex,
                                          final boolean proceedToAutoSliceWhenDone,
                                          final boolean loadToPadWhenDone) {
        // Stopping here means the next play click has to rebuild the player through
        // reloadMediaPlayer.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        mHandler.removeCallbacksAndMessages(null);
        if (mOnWavefromTextChangeListener != null) {
            mOnWavefromTextChangeListener.onPlayButtonTextChanged(getString(R.string.button_play));
        }

        if (isSampleFromMemory || mLastMediaPlayerPath.endsWith(".wav")) {

            final String lastMediaPLayerPathBackup = mLastMediaPlayerPath;

            final Runnable onLoaded = new Runnable() {
                @Override
                public void run() {
                    if (!getActivity().isFinishing() && !mIsDestroying) {
                        // On success the loaded WAV becomes the cropping source and gets a free
                        // file name as its default crop name.
                        if (mProjectsSampleLoader != null && mProjectsSampleLoader.isDoneWithoutErrors()) {
                            mSoundEditorWavPath = mLastMediaPlayerPath;
                            mWaveFromFileName = getSuggestedWavFileName();
                        }

                        // On failure the last selected pad is selected again to reload its sample,
                        // and the wait panel is hidden.
                        if (mProjectsSampleLoader != null && !mProjectsSampleLoader.isDoneWithoutErrors()) {
                            mLastMediaPlayerPath = lastMediaPLayerPathBackup;
                            mPadsViewBase.selectPad(mLastSelectedPad);
                            AnimationHelper.fadeOutView(mWaitPanel, mFadeOutWaitPanelListener, false);
                        } else {
                            float overlayStartSec = 0f;
                            // frames at 44.1 kHz to milliseconds
                            float overlayEndSec = mNumFrames / 44.1f;

                            // Only for loads aimed at a pad: when the whole file passes
                            // checkFragmentLength, it is cropped straight into the pad, and
                            // otherwise the load-sound editor opens.
                            final boolean autoCrop = loadToPadWhenDone &&
                                    WavFileCropper.checkFragmentLength(overlayStartSec / 1000f, overlayEndSec / 1000f);

                            // The panel stays up for an auto-crop, since the crop reuses it. A
                            // memory load fades it only if something else had shown it.
                            if ((!isSampleFromMemory || mWaitPanel.getVisibility() == View.VISIBLE) &&
                                    !autoCrop) {
                                AnimationHelper.fadeOutView(mWaitPanel, mFadeOutWaitPanelListener, false);
                            }
                            if (proceedToAutoSliceWhenDone) {
                                switchToAutoSliceFragment(false);
                            }
                            if (autoCrop) {
                                onApplyHandler(overlayStartSec, overlayEndSec);
                            } else if (loadToPadWhenDone){
                                switchToLoadSoundFragment();
                            }
                        }
                    }
                }
            };

            if (!isSampleFromMemory) {
                mWaitPanel.setVisibility(View.VISIBLE);
            }
            File projectsDir = FileSystemUtils.getSpecialDirectory("/projects/");
            if (projectsDir != null && projectsDir.getUsableSpace() < SPACE_TOO_LOW_LIMIT ) {
                ToastFactory.makeText(getActivity(),
                        getString(R.string.free_space_low_message_projects), Toast.LENGTH_LONG).show();
            }

            if (mProjectsSampleLoader != null) {
                mProjectsSampleLoader.onDestroy();
            }

            mProjectsSampleLoader = new ProjectsSampleLoader();

            // The pad's recorded raw sample is written to that pad's sample path in the project,
            // then read like a file.
            if (isSampleFromMemory) {
                MainActivity activity = (MainActivity) getActivity();
                RawSampleData rawSampleData = activity.getSoundPoolPadsPlayer().getRecorderSampleData(padIndex);
                String savePath = activity.getSoundPoolPadsPlayer().getPathForSample(
                        ((MainActivity) getActivity()).getProjectsDir(), padIndex, mProjectConfig);
                mProjectsSampleLoader.loadSoundSampleFromMemory(rawSampleData, this, savePath, onLoaded);
            } else {
                mProjectsSampleLoader.loadSoundSample(this, mLastMediaPlayerPath, onLoaded);
            }

            mWaitPanelText.setText(getString(R.string.importing_file, new File(mLastMediaPlayerPath).getName()));
            mCurrentPadFileName.setText(new File(mLastMediaPlayerPath).getName());
        } else {
            // The decoded file keeps the source's base name with a .wav extension in the project
            // directory.
            final String outFileName = mCurrentProjectPath + "/" +
                    MiscUtils.getFileNameWithoutExtension(mLastMediaPlayerPath) + ".wav";

            final Runnable onDone = new Runnable() {
                @Override
                public void run() {
                    // Remembers the conversion for the load-file click, then re-enters with the
                    // WAV path and unchanged flags.
                    mConvertedFilesCache.addConvertedLink(mLastLoadFilePath, outFileName);
                    mLastMediaPlayerPath = outFileName;
                    loadNewSampleForWaveform(false, padIndex, proceedToAutoSliceWhenDone, loadToPadWhenDone);
                }
            };

            final Runnable onProgress = new Runnable() {
                @Override
                public void run() {
                    mWaitPanelText.setText(getString(R.string.import_audio_file_progress,
                            MiscUtils.getFileNameWithoutExtension(mLastMediaPlayerPath), mAudioDecoder.getPercentCompleted() + ""));
                }
            };

            final Runnable onError = new Runnable() {
                @Override
                public void run() {
                    ToastFactory.makeText(getActivity(), mAudioDecoder.getLastErrorString(), Toast.LENGTH_LONG).show();
                    hideWaitPanel();
                }
            };

            // Only one decode runs at a time; the previous decoder is recycled before a new one
            // starts.
            if (mAudioDecoder != null) {
                mAudioDecoder.recycle();
            }

            mAudioDecoder = new AudioDecoder();
            mAudioDecoder.decodeToFileAsync(getActivity(), mLastMediaPlayerPath, outFileName, onDone, onProgress, onError);
            mWaitPanel.setVisibility(View.VISIBLE);
            mWaitPanelText.setText(getString(R.string.import_audio_file_progress, MiscUtils.getFileNameWithoutExtension(mLastMediaPlayerPath), "0"));
        }
    }

    /**
     * Crops millisecond bounds, divided by 1000 into seconds, from the waveform's WAV into the
     * project directory. Nothing happens while mSoundEditorWavPath is null, and the listener is
     * not called then. Completion comes on the cropper's callback and is moved to the UI thread.
     * Failure reports onEvent(1). A normal crop replaces the pad sound. An auto-slice crop only
     * stores the path and reports onEvent(0).
     */
    public void cropAndApplySoundPart(final float extractedLeft, final float extractedRight,
                                      final boolean isAutoSlice, final int padInd,
                                      final OnAnyEventListener onOperationDone) {

        final String destFilePath, originalPath;
        if (mSoundEditorWavPath != null) {
            mWaitPanel.setVisibility(View.VISIBLE);
            String filePath = new File(mSoundEditorWavPath).getName();
            String waitTitle = getString(R.string.cropping_file, filePath);
            if (isAutoSlice) {
                waitTitle = getString(R.string.cropping_file_for_pad, filePath, padInd + 1);
            }
            mWaitPanelText.setText(waitTitle);

            originalPath = mSoundEditorWavPath;
            // Captured now: the callbacks below may run after the fragment has left its activity.
            final MainActivity activity = (MainActivity) getActivity();
            final WavFileCropper wavFileCropper = new WavFileCropper(originalPath, activity);
            final String projPath = mCurrentProjectPath + "/";
            // Auto-slice names add the pad number starting at 1. For example, "drums.wav" for pad
            // index 3 gives "drums_4.wav".
            if (isAutoSlice) {
                destFilePath = projPath + MiscUtils.getFileNameWithoutExtension(mWaveFromFileName) +
                        "_" + (padInd + 1) + ".wav";
            } else {
                destFilePath = projPath + mWaveFromFileName;
            }

            // Runs after the pad sound is replaced. It records the new sample path, hides the
            // panel, and loads the pad's sample into the waveform again from memory.
            final Runnable onLoadingDoneRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing() && !mIsDestroying) {
                        mProjectConfig.setSamplePath(padInd, destFilePath);
                        AnimationHelper.fadeOutView(mWaitPanel, mFadeOutWaitPanelListener, false);
                        loadNewSampleForWaveform(true, padInd, false, false);
                    }
                }
            };

            wavFileCropper.cropWavFile(extractedLeft / 1000f, extractedRight / 1000f, destFilePath,
                    new Runnable() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!activity.isFinishing() && !mIsDestroying) {
                                        if (!wavFileCropper.getResultState()) {
                                            ToastFactory.makeText(activity, wavFileCropper.getErrorMessage(), Toast.LENGTH_LONG).show();
                                            MiscUtils.log(wavFileCropper.getErrorMessage(), true);
                                            AnimationHelper.fadeOutView(mWaitPanel, mFadeOutWaitPanelListener, false);
                                            if (onOperationDone != null) {
                                                onOperationDone.onEvent(1);
                                            }
                                        } else {
                                            MiscUtils.log("Cropped file: " + destFilePath, false);
                                            if (!isAutoSlice) {
                                                activity.getSoundPoolPadsPlayer().replaceSound(padInd, destFilePath, onLoadingDoneRunnable);
                                            } else if (onOperationDone != null) {
                                                mCroppedWavFilesPaths[padInd] = destFilePath;
                                                onOperationDone.onEvent(0);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }, getString(R.string.save_file_error));
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public void setOnPlayButtonTextChangeListener(OnPlayButtonTextChangedListener onPlayButtonTextChangedListener) {
        mOnWavefromTextChangeListener = onPlayButtonTextChangedListener;
    }

    public void setLastLoadFilePath(String filePath) {
        mLastLoadFilePath = filePath;
    }

    /**
     * A new array drops the paths from any earlier auto-slice run.
     */
    public void prepareForAutoSlice() {
        mCroppedWavFilesPaths = new String[Constants.LDP_NUM_SAMPLES];
    }

    /**
     * Takes effect at the running loop's next pass, since the loop runnable reads these fields
     * each time.
     */
    public void setNextLoopStartAndEnd(float mLeftLoop, float mRightLoop) {
        mMediaPlayerNextLoopStartMs = mLeftLoop;
        mMediaPlayerNextLoopEndStartMs = mRightLoop;
    }

    /**
     * Loads the file cropped for samplerIndex into that pad. When loading finishes, the path is
     * recorded in the config and onReplaceDone gets 0, unless the activity is finishing or this
     * view is being destroyed.
     */
    public void replaceSoundForAutoSlice(final int samplerIndex, final OnAnyEventListener onReplaceDone) {
        final String path = mCroppedWavFilesPaths[samplerIndex];

        mWaitPanelText.setText(getString(R.string.replacing_pad, samplerIndex + 1,
                MiscUtils.getFileNameWithoutExtension(path)));

        final MainActivity activity = (MainActivity) getActivity();
        Runnable onReplacingDone = new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing() && !mIsDestroying) {
                    mProjectConfig.setSamplePath(samplerIndex, path);
                    onReplaceDone.onEvent(0);
                }
            }
        };

        activity.getSoundPoolPadsPlayer().replaceSound(samplerIndex, path, onReplacingDone);
    }

    /**
     * Selects the given pad in the pads view so the editor shows it after auto-slicing.
     */
    public void completeAutoSlice(int samplerIndex) {
        mPadsViewBase.selectPad(samplerIndex);
    }
}
