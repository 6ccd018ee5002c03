/*
 * Downloads presets one at a time from a queue. The head of mDownloadQueue is the preset in
 * progress; it stays there while its download runs and is removed only when the download succeeds
 * or is cancelled, after which startNextDownload takes the new head. A failure clears the whole
 * queue and tells the user which presets were dropped. Callers create it with the main activity,
 * enqueue with addDownload, poll progress, and call onDestroy to stop the running download and
 * drop the activity.
 */
package com.calrozo.sellebex24base.presetsEngine;

import android.app.Activity;
import android.widget.Toast;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.util.FileSystemUtils;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.sellebex24soundlibrary.PresetConfigInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PresetsDownloadQueue {

    MainActivity mActivity;
    /**
     * Downloader for the head of the queue; null whenever nothing is running, which addDownload
     * uses to decide whether to start one.
     */
    PretestFileDownloader mCurrentDownload;
    ArrayList<PresetConfigInfo> mDownloadQueue;
    /**
     * Set when a download starts and reset to null only when startNextDownload finds the queue
     * empty.
     */
    private String mCurrentDownloadPresetId;


    public PresetsDownloadQueue(MainActivity activity) {

        mCurrentDownload = null;
        mCurrentDownloadPresetId = null;
        mDownloadQueue = new ArrayList<>();
        mActivity = activity;

    }

    /**
     * Stops the running download but leaves the queued presets in the list.
     */
    public void onDestroy() {
        if (mCurrentDownload != null) {
            mCurrentDownload.recycle();
            mCurrentDownload = null;
        }
        mActivity = null;
    }

    public void addDownload(final PresetConfigInfo info) {

        MiscUtils.log("Adding preset " + info.getName() + " id: " + info.getId() + " to download queue", false);

        //Check if this preset in queue, download it only if not
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            if (mDownloadQueue.get(i).getId().equals(info.getId())) {
                MiscUtils.log("Preset is already in queue.", false);
                logCurrentQueue();
                return;
            }
        }

        mDownloadQueue.add(info);
        MiscUtils.log("Preset added to download queue successfully", false);
        logCurrentQueue();
        if (mCurrentDownload == null) {
            MiscUtils.log("Queue is empty, starting download immediately", false);
            this.startNextDownload();
        }
    }

    private void startNextDownload() {

        logCurrentQueue();
        // Any earlier downloader is recycled before a new one is made, so at most one runs.
        if (mCurrentDownload != null) {
            mCurrentDownload.recycle();
            mCurrentDownload = null;
        }

        if (mDownloadQueue.size() < 1) {
            mCurrentDownloadPresetId = null;
            return;
        }

        final PresetConfigInfo info = mDownloadQueue.get(0);

        String outputFile = getTempFileOutputPath();
        String unzippedDirectoryPath = getPresetUnzippedPath(mActivity, info.getId());

        // If either directory cannot be resolved, the head and every preset behind it are dropped,
        // not just this one.
        if (outputFile == null || unzippedDirectoryPath == null) {
            MiscUtils.log("Error while trying to get special directory path", true);
            showDownloadErrorAndClearQueue(info.getId());

        } else {

            mCurrentDownload = new PretestFileDownloader();
            mCurrentDownloadPresetId = info.getId();
            // The Runnable is the completion callback and reads the downloader's success flag to
            // tell success from failure. The remaining arguments are the source path, the
            // temporary zip path, the folder to unzip into and the preset version.
            mCurrentDownload.downloadFile(
                    new Runnable() {
                        @Override
                        public void run() {

                            if (!mCurrentDownload.isDownloadCompletedSuccessfully()) {
                                MiscUtils.log("Error during preset download", true);
                                GoogleAnalyticsUtil.trackFailedDownloadPreset(mActivity, info.getName());
                                showDownloadErrorAndClearQueue(info.getId());
                            } else {

                                GoogleAnalyticsUtil.trackSuccessDownloadPreset(mActivity, info.getName());
                                Toast.makeText(mActivity, mActivity.getString(R.string.preset_downloaded, info.getName()), Toast.LENGTH_LONG).show();

                                mActivity.getCurrentFragment().onPresetDownloadCompleted();
                                mActivity.getFeedbackWorker().addDownloadedPreset();

                                // The head leaves the queue only after success, then the next
                                // preset starts; this chain drains the queue one download at a
                                // time.
                                mDownloadQueue.remove(0);
                                PresetsDownloadQueue.this.startNextDownload();
                            }
                        }
                    },
                    info.getPath(), outputFile, unzippedDirectoryPath, info.getVersion());
        }

    }

    private void logCurrentQueue() {
        String queue = "Presets download queue: ";
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            queue += mDownloadQueue.get(i).getId() + ", ";
        }
        MiscUtils.log(queue, false);
    }

    private String getTempFileOutputPath() {
        String outputFile = null;

        // The temp directory is emptied first, and null is returned if that fails. Every download
        // reuses the same preset.zip name, which works because only one download runs at a time.
        if (FileSystemUtils.clearTempDownloadsDirectory()) {
            File path;
            try {
                path = FileSystemUtils.getSpecialDirectory("/temp/");
                if (path != null) {
                    outputFile = path.getCanonicalPath() + "/preset" + ".zip";
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return outputFile;
    }

    public static String getPresetUnzippedPath(Activity activity, String presetId) {

        String unzippedDirectoryPath = null;
        try {
            File path = FileSystemUtils.getSpecialDirectory("/Download/");
            if (path != null) {
                // Each preset unzips into its own folder named by its id under the directory
                // resolved for /Download/, for example that directory plus abc/ for id abc.
                unzippedDirectoryPath = path.getCanonicalPath() + "/" + presetId + "/";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return unzippedDirectoryPath;
    }

    private void showDownloadErrorAndClearQueue(String presetId) {

        String toastMessage = mActivity.getString(R.string.error_downloading_presets) + " ";
        // Names of all queued presets, including the failed head, are joined with commas. A queue
        // of Rock then Jazz yields the error text, a space, then Rock, Jazz, then the retry text.
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            toastMessage += mDownloadQueue.get(i).getName();
            if (i < mDownloadQueue.size() - 1) {
                toastMessage += ", ";
            }
        }
        toastMessage += mActivity.getString(R.string.error_downloading_presets_try_again);

        Toast.makeText(mActivity, toastMessage, Toast.LENGTH_LONG).show();
        // The queue is replaced, so the whole backlog is dropped. Once the downloader below is
        // released, later adds start afresh.
        mDownloadQueue = new ArrayList<>();
        mActivity.notifyPresetDownloadDialogOnError(presetId);
        MiscUtils.log("Download queue is cleared", false);

        if (mCurrentDownload != null) {
            mCurrentDownload.recycle();
            mCurrentDownload = null;
            MiscUtils.log("Current download is recycled", false);
        }
    }

    //returns current downloading preset ID
    public String getCurrentDownloadPresetId() {
        return mCurrentDownloadPresetId;
    }

    //Returns current download progress
    public int getCurrentDownloadProgress() {
        return mCurrentDownload.getTaskProgress();
    }

    //return progress in percents for current preset,
    // -1 if in list but not downloading yet,
    // -2 if list is empty or preset is not in download list
    public int getDownloadProgress(String specifiedPresetId) {

        //Download list is empty
        if (mDownloadQueue.size() < 1){
            return -2;
        }

        //this is in list, but not doing it right now
        for (int i = 1; i < mDownloadQueue.size(); i++) {
            if (mDownloadQueue.get(i).getId().equals(specifiedPresetId)) {
                return -1;
            }
        }

        //Return progress only for current preset
        if (mDownloadQueue.get(0).getId().equals(specifiedPresetId)) {
            return mCurrentDownload != null ? mCurrentDownload.getTaskProgress() : -1;
        } else {
            return -2;
        }
    }

    //Cancels download queue for specified preset
    public void cancelDownload(String presetId){

        //Queue is empty
        if (mDownloadQueue.size() < 1){
            MiscUtils.log("Can't cancel preset " + presetId + " download: queue empty", false);
        } else {

            //Remove first download and cancel it
            if (mDownloadQueue.get(0).getId().equals(presetId)) {
                if (mCurrentDownload != null){
                    mCurrentDownload.recycle();
                    mCurrentDownload = null;
                }

                //This removes current download, start next one
                mDownloadQueue.remove(0);
                startNextDownload();

            //Or presetId as one of next downloads
            } else {
                // addDownload rejects duplicate ids, so at most one later entry matches here.
                for(int i = 0; i < mDownloadQueue.size(); i++){
                    if (mDownloadQueue.get(i).getId().equals(presetId)) {
                        mDownloadQueue.remove(i);
                    }
                }
            }

            MiscUtils.log("Download of preset " + presetId + " removed from queue", false);
            logCurrentQueue();
        }
    }
}
