/*
 * Downloads presets one at a time from a first-in first-out list of PresetConfigInfo entries, each
 * with its own target folder under the special Download directory. The head of mDownloadQueue is
 * the preset in progress: it stays in the list while its PresetsFileDownloader runs and is removed
 * only when the completion callback reports success, after which startNextDownload starts the new
 * head. A failed download is tracked in analytics; any failure shows one toast naming every queued
 * preset and drops the whole queue. Progress queries and cancellation rely on this head-is-current
 * rule.
 */
package com.calrozo.sellebex24configs.presetsEngine;

import android.widget.Toast;

import com.calrozo.FileSystemHelper;
import com.calrozo.sellebex24configs.AppStructure;
import com.calrozo.sellebex24configs.R;
import com.calrozo.sellebex24configs.UpdatableMenu;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;

import java.io.File;
import java.util.ArrayList;

public class PresetsDownloadQueue {

    AppStructure mApp;
    /**
     * Downloader for the queue head; null when idle, and recycled before it is replaced or
     * dropped.
     */
    PresetsFileDownloader mCurrentDownload;
    ArrayList<PresetConfigInfo> mDownloadQueue;
    /**
     * Set when a download starts and reset to null when the queue runs empty or is cleared on
     * error.
     */
    private String mCurrentDownloadPresetId;

    public PresetsDownloadQueue(AppStructure app) {
        mCurrentDownload = null;
        mDownloadQueue = new ArrayList<>();
        mApp = app;
        mCurrentDownloadPresetId = null;
    }

    /**
     * Recycles and drops the running downloader but leaves mDownloadQueue as it is, so the head
     * stays listed.
     */
    public void onDestroy() {
        if (mCurrentDownload != null) {
            mCurrentDownload.recycle();
            mCurrentDownload = null;
        }
    }

    public void addDownload(final PresetConfigInfo config) {
        MiscUtils.log("Adding preset " + config.getName()
                + " id: " + config.getId() + " to download queue", false);

        // Duplicates are matched by id, so adding a preset already waiting or downloading only
        // logs the queue.
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            if (mDownloadQueue.get(i).getId().equals(config.getId())) {
                MiscUtils.log("Preset is already in queue.", false);
                logCurrentQueue();
                return;
            }
        }

        mDownloadQueue.add(config);

        MiscUtils.log("Preset added to download queue successfully", false);
        logCurrentQueue();

        // A null downloader means nothing is running, so the new entry may be the head; otherwise
        // it waits until a success callback reaches it.
        if(mCurrentDownload == null) {
            MiscUtils.log("Queue is empty, starting download immediately", false);
            startNextDownload();
        }
    }

    private void startNextDownload() {
        logCurrentQueue();

        // Recycles any previous downloader first, so at most one download runs at a time.
        if (mCurrentDownload != null) {
            mCurrentDownload.recycle();
            mCurrentDownload = null;
        }

        if (mDownloadQueue.size() < 1) {
            mCurrentDownloadPresetId = null;

            MiscUtils.log("[PresetsDownloadQueue] All downloads have completed", false);
            return;
        }

        // Peeks rather than removes: the entry stays at index 0 until success, which
        // getDownloadProgress and cancelDownload depend on.
        final PresetConfigInfo info = mDownloadQueue.get(0);

        String tmpFileOutputPath = getTempFileOutputPath();
        String presetUnzippedPath = getPresetUnzippedPath(info.getId());
        // Either path missing aborts the whole queue, not just this preset.
        if (tmpFileOutputPath == null || presetUnzippedPath == null) {
            MiscUtils.log("Error while trying to get special directory path", true);
            showDownloadErrorAndClearQueue(info.getId());
            return;
        }

        //Delete old preset directory if it exists
        File unzipDirectory = new File(presetUnzippedPath);
        // Removes anything left from an earlier copy so the new download starts with an empty
        // target folder.
        FileSystemUtils.deleteDirectoryRecursive(unzipDirectory);

        mCurrentDownload = new PresetsFileDownloader();
        mCurrentDownloadPresetId = info.getId();
        // The callback either clears everything on failure or removes the head and recurses into
        // startNextDownload; the source path, temp zip path, target folder and version are passed
        // after it.
        mCurrentDownload.downloadFile(new Runnable() {
            @Override
            public void run() {
                if (!mCurrentDownload.isDownloadCompletedSuccessfully()) {
                    MiscUtils.log("Error during preset download logged to analytics: "
                            + mCurrentDownload.getErrorMessage(), true);
                    GoogleAnalyticsUtil.trackFailedDownloadPreset(mApp.getContext(), info.getName(),
                            mCurrentDownload.getErrorMessage());

                    showDownloadErrorAndClearQueue(info.getId());
                } else {
                    GoogleAnalyticsUtil.trackSuccessDownloadPreset(mApp.getContext(), info.getName());
                    ToastFactory.makeText(mApp.getContext(),
                            mApp.getActivity().getString(R.string.preset_downloaded, info.getName()), Toast.LENGTH_LONG).show();

                    // Notifies the fragment on screen, if any, with event code 7.
                    UpdatableMenu fragment = mApp.getCurrentFragment();
                    if (fragment != null) {
                        fragment.onEventTriggered(7);
                    }

                    mApp.addDownloadedPresetToFeedbackWorker();

                    mDownloadQueue.remove(0);
                    MiscUtils.log("[PresetsDownloadQueue] preset downloaded: " + info.getName(), false);
                    startNextDownload();
                }
            }
        }, info.getPath(), tmpFileOutputPath, presetUnzippedPath, info.getVersion());

        GoogleAnalyticsUtil.trackStartDownloadPreset(mApp.getContext(), info.getName());
    }

    private void logCurrentQueue() {
        String logMessage = "Presets download queue: ";
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            logMessage += mDownloadQueue.get(i).getId() + ", ";
        }
        MiscUtils.log(logMessage, false);
    }

    private String getTempFileOutputPath() {
        // Empties the temp downloads folder first, so every download targets the same preset.zip
        // path in a cleared folder; a failed clear returns null.
        boolean clearDownloadsSuccessfully = FileSystemHelper.clearTempDownloadsDirectory();
        if (!clearDownloadsSuccessfully) {
            return null;
        }

        File tempDirectory = FileSystemHelper.getSpecialDirectory("/temp/");
        if(tempDirectory == null) {
            return null;
        }

        return tempDirectory.getAbsolutePath() + "/preset.zip";
    }

    /**
     * For id abc the result is the Download directory's absolute path followed by /abc/, or null
     * when that directory is unavailable.
     */
    static String getPresetUnzippedPath(String presetId) {
        File downloadFilesDirectory = FileSystemHelper.getSpecialDirectory("/Download/");
        if(downloadFilesDirectory == null) {
            return null;
        }

        return downloadFilesDirectory.getAbsolutePath() + "/" + presetId + "/";
    }

    private void showDownloadErrorAndClearQueue(String presetId) {
        // The message lists the names of all queued presets, head included, comma-separated,
        // between the two string resources.
        String infoMessage = mApp.getActivity().getString(R.string.error_downloading_presets) + " ";
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            infoMessage += mDownloadQueue.get(i).getName();
            if (i < mDownloadQueue.size() - 1) {
                infoMessage += ", ";
            }
        }
        infoMessage += mApp.getActivity().getString(R.string.error_downloading_presets_try_again);
        ToastFactory.makeText(mApp.getContext(), infoMessage, Toast.LENGTH_LONG).show();

        // Replaces the list rather than clearing it, then notifies the app with the failed id.
        mDownloadQueue = new ArrayList<>();
        mApp.notifyPresetDownloadDialogOnError(presetId);

        MiscUtils.log("Download queue is cleared", false);

        if(mCurrentDownload != null) {
            mCurrentDownload.recycle();
            mCurrentDownload = null;
            MiscUtils.log("Current download is recycled", false);
        }
        mCurrentDownloadPresetId = null;
    }

    public String getCurrentDownloadPresetId() {
        return mCurrentDownloadPresetId;
    }

    /**
     * Returns 0 when idle, otherwise the running downloader's progress.
     */
    public int getCurrentDownloadProgress() {
        if(mCurrentDownload == null) {
            return 0;
        }

        return mCurrentDownload.getTaskProgress();
    }

    /**
     * Return downloading progress for preset.
     *
     * @param presetId id of preset checking for download
     * @return -1 if preset download is in queue but not started,
     *         progress of the current download if the preset is being downloaded,
     *         -2 if the queue is empty or the preset is not in it
     */
    public int getDownloadProgress(String presetId) {

        if(mDownloadQueue.size() < 1) {
            return -2;
        }

        // Waiting entries start at index 1, since index 0 is the running download.
        for(int i = 1; i < mDownloadQueue.size(); i++) {
            if(mDownloadQueue.get(i).getId().equals(presetId)) {
                return -1;
            }
        }

        if(mDownloadQueue.get(0).getId().equals(presetId)) {
            // A head whose downloader is gone, as after onDestroy, reports -1 as not started.
            return mCurrentDownload != null ? mCurrentDownload.getTaskProgress() : -1;
        }

        return -2;
    }

    /**
     * Remove preset from download queue. If it is currently downloading, the download is canceled.
     */
    public void cancelDownload(String presetId) {
        if(mDownloadQueue.size() < 1) {
            MiscUtils.log("Can't cancel preset " + presetId + " download: queue empty", false);
            return;
        }

        // Cancelling the head recycles its downloader and starts the next entry; any other match
        // is only removed from the waiting part of the list.
        if(mDownloadQueue.get(0).getId().equals(presetId)) {
            if(mCurrentDownload != null) {
                mCurrentDownload.recycle();
                mCurrentDownload = null;
            }
            mDownloadQueue.remove(0);
            startNextDownload();
        } else {
            for(int i = 0; i < mDownloadQueue.size(); i++) {
                if(mDownloadQueue.get(i).getId().equals(presetId)) {
                    mDownloadQueue.remove(i);
                }
            }
        }

        MiscUtils.log("Download of preset " + presetId + " removed from queue", false);
        logCurrentQueue();
    }

}
