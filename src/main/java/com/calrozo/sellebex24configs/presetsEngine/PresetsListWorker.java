/*
 * Keeps a JSON list of preset configs (and, when USE_LESSONS_CONFIG is on, a lessons list) in
 * SharedPreferences, seeding it from a bundled asset on first run and refreshing it from a server.
 * updatePresetsAndLessonsList starts the presets download, whose callback either downloads the
 * lessons file or goes straight to onDownloadFilesCompleted. That method runs
 * processPresetsConfigAsync on a background AsyncTask, which validates the new list, collects
 * installed presets whose version changed, and then hands over to the UI thread. There
 * finishUpdateTask saves the new strings, swaps mCurrentConfig and notifies the listeners and the
 * current fragment. mIsError and mIsUpdateProcessInProgress carry state across these threads, and
 * mutex orders the completion hand-off against onDestroy.
 */
package com.calrozo.sellebex24configs.presetsEngine;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.calrozo.FileSystemHelper;
import com.calrozo.PresetsFileSystemHelper;
import com.calrozo.sellebex24configs.AppStructure;
import com.calrozo.sellebex24configs.UpdatableMenu;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;
import com.calrozo.myutillibrary.systemUtils.MyThreadPool;
import com.calrozo.myutillibrary.systemUtils.SimpleFileDownloader;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresetsListWorker {

    /**
     * When false, the constructor skips loading lessons and the download callback goes directly to
     * processing, so mNewLessonsConfigString stays null when the update is saved.
     */
    public static boolean USE_LESSONS_CONFIG = false;

    AppStructure mApp;

    /**
     * Called on the UI thread after a successful update, once the fragment has received event 6.
     */
    public interface OnUpdateSuccessListener{
        void onUpdateSuccess();
    }

    /**
     * Receives only the presets that were already downloaded and whose version changed; the list
     * may be empty.
     */
    public interface OnShouldUpdateSearchIndexListener{
        void onPresetsUpdated(List<PresetConfigInfo> updatedPresets);
    }

    SimpleFileDownloader mPresetsConfigDownloader = null;
    SimpleFileDownloader mLessonsConfigDownloader = null;
    /**
     * Parsed from the stored record in the constructor and replaced only in finishUpdateTask; when
     * it is null, findPresetConfigWithId returns null for every id.
     */
    JSONArray mCurrentConfig = null;
    JSONArray mLessonConfig = null;
    /**
     * Set on the background thread and read later on the UI thread, so it holds the pending list
     * between validation and saving.
     */
    JSONArray mNewPresetsConfig = null;
    String mNewPresetsConfigString = null;
    String mNewLessonsConfigString = null;

    /**
     * Set to true when a download starts and cleared only in onUpdateProcessCompleted, so a second
     * call to updatePresetsAndLessonsList returns early in between.
     */
    private boolean mIsUpdateProcessInProgress = false;
    /**
     * Cleared at the start of each update; any riseError call sets it, including calls that do not
     * notify the UI, so a single bad entry makes the whole update abort before saving.
     */
    private boolean mIsError = false;

    private OnUpdateSuccessListener mListener = null;
    private OnShouldUpdateSearchIndexListener mSearchUpdateListener = null;

    /**
     * Held by onDestroy while it releases downloaders and by the background thread while it posts
     * completion, so these two steps never interleave.
     */
    private final Object mutex = new Object();

    public PresetsListWorker(AppStructure app, OnShouldUpdateSearchIndexListener searchUpdateListener){
        mApp = app;
        mSearchUpdateListener = searchUpdateListener;

        SharedPreferences sp = mApp.getSharedPreferences();
        String presetsConfigStringInPrefs = sp.getString("presets_config_record", "");

        // An empty record means first run, or a failed earlier seed; the asset is read and written
        // to preferences. If the asset is missing, the empty string fails to parse below and
        // mCurrentConfig stays null.
        if(presetsConfigStringInPrefs.equals(""))
            presetsConfigStringInPrefs = processInitialPresetConfig(sp);

        try {
            mCurrentConfig = new JSONArray(presetsConfigStringInPrefs);
            if(Settings.DEBUG)
                MiscUtils.log("[PresetsListWorker] DEBUG MESSAGE: Loading initial presetsConfig succeeded", false);
        } catch (JSONException e) {
            MiscUtils.log("[PresetsListWorker] Exception: " + e.getMessage(), true);
            MiscUtils.log("[PresetsListWorker] Stored in shared preferences presets config contains error", true);
            e.printStackTrace();
        }

        // Without lessons support, mLessonConfig is never loaded from preferences.
        if (!USE_LESSONS_CONFIG)
            return;

        String lessonsConfigStringInPrefs =  sp.getString("lessons_config_record", "");

        if(lessonsConfigStringInPrefs.equals(""))
            lessonsConfigStringInPrefs = processInitialLessonConfig(sp);

        try {
            mLessonConfig = new JSONArray(lessonsConfigStringInPrefs);
            if(Settings.DEBUG)
                MiscUtils.log("[PresetsListWorker] DEBUG MESSAGE: Loading initial lessonConfig succeeded", false);
        } catch (JSONException e) {
            MiscUtils.log("[PresetsListWorker] Exception: " + e.getMessage(), true);
            MiscUtils.log("[PresetsListWorker] Stored in shared preferences lesson config contains error", true);
            e.printStackTrace();
        }

    }

    public void setOnUpdateSuccessListener(OnUpdateSuccessListener listener){
        mListener = listener;
    }

    public void setOnShouldUpdateSearchIndexListener(OnShouldUpdateSearchIndexListener listener){
        mSearchUpdateListener = listener;
    }

    /**
     * Returns the asset text so the constructor need not read preferences again; on a read failure
     * it stores and returns an empty string, so the next launch tries seeding again.
     */
    private String processInitialPresetConfig(SharedPreferences sp) {

        String defaultPresetsConfigString = FileSystemUtils.readFileFromAssets(mApp.getActivity(), "default_presets_config.json");

        if (defaultPresetsConfigString == null) {
            MiscUtils.log("[PresetsListWorker] Error while reading default presets config", true);
            defaultPresetsConfigString = "";
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("presets_config_record", defaultPresetsConfigString);
        editor.apply();

        if (Settings.DEBUG)
            MiscUtils.log("[PresetsListWorker] DEBUG MESSAGE:Wrote default presets config to SharedPreferences.", false);

        return defaultPresetsConfigString;
    }

    private String processInitialLessonConfig(SharedPreferences sp) {

        String defaultLessonsConfigString = FileSystemUtils.readFileFromAssets(mApp.getActivity(), "default_lesson_config.txt");

        if (defaultLessonsConfigString == null) {
            MiscUtils.log("Error while reading default lessons config", true);
            defaultLessonsConfigString = "";
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("lessons_config_record", defaultLessonsConfigString);
        editor.apply();

        if (Settings.DEBUG)
            MiscUtils.log("[PresetsListWorker] DEBUG MESSAGE:Wrote default lessons config to SharedPreferences", false);

        return defaultLessonsConfigString;
    }

    /**
     * Setting mPresetsConfigDownloader to null is the signal both download callbacks check before
     * going on.
     */
    public void onDestroy() {
        synchronized (mutex) {
            if (mPresetsConfigDownloader != null) {
                mPresetsConfigDownloader.recycle();
                mPresetsConfigDownloader = null;
            }
            if (mLessonsConfigDownloader != null)
                mLessonsConfigDownloader.recycle();
        }
    }

    /**
     * Ignored while an update runs; otherwise any earlier downloader is recycled and the error
     * flag is reset before a new download starts.
     */
    public void updatePresetsAndLessonsList() {
        if (mIsUpdateProcessInProgress)
            return;

        if (mPresetsConfigDownloader != null)
            mPresetsConfigDownloader.recycle();

        mIsError = false;

        mIsUpdateProcessInProgress = true;
        mPresetsConfigDownloader = new SimpleFileDownloader();
        mPresetsConfigDownloader.downloadTextFile(new Runnable() {
            @Override
            public void run() {
                // downloader was released in onDestroy
                if (mPresetsConfigDownloader == null) {
                    return;
                }
                // Lessons are fetched only after the presets file has finished, so the two
                // downloads never overlap.
                if (!USE_LESSONS_CONFIG)
                    onDownloadFilesCompleted();
                else
                    downloadLessonsFile();
            }
        }, Settings.LDP_PRESETS_CONFIG_FILE_URL, 1);

        MiscUtils.log("[PresetsListWorker] Update preset list started at " + System.currentTimeMillis(), false);
    }

    private void downloadLessonsFile() {
        mLessonsConfigDownloader = new SimpleFileDownloader();
        mLessonsConfigDownloader.downloadTextFile(new Runnable() {
            @Override
            public void run() {
                // The presets downloader is checked here as well, so once onDestroy has released
                // it, the lessons path also stops.
                if (mPresetsConfigDownloader == null) {
                    return;
                }
                onDownloadFilesCompleted();
            }
        }, Settings.LDP_LESSONS_CONFIG_FILE_URL, 1);
    }


    /**
     * Moves the parsing and comparison off the UI thread; onPostExecute adds nothing, and results
     * reach the UI only through completeUpdateProcess or riseError.
     */
    private void onDownloadFilesCompleted() {
        AsyncTask processTaks = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                // Runs the comparison at minimum priority.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                MiscUtils.log("[PresetsListWorker] Download files completed at " + System.currentTimeMillis(), false);

                processPresetsConfigAsync();

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }
        };

        MyThreadPool.executeAsyncTaskParallel(processTaks, 1);
    }

    /**
     * Runs on the background thread. A null downloaded string means the download failed. A list
     * that PresetsDataSetProvider cannot turn into a data set is rejected before any comparison.
     * Otherwise each new entry is matched by id against mCurrentConfig.
     */
    private void processPresetsConfigAsync() {
        long presetsConfigProcessingStartTime = System.currentTimeMillis();

        if (mPresetsConfigDownloader.getDownloadedString() == null) {
            riseError("Error downloading presets list", true);
            return;
        }

        ArrayList<PresetConfigInfo> changedInfos = new ArrayList<>();

        MiscUtils.log("[PresetsListWorker] Downloading presets list success", false);

        try {
            mNewPresetsConfigString = mPresetsConfigDownloader.getDownloadedString();
            mNewPresetsConfig = new JSONArray(mNewPresetsConfigString);
            // A null data set is the provider's signal that the downloaded list is unusable, even
            // though it parsed as JSON.
            if (PresetsDataSetProvider.getDataSetFromPresetsConfig(mNewPresetsConfig) == null) {
                riseError("Error while trying to parse presets config downloaded from server!", true);
                return;
            } else {
                MiscUtils.log("[PresetsListWorker] New presets config checked successfully", false);

                for (int i = 0; i < mNewPresetsConfig.length(); i++) {
                    JSONObject newConfig = mNewPresetsConfig.getJSONObject(i);
                    JSONObject oldConfig = findPresetConfigWithId(newConfig.getString("id"));
                    comparePresetConfig(oldConfig, newConfig, changedInfos);
                }
            }

            // Lessons are checked after the preset comparison; their failures set mIsError and are
            // caught by the check below.
            if (USE_LESSONS_CONFIG)
                processLessonsConfigAsync();

            // Catches errors raised during lookup or comparison without UI dispatch; the UI then
            // gets a completion event and nothing is saved.
            if (mIsError) {
                riseError(null, true);
                return;
            }

            long diff = System.currentTimeMillis() - presetsConfigProcessingStartTime;
            MiscUtils.log("[PresetsListWorker] Time to process presets and lessons list: " + diff, false);

            final ArrayList<PresetConfigInfo> changedInfosF = changedInfos;

            // Holding the mutex keeps onDestroy from running during the hand-off; if the app has
            // finished, nothing is posted.
            synchronized (mutex) {
                if (!mApp.isFinished())
                    completeUpdateProcess(changedInfosF);
            }

            long diff2 = System.currentTimeMillis() - presetsConfigProcessingStartTime;
            MiscUtils.log("[PresetsListWorker] Time to process presets list with startCoverImageDownloadTask: " + diff2, false);

        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            riseError("Error parsing presets config JSONArray: " + mNewPresetsConfigString, true);
            e.printStackTrace();
        }
    }


    /**
     * Unlike the presets list, mLessonConfig is replaced as soon as the new text parses, before
     * the update is saved.
     */
    private void processLessonsConfigAsync() {
        if (mLessonsConfigDownloader.getDownloadedString() == null) {
            riseError("Error downloading lessons list", true);
            return;
        }

        MiscUtils.log("[PresetsListWorker] Downloading lessons list success", false);

        try {
            mNewLessonsConfigString = mLessonsConfigDownloader.getDownloadedString();
            mLessonConfig = new JSONArray(mNewLessonsConfigString);

            if (LessonsDataSetProvider.getDataSetFromPresetsConfig(mLessonConfig) == null) {
                riseError("Error while trying to parse lesson config downloaded from server!", true);
                return;
            } else {
                MiscUtils.log("[PresetsListWorker] New lesson config checked successfully", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MiscUtils.log("[PresetsListWorker] Exception: " + e.getMessage(), true);
            riseError("Error parsing lesson config JSONArray: " + mNewLessonsConfigString, true);
        }
    }

    public boolean isUpdateInProgress() {
        return mIsUpdateProcessInProgress;
    }


    /**
     * Linear search by "id"; an entry that cannot be read is logged and skipped, but riseError
     * still sets mIsError, so the update later aborts.
     */
    private JSONObject findPresetConfigWithId(String presetId) {
        JSONObject result;
        if (mCurrentConfig == null)
            return null;
        for (int i = 0; i < mCurrentConfig.length(); i++) {
            try {
                result = mCurrentConfig.getJSONObject(i);
                if (result.getString("id").equals(presetId))
                    return result;
            } catch (JSONException e) {
                MiscUtils.log("[PresetsListWorker] Exception: " + e.getMessage(), true);
                riseError("Error reading JSONObject from mCurrentConfig", false);
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Only presets already on the device with a changed version are collected. Their special files
     * are deleted right away, before the new config has been saved.
     */
    private void comparePresetConfig(JSONObject oldConfig, JSONObject newConfig, ArrayList<PresetConfigInfo> changedInfos) {
        try {
            String presetId = newConfig.getString("id");
            if (FileSystemHelper.isPresetDownloaded(mApp.getActivity(), presetId, true)
                    && checkVersionChanged(oldConfig, newConfig)) {
                MiscUtils.log("[PresetsListWorker] New samples are going to be downloaded for preset " + newConfig.getString("id"), false);
                FileSystemHelper.deletePresetSpecialFiles(presetId);

                PresetConfigInfo info = new PresetConfigInfo();
                info.parseFromJSONObject(newConfig);
                changedInfos.add(info);
            }
        } catch (JSONException e) {
            MiscUtils.log("[PresetsListWorker] Exception: " + e.getMessage(), true);
            riseError("Error while comparing new and old preset configs", false);
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order. A missing or empty new version gives false. A missing old entry or old
     * version gives true, and so does a differing version string. When the strings match, the
     * version file in the unzipped folder decides. For example, old "3", new "3" and file "2"
     * gives true, while a null path or an IOException gives false.
     */
    private boolean checkVersionChanged(JSONObject oldConfig, JSONObject newConfig) {
        try {

            if (!newConfig.has("version"))
                return false;

            String newVersion = newConfig.getString("version");

            if (newVersion.equals(""))
                return false;
            if (oldConfig == null)
                return true;
            if (!oldConfig.has("version"))
                return true;
            if (oldConfig.getString("version").equals(""))
                return true;

            if (!oldConfig.getString("version").equals(newVersion))
                return true;

            String unzippedPresetPath = PresetsDownloadQueue.getPresetUnzippedPath(newConfig.getString("id"));

            if (unzippedPresetPath == null) {
                MiscUtils.log("[PresetsListWorker] Error while trying to get special directory path", true);
                return false;
            }

            String oldVersion;
            try {
                oldVersion = PresetsFileSystemHelper.readVersionFile(new File(unzippedPresetPath));
            } catch (IOException e) {
                MiscUtils.log("Exception: " + e.getMessage(), true);
                MiscUtils.log("Error while reading version file.", true);
                return false;
            }

            if (oldVersion == null)
                return true;
            if (oldVersion.equals(""))
                return true;

            if (!oldVersion.equals(newVersion))
                return true;

            return false;
        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            riseError("Error while comparing new and old preset config versions", false);
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Always marks the update as failed. With dispatchToUi, it also posts onUpdateProcessCompleted
     * to the UI thread, which clears the in-progress flag and sends fragment event 5.
     */
    private void riseError(String errorMessage, boolean dispatchToUi) {
        mIsError = true;

        if (errorMessage != null)
            MiscUtils.log(errorMessage, true);

        if (dispatchToUi) {
            MiscUtils.log("[PresetsListWorker] Running onUpdateProcessCompleted on MAIN THREAD", false);

            mApp.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mApp.isFinished()) {
                        onUpdateProcessCompleted();
                    }
                }
            });
        }
    }

    /**
     * Called on the background thread while the mutex is held; the work continues on the UI
     * thread, where isFinished is checked again because time may pass before the post runs.
     */
    private void completeUpdateProcess(final ArrayList<PresetConfigInfo> changedInfos) {
        MiscUtils.log("[PresetsListWorker] Running finishUpdateTask on MAIN THREAD", false);

        Activity activity = mApp.getActivity();
        if(activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mApp.isFinished()) {
                    finishUpdateTask(changedInfos);
                }
            }
            });
    }

    /**
     * Runs on the UI thread. It checks mIsError one last time, then saves both config strings and
     * a last-update stamp.
     */
    private void finishUpdateTask(final ArrayList<PresetConfigInfo> changedInfos) {
        MiscUtils.log("[PresetsListWorker] Running finishUpdateTask on MAIN THREAD", false);

        long timestamp = System.currentTimeMillis();

        if (mIsError) {
            MiscUtils.log("Unhandled error occurred while updating presets config.", true);
            onUpdateProcessCompleted();
            return;
        }
        SharedPreferences sp = mApp.getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("presets_config_record", mNewPresetsConfigString);
        editor.putString("lessons_config_record", mNewLessonsConfigString);

        // The stamp is a short date and time formatted for the default locale.
        editor.putString("presets_config_last_update", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date()));
        editor.apply();

        // From here on, later updates compare against the list just saved.
        mCurrentConfig = mNewPresetsConfig;
        if (mSearchUpdateListener != null) {
            mSearchUpdateListener.onPresetsUpdated(changedInfos);
        }
        MiscUtils.log("Presets config updated successfully.", false);

        // Completion runs before success, so the in-progress flag is already false when event 6
        // and the success listener fire.
        onUpdateProcessCompleted();
        onUpdateProcessSuccess();

        long diff = System.currentTimeMillis() - timestamp;
        MiscUtils.log("[PresetsListWorker] Time to finishUpdateTask on MAIN THREAD: " + diff + " ms", false);
    }

    /**
     * Event 5 signals the end of an update, whatever the outcome; the cast expects the current
     * fragment to implement UpdatableMenu.
     */
    private void onUpdateProcessCompleted() {
        mIsUpdateProcessInProgress = false;
        UpdatableMenu f = (UpdatableMenu) mApp.getCurrentFragment();
        if (f != null)
            f.onEventTriggered(5);
    }

    /**
     * Sends event 6 with a data set rebuilt from the new list, then notifies the success listener
     * if one is set.
     */
    private void onUpdateProcessSuccess() {
        UpdatableMenu f = (UpdatableMenu) mApp.getCurrentFragment();
        if (f != null)
            f.onEventTriggered(6, PresetsDataSetProvider.getDataSetFromPresetsConfig(mNewPresetsConfig));
        if (mListener != null)
            mListener.onUpdateSuccess();
    }

}
