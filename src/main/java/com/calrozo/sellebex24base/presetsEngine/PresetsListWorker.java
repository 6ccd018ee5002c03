/*
 * Keeps the presets list, a JSON array stored in shared preferences, in step with a copy
 * downloaded from a server. updatePresetsList starts the text download, and its callback hands off
 * to a background AsyncTask that validates the new array and compares each preset with the stored
 * one by id. That comparison queues changed cover images and deletes special files of downloaded
 * presets whose version changed. The cover images then download one at a time into a temp
 * directory, and on the UI thread finishUpdateTask moves them into place, saves the new config and
 * a timestamp, and notifies the current fragment. A shared sticky error flag is checked between
 * stages, and a mutex keeps onDestroy from clearing the activity while the cover-image chain is
 * being started.
 */
package com.calrozo.sellebex24base.presetsEngine;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24base.util.FileSystemUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.sellebex24base.util.SimpleFileDownloader;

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
    MainActivity mActivity;
    SimpleFileDownloader mPresetsConfigDownloader = null;
    SimpleFileDownloader mCoverImageDownloader = null;
    /**
     * Parsed stored config used as the "old" side of every comparison; stays null if the stored
     * string fails to parse, in which case findPresetConfigWithId returns null for every id and
     * every nonempty cover image counts as changed.
     */
    JSONArray mCurrentConfig = null;
    JSONArray mNewPresetsConfig = null;
    /**
     * Raw downloaded text; this string, not a reserialization of mNewPresetsConfig, is what
     * finishUpdateTask persists.
     */
    String mNewPresetsConfigString = null;
    /**
     * Pending cover-image downloads; the head is removed only after its download succeeds, so an
     * empty list means all succeeded.
     */
    private ArrayList<CoverImageReference> mDownloadCoverImagesList;
    /**
     * Ids whose images move from the temp to the working directory at the end; unlike the download
     * queue it is never drained.
     */
    private ArrayList<String> mReplaceCoverImageIds;

    /**
     * Set in updatePresetsList and cleared only in onUpdateProcessCompleted, so an update that
     * never reaches completion blocks later updates.
     */
    private boolean mIsUpdateProcessInProgress = false;
    /**
     * Sticky: riseError sets it and only updatePresetsList resets it, so a non-fatal error at any
     * stage stops the process at the next mIsError check.
     */
    private boolean mIsError = false;
    /**
     * Guards mActivity between onDestroy and the start of the cover-image downloads on the
     * background thread.
     */
    private final Object mutex = new Object();

    /**
     * On first run seeds preferences from the bundled asset and commits synchronously, so later
     * starts read the stored copy; an unreadable asset stores an empty string, which fails to
     * parse and leaves mCurrentConfig null.
     */
    public PresetsListWorker(MainActivity activity){
        mActivity = activity;
        SharedPreferences sp = activity.getPreferences(0);

        String currentPresetsConfig = sp.getString("presets_config_record", "");
        if(currentPresetsConfig.equals("")) {
            String resultLine = FileSystemUtils.readFileFromAssets(mActivity, "default_presets_config.txt");

            if (resultLine == null) {
                MiscUtils.log("Error while reading default presets config", true);
                resultLine = "";
            }

            SharedPreferences.Editor editor = sp.edit();
            editor.putString("presets_config_record", resultLine);
            editor.commit();
            currentPresetsConfig = resultLine;
        }

        try {
            mCurrentConfig = new JSONArray(currentPresetsConfig);
        } catch (JSONException e) {
            MiscUtils.log("Stored in shared preferences presets config contains error", true);
            e.printStackTrace();
        }
    }

    /**
     * Clears mActivity under the mutex; posted UI runnables check it for null before completing.
     */
    public void onDestroy(){
        synchronized (mutex) {
            if (mPresetsConfigDownloader != null) {
                mPresetsConfigDownloader.recycle();
            }
            if (mCoverImageDownloader != null) {
                mCoverImageDownloader.recycle();
            }
            mActivity = null;
        }
    }

    /**
     * Does nothing while an update runs; otherwise recycles the previous config downloader and
     * resets the error flag before a new attempt, and the download callback continues in
     * onDownloadPresetsConfigCompleted.
     */
    public void updatePresetsList(){
        if ( !mIsUpdateProcessInProgress ) {
            if(mPresetsConfigDownloader != null) mPresetsConfigDownloader.recycle();
            mIsError = false;
            mIsUpdateProcessInProgress = true;
            mPresetsConfigDownloader = new SimpleFileDownloader();
            mPresetsConfigDownloader.downloadTextFile(new Runnable() {
                public void run() {
                    onDownloadPresetsConfigCompleted();
                }
            }, "https://203.0.113.10/config/sellebex24/android.sellebex24.presets_config_v2.txt");
        }
    }

    private void onDownloadPresetsConfigCompleted(){

        // Moves parsing, directory work and file checks off the callback onto a parallel
        // AsyncTask; the Boolean result is ignored.
        AsyncTask<Void, Void, Boolean> mCurrentTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Lowers only this worker thread's priority so the comparison and file work yield
                // to the UI.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                processPresetsConfigAsync();
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }

        };

        MiscUtils.executeAsyncTaskParallel(mCurrentTask);
    }

    private void processPresetsConfigAsync(){
        System.currentTimeMillis();
        // A null downloaded string marks a failed download and ends the whole update through
        // riseError.
        if (mPresetsConfigDownloader.getDownloadedString() == null){
            riseError("Error downloading presets list", true);
        }else{
            MiscUtils.log("Downloading presets list success", false);
            try {
                mNewPresetsConfigString = mPresetsConfigDownloader.getDownloadedString();
                mNewPresetsConfig = new JSONArray(mNewPresetsConfigString);

                // Validity is judged by whether the data set can be built from the new config; a
                // null result ends the update without touching stored data.
                if(PresetsDataSetProvider.getDataSetFromPresetsConfig(mNewPresetsConfig) == null) {
                    riseError("Error while trying to parse presets config downloaded from server!", true);
                } else { // downloaded presets config is valid
                    MiscUtils.log("New presets config checked successfully", false);
                    mDownloadCoverImagesList  = new ArrayList<>();
                    mReplaceCoverImageIds = new ArrayList<>();
                    // Only presets present in the new config are visited, so files of presets
                    // dropped from it are left alone.
                    for (int i = 0; i < mNewPresetsConfig.length(); i++) {
                        JSONObject newPresetConfig = mNewPresetsConfig.getJSONObject(i);
                        String presetId = newPresetConfig.getString("id");
                        JSONObject oldPresetConfig = findPresetConfigWithId(presetId);
                        comparePresetConfig(oldPresetConfig, newPresetConfig);
                    }

                    // Errors raised during comparison do not end the process themselves; they are
                    // caught here, and completion runs without downloading or saving anything.
                    if (mIsError) {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if(mActivity != null) onUpdateProcessCompleted();
                            }
                        });
                    }else {
                        System.currentTimeMillis();
                        synchronized (mutex) {
                            if (mActivity != null) {
                                startCoverImageDownloadTask();
                            }
                        }
                    }

                }

            } catch (JSONException e) {
                // Also reached when any new preset lacks an "id", so one such entry aborts the
                // entire update.
                riseError("Error parsing presets config JSONArra: " + mNewPresetsConfigString, true);
                e.printStackTrace();
            }
        }
    }

    public boolean isUpdateInProgress(){
        return mIsUpdateProcessInProgress;
    }

    /**
     * Linear scan returning the first entry with a matching id; an unreadable entry is skipped but
     * sets the error flag, so the update later stops at the mIsError check.
     */
    private JSONObject findPresetConfigWithId(String id){
        if (mCurrentConfig == null) {
            return null;
        }

        for (int i = 0; i < mCurrentConfig.length(); i++) {
            try {
                JSONObject jsonObject = mCurrentConfig.getJSONObject(i);
                String presetId = jsonObject.getString("id");
                if(presetId.equals(id)){
                    return jsonObject;
                }
            } catch (JSONException e) {
                riseError("Error reading JSONObject from mCurrentConfig", false);
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Two independent checks: a changed cover image is queued in both lists, and for presets
     * already on disk a changed version deletes their special files.
     */
    private void comparePresetConfig(JSONObject oldPresetConfig, JSONObject newPresetConfig){
        try {
            if (checkCoverImageChanged( oldPresetConfig, newPresetConfig) ){
                MiscUtils.log("New image is going to be downloaded for preset "
                        + newPresetConfig.getString("id")
                        + ": " + newPresetConfig.getString("coverImage"), false);

                CoverImageReference coverImageReference = new CoverImageReference();
                coverImageReference.id = newPresetConfig.getString("id");
                coverImageReference.url = newPresetConfig.getString("coverImage");
                mDownloadCoverImagesList.add(coverImageReference);
                mReplaceCoverImageIds.add(coverImageReference.id);
            }

            String presetId = newPresetConfig.getString("id");
            if( FileSystemUtils.isPresetDownloaded(mActivity, presetId, true) ) {
                if (checkVersionChanged(oldPresetConfig, newPresetConfig)) {
                    MiscUtils.log("New samples are going to be downloaded for preset "
                            + newPresetConfig.getString("id"), false);
                    FileSystemUtils.deletePresetSpecialFiles(presetId);
                }
            }

        } catch (JSONException e) {
            riseError("Error while comparing new and old preset configs", false);
            e.printStackTrace();
        }
    }

    /**
     * New config must carry a nonempty coverImage for any change to count; then a missing old
     * preset, missing or empty old value, or different string means changed. Example: old "a.png",
     * new "b.png" gives true; new "" gives false even if old had an image.
     */
    private boolean checkCoverImageChanged(JSONObject oldPresetConfig, JSONObject newPresetConfig){
        try {
            if (!newPresetConfig.has("coverImage"))         return false;
            if ( newPresetConfig.getString("coverImage").equals(""))    return false;
            String newCoverImage = newPresetConfig.getString("coverImage");

            if( oldPresetConfig == null )                              return true;
            if( !oldPresetConfig.has("coverImage"))                    return true;
            if( oldPresetConfig.getString("coverImage").equals(""))    return true;
            if( !oldPresetConfig.getString("coverImage").equals(newCoverImage)) return true;

        } catch (JSONException e) {
            riseError("Error while comparing new and old preset config cover images", false);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same rules as the cover-image check; when both configs agree the first line of the unzipped
     * preset's "version" file is also compared. Example: both configs say "3" but the file says
     * "2", so true is returned and the special files are deleted.
     */
    private boolean checkVersionChanged(JSONObject oldPresetConfig, JSONObject newPresetConfig){
        try {
            if (!newPresetConfig.has("version"))             return false;
            if ( newPresetConfig.getString("version").equals(""))    return false;
            String newVersion = newPresetConfig.getString("version");

            if( oldPresetConfig == null )                              return true;
            if( !oldPresetConfig.has("version"))                    return true;
            if( oldPresetConfig.getString("version").equals(""))    return true;
            if( !oldPresetConfig.getString("version").equals(newVersion)) return true;

            // configs agree, so compare against the version file of the unzipped preset
            String presetId = newPresetConfig.getString("id");
            String unzippedDirectoryPath = PresetsDownloadQueue.getPresetUnzippedPath(mActivity, presetId);
            // With no path the check reports unchanged, so the preset's files are kept.
            if(unzippedDirectoryPath == null){
                MiscUtils.log("Error while trying to get special directory path", true);
                return false;
            }

            String oldVersion = null;
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(new File(unzippedDirectoryPath, "version")));
                oldVersion = reader.readLine();
            } catch (IOException e) {
                MiscUtils.log("Error while reading version file.", true);
                // A missing or unreadable version file also reports unchanged rather than forcing
                // a refresh.
                return false;
            } finally {
                try {
                    if(reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    MiscUtils.log("Error while reading version file.", true);
                    return false;
                }
            }

            // readLine returns null for an empty file, which counts as a changed version.
            if(oldVersion == null)          return true;
            if(oldVersion.equals(""))       return true;
            if(!oldVersion.equals(newVersion))      return true;

        } catch (JSONException e) {
            riseError("Error while comparing new and old preset config versions", false);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * isProcessCompleted true means the failure is fatal: completion is posted to the UI thread
     * immediately; false only records the error for a later check.
     */
    private void riseError(String message, boolean isProcessCompleted){
        mIsError = true;
        if (message!=null)MiscUtils.log(message, true);
        if (isProcessCompleted) mActivity.runOnUiThread(new Runnable() {
            public void run() {
                onUpdateProcessCompleted();
            }
        });
    }

    /**
     * Directory preparation reports failures only through mIsError, so the flag is checked before
     * starting any download.
     */
    private void startCoverImageDownloadTask(){
        checkStorageDirectories();
        if(mIsError){
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if(mActivity != null) onUpdateProcessCompleted();
                }
            });
        }else{
            nextCoverImageDownloadTask();
        }
    }

    /**
     * Creates coverImages, tempCoverImages and Download under the app's external files dir, and
     * empties tempCoverImages so images left by an earlier aborted update are not moved into place
     * later.
     */
    private void checkStorageDirectories(){

        try {
            File applicationPath = mActivity.getExternalFilesDir(null);
            if(applicationPath == null ){
                riseError("App data directory on external storage is null", false);
            }else{
                MiscUtils.log("Application files dir is: " + applicationPath.getCanonicalPath(), false);
                File coverImagesDir = new File(applicationPath.getCanonicalPath() + "/coverImages/");
                createDirectory(coverImagesDir);
                File tempCoverImagesDir = new File(applicationPath.getCanonicalPath() + "/tempCoverImages/");
                createDirectory(tempCoverImagesDir);

                String[] trashFiles = tempCoverImagesDir.list();

                // list() returns null on an I/O error or when the path is not a directory.
                if(trashFiles == null){
                    riseError("I/O error while cleaning trashFiles", false);
                } else {
                    for (String trashFile :
                            trashFiles) {
                        File fileToDelete = new File(tempCoverImagesDir, trashFile);
                        if (fileToDelete.delete() == false) {
                            riseError("Error cleaning tempCoverImage directory!", false);
                        }
                    }
                }

                File downloadsDir = new File(applicationPath.getCanonicalPath() + "/Download/");
                createDirectory(downloadsDir);
            }
        } catch (IOException e) {
            riseError("Error accessing app data directory on external storage", false);
            e.printStackTrace();
        }
    }

    /**
     * mkdirs failure is recorded as a non-fatal error, not thrown; only getCanonicalPath can throw
     * IOException here.
     */
    private void createDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            if(directory.mkdirs()){
                MiscUtils.log(directory.getCanonicalPath() + " directory successfully created", false);
            }else{
                riseError("Error creating " + directory.getCanonicalPath() + " directory!", false);
            }
        }else{
            MiscUtils.log(directory.getCanonicalPath() + " directory already exists!", false);
        }
    }

    /**
     * Recursive chain: each download callback removes the queue head and calls this again, and an
     * empty queue hands off to finishUpdateTask on the UI thread; one failed download ends the
     * whole update.
     */
    private void nextCoverImageDownloadTask(){
        if(mCoverImageDownloader!=null){
            mCoverImageDownloader.recycle();
            mCoverImageDownloader = null;
        }

        if( mDownloadCoverImagesList.isEmpty() ){
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if(mActivity != null) finishUpdateTask();
                }
            });
        }else{
            final String presetId = mDownloadCoverImagesList.get(0).id;
            final String coverImageUrl = mDownloadCoverImagesList.get(0).url;
            mCoverImageDownloader = new SimpleFileDownloader();
            String fileName;
            try {
                File applicationPath = mActivity.getExternalFilesDir(null);
                // The file name comes from the server-supplied id; an id like "../x" resolves to a
                // canonical parent outside tempCoverImages and is rejected below.
                fileName =  applicationPath.getCanonicalPath() + "/tempCoverImages/" + presetId + ".png";
                File tempCoverImagesDir = new File(applicationPath.getCanonicalPath() + "/tempCoverImages/");
                if (!isFileInDirectory(tempCoverImagesDir, new File(fileName))) {
                    riseError("Invalid cover image file name for preset id " + presetId, true);
                    return;
                }
            } catch (IOException e) {
                riseError("Error accessing external files dir", true);
                e.printStackTrace();
                return;
            }

            mCoverImageDownloader.downloadBitmapDirectlyToFile(
                    new Runnable() {
                        public void run() {
                            if (mCoverImageDownloader.isError()){
                                riseError("Error downloading bitmap " +
                                        coverImageUrl + " for preset id " + presetId, true);
                            }else{
                                mDownloadCoverImagesList.remove(0);
                                nextCoverImageDownloadTask();
                            }
                        } },
                    coverImageUrl, fileName, false);
        }
    }

    /**
     * Two passes: first delete every existing working image for the replaced ids, then rename each
     * temp image into coverImages; a failed delete or an out-of-directory path stops early, but a
     * failed rename is recorded and the loop continues.
     */
    private void copyTempCoverImagesToWorkingDirectory() {
        try {
            File applicationPath = mActivity.getExternalFilesDir(null);
            if(applicationPath != null ){
                File coverImagesDir = new File(applicationPath.getCanonicalPath() + "/coverImages/");
                File tempCoverImagesDir = new File(applicationPath.getCanonicalPath() + "/tempCoverImages/");
                String[] fileList = coverImagesDir.list();

                for (int i = 0 ; i < mReplaceCoverImageIds.size(); i++)
                {
                    String seekId = mReplaceCoverImageIds.get(i);
                    File fileToDelete = findCoverImageFileForId(seekId, fileList, coverImagesDir);
                    if (fileToDelete != null && fileToDelete.exists() ) {
                        if (!fileToDelete.delete()) {
                            riseError("Error removing file " + fileToDelete.getCanonicalPath(), false);
                            return;
                        }
                    }
                }

                for (int i = 0 ; i < mReplaceCoverImageIds.size(); i++)
                {
                    String replaceId = mReplaceCoverImageIds.get(i);
                    File tempFile = new File(tempCoverImagesDir, replaceId + ".png");
                    File workFile = new File(coverImagesDir, replaceId + ".png");
                    if (!isFileInDirectory(tempCoverImagesDir, tempFile)
                            || !isFileInDirectory(coverImagesDir, workFile)) {
                        riseError("Invalid cover image file name for preset id " + replaceId, false);
                        return;
                    }
                    if ( !tempFile.renameTo(workFile) ){
                        riseError("Error while renaming temp files", false);
                    }
                }
            }else{
                riseError("App data directory on external storage is null", false);
            }
        } catch (IOException e) {
            riseError("Error copying temp cover images to working directory", false);
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical forms, so ".." segments and links are resolved; only direct children
     * pass. Example: "temp/sub/a.png" has parent "temp/sub" and is rejected for directory "temp".
     */
    private static boolean isFileInDirectory(File directory, File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(directory.getCanonicalFile());
    }

    /**
     * Exact name match against "<id>.png" in a directory listing taken before the deletions began.
     */
    private File findCoverImageFileForId(String seekId, String[] fileList, File directory){
        String seekFileName = seekId + ".png";

        for (int k = 0; k < fileList.length; k++) {
            if ( fileList[k].equals(seekFileName)){
                return new File(directory, fileList[k]);
            }
        }
        return null;
    }

    /**
     * Copies the whole file through FileChannel.transferTo from offset 0; failures are recorded
     * via riseError rather than thrown, and both streams are closed in finally.
     */
    private void copySingleFile(File src, File dst) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            e.printStackTrace();
            riseError("Error while copying files", false);
        } finally {
            try {
                if(inStream != null)   inStream.close();
                if(outStream != null)  outStream.close();
            } catch (IOException e) {
                riseError("Error while copying files", false);
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread; the stored config is replaced only if the image moves raised no
     * error, so a failed move keeps the old config as the basis for the next comparison.
     */
    private void finishUpdateTask(){
        System.currentTimeMillis();
        copyTempCoverImagesToWorkingDirectory();
        if (mIsError){
            MiscUtils.log("Unhandled error occurred while updating presets config." , true);
            onUpdateProcessCompleted();
        }else{
            SharedPreferences sp = mActivity.getPreferences(0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("presets_config_record", mNewPresetsConfigString);

            // Short date and time in the default locale, stored as display text.
            String today = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT,DateFormat.SHORT).format(new Date());

            editor.putString("presets_config_last_update", today);
            editor.commit();
            // The new array becomes the old side of the next update's comparison.
            mCurrentConfig = mNewPresetsConfig;

            MiscUtils.log("Presets config updated successfully.", false);
            // Completion clears the in-progress flag before the fragment receives the new data
            // set.
            onUpdateProcessCompleted();
            onUpdateProcessSuccess();
            System.currentTimeMillis();
        }
    }

    /**
     * Called on both success and failure; clears the in-progress flag and lets the current
     * fragment react.
     */
    private void onUpdateProcessCompleted(){
        mIsUpdateProcessInProgress = false;

        AbstractMenuFragment fragment = mActivity.getCurrentFragment();
        fragment.onPresetsListWorkerTaskCompleted();
    }

    /**
     * Rebuilds the data set from the new config, the same call that validated it earlier.
     */
    private void onUpdateProcessSuccess(){
        AbstractMenuFragment fragment = mActivity.getCurrentFragment();
        fragment.onPresetsListWorkerTaskSuccess(
                PresetsDataSetProvider.getDataSetFromPresetsConfig(mNewPresetsConfig)
        );
    }

    /**
     * id names the temp file "<id>.png"; url is where the image is fetched from.
     */
    static class CoverImageReference{
        public String id;
        public String url;
    }
}
