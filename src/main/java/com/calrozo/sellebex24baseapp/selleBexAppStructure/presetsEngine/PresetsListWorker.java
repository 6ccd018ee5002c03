/*
 * Keeps the presets list configuration, a JSON array, in shared preferences, seeding it from a
 * bundled asset on first start, and refreshes it from a server on request. updatePresetsList
 * downloads the presets config, and the lessons config too when USE_LESSONS_CONFIG is set. A
 * background task then parses and validates the download and compares each preset with the stored
 * one, queuing changed cover images and deleting special files of downloaded presets whose version
 * changed. Cover images are fetched one at a time into a temporary folder and moved into
 * coverImages on the UI thread, after which the new strings are committed and the current fragment
 * is notified. mIsError is shared by every step: failures set it, later steps check it to stop,
 * and mIsUpdateProcessInProgress blocks a second run until onUpdateProcessCompleted clears it.
 */
package com.calrozo.sellebex24baseapp.selleBexAppStructure.presetsEngine;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.calrozo.sellebex24baseapp.selleBexAppStructure.AppStructure;
import com.calrozo.sellebex24baseapp.selleBexAppStructure.UpdatableMenu;
import com.calrozo.sellebex24baseapp.selleBexAppStructure.util.SimpleFileDownloader;
import com.calrozo.sellebex24constants.FileSystemUtils;
import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24constants.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresetsListWorker {
    /**
     * Read in the constructor, in the download chain and during processing; while false the
     * lessons config is never loaded from preferences, downloaded or parsed.
     */
    public static boolean USE_LESSONS_CONFIG = false;

    /**
     * Queue of cover images still to fetch, rebuilt for each run in processPresetsConfigAsync;
     * nextCoverImageDownloadTask takes from the front and removes an entry only after its download
     * succeeds.
     */
    private ArrayList<CoverImageReference> mDownloadCoverImagesList;
    /**
     * Ids whose cover image is being replaced; unlike the queue it is not drained, so
     * copyTempCoverImagesToWorkingDirectory can use it both to delete the old files and to move in
     * the new ones.
     */
    private ArrayList<String> mReplaceCoverImageIds;
    AppStructure mApp;
    /**
     * Downloaders are recycled and replaced per run; download callbacks treat a null
     * mPresetsConfigDownloader as a sign that onDestroy has run.
     */
    SimpleFileDownloader mPresetsConfigDownloader = null;
    SimpleFileDownloader mLessonsConfigDownloader = null;
    SimpleFileDownloader mCoverImageDownloader = null;

    /**
     * Last accepted config and the baseline for comparisons; if the stored string fails to parse
     * it stays null, findPresetConfigWithId then returns null for every id, and every downloaded
     * preset is treated as new.
     */
    JSONArray mCurrentConfig = null;
    JSONArray mLessonConfig = null;
    /**
     * Config parsed from the download; it replaces mCurrentConfig only in finishUpdateTask, after
     * a run with no error.
     */
    JSONArray mNewPresetsConfig = null;

    /**
     * Raw downloaded text is kept so the exact string can be written to preferences.
     */
    String mNewPresetsConfigString = null;
    String mNewLessonsConfigString = null;


    /**
     * Set in updatePresetsList and cleared only in onUpdateProcessCompleted, so requests made
     * while a run is going are ignored.
     */
    private boolean mIsUpdateProcessInProgress = false;
    /**
     * Error flag for the current run; set by riseError, reset only when updatePresetsList starts a
     * new run.
     */
    private boolean mIsError = false;
    /**
     * Shared by onDestroy and the background step that starts cover downloads, so downloads cannot
     * begin while the downloaders are being recycled.
     */
    private final Object mutex = new Object();

    public PresetsListWorker(AppStructure app) {
        mApp = app;
        SharedPreferences prefs = mApp.getSharedPreferences();

        String presetsConfigStored = prefs.getString("presets_config_record", "");
        String presetsConfigString;
        // Nothing stored yet, so the bundled asset is used; processInitialPresetConfig also stores
        // it, so later starts read it from preferences.
        if (presetsConfigStored.equals("")) {
            presetsConfigString = processInitialPresetConfig(prefs);
        } else {
            presetsConfigString = presetsConfigStored;
        }

        // A parse failure is only logged; the worker still runs with a null mCurrentConfig.
        try {
            mCurrentConfig = new JSONArray(presetsConfigString);
        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            MiscUtils.log("Stored in shared preferences presets config contains error", true);
            e.printStackTrace();
        }

        // The lessons config follows the same load-or-seed path, under its own preferences key and
        // asset.
        if (USE_LESSONS_CONFIG) {
            String lessonsConfigStored = prefs.getString("lessons_config_record", "");
            String lessonsConfigString;
            if (lessonsConfigStored.equals("")) {
                lessonsConfigString = processInitialLessonConfig(prefs);
            } else {
                lessonsConfigString = lessonsConfigStored;
            }
            try {
                mLessonConfig = new JSONArray(lessonsConfigString);
            } catch (JSONException e) {
                MiscUtils.log("Exception: " + e.getMessage(), true);
                MiscUtils.log("Stored in shared preferences lesson config contains error", true);
                e.printStackTrace();
            }
        }
    }

    /**
     * Linear scan returning the first entry whose "id" matches, or null. An entry that is not an
     * object or has no id throws JSONException, which marks the run as failed through riseError
     * without a report, yet the scan goes on with the next entry.
     */
    private JSONObject findPresetConfigWithId(String id) {
        if (mCurrentConfig == null) {
            return null;
        }
        for (int i = 0; i < mCurrentConfig.length(); ++i) {
            try {
                JSONObject presetObj = mCurrentConfig.getJSONObject(i);
                if (presetObj.getString("id").equals(id)) {
                    return presetObj;
                }
            } catch (JSONException e) {
                MiscUtils.log("Exception: " + e.getMessage(), true);
                riseError("Error reading JSONObject from mCurrentConfig", false);
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * For one preset, queues a cover image download when the image changed, and deletes special
     * files when the version changed; presetOldConfig is null for a preset that is not yet in the
     * stored config.
     */
    private void comparePresetConfig(JSONObject presetOldConfig, JSONObject presetNewConfig) {
        try {
            if (checkCoverImageChanged(presetOldConfig, presetNewConfig)) {
                MiscUtils.log("New image is going to be downloaded for preset " +
                        presetNewConfig.getString("id") +
                        ": " + presetNewConfig.getString("coverImage"), false);
                CoverImageReference imageDownloadTask = new CoverImageReference();
                imageDownloadTask.id = presetNewConfig.getString("id");
                imageDownloadTask.url = presetNewConfig.getString("coverImage");
                mDownloadCoverImagesList.add(imageDownloadTask);

                // The id is recorded separately because the queue entry is removed once its
                // download succeeds, while the id is still needed to swap files at the end.
                mReplaceCoverImageIds.add(imageDownloadTask.id);
            }

            // Versions are compared only for presets already on the device; for others there are
            // no stale files to remove.
            if (FileSystemUtils.isPresetDownloaded(mApp.getActivity(), presetNewConfig.getString("id"), true)) {
                if (checkVersionChanged(presetOldConfig, presetNewConfig)) {
                    MiscUtils.log("New samples are going to be downloaded for preset " + presetNewConfig.getString("id"), false);
                    FileSystemUtils.deletePresetSpecialFiles(presetNewConfig.getString("id"));
                }
            }

        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            riseError("Error while comparing new and old preset configs", false);
            e.printStackTrace();
        }
    }

    /**
     * True only when the new config has a non-empty coverImage and the old one is missing, empty
     * or different. Example: old "a.png", new "b.png" gives true; a new value that is empty or
     * absent gives false even when the old one was set, so the existing image is kept.
     */
    private boolean checkCoverImageChanged(JSONObject oldObj, JSONObject newObject) {
        try {
            if (newObject.has("coverImage")) {
                if (!newObject.getString("coverImage").equals("")) {
                    String newCoverImageString = newObject.getString("coverImage");
                    if (oldObj == null) {
                        return true;
                    }
                    if (!oldObj.has("coverImage")) {
                        return true;
                    }
                    if (oldObj.getString("coverImage").equals("")) {
                        return true;
                    }
                    if (!oldObj.getString("coverImage").equals(newCoverImageString)) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            riseError("Error while comparing new and old preset config cover images", false);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same pattern as the cover check, but when both configs carry the same version it also reads
     * the first line of the "version" file in the preset's unzipped folder. Example: configs both
     * say "3" and the file says "2" gives true, so the preset's special files get deleted.
     */
    private boolean checkVersionChanged(JSONObject oldObj, JSONObject newObject) {
        try {
            if (newObject.has("version")) {
                String newVersionString = newObject.getString("version");
                if (!newVersionString.equals("")) {
                    if (oldObj == null) {
                        return true;
                    } else if (!oldObj.has("version")) {
                        return true;
                    } else if (oldObj.getString("version").equals("")) {
                        return true;
                    } else if (!oldObj.getString("version").equals(newVersionString)) {
                        return true;
                    } else {
                        String presetId = newObject.getString("id");
                        String presetDirPath = PresetsDownloadQueue.getPresetUnzippedPath(mApp.getActivity(), presetId);
                        // A missing folder path falls through to the final return false, so
                        // nothing is deleted.
                        if (presetDirPath == null) {
                            MiscUtils.log("Error while trying to get special directory path", true);
                        } else {
                            File dir = null;
                            BufferedReader reader = null;
                            String line = null;
                            try {
                                // Despite its name, this points at the "version" file inside the
                                // preset folder.
                                dir = new File(presetDirPath, "version");
                                reader = new BufferedReader(new FileReader(dir));
                                line = reader.readLine();
                            } catch (IOException e) {
                                MiscUtils.log("Exception: " + e.getMessage(), true);
                                MiscUtils.log("Error while reading version file.", true);
                                // An unreadable or missing version file yields false, so it never
                                // causes deletion; the finally block still closes the reader.
                                return false;
                            } finally {
                                try {
                                    if (reader != null) {
                                        reader.close();
                                    }
                                } catch (IOException e) {
                                    MiscUtils.log("Exception: " + e.getMessage(), true);
                                    MiscUtils.log("Error while reading version file.", true);
                                    return false;
                                }
                            }
                            // An empty file, or an empty first line, counts as a changed version.
                            if (line == null) {
                                return true;
                            }
                            if (line.equals("")) {
                                return true;
                            }

                            return !line.equals(newVersionString);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            riseError("Error while comparing new and old preset config versions", false);
            e.printStackTrace();
        }
        return false;
    }



    /**
     * Hands processPresetsConfigAsync to a background AsyncTask through the parallel executor
     * helper, at minimum thread priority so parsing and comparisons compete less with the UI
     * thread.
     */
    private void onDownloadFilesCompleted() {
        MiscUtils.executeAsyncTaskParallel(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                processPresetsConfigAsync();
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }
        });
    }

    /**
     * Reads the default asset and stores it with a synchronous commit; on a read failure the empty
     * string is stored, which equals the constructor's default, so the next start tries the asset
     * again.
     */
    private String processInitialPresetConfig(SharedPreferences prefs) {
        String presetsConfig = FileSystemUtils.readFileFromAssets(mApp.getActivity(),
                "default_presets_config.txt");

        if (presetsConfig == null) {
            MiscUtils.log("Error while reading default presets config", true);
            presetsConfig = "";
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("presets_config_record", presetsConfig);
        editor.commit();

        return presetsConfig;
    }

    private String processInitialLessonConfig(SharedPreferences prefs) {
        String lessonsConfig = FileSystemUtils.readFileFromAssets(mApp.getActivity(),
                "default_lesson_config.txt");

        if (lessonsConfig == null) {
            MiscUtils.log("Error while reading default lessons config", true);
            lessonsConfig = "";
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lessons_config_record", lessonsConfig);
        editor.commit();

        return lessonsConfig;
    }

    /**
     * Background step of a run: checks the download, parses and validates it, compares every
     * preset, handles lessons when enabled, then starts the cover downloads. Each riseError call
     * with true here posts onUpdateProcessCompleted to the UI thread, which ends the run.
     */
    private void processPresetsConfigAsync() {
        long startTime = System.currentTimeMillis();

        // A null string is how the downloader reports a failed download.
        if (mPresetsConfigDownloader.getDownloadedString() == null) {
            riseError("Error downloading presets list", true);
        } else {
            MiscUtils.log("Downloading presets list success", false);
            try {
                mNewPresetsConfigString = mPresetsConfigDownloader.getDownloadedString();
                mNewPresetsConfig = new JSONArray(mNewPresetsConfigString);
                // Check if presets config is correct
                if (PresetsDataSetProvider.getDataSetFromPresetsConfig(mNewPresetsConfig) == null) {
                    riseError("Error while trying to parse presets config downloaded from server!", true);
                } else {
                    MiscUtils.log("New presets config checked successfully", false);

                    // Check if presets samples or images need to be re-downloaded
                    mDownloadCoverImagesList = new ArrayList<>();
                    mReplaceCoverImageIds = new ArrayList<>();

                    // Comparisons report errors only through mIsError, not by throwing, so every
                    // preset is still compared and the failure is reported once below.
                    for (int i = 0; i < mNewPresetsConfig.length(); ++i) {
                        JSONObject newJSONObject = mNewPresetsConfig.getJSONObject(i);
                        JSONObject oldJSONObject = findPresetConfigWithId(newJSONObject.getString("id"));
                        comparePresetConfig(oldJSONObject, newJSONObject);
                    }

                    if (USE_LESSONS_CONFIG) {
                        processLessonsConfigAsync();
                    }

                    // A null message skips logging; the call only posts the completion callback.
                    if (mIsError) {
                        riseError(null, true);
                    } else {
                        // Download cover images if needed
                        long passedTime = System.currentTimeMillis() - startTime;

                        // Checked under the lock shared with onDestroy, so no download starts once
                        // the app has finished.
                        synchronized (mutex) {
                            if (!mApp.isFinished()) {
                                startCoverImageDownloadTask();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                MiscUtils.log("Exception: " + e.getMessage(), true);
                riseError("Error parsing presets config JSONArray: " + mNewPresetsConfigString, true);
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses and validates the downloaded lessons config; unlike the presets config it replaces
     * mLessonConfig right away instead of waiting for finishUpdateTask.
     */
    private void processLessonsConfigAsync() {
        if (mLessonsConfigDownloader.getDownloadedString() == null) {
            riseError("Error downloading lessons list", true);
        } else {
            MiscUtils.log("Downloading lessons list success", false);
            try {
                mNewLessonsConfigString = mLessonsConfigDownloader.getDownloadedString();
                mLessonConfig = new JSONArray(mNewLessonsConfigString);

                if (LessonsDataSetProvider.getDataSetFromPresetsConfig(mLessonConfig) == null) {
                    riseError("Error while trying to parse lesson config downloaded from server!", true);
                } else {
                    MiscUtils.log("New lesson config checked successfully", false);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                MiscUtils.log("Exception: " + e.getMessage(), true);
                riseError("Error parsing lesson config JSONArray: " + mNewLessonsConfigString, true);
            }
        }
    }

    /**
     * Prepares the folders, then starts the download chain unless preparing them failed.
     */
    private void startCoverImageDownloadTask() {
        checkStorageDirectories();
        if (mIsError)
            riseError(null, true);
        else {
            nextCoverImageDownloadTask();
        }
    }

    /**
     * Creates the folder and its parents; a failure only sets mIsError without a report, leaving
     * the caller to check the flag. getCanonicalPath can throw IOException, which goes to the
     * caller.
     */
    private void createDirectory(File dir) throws IOException {
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                riseError("Error creating " + dir.getCanonicalPath() + " directory!", false);
            } else {
                MiscUtils.log(dir.getCanonicalPath() + " directory successfully created", false);
            }
        } else {
            MiscUtils.log(dir.getCanonicalPath() + " directory already exists!", false);
        }
    }

    /**
     * Makes sure coverImages, tempCoverImages and Download exist under the app's external files
     * folder, and empties tempCoverImages so files from an earlier run cannot be moved in later.
     */
    private void checkStorageDirectories() {
        try {
            File path = mApp.getActivity().getExternalFilesDir(null);
            if (path == null) {
                riseError("App data directory on external storage is null", false);
            } else {
                MiscUtils.log("Application files dir is: " + path.getCanonicalPath(), false);
                createDirectory(new File(path.getCanonicalPath() + "/coverImages/"));
                File tempImagesDirectory = new File(path.getCanonicalPath() + "/tempCoverImages/");
                createDirectory(tempImagesDirectory);

                // Cleaning tempCoverImage directory
                String[] deleteImages = tempImagesDirectory.list();
                // list returns null on an I/O error, including when the folder could not be
                // created.
                if (deleteImages == null) {
                    riseError("I/O error while cleaning trashFiles", false);
                    return;
                } else {
                    // The first file that cannot be deleted stops the cleanup, and the Download
                    // folder is then not created.
                    for (String file : deleteImages) {
                        if (!(new File(tempImagesDirectory, file).delete())) {
                            riseError("Error cleaning tempCoverImage directory!", false);
                            return;
                        }
                    }
                }
                createDirectory(new File(path.getCanonicalPath() + "/Download/"));
            }
        } catch (IOException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            riseError("Error accessing app data directory on external storage", false);
            e.printStackTrace();
        }
    }
    /**
     * Returns null when no file name is the id plus ".png".
     */
    private File findCoverImageFileForId(String id, String[] allImages, File folder) {
        // Exact name match: id "p1" finds only "p1.png".
        for (String coverImageFileName : allImages) {
            if (coverImageFileName.equals(id + ".png")) {
                return new File(folder, coverImageFileName);
            }
        }
        return null;
    }

    private void copySingleFile(File sourceFile, File destFile) {
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(sourceFile);
            output = new FileOutputStream(destFile);
            FileChannel source = input.getChannel();
            FileChannel destination = output.getChannel();
            source.transferTo(0, source.size(), destination);
        } catch (IOException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
            riseError("Error while copying files", false);
        } finally {
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (IOException e) {
                MiscUtils.log("Exception: " + e.getMessage(), true);
                riseError("Error while copying files", false);
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs in two passes: first every old cover image of a replaced id is deleted, then each temp
     * file is renamed into coverImages under the same id.png name. A failed delete ends the method
     * at once; a failed rename marks the error and moves on to the next id.
     */
    private void copyTempCoverImagesToWorkingDirectory() {
        try {
            File externalFilesDir = mApp.getActivity().getExternalFilesDir(null);
            if (externalFilesDir == null) {
                riseError("App data directory on external storage is null", false);
            } else { // Copy all new cover images and delete old ones
                File coverImagesDir = new File(externalFilesDir.getCanonicalPath() + "/coverImages/");
                File tempImagesDir = new File(externalFilesDir.getCanonicalPath() + "/tempCoverImages/");
                // The listing is taken once, before any deletion.
                String[] allCoverImageFiles = coverImagesDir.list();

                for (int i = 0; i < mReplaceCoverImageIds.size(); ++i) {
                    File fileToDelete = findCoverImageFileForId(mReplaceCoverImageIds.get(i), allCoverImageFiles, coverImagesDir);
                    if (fileToDelete != null) {
                        if (fileToDelete.exists()) {
                            if (!fileToDelete.delete()) {
                                riseError("Error removing file " + fileToDelete.getCanonicalPath(), false);
                                return;
                            }
                        }
                    }
                }

                for (int i = 0; i < mReplaceCoverImageIds.size(); ++i) {
                    String presetId = mReplaceCoverImageIds.get(i);
                    File tempCoverImageFile = new File(tempImagesDir, presetId + ".png");
                    File newCoverImageFile = new File(coverImagesDir, presetId + ".png");
                    if (!tempCoverImageFile.renameTo(newCoverImageFile)) {
                        riseError("Error while renaming temp files", false);
                    }
                }
            }

        } catch (IOException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            riseError("Error copying temp cover images to working directory", false);
            e.printStackTrace();
        }
    }



    /**
     * Ends a run on both the failure and the success path: clears the in-progress flag and sends
     * event 5 to the current fragment, if there is one.
     */
    private void onUpdateProcessCompleted() {
        mIsUpdateProcessInProgress = false;
        UpdatableMenu currentFragment = mApp.getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onEventTriggered(5);
        }
    }

    /**
     * Sends event 6 with a data set built again from the new config.
     */
    private void onUpdateProcessSuccess() {
        UpdatableMenu currentFragment = mApp.getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onEventTriggered(6,
                    PresetsDataSetProvider.getDataSetFromPresetsConfig(mNewPresetsConfig));
        }
    }

    /**
     * Last step, run on the UI thread after every queued image has downloaded. Images are moved
     * first because moving can itself set mIsError; only a run with no error commits the new
     * strings and a short-format date and time, so a failed run leaves the stored config and
     * mCurrentConfig unchanged.
     */
    private void finishUpdateTask() {
        long finishTime = System.currentTimeMillis();

        copyTempCoverImagesToWorkingDirectory();

        if (mIsError) {
            MiscUtils.log("Unhandled error occurred while updating presets config.", true);
            onUpdateProcessCompleted();
        } else {
            SharedPreferences prefs = mApp.getSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("presets_config_record", mNewPresetsConfigString);
            editor.putString("lessons_config_record", mNewLessonsConfigString);
            editor.putString("presets_config_last_update",
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date()));
            editor.commit();
            // The accepted config becomes the baseline for the next run's comparisons.
            mCurrentConfig = mNewPresetsConfig;
            MiscUtils.log("Presets config updated successfully.", false);
            // The completion event, which clears the in-progress flag, goes out before the success
            // event.
            onUpdateProcessCompleted();
            onUpdateProcessSuccess();
            long cleanupTimeMs = System.currentTimeMillis() - finishTime;
        }
    }


    /**
     * One queued download: the preset id and the URL taken from its coverImage field.
     */
    static class CoverImageReference {
        public String id;
        public String url;
    }

    /**
     * Downloads the head of the queue; its callback removes that entry and calls this method
     * again, so images load one after another. The previous downloader is recycled first. An empty
     * queue posts finishUpdateTask to the UI thread unless the app has finished; a failed download
     * ends the chain through riseError and leaves the rest of the queue untouched.
     */
    private void nextCoverImageDownloadTask() {
        if (mCoverImageDownloader != null) {
            mCoverImageDownloader.recycle();
            mCoverImageDownloader = null;
        }
        if (mDownloadCoverImagesList.isEmpty()) {
            mApp.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mApp.isFinished()) {
                        finishUpdateTask();
                    }
                }
            });
        } else {
            final String presetId = mDownloadCoverImagesList.get(0).id;
            final String coverImageUrl = mDownloadCoverImagesList.get(0).url;
            mCoverImageDownloader = new SimpleFileDownloader();
            String toFilePath;
            try {
                // The temp file is named id.png, the name copyTempCoverImagesToWorkingDirectory
                // expects.
                toFilePath = mApp.getActivity().getExternalFilesDir(null).getCanonicalPath()
                        + "/tempCoverImages/" + presetId + ".png";
            } catch (IOException e) {
                MiscUtils.log("Exception: " + e.getMessage(), true);
                riseError("Error accessing external files dir", true);
                e.printStackTrace();
                return;
            }
            mCoverImageDownloader.downloadBitmapDirectlyToFile(new Runnable() {
                @Override
                public void run() {
                    if (mCoverImageDownloader.isError()) {
                        riseError("Error downloading bitmap " + coverImageUrl + " for preset id " + presetId, true);
                    } else {
                        mDownloadCoverImagesList.remove(0);
                        nextCoverImageDownloadTask();
                    }
                }
            },
            coverImageUrl,
            toFilePath,
            false);
        }
    }

    /**
     * Marks the run as failed and logs the message if one is given. With the flag set it also
     * posts onUpdateProcessCompleted to the UI thread; calls with false only record the error, and
     * a later step that checks mIsError reports it.
     */
    private void riseError(String message, boolean showToastErrorCode) {
        mIsError = true;
        if (message != null) {
            MiscUtils.log(message, true);
        }
        if (showToastErrorCode) {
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

    public boolean isUpdateInProgress() {
        return mIsUpdateProcessInProgress;
    }

    /**
     * Runs under the same lock as the check before cover downloads start. Nulling
     * mPresetsConfigDownloader makes both download callbacks skip further work.
     */
    public void onDestroy() {
        synchronized (mutex) {
            if (mPresetsConfigDownloader != null) {
                mPresetsConfigDownloader.recycle();
                mPresetsConfigDownloader = null;
            }
            if (mLessonsConfigDownloader != null) {
                mLessonsConfigDownloader.recycle();
            }
            if (mCoverImageDownloader != null) {
                mCoverImageDownloader.recycle();
            }
        }
    }

    /**
     * Starts a run unless one is in progress: recycles the previous presets downloader, resets the
     * error flag and downloads the presets config, whose callback either starts processing or
     * first fetches the lessons config.
     */
    public void updatePresetsList() {
        if (!mIsUpdateProcessInProgress) {
            if (mPresetsConfigDownloader != null) {
                mPresetsConfigDownloader.recycle();
            }
            mIsError = false;

            mIsUpdateProcessInProgress = true;
            mPresetsConfigDownloader = new SimpleFileDownloader();
            mPresetsConfigDownloader.downloadTextFile(new Runnable() {
                @Override
                public void run() {
                    // Null here means onDestroy ran while the download was going.
                    if (mPresetsConfigDownloader != null) {
                        if (!USE_LESSONS_CONFIG) {
                            onDownloadFilesCompleted();
                        } else {
                            downloadLessonsFile();
                        }
                    }
                }
            },
            Settings.LDP_PRESETS_CONFIG_FILE_URL);
        }
    }

    /**
     * Fetched only after the presets download has finished, so both strings are ready when
     * processing starts; its callback checks mPresetsConfigDownloader to see whether onDestroy has
     * run.
     */
    private void downloadLessonsFile() {
        mLessonsConfigDownloader = new SimpleFileDownloader();
        mLessonsConfigDownloader.downloadTextFile(new Runnable() {
            @Override
            public void run() {
                if (mPresetsConfigDownloader != null) {
                    onDownloadFilesCompleted();
                }
            }
        },
        Settings.LDP_LESSONS_CONFIG_FILE_URL);
    }
}
