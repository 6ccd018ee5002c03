/*
 * Runs the pad editor screen, where the user assigns sounds to the pads of the currently loaded
 * preset, trims or records them, and saves the result as a custom preset. The constructor builds
 * the helper controllers in sequence, all sharing one PadEditorSharedState, and wires up the file
 * chooser, the toolbar and a one-shot layout callback that restores pad swaps and resumes an
 * interrupted save. Preset data is never cached here: getPresetConfig and getPresetConfigInfo read
 * it from the main activity's pad player on every call. Saving goes either through the
 * asynchronous saveCustomPreset, with success and failure runnables, or through
 * saveTempPresetPermanently, which renames a temp directory. Shared-preference flags and JSON
 * snapshots let a save continue after the activity is recreated, and the sample editor, mic
 * recorder and save menu take turns in one container.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.calrozo.FileSystemHelper;
import com.calrozo.PresetsFileSystemHelper;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnAnyEventListener;
import com.calrozo.sellebex24base.eventListeners.OnPlayButtonTextChangedListener;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.padsViews.PadsViewBase;
import com.calrozo.sellebex24base.util.AudioDecoder;
import com.calrozo.sellebex24base.util.InitialPresetDataProvider;
import com.calrozo.sellebex24base.util.PresetCoverUtils;
import com.calrozo.sellebex24base.views.animations.AnimationHelper;
import com.calrozo.sellebex24presets.PadInfo;
import com.calrozo.sellebex24presets.PresetConfig;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.androidViews.AsyncUpdateTaskPool;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A view-based fragment: it inflates its own layout into itself, and the activity drives it
 * through onPause, onResume, onBackPressed, the instance-state callbacks and onGoingToBeReplaced.
 */
public class PadEditor extends AbstractMenuFragment {

    /**
     * Key names for values passed through a Bundle; the misspelled prefix is part of the key
     * string, so readers must use these constants and not retype the text.
     */
    public static final String BUNDLE_PARAM_DURATION_MS = "bunlde_param_duration_ms";
    public static final String BUNDLE_PARAM_BOOLEAN = "bunlde_param_boolean";
    public static final String BUNDLE_PARAM_IS_MIC_RECORD = "bunlde_param_is_mic_record";

    private static final boolean LOG_LOADING_TIME = false;

    static final int MAX_LOOP_COUNT = 6;

    public static final String NEW_PRESET_DEFAULT_NAME = "My Awesome Soundpack";

    /**
     * showPadsEditor stores the from-scratch flag under this key in the bundle it hands to the
     * activity.
     */
    public static final String PAD_EDITOR_PARAM_START_PRESET_FROM_SCRATCH = "startPresetFromScratch";
    public static final String PAD_EDITOR_PARAM_SAVE_TEMP_PRESET_AFTER_RELOAD = "saveTempPresetAfterReload";

    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes (100 MiB), visible to the rest of the package.
     */
    static final int SPACE_TOO_LOW_LIMIT = 100 * 1024 * 1024;

    private PadEditorMainUiController mMainUiController;

    private AfterPresetSavedMenu mAfterPresetSavedMenu;

    private PadEditorLogic mPadEditorLogic;

    /**
     * Grouped shared state variables used by every fragment view in it.
     */
    private PadEditorSharedState mSharedState;

    /**
     * preset config states stored before preset saving
     */
    private String mSavedStatePresetConfig;
    private String mSavedSatePresetConfigInfo;

    private Toolbar mToolbar;

    private PadEditorControlButtons mBottomPanelController;

    private FileChooserTreeWorker mFileChooserTreeWorker;

    private PadsEditorControllers mControllers;

    private PadEditorSoundsController mPadEditorSoundsController;

    private AudioDecoder mAudioDecoder;

    private PadEditorLoadSoundView mPadEditorLoadSoundView;
    private PadEditorSoundRecordView mPadEditorSoundRecordView;
    private SaveCustomPresetMenu mSaveCustomPresetMenu;

    /**
     * The fragment type the back press came from, stored by onBackPressed; goToPadsScreen returns
     * to it after an autosave that reloads the project.
     */
    private int mPreviousFragment;

    /**
     * Set during teardown; both save callbacks check it first, so a save that finishes after the
     * editor is gone does not touch its views or shared state.
     */
    private boolean mIsDestroying = false;

    /**
     * While true, switchToLoadSoundFragment and switchToRecordSoundFragment refuse to swap in a
     * sub-screen.
     */
    private boolean mIsOnPause = false;

    /**
     * Rebuilt when the toolbar help button is pressed; onBackPressed asks it whether onboarding is
     * showing.
     */
    PadEditorOnboarding mOnBoarding;

    /**
     * Target directory of the most recent permanent save. onPresetCoverImageProvidedByUser writes
     * a replacement cover into it, so it must be set before that callback can do anything.
     */
    private File mSaveDir = null;

    /**
     * Receives a picked file path as its first argument, stores it as the last load path, then
     * reuses the load-file click handler (which ignores its view argument) so picked files take
     * the same checks and conversion lookup.
     */
    private OnAnyEventListener mIdolPickerFileSelectedListener = new OnAnyEventListener() {
        @Override
        public void onEvent(Object... o) {
            mSharedState.lastLoadFilePath = (String) o[0];
            mOnLoadFileClickListener.onClick(null);
        }
    };

    /**
     * Loads the file in lastLoadFilePath onto the selected pad. It refuses while the media player
     * is still loading or is in an error state, and prefers a cached converted copy of the same
     * file.
     */
    private View.OnClickListener mOnLoadFileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String uriToLoad = null;

            // No file has been chosen yet, so there is nothing to load.
            if (mSharedState.lastLoadFilePath == null) {
                return;
            }

            // check if media player is busy now
            if (mControllers.getMediaPlayerController().isSoundLoading()) {
                ToastFactory.makeText(getContext(),
                        getString(R.string.pad_editor_sound_is_still_loading),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // An earlier load failed; its message is shown again and no new load starts until the
            // controller leaves the error state.
            if (mControllers.getMediaPlayerController().isErrorLoadingSound()) {
                ToastFactory.makeText(getContext(),
                        mControllers.getMediaPlayerController().getLastErrorMessage(),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Checking if converted file exists and if it should be used instead of original
            if (mSharedState.lastLoadFilePath.equals(mSharedState.convertedFilesCache.getOriginalLink())) {
                uriToLoad = mSharedState.convertedFilesCache.getConvertedLink();
            }
            // If not exists (or ignored) - use original path
            if (uriToLoad == null) {
                uriToLoad = mSharedState.lastLoadFilePath;
            }

            GoogleAnalyticsUtil.trackPadEditorSoundChosen(getContext(), new File(uriToLoad).getName());

            // Preview playback is paused before the new sound replaces it on the pad.
            mControllers.getMediaPlayerController().pauseMediaPlayer();
            mPadEditorSoundsController.startLoadSoundToPadProcess(
                    mSharedState.selectedPadIndex,
                    uriToLoad
            );
        }
    };

    /**
     * Opens the recorder for the selected pad; the pad index doubles as the wave view id passed to
     * switchToRecordSoundFragment.
     */
    private View.OnClickListener mOnMicRecordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GoogleAnalyticsUtil.trackPadEditorLoadSoundOptionChosen(getContext(), "Microphone");
            switchToRecordSoundFragment(mSharedState.selectedPadIndex);
        }
    };

    private static long startLogTime;
    private static boolean allowLog;

    public static void logTime(String tag) {
    }

    /**
     * Order matters here. The shared state exists before any helper is given this editor, the
     * layout is inflated before any findViewById, and the controllers are created before the file
     * chooser worker, which is given mControllers.
     */
    public PadEditor(Context context,
            boolean startPresetFromScratch,
            boolean saveTempPresetAfterReload,
            String presetName) {
        super(context);

        startLogTime = 0;
        allowLog = true;
        logTime("after super call");

        mSharedState = new PadEditorSharedState();

        // PadEditorLogic receives the launch parameters. The branch after setupPresetFromScratch
        // below reads mSharedState.startPresetFromScratch and customPresetName, which this class
        // never writes itself.
        mPadEditorLogic = new PadEditorLogic(this, startPresetFromScratch, saveTempPresetAfterReload, presetName);
        logTime("mPadEditorLogic instance created");
        // Inflating with this as root attaches the layout's views to the editor, so findViewById
        // on this finds them.
        View view = View.inflate(context, R.layout.pad_editor, this);
        logTime("inflate completed");

        mToolbar = (Toolbar) findViewById(R.id.pad_editor_toolbar);
        mToolbar.setNavigationOnClickListener(getDefaultOnClickBackListener());

        logTime("toolbar inflated");

        mAfterPresetSavedMenu = (AfterPresetSavedMenu) findViewById(R.id.projects_after_preset_saved_view);

        /**
         * Initializing controllers for sub elements
         */
        mControllers = new PadsEditorControllers();
        mBottomPanelController = new PadEditorControlButtons(this);
        logTime("bottom panel controller created");

        mMainUiController = new PadEditorMainUiController(this);
        logTime("main ui controller created");

        mPadEditorSoundsController = new PadEditorSoundsController(this, mMainUiController);
        logTime("sound controller created");

        /**
         * Setting event listeners for sub elements
         */

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            // Done starts the save flow and help replays onboarding in the forced mode (true).
            // Returning false leaves the click unconsumed.
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.toolbar_done_button) {
                    mMainUiController.saveButtonClickHandler();
                }

                if (item.getItemId() == R.id.toolbar_help_button) {
                    mOnBoarding = new PadEditorOnboarding(view, getMainActivity(), true);
                }

                return false;
            }
        });

        /**
         * Initializing file chooser
         */
        FileChooserTree fileChooserTreeView = (FileChooserTree) findViewById(R.id.projects_file_chooser);

        // The worker receives the custom preset path as it is now; when a later save changes the
        // path, the success runnable passes the new one through setNewCurrentProjectDirPath.
        mFileChooserTreeWorker = new FileChooserTreeWorker(
                this,
                mControllers,
                fileChooserTreeView,
                this.mOnLoadFileClickListener,
                this.mOnMicRecordClickListener,
                mSharedState.customPresetPath
        );
        logTime("file chooser tree worker initialized");

        /**
         * Initializing preset by data in MainActivity
         */

        mPadEditorLogic.setupPresetFromScratch();

        // Editing an existing preset shows the loaded preset's name, while a preset from scratch
        // shows the chosen new name; setMenuTitleText may replace either with a suggested name for
        // a new preset.
        if (!mSharedState.startPresetFromScratch) {
            setMenuTitleText(getMainActivity().getSoundPoolPadsPlayer().getPresetConfigInfo().getName());
        } else {
            setMenuTitleText(mSharedState.customPresetName);
            GoogleAnalyticsUtil.trackPadEditorEmptyPresetCreated(getContext(), mSharedState.customPresetName);
        }

        // Lets a file chosen in the activity's idol music picker come back through
        // mIdolPickerFileSelectedListener.
        getMainActivity().registerCallbackForIdolMusicFilePicker(mIdolPickerFileSelectedListener);

        /**
         * In OnGlobalLayout callback, restoring pad switches after state restore
         * and checking for an unsaved temp preset
         */
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs once after the first layout pass, because the pad views must exist before
            // getPadViewByIndexTag can find them; the listener removes itself at the end.
            @Override
            public void onGlobalLayout() {
                /**
                 * Restoring pad switches from preset config
                 */
                MiscUtils.log("[PAD EDITOR] onGlobalLayoutListener. Should restore pad switches? " + mSharedState.shouldRestorePadSwitches, false);
                // The flag is cleared before replaying, so the swaps are applied once even if this
                // callback is reached again.
                if (mSharedState.shouldRestorePadSwitches) {
                    mSharedState.shouldRestorePadSwitches = false;

                    // Each Point holds two pad indices to swap, x and y. Swaps are replayed in
                    // list order: with (0,1) then (1,2), the pad that started at 0 ends at 2. A
                    // missing view skips that pair and only logs it.
                    for (int x = 0; x < getPresetConfig().getTempPadSwitches().size(); x++) {
                        Point tempPadSwitch = getPresetConfig().getTempPadSwitches().get(x);

                        View padViewA = getMainUiController().getPadsViewBase().getPadViewByIndexTag(tempPadSwitch.x);
                        View padViewB = getMainUiController().getPadsViewBase().getPadViewByIndexTag(tempPadSwitch.y);

                        if (padViewA != null && padViewB != null) {
                            getMainUiController().getPadsViewBase().onSwapPads(padViewA, padViewB, true);
                        } else {
                            if (padViewA == null) {
                                MiscUtils.log("[PAD EDITOR] pad switch restore for index " + tempPadSwitch.x + " find view operation returned null!", true);
                            }
                            if (padViewB == null) {
                                MiscUtils.log("[PAD EDITOR] pad switch restore for index " + tempPadSwitch.y + " find view operation returned null!", true);
                            }
                        }
                    }
                }

                // A temp preset was left unsaved when the activity was recreated. With
                // saveTempPresetAfterReload the user chooses save or delete; otherwise the JSON
                // snapshots are reloaded and the save menu opens directly.
                if (mSharedState.hasUnsavedTempPreset) {
                    MiscUtils.log("[PAD EDITOR] User has unsaved temp preset after activity re-create", false);
                    if (mSharedState.saveTempPresetAfterReload) {
                        MiscUtils.log("[PAD EDITOR] Showing dialog to delete temp preset or save it", false);
                        showHasUnsavedTempPresetDialog();
                    } else {
                        MiscUtils.log("[PAD EDITOR] Restoring configs and continue to save preset", false);
                        restorePresetConfigsStatesFromSharedPreferences();
                        goToPayForSaveMenu();
                    }
                }

                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        MiscUtils.log("[PAD EDITOR] initialising onboarding", false);
        // Created with false for the automatic first-run mode, unlike the forced mode used by the
        // help button.
        mOnBoarding = new PadEditorOnboarding(view, getMainActivity(), false);

        // Only new presets get the editor's default toolbar menu; existing custom presets get a
        // different menu.
        if (isPresetNew()) {
            mToolbar.inflateMenu(R.menu.toolbar_menu_pads_editor);
        } else {
            mToolbar.inflateMenu(R.menu.toolbar_menu_pads_editor_existing_project);
        }

        logTime("[PAD EDITOR] constructor completed");
    }

    /**
     * Always shows the save menu. If a reward for saving is already stored, it also commits the
     * temp preset at once, under the name kept in shared preferences.
     */
    private void goToPayForSaveMenu() {
        showPayForSaveMenu();
        if (hasRewardToSavePreset()) {
            MiscUtils.log("[PAD EDITOR] user already has reward to save preset", false);
            saveTempPresetPermanently(getTempPresetNameForSave());
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Save goes on to the save menu;
     * Delete hides the sub-screen, clears the temp-preset flags and directory, then clears the
     * save menu.
     */
    void showHasUnsavedTempPresetDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage(
                        getResources().getString(
                                R.string.save_or_delete_unfinished_preset,
                                getTempPresetNameForSave()
                        )
                )
                .setPositiveButton(getResources().getString(R.string.dialog_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MiscUtils.log("[PAD EDITOR] user clicked save in showHasUnsavedTempPresetDialog", false);
                        goToPayForSaveMenu();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialog_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MiscUtils.log("[PAD EDITOR] user delete in showHasUnsavedTempPresetDialog", false);
                        hideCurrentFragment();
                        removeTempPreset();
                        clearMenus();
                    }
                })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Reads the reward flag, which defaults to false when it was never written;
     * saveTempPresetPermanently resets it to false after a successful save.
     */
    public boolean hasRewardToSavePreset() {
        SharedPreferences sharedPreferences = getMainActivity().getSharedPreferences("rewardedVideoValues", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("rewardedVideoForSaveCustomPreset", false);
    }

    /**
     * Returns the stored name, trimmed, or "" when none was stored; callers treat "" as "no name
     * chosen".
     */
    public String getTempPresetNameForSave() {
        SharedPreferences sharedPreferences = getMainActivity().getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        String result =  sharedPreferences.getString("temp_preset_name", "").trim();
        MiscUtils.log("[PAD EDITOR] returning temp preset name for save: " + result, false);
        return result;
    }

    /**
     * Writes "" rather than removing the key, which getTempPresetNameForSave reads as "no name".
     * apply() persists it in the background.
     */
    public void removeTempPresetNameForSave() {
        MiscUtils.log("[PAD EDITOR] removeing temp preset name for save", false);
        SharedPreferences sharedPreferences = getMainActivity().getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("temp_preset_name", "");
        editor.apply();
    }

    /**
     * In build version 1 the load-sound panel is never opened automatically; in other builds it
     * opens only for presets started from scratch.
     */
    public void switchToLoadSoundPanelForPresetFromScratch() {
        // Skip for build version 1
        if (VersionConfig.BUILD_VERSION == 1) {
            return;
        }

        if (mSharedState.startPresetFromScratch) {
            mBottomPanelController.showLoadSoundPanel();
        }
    }

    /**
     * Starts recording only if the recorder sub-screen is the one currently shown; otherwise the
     * grant has nothing to act on.
     */
    public void onMicRecordPermissionGranted() {
        if (mPadEditorSoundRecordView != null) {
            MiscUtils.log("[PAD EDITOR] mic permission granted, starting record", false);
            mPadEditorSoundRecordView.startRecord();
        }
    }

    /**
     * New presets show PadEditorUtils' suggested name built from the given title; existing custom
     * presets show the title as it is.
     */
    public void setMenuTitleText(String titleText) {
        String result = titleText;

        if (isPresetNew()) {
            result = PadEditorUtils.getSuggestedPresetName(titleText);
        }

        mToolbar.setTitle(result);
    }

    PadsViewBase getPadsViewBase() {
        return mMainUiController.getPadsViewBase();
    }

    /**
     * Passes the format arguments to Resources.getString, which fills the resource's placeholders
     * with them.
     */
    String getString(int resourceId, String... formatArgs) {
        return getResources().getString(resourceId, formatArgs);
    }

    /**
     * True for the working "current_project" preset and for any preset that is not custom. Editing
     * a built-in preset therefore counts as new, so saving it produces a separate custom preset.
     */
    boolean isPresetNew() {
        return getPresetConfigInfo().getName().equals("current_project") || !getPresetConfigInfo().isPresetCustom();
    }

    void allowOpenSoundEditorButtonClick() {
        mMainUiController.allowOpenSoundEditorButtonClick();
    }

    FileChooserTreeWorker getFileChooserTreeWorker() {
        return mFileChooserTreeWorker;
    }

    /**
     * Only records the selection in shared state; the views that show it are updated elsewhere.
     */
    void setSelectedPad(int selectedPadIndex, PadInfo selectedPadInfo) {
        mSharedState.selectedPadIndex = selectedPadIndex;
        mSharedState.selectedPadInfo = selectedPadInfo;
    }

    public void setCustomPresetPath(String customPresetPath) {
        mSharedState.customPresetPath = customPresetPath;
    }

    PadEditorControlButtons getBottomPanelController() {
        return mBottomPanelController;
    }

    void setCurrentPadFileName(String currentPadFileName) {
        mBottomPanelController.setCurrentPadFileName(currentPadFileName);
    }

    String getCurrentPadFileName() {
        return mBottomPanelController.getCurrentPadFileName();
    }

    AudioDecoder getAudioDecoder() {
        return mAudioDecoder;
    }

    void createNewAudioDecoder() {
        mAudioDecoder = new AudioDecoder();
    }

    /**
     * Reopens the waveform of a sound already applied to the pad from memory rather than decoding
     * a file again.
     */
    void editWavFileAppliedToPad(int padIndex) {
        MiscUtils.log("[PAD EDITOR] opening sound editor for sound already applied to pad", false);
        mPadEditorSoundsController.loadSoundWaveformFromMemory(padIndex);
    }

    /**
     * Destruction uses the same teardown as replacement, with false for
     * terminateThisFragmentInstance.
     */
    @Override
    public void onDestroy() {
        onGoingToBeReplaced(false);
    }

    /**
     * Cancels queued async updates, recycles each helper that exists, marks the editor as
     * destroying so late save callbacks do nothing, clears the save menu and hides any wait panel
     * left over from a save or load.
     */
    @Override
    public void onGoingToBeReplaced(boolean terminateThisFragmentInstance) {
        super.onGoingToBeReplaced(terminateThisFragmentInstance);

        MiscUtils.log("[PAD EDITOR] terminating", false);

        AsyncUpdateTaskPool.clearAll();

        if (mFileChooserTreeWorker != null) {
            mFileChooserTreeWorker.recycle();
        }
        if (mBottomPanelController != null) {
            mBottomPanelController.recycle();
        }
        if (mMainUiController != null) {
            mMainUiController.recycle();
        }
        if (mPadEditorSoundsController != null) {
            mPadEditorSoundsController.recycle();
        }

        mIsDestroying = true;

        if (mAudioDecoder != null) {
            mAudioDecoder.recycle();
        }

        clearMenus();

        mControllers.onDestroy();

        getMainActivity().hideWaitPanel(false);
    }

    /**
     * Stops sound work and recording, then autosaves synchronously under the same rule as the
     * back-press autosave. Example: when editing an existing custom preset, isPresetNew is false
     * and startPresetFromScratch is false, so the config is written. For a scratch preset not yet
     * saved, the name is "current_project", so nothing is written.
     */
    @Override
    public void onPause() {
        super.onPause();

        mPadEditorSoundsController.onPause();

        if (mPadEditorSoundRecordView != null) {
            mPadEditorSoundRecordView.onPause();
        }

        // if some changes where saved previously - execute autosave only by onPause
        if (!isPresetNew() // user created preset earlier
                &&
                (
                    !mSharedState.startPresetFromScratch // we are editing existing preset
                    ||
                    mSharedState.isProjectSavedDuringSession // Or starting from scratch, but have saved preset earlier above.
                )
            ) {
            MiscUtils.log("[PAD EDITOR] autosave custom preset by onPause", false);
            PadEditorUtils.savePresetConfigOnlySync(
                    getMainActivity(),
                    mSharedState.customPresetPath,
                    getPresetConfigInfo().getName(),
                    getPresetConfig(),
                    getPresetConfigInfo()
            );
        }

        /**
         * disallow soft recreate for pad editor
         */
        getMainActivity().getSoundPoolPadsPlayer().setDisableSoftRecreateForPadEditor(true);

        mIsOnPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsOnPause = false;

        /**
         * re-enable soft recreate
         */
        getMainActivity().getSoundPoolPadsPlayer().setDisableSoftRecreateForPadEditor(false);
    }

    /**
     * Saves number of audio file frames to the shared state
     */
    void setNumFrames(long value) {
        MiscUtils.log("[PAD EDITOR] num frames is set: " + value, false);
        mSharedState.numFrames = value;
    }

    /**
     * A null array here would throw in the log line. switchToLoadSoundFragment treats a null
     * mSharedState.audioValues as a failed read.
     */
    void setAudioValues(int[] audioValues) {
        MiscUtils.log("[PAD EDITOR] audioValues is set. Length: " + audioValues.length, false);
        mSharedState.audioValues = audioValues;
    }

    void setMaxAudioValue(int maxAudioValue) {
        MiscUtils.log("[PAD EDITOR] maxAudioValue is set: " + maxAudioValue, false);
        mSharedState.maxAudioValue = maxAudioValue;
    }

    /**
     * Scans the pads in order and stops at the first one whose sample is not empty; an empty pad
     * array returns false.
     */
    public boolean hasNotEmptyPads() {
        for (int i = 0; i < getPresetConfig().getPadsInfoArray().length; i++) {
            if (!getPresetConfig().getPadsInfoArray()[i].isSampleEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts an asynchronous save under presetName, or the current preset name if presetName is
     * null. It first clears the stored temp name and the preset's deep link and custom id, and
     * sets isPresetSaving, which makes onBackPressed keep the editor open. JSON snapshots go to
     * shared preferences before saving, so resetPresetConfigFromSavedSate can rebuild the config
     * if the activity is recreated mid-save. shouldReloadProject selects the success path;
     * isByBackClick selects how a failure is reported.
     */
    void saveCustomPreset(final boolean shouldReloadProject, final String presetName, final boolean isByBackClick) {
        String nameToSave = presetName == null? getPresetConfigInfo().getName() : presetName;
        MiscUtils.log("[PAD EDITOR] starting to save custom preset. PresetName: " + nameToSave + ", isAutoSave: " + shouldReloadProject, false);

        removeTempPresetNameForSave();

        getPresetConfigInfo().deepLink = "";
        getPresetConfigInfo().customPresetId = "";

        mSharedState.isPresetSaving=true;
        getMainActivity().showWaitPanel(
                getResources().getString(R.string.custom_preset_saving)
        );

        /**
         * Saving shared preference in case we have spontaneously activity reloading during save
         */
        Gson gson = new Gson();
        mSavedStatePresetConfig = gson.toJson(getPresetConfig());
        mSavedSatePresetConfigInfo = gson.toJson(getPresetConfigInfo());
        savePresetConfigsStatesToSharedPreferences(mSavedStatePresetConfig, mSavedSatePresetConfigInfo);
        PadEditorUtils.savePreset(
                getMainActivity(),
                mSharedState.customPresetPath,
                isPresetNew(),
                !shouldReloadProject,
                nameToSave,
                getPresetConfig(),
                getPresetConfigInfo(),
                getOnSuccessSavePresetRunnable(shouldReloadProject, nameToSave),
                new Runnable() {
                    @Override
                    public void run() {
                        // Failure path: clears the saving flag and the wait panel, then shows
                        // PadEditorUtils' last error, as a toast normally or as a dialog that can
                        // delete the pack when the save came from a back press.
                        if (mIsDestroying)
                            return;

                        MiscUtils.log("[PAD EDITOR] Preset save failed with error: " + PadEditorUtils.mLastErrorMessage, true);

                        mSharedState.isPresetSaving=false;
                        getMainActivity().hideWaitPanel(true);

                        if (!isByBackClick) {
                            ToastFactory.makeText(getContext(),
                                    PadEditorUtils.mLastErrorMessage,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            showFailedToSavePresetDialog(presetName);
                        }
                    }
                });
    }

    /**
     * Builds the success callback. With shouldReloadProject it reads the preset back from its new
     * directory, clears the converted-file cache, points the shared path and the file chooser at
     * the new directory, and hands the configs to the player before leaving for the pads screen.
     * Otherwise it only marks the preset as changed and opens the save menu.
     */
    private Runnable getOnSuccessSavePresetRunnable(final boolean shouldReloadProject, final String nameToSave) {
        return new Runnable() {
            @Override
            public void run() {
                if (mIsDestroying)
                    return;

                mSharedState.isPresetSaving=false;

                if (shouldReloadProject) {
                    // reloading project
                    PresetConfigInfo presetConfigInfo = new PresetConfigInfo(
                            getMainActivity(),
                            new File(getMainActivity().getCustomPresetsDir(), nameToSave),
                            true
                    );

                    // just completed save procedure
                    presetConfigInfo.setHasChanges(true);

                    // The cached converted file belonged to the old project directory, so the
                    // cache entry is cleared.
                    mSharedState.convertedFilesCache.setConvertedLink(null, null);

                    mSharedState.customPresetPath = new File(
                            FileSystemHelper.getSpecialDirectory("/user_presets/"),
                            nameToSave).getAbsolutePath();

                    getFileChooserTreeWorker().setNewCurrentProjectDirPath(mSharedState.customPresetPath);
                    getFileChooserTreeWorker().loadInitialPageFileChooser(true);

                    setMenuTitleText(presetConfigInfo.getName());

                    getMainActivity().onCustomPresetListChanged();

                    mSharedState.isProjectSavedDuringSession = true;

                    getMainActivity().hideSaveProjectDialog();
                    getMainActivity().hideWaitPanel(true);

                    getMainActivity().getSoundPoolPadsPlayer().setPresetConfigs(
                            presetConfigInfo,
                            getPresetConfig(),
                            true);

                    goToPadsScreen(shouldReloadProject);
                } else {
                    mSharedState.isProjectSavedDuringSession = true;

                    getMainActivity().hideSaveProjectDialog();
                    getMainActivity().hideWaitPanel(true);

                    getPresetConfigInfo().setHasChanges(true);
                    showPayForSaveMenu();
                }
            }
        };
    }

    /**
     * Both snapshots are written in one editor and committed together by apply(), so they stay a
     * matching pair.
     */
    private void savePresetConfigsStatesToSharedPreferences(String presetConfigState, String presetConfigInfoState) {
        SharedPreferences sharedPreferences = getMainActivity().getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("temp_preset_config_json_save_state", presetConfigState);
        editor.putString("temp_preset_config_info_json_save_state", presetConfigInfoState);
        editor.apply();
    }

    /**
     * Values are null if no snapshot was ever stored.
     */
    private void restorePresetConfigsStatesFromSharedPreferences() {
        SharedPreferences sharedPreferences = getMainActivity().getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        mSavedStatePresetConfig = sharedPreferences.getString("temp_preset_config_json_save_state", null);
        mSavedSatePresetConfigInfo = sharedPreferences.getString("temp_preset_config_info_json_save_state", null);
    }

    /**
     * Records the project as last opened and reloads it; the reload flags depend on whether the
     * preset has pad switches. An autosave that reloads returns to mPreviousFragment, while other
     * saves pop the fragment type from the activity's back stack.
     */
    private void goToPadsScreen(boolean shouldReloadProject) {
        clearMenus();

        InitialPresetDataProvider.setLastOpenedProjectName(getMainActivity(), getPresetConfigInfo().getName());

        getMainActivity().reloadPresetConfig(
            false,
            // if we could have pads switches in old project - we should reset this in new one
            !getPresetConfig().hasPadSwitches(),
            getPresetConfig().hasPadSwitches()
        );

        int fragmentToMoveTo = mPreviousFragment;
        // Otherwise return to the fragment taken from the backstack
        if (!shouldReloadProject) {
            fragmentToMoveTo = getMainActivity().popPreviousFragmentType();
        }
        getMainActivity().replaceFragment(fragmentToMoveTo, true);
    }

    /**
     * Shows a wait message, then loads the recorded file through the sample loader; onComplete is
     * passed on to the loader.
     */
    public void loadWaveformFromMicRecord(String path, Runnable onComplete) {
        getMainActivity().showWaitPanel(
                getResources().getString(R.string.mic_record_wait_message)
        );
        mPadEditorSoundsController.getPadEditorSampleLoader().loadSoundSample(this, path, onComplete);
    }

    public PadsEditorControllers getControllers() {
        return mControllers;
    }

    public void setLastLoadFilePath(String lastLoadFilePath) {
        mSharedState.lastLoadFilePath = lastLoadFilePath;
    }

    /**
     * Opens the save menu. The suggested name is the stored temp name if there is one. Otherwise
     * it is built from the new preset's name or, when editing an existing preset, from the loaded
     * preset's name. Example: stored name "" while editing a preset loaded as "Kit" gives
     * PadEditorUtils.getSuggestedPresetName("Kit").
     */
    private void showPayForSaveMenu() {
        mControllers.getMediaPlayerController().pauseMediaPlayer();

        final SaveCustomPresetMenu saveCustomPresetMenu;

        String defaultTempPresetName = getTempPresetNameForSave();

        if (defaultTempPresetName.equals("")) {
            defaultTempPresetName = PadEditorUtils.getSuggestedPresetName(mSharedState.customPresetName);

            if (!mSharedState.startPresetFromScratch) {
                defaultTempPresetName = PadEditorUtils.getSuggestedPresetName(getMainActivity().getAudioPlayer().getLoadedPresetName());
            }
        }

        final String finalSuggestedName = defaultTempPresetName;
        // If the user declines to save, the working "current_project" directory is deleted and the
        // preset is reloaded.
        Runnable onPresetNotSaved = new Runnable() {
            @Override
            public void run() {
                GoogleAnalyticsUtil.trackPadEditorPresetNotSaved(getMainActivity(), finalSuggestedName);
                deleteTempDirectory();
                getMainActivity().reloadPresetConfig(true, false);
            }
        };
        saveCustomPresetMenu = new SaveCustomPresetMenu(
                getContext(),
                this,
                defaultTempPresetName,
                onPresetNotSaved,
                !mSharedState.saveTempPresetAfterReload
        );

        // Unlike the two sound sub-screens, the save menu appears without a fade, and it becomes
        // the only sub-screen field that is set.
        mMainUiController.getSubmenuContainer().setVisibility(View.VISIBLE);
        LinearLayout fragmentContainer = (LinearLayout) findViewById(R.id.projects_fragments_container);
        fragmentContainer.removeAllViews();
        fragmentContainer.addView(saveCustomPresetMenu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mPadEditorLoadSoundView = null;
        mPadEditorSoundRecordView = null;
        mSaveCustomPresetMenu = saveCustomPresetMenu;
        GoogleAnalyticsUtil.trackOpenPage(getMainActivity(), "Custom Preset Saving");
    }

    /**
     * Shows the sample editor for a decoded file. It returns false, changing nothing, when the
     * editor is paused or no waveform data was decoded, and true once the view is in place.
     */
    boolean switchToLoadSoundFragment(
            boolean isCrop,
            String tempPath,
            int waveViewId) {

        if (mIsOnPause) {
            return false;
        }

        if (mSharedState.audioValues == null) {
            MiscUtils.log("[PAD EDITOR] Can't move to switchToLoadSoundFragment - getAudioValues == null!", true);
            ToastFactory.makeText(getContext(), getString(R.string.wav_read_error), Toast.LENGTH_LONG).show();
            return false;
        }

        mMainUiController.getSubmenuContainer().setVisibility(View.VISIBLE);
        // Alpha is set to 0 first so fadeInView starts from fully transparent, even if the
        // container was visible before.
        mMainUiController.getSubmenuContainer().setAlpha(0f);
        AnimationHelper.fadeInView(
                mMainUiController.getSubmenuContainer(),
                AnimationHelper.getEmptyAnimationListener(),
                true);

        mControllers.getMediaPlayerController().pauseMediaPlayer();

        PadEditorLoadSoundView padEditorLoadSoundView = new PadEditorLoadSoundView(
                getContext(),
                mControllers,
                waveViewId
        );

        String fileName = new File(tempPath).getName();

        boolean skipNameGeneration = false;

        // A conversion output file is named "tempMp3.conv", which is no use as a sample name. The
        // name is taken from the original file in the converted-files cache instead, and
        // skipNameGeneration stops the view from generating another.
        if (fileName.equals("tempMp3.conv")) {
            fileName = MiscUtils.getFileNameWithoutExtension(
                    getSuggestedWavFileName(
                            mSharedState.convertedFilesCache.getOriginalLink()
                    )
            );

            skipNameGeneration = true;
        }

        padEditorLoadSoundView.setupViews(this, fileName, isCrop, skipNameGeneration, tempPath, true);

        LinearLayout fragmentContainer = (LinearLayout) findViewById(R.id.projects_fragments_container);
        // The container holds one sub-screen at a time; the other sub-screen fields are nulled so
        // back presses reach only the view on screen.
        fragmentContainer.removeAllViews();
        fragmentContainer.addView(padEditorLoadSoundView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mPadEditorLoadSoundView = padEditorLoadSoundView;
        mPadEditorSoundRecordView = null;
        mSaveCustomPresetMenu = null;

        GoogleAnalyticsUtil.trackOpenPage(getMainActivity(), "Sample Editor");

        return true;
    }

    /**
     * Shows the recorder for a pad. The recording goes into the custom preset directory, under a
     * free .wav name built from "mic_record". The view is added and the field assigned before
     * setRecordPath is called through that field.
     */
    public void switchToRecordSoundFragment(int waveViewId) {
        if (mIsOnPause) {
            return;
        }

        mMainUiController.getSubmenuContainer().setVisibility(View.VISIBLE);
        mMainUiController.getSubmenuContainer().setAlpha(0f);
        AnimationHelper.fadeInView(
                mMainUiController.getSubmenuContainer(),
                AnimationHelper.getEmptyAnimationListener(),
                true);

        mControllers.getMediaPlayerController().pauseMediaPlayer();

        PadEditorSoundRecordView padEditorSoundRecordView = new PadEditorSoundRecordView(
                getContext(),
                mControllers,
                waveViewId
        );
        LinearLayout fragmentContainer = (LinearLayout) findViewById(R.id.projects_fragments_container);
        fragmentContainer.removeAllViews();
        fragmentContainer.addView(padEditorSoundRecordView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mPadEditorSoundRecordView = padEditorSoundRecordView;
        mPadEditorLoadSoundView = null;
        mSaveCustomPresetMenu = null;
        padEditorSoundRecordView.setPadEditorInstance(this);

        String micRecordFileName = getSuggestedWavFileName("mic_record");

        String micRecordPath = mSharedState.customPresetPath + "/" + micRecordFileName;

        mPadEditorSoundRecordView.setRecordPath(micRecordPath);

        padEditorSoundRecordView.setupViews(
                this,
                MiscUtils.getFileNameWithoutExtension(micRecordFileName),
                false,
                true,
                micRecordPath,
                false);

        GoogleAnalyticsUtil.trackOpenPage(getMainActivity(), "Sample Editor");
    }

    /**
     * When cropping a pad whose sample is already custom, it returns that sample's path with
     * ".wav" appended, so the crop replaces it. Otherwise it asks PadEditorUtils for a free .wav
     * name in the custom preset directory, based on the temp file's name without extension.
     */
    public String getSuggestedWavFileName(int waveViewId, boolean isCrop, String tempPath) {
        if (getPresetConfig().getIsSampleCustom(waveViewId) && isCrop) {
            return getPresetConfig().getSamplePath(waveViewId) + ".wav";
        }

        return PadEditorUtils.getAvailableWavFileName(
                mSharedState.customPresetPath,
                MiscUtils.getFileNameWithoutExtension(tempPath),
                false);
    }

    public String getSuggestedWavFileName(String tempPath) {
        return PadEditorUtils.getAvailableWavFileName(
                mSharedState.customPresetPath,
                MiscUtils.getFileNameWithoutExtension(tempPath),
                false);
    }

    /**
     * Like getSuggestedWavFileName(String), but passes the "crop" postfix to the name generator so
     * crop files get their own names.
     */
    public String getSuggestedWavFileNameForCrop(String tempPath) {
        return PadEditorUtils.getAvailableWavFileName(
            mSharedState.customPresetPath,
            MiscUtils.getFileNameWithoutExtension(tempPath),
            PAD_EDITOR_CROP_FILENAME_POSTFIX,
            false);
    }

    /**
     * Removes the working "current_project" directory under the custom presets directory, if it
     * exists.
     */
    void deleteTempDirectory() {
        final File dirNeededToRemove = new File(
                getMainActivity().getCustomPresetsDir() + "/" + "current_project");
        if (dirNeededToRemove.exists()) {
            FileSystemUtils.deleteDirectory(dirNeededToRemove);
        }
    }

    /**
     * Handles back presses in priority order; returning true keeps the editor open. A save in
     * progress, the after-save screen, onboarding, an open sub-screen and a running decode each
     * claim the press before any close or save logic runs.
     */
    @Override
    public boolean onBackPressed(int previousFragmentType) {
        MiscUtils.log("[PAD EDITOR] onBackPressed", false);

        // The editor stays open, so the previous fragment type is handed back to the activity's
        // back stack.
        if (mSharedState.isPresetSaving) {
            getMainActivity().returnFragmentToBackStack(previousFragmentType);
            return true;
        }

        if (mAfterPresetSavedMenu.getVisibility() == VISIBLE) {
            return true;
        }

        if (mOnBoarding.isOnboardingShown()) {
            mOnBoarding.forceCompleteOnboarding(getMainActivity());
            return true;
        }

        // An open sub-screen handles the press first; if it consumes it, the editor stays.
        if (mMainUiController.getSubmenuContainer().getVisibility() == View.VISIBLE) {
            if (mPadEditorLoadSoundView != null) {
                if (mPadEditorLoadSoundView.onBackPressed(0)) {
                    getMainActivity().returnFragmentToBackStack(previousFragmentType);
                    return true;
                }
            }

            if (mPadEditorSoundRecordView != null) {
                if (mPadEditorSoundRecordView.onBackPressed(0)) {
                    getMainActivity().returnFragmentToBackStack(previousFragmentType);
                    return true;
                }
            }

            if (mSaveCustomPresetMenu != null) {
                if (mSaveCustomPresetMenu.onBackPressed()) {
                    getMainActivity().returnFragmentToBackStack(previousFragmentType);
                    return true;
                }
            }
        }

        // A running decode is cancelled and its decoder dropped, so the next load must create a
        // new one with createNewAudioDecoder.
        if (mAudioDecoder != null) {
            if (mAudioDecoder.isWorking()) {
                mAudioDecoder.recycle();
                mAudioDecoder = null;
                mMainUiController.hideWaitPanel();
                return true;
            }
        }

        GoogleAnalyticsUtil.trackPadEditorGoingToBeClosed(getContext());

        // Kept for goToPadsScreen, which returns to this fragment once the autosave's reload
        // completes.
        mPreviousFragment = previousFragmentType;

        // Changes on at least one non-empty pad need saving. A preset already saved as custom is
        // autosaved under its own name, using the same rule as onPause. Otherwise the save dialog
        // opens with a suggested name, and in both cases the editor stays.
        if (getPresetConfigInfo().hasChanges() && hasNotEmptyPads()) {
            // Project already created (manually or previously auto-saved)
            if (!isPresetNew() // user created preset earlier
                &&
                    (
                        !mSharedState.startPresetFromScratch // we are editing existing preset
                        ||
                        mSharedState.isProjectSavedDuringSession // Or starting from scratch, but have saved preset earlier above.
                    )
                ) {
                MiscUtils.log("[PAD EDITOR] autosave custom preset by onBackClick", false);
                saveCustomPreset(true, null, false);
                getMainActivity().returnFragmentToBackStack(previousFragmentType);
                return true;
            }
            // Otherwise show the save dialog with a suggested name
            else {
                String suggestedPresetName = "";

                // first save
                if (mSharedState.startPresetFromScratch) {
                    suggestedPresetName = PadEditorUtils.getSuggestedPresetName(mSharedState.customPresetName);
                }
                // edited existing preset
                else {
                    suggestedPresetName = PadEditorUtils.getSuggestedPresetName(getMainActivity().getAudioPlayer().getLoadedPresetName());
                }

                MiscUtils.log("[PAD EDITOR] saving custom preset with suggested name: " + suggestedPresetName, false);

                mMainUiController.showSaveCustomPresetDialog(suggestedPresetName, true);

                getMainActivity().returnFragmentToBackStack(previousFragmentType);
                return true;
            }
        } else {
            // No change or only empty pads: the working directory is discarded and the editor
            // closes.
            MiscUtils.log("[PAD EDITOR] Delete temp preset directory by onBackClick", false);
            deleteTempDirectory();
        }

        // A scratch preset was never loaded by the player, so the previous preset is reloaded
        // before leaving.
        if (mSharedState.startPresetFromScratch) {
            getMainActivity().reloadPresetConfig(true, false);
        }

        return super.onBackPressed(previousFragmentType);
    }

    /**
     * Shown when a save started by back press fails. Continue only closes the dialog and leaves
     * the user editing. Delete drops the temp preset, reloads the previous preset and returns to
     * the fragment popped from the back stack.
     */
    private boolean showFailedToSavePresetDialog(final String tempPresetName) {
        new AlertDialog.Builder(getContext())
            .setMessage(PadEditorUtils.mLastErrorMessage)
            .setPositiveButton(getResources().getString(R.string.pad_editor_correct_issues), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MiscUtils.log("[PAD EDITOR] user clicked continue in showDialogIfLastSaveAttemptFailed", false);
                }
            })
            .setNegativeButton(getResources().getString(R.string.pad_editor_delete_sound_pack), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MiscUtils.log("[PAD EDITOR] user delete in showDialogIfLastSaveAttemptFailed", false);

                    removeTempPreset();

                    getMainActivity().reloadPresetConfig(true, false);
                    getMainActivity().replaceFragment(getMainActivity().popPreviousFragmentType(), true);
                }
            })
            .setCancelable(false)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();

        return true;
    }

    /**
     * Creates crop file from waveform selected areas
     * @param waveViewId - id of waveform object
     * @param srcFileFullPath - full file path (dir + filename + extension)
     * @param startFrame - start of selected area
     * @param endFrame - end of selected area
     */
    public void onApplyHandler(
            int waveViewId,
            String srcFileFullPath,
            String waveViewFrames,
            float startFrame,
            float endFrame,
            float fadeInDuration,
            float fadeOutDuration,
            float volume,
            boolean isLooped) {

        // Fade durations, volume, loop flag and the frame string are passed on unchanged; the
        // sounds controller writes the cropped file and applies it.
        mPadEditorSoundsController.cropWavFilePart(
            waveViewId,
            srcFileFullPath,
            waveViewFrames,
            startFrame,
            endFrame,
            fadeInDuration,
            fadeOutDuration,
            volume,
            isLooped
        );
    }

    /**
     * Closes any open sub-screen, stops preview playback and re-enables the button that opens the
     * sound editor.
     */
    public void hideCurrentFragment() {
        mMainUiController.getSubmenuContainer().setVisibility(View.GONE);

        mControllers.getMediaPlayerController().pauseMediaPlayer();

        allowOpenSoundEditorButtonClick();
    }

    public void setOnPlayButtonTextChangeListener(OnPlayButtonTextChangedListener listener) {
        mControllers.getMediaPlayerController().setOnPlayButtonTextChangeListener(listener);
    }

    @Override
    public MainActivity getMainActivity() {
        return super.getMainActivity();
    }

    /**
     * Acts only on a bundle written by onSaveInstanceState, as its flag shows. It restores the
     * changed flag, preset path and selected pad, and replays a pending idol picker result. It
     * also sets shouldRestorePadSwitches so the layout callback can replay pad swaps once views
     * exist.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        MiscUtils.log("[PAD EDITOR] onRestoreInstanceState called", false);
        if (savedInstanceState.getBoolean(SAVED_STATE_HAS_SAVED_STATE, false)) {
            MiscUtils.log("[PAD EDITOR] has saved state", false);

            if (savedInstanceState.getBoolean(SAVED_STATE_HAS_CHANGES, false)) {
                getPresetConfigInfo().setHasChanges(true);
            }

            mSharedState.customPresetPath = savedInstanceState.getString(SAVED_STATE_EDITED_PRESET_PATH);
            mSharedState.selectedPadIndex = savedInstanceState.getInt(SAVED_STATE_LAST_SELECTED_PAD_INDEX);
            // Re-selecting through the bottom panel's listener updates the panel for the restored
            // pad, rather than only setting the index.
            mBottomPanelController.getOnPadSelectedListener().onPadSelected(mSharedState.selectedPadIndex);

            if (getMainActivity().mIdolAutoCutActivityResultPath != null) {
                mIdolPickerFileSelectedListener.onEvent(getMainActivity().mIdolAutoCutActivityResultPath);
            }

            MiscUtils.log("[PAD EDITOR] state restored. CustomPresetPath: " + mSharedState.customPresetPath
            + ", selectedPadIndex: " + mSharedState.selectedPadIndex, false);

            mSharedState.shouldRestorePadSwitches = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean(SAVED_STATE_HAS_SAVED_STATE, true);

        bundle.putBoolean(SAVED_STATE_HAS_CHANGES, getPresetConfigInfo().hasChanges());
        bundle.putString(SAVED_STATE_EDITED_PRESET_PATH, mSharedState.customPresetPath);
        bundle.putInt(SAVED_STATE_LAST_SELECTED_PAD_INDEX, mSharedState.selectedPadIndex);
        MiscUtils.log("[PAD EDITOR] instance state saved", false);
    }

    public static final String SAVED_STATE_HAS_SAVED_STATE = "projects_fragment_has_save_state";

    public static final String SAVED_STATE_HAS_CHANGES = "projects_fragment_has_changes";
    public static final String SAVED_STATE_EDITED_PRESET_PATH = "projects_fragment_path";
    public static final String SAVED_STATE_LAST_SELECTED_PAD_INDEX = "projects_last_selected_pad";

    /**
     * Prepares the working project directory and opens the editor through the activity; if
     * preparation fails nothing opens. A new-preset name goes into the bundle only when it is
     * non-empty.
     */
    public static void showPadsEditor(MainActivity mainActivity, boolean startPresetFromScratch, String presetName) {
        if (!PadEditorUtils.prepareCurrentProjectDirectory(mainActivity)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean(PadEditor.PAD_EDITOR_PARAM_START_PRESET_FROM_SCRATCH, startPresetFromScratch);

        if (presetName != null && presetName.length() > 0) {
            bundle.putString("startPresetFromScratchNewName", presetName);
        }

        mainActivity.replaceFragment(11, false, bundle);

        MiscUtils.log("[PAD EDITOR] showPadsEditor static called. Is from scratch? " + startPresetFromScratch + ", presetName: " + presetName, false);
    }

    /**
     * Removes the cache entry for the last loaded path.
     */
    public void removeFileFromCache() {
        MiscUtils.log("[PAD EDITOR] Removing file from downloaded cache: " + mSharedState.lastLoadFilePath, false);
        mSharedState.convertedFilesCache.removeDownloadedPresetCopyFromCache(mSharedState.lastLoadFilePath);
    }

    /**
     * Passes the waveform selection and playback options to the media player controller, which
     * updates the given play button.
     */
    public void onPlayClickHandler(
            float start,
            float end,
            double samplesPerUnit,
            double offset,
            double offsetEnd,
            boolean isLooped,
            TextView playButton,
            WaveformView waveform) {
        mControllers.getMediaPlayerController()
                .onPlayClickedForWaveformView(
                        start,
                        end,
                        samplesPerUnit,
                        offset,
                        offsetEnd,
                        isLooped,
                        playButton,
                        waveform
                );
    }

    public void showLoadSoundPanel() {
        mBottomPanelController.showLoadSoundPanel();
    }

    /**
     * Only the save menu keeps state that needs clearing; the other sub-screens are left as they
     * are.
     */
    private void clearMenus() {
        if (mSaveCustomPresetMenu != null) {
            mSaveCustomPresetMenu.clearMenu();
        }
    }

    static final String PAD_EDITOR_CROP_FILENAME_POSTFIX = "crop";

    /**
     * Clears both temp-preset flags, deletes the "tempUnsavedPreset" directory if present and
     * turns off the reload-save mode, so the layout callback will not offer this temp preset
     * again.
     */
    public void removeTempPreset() {
        MiscUtils.log("[PAD EDITOR] removed temp preset", false);
        SharedPreferences sharedPreferences = getMainActivity().getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pad_editor_has_temp_preset", false);
        editor.putBoolean("pad_editor_force_save_preset", false);
        editor.apply();

        File tempPresetDir = new File(FileSystemHelper.getSpecialDirectory("/user_presets/"), "tempUnsavedPreset");

        if (tempPresetDir.exists())
            FileSystemUtils.deleteDirectory(tempPresetDir);

        mSharedState.saveTempPresetAfterReload = false;
    }

    /**
     * Turns the temp preset directory into a named custom preset. It checks the name and an
     * insurance file, rewrites the stored config JSON with the new name, renames the directory,
     * writes the config and a generated cover, then clears the temp state and reward. Any failed
     * step shows a toast and returns; steps after the rename leave the directory already renamed.
     */
    public void saveTempPresetPermanently(String userSelectedName) {
        userSelectedName = userSelectedName.trim();
        MiscUtils.log("[PAD EDITOR] Starting to save custom preset permanently. Trimmed name: " + userSelectedName, false);

        File tempPresetDir = new File(FileSystemHelper.getSpecialDirectory("/user_presets/"), "tempUnsavedPreset");
        // The name is trimmed first, so " Beat " and "Beat" map to the same directory.
        mSaveDir = new File(FileSystemHelper.getSpecialDirectory("/user_presets/"), userSelectedName);

        String errorMessage = PadEditorUtils.checkPresetSavingConditions(getMainActivity(), userSelectedName, true);
        if (errorMessage != null) {
            ToastFactory.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            MiscUtils.log("[PAD EDITOR] Save error. Failed to check preset saving conditions", false);
            return;
        }

        if (!PresetsFileSystemHelper.checkInsuranceExists(tempPresetDir)) {
            MiscUtils.log("[PAD EDITOR] Save error. Insurance file doesn't exits!", false);
            ToastFactory.makeText(getContext(), getString(R.string.custom_preset_io_error, "insurance file doesn't exits"), Toast.LENGTH_LONG).show();
            return;
        }

        String configInfoFileAsString = getMainActivity().getSharedPreferences(
                "drum_pads_24_shared_preferences",
                Context.MODE_PRIVATE)
                .getString("temp_preset_config_json", "");

        if (configInfoFileAsString.equals("")) {
            MiscUtils.log("[PAD EDITOR] Serialized config == empty string", false);
            ToastFactory.makeText(getContext(), getString(R.string.custom_preset_io_error, "serialized config is empty"), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(configInfoFileAsString);
            // The "name" field is replaced only if the stored JSON already has one; a config
            // without it is written unchanged.
            if (jsonObject.has("name")) {
                jsonObject.put("name", userSelectedName);
            }
            configInfoFileAsString = jsonObject.toString();
        } catch (JSONException e) {
            MiscUtils.log("[PAD EDITOR] error changing preset name in json: " + e.toString(), true);
            ToastFactory.makeText(getContext(),
                    getString(R.string.custom_preset_io_error, TextUtils.getErrorMessageFromException(e)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // File.renameTo returns false instead of throwing, for example when the target already
        // exists; that case only shows a save error, and the temp directory stays.
        if (tempPresetDir.renameTo(mSaveDir)) {
            String newPath = new File(mSaveDir, "presetConfig.json").getAbsolutePath();
            if (!FileSystemUtils.writeStringAsFile(newPath, configInfoFileAsString)) {
                MiscUtils.log("[PAD EDITOR] Save error. writeStringAsFile has failed (saving config to file): " + newPath, false);
                ToastFactory.makeText(getContext(), getString(R.string.custom_preset_io_error, "write config file as string has failed"), Toast.LENGTH_LONG).show();
                return;
            }

            if (!PadEditorUtils.generateCustomPresetCoverAndSave(getMainActivity(), mSaveDir + "/presetCover.png", userSelectedName, false)) {
                MiscUtils.log("[PAD EDITOR] Save error. generateCustomPresetCoverAndSave has failed.", false);
                ToastFactory.makeText(getContext(), getString(R.string.custom_preset_io_error, "generateCustomPresetCoverAndSave has failed"), Toast.LENGTH_LONG).show();
                return;
            }

            hideCurrentFragment();
            removeTempPreset();
            getMainActivity().onCustomPresetListChanged();

            // The reward is used up by this save, so the next save needs a new one.
            SharedPreferences sharedPreferences = getMainActivity().getSharedPreferences("rewardedVideoValues", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("rewardedVideoForSaveCustomPreset", false);
            editor.apply();

            MiscUtils.log("[PAD EDITOR] preset saved permanently " + userSelectedName, false);

            clearMenus();

            // In a normal save the editor switches to the new preset, then shows one of three
            // things: a toast and reload once the after-save screen has been shown three times,
            // the after-save screen for a scratch preset, or an overlay and reload otherwise.
            // After a reload-save it only records the name and reloads.
            if (!mSharedState.saveTempPresetAfterReload) {
                mSharedState.isProjectSavedDuringSession = true;

                getPresetConfigInfo().setCustomPresetName(userSelectedName);
                setCustomPresetPath(
                        getMainActivity().getCustomPresetsDir() + "/" + getPresetConfigInfo().getName()
                );

                InitialPresetDataProvider.setLastOpenedProjectName(getMainActivity(), userSelectedName);
                setMenuTitleText(userSelectedName);

                boolean hasPadSwitches = getPresetConfig().hasPadSwitches();

                if (!showAfterPresetSavedScreen()) {
                    ToastFactory.makeText(getContext(), getResources().getString(R.string.download_custom_preset_success_dialog_text, mSaveDir.getName()), Toast.LENGTH_LONG).show();
                    getMainActivity().reloadPresetConfig(true, !hasPadSwitches, hasPadSwitches);
                } else if (mSharedState.startPresetFromScratch) {
                    Bitmap presetCover = BitmapFactory.decodeFile(mSaveDir + "/presetCover.png");
                    // The stored creation date string is parsed with the pattern yyyyMMdd_HHmmss,
                    // then shown in the device's default date format.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    Date creationDate = sdf.parse(getPresetConfigInfo().getCreationDateString(), new ParsePosition(0));
                    String userFriendlyDate = SimpleDateFormat.getDateInstance().format(creationDate);
                    mAfterPresetSavedMenu.setData(userSelectedName, presetCover, userFriendlyDate, hasPadSwitches, getMainActivity());
                } else {
                    String presetType = getString(R.string.preset_selector_type_my);
                    String overlayMessage = getString(R.string.after_preset_saved_overlay_message, "<b>" + presetType + "</b>");
                    getMainActivity().showOverlayMessage(overlayMessage);
                    // Counts this showing as a display of the after-save screen;
                    // showAfterPresetSavedScreen stops offering the screen once the stored count
                    // reaches 3.
                    AfterPresetSavedMenu.increaseDisplayCounter(getMainActivity());
                    getMainActivity().reloadPresetConfig(true, !hasPadSwitches, hasPadSwitches);
                }
            } else {
                mSharedState.saveTempPresetAfterReload = false;
                InitialPresetDataProvider.setLastOpenedProjectName(getMainActivity(), userSelectedName);
                getMainActivity().reloadPresetConfig(true, false, true);
            }

            getMainActivity().switchToScene(true);

            GoogleAnalyticsUtil.trackPadEditorPresetSaved(getMainActivity(), userSelectedName);
        } else {
            MiscUtils.log("Error saving temp preset as permanent: failed to rename " + tempPresetDir.getAbsolutePath() + " to " + mSaveDir.getAbsolutePath(), true);
            ToastFactory.makeText(getContext(), getString(R.string.save_file_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Counts 0, 1 and 2 return true; 3 or more return false. A missing counter counts as 0.
     */
    private boolean showAfterPresetSavedScreen() {
        SharedPreferences sharedPreferences = getMainActivity().getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        int showCounter = sharedPreferences.getInt("after_preset_saved_show_counter", 0);
        return showCounter < 3;
    }

    /**
     * Rebuilds the preset from the JSON snapshots, marks it as changed and hands it to the player,
     * passing false where the save success path passes true.
     */
    public void resetPresetConfigFromSavedSate() {
        MiscUtils.log("[PAD EDITOR] resetPresetConfigFromSavedSate called. mSavedSatePresetConfigInfo = " + mSavedSatePresetConfigInfo + ", mSavedStatePresetConfig = " + mSavedStatePresetConfig, false);

        final Gson gson = new Gson();
        PresetConfigInfo presetConfigInfo = gson.fromJson(mSavedSatePresetConfigInfo, PresetConfigInfo.class);
        PresetConfig presetConfig = gson.fromJson(mSavedStatePresetConfig, PresetConfig.class);

        presetConfigInfo.setHasChanges(true);

        getMainActivity().getSoundPoolPadsPlayer().setPresetConfigs(presetConfigInfo, presetConfig, false);
    }

    /**
     * Both getters read through to the player on every call, so they always reflect the preset it
     * currently holds, including one replaced by a reload.
     */
    public PresetConfig getPresetConfig() {
        return getMainActivity().getSoundPoolPadsPlayer().getPresetConfig();
    }

    public PresetConfigInfo getPresetConfigInfo() {
        return getMainActivity().getSoundPoolPadsPlayer().getPresetConfigInfo();
    }

    public PadEditorMainUiController getMainUiController() {
        return mMainUiController;
    }

    public PadEditorSharedState getSharedState() {
        return mSharedState;
    }

    /**
     * Applies only while the after-save screen holds data. The menu's image changes only after the
     * cover file in the saved preset's directory is replaced.
     */
    @Override
    public void onPresetCoverImageProvidedByUser(Bitmap image) {
        if (!mAfterPresetSavedMenu.hasData()) {
            return;
        }

        if (PresetCoverUtils.INSTANCE.replacePresetCover(mSaveDir, image)) {
            mAfterPresetSavedMenu.onPresetCoverChanged(image);
        }
    }
}
