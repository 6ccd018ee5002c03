/*
 * Downloads preview bitmaps one at a time, in the order they are added. addDownload skips a URL
 * that is already queued and starts the downloader when it is idle. Each completion does three
 * things: it moves a successful temporary bitmap into place, removes the head item, and hands the
 * URL and position to the fragment-update runnable in a Bundle. It then starts the next item.
 */
package com.calrozo.sellebex24base.videoFeed;

import android.os.Bundle;

import com.calrozo.FileSystemHelper;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24soundlibrary.BundleParameterRunnable;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.systemUtils.SimpleFileDownloader;
import com.calrozo.sellebex24configs.StorageBitmapCache;

import java.util.ArrayList;

public class VideoPreviewDownloadQueue {

    /**
     * The head item is the one being downloaded; it stays in the list until its download finishes,
     * so the duplicate check also covers it.
     */
    private ArrayList<DownloadParams> mDownloadQueue;
    private MainActivity mActivity;
    /**
     * Non-null while a download is running; addDownload starts the queue only when it is null.
     */
    private SimpleFileDownloader mCurrentDownload = null;
    private BundleParameterRunnable mUpdateFragmentRunnable;

    public static class DownloadParams {
        public String url;
        public int position;
    }

    public VideoPreviewDownloadQueue(MainActivity activity, BundleParameterRunnable updateFragmentRunnable) {
        mActivity = activity;
        mDownloadQueue = new ArrayList<>();
        mUpdateFragmentRunnable = updateFragmentRunnable;
    }

    public void onDestroy() {
        recycleDownloader();
        mActivity = null;
        mUpdateFragmentRunnable = null;
    }

    public void addDownload(String url, int position) {
        if(isUrlInQueue(url)) return;

        DownloadParams downloadItem = new DownloadParams();
        downloadItem.url = url;
        downloadItem.position = position;
        mDownloadQueue.add(downloadItem);

        if(mCurrentDownload == null) startNextDownload();
    }

    private boolean isUrlInQueue(String url) {
        boolean found = false;
        if(mDownloadQueue.size() > 0) {
            for(int i = 0; i < mDownloadQueue.size(); i++) {
                String queuedUrl = mDownloadQueue.get(i).url;
                // A null URL matches only a null queued URL.
                if(queuedUrl != null ? queuedUrl.equals(url) : url == null) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    private void startNextDownload() {
        recycleDownloader();

        if(mDownloadQueue.size() == 0) return;

        final DownloadParams downloadParams = mDownloadQueue.get(0);
        final String previewUrl = downloadParams.url;

        mCurrentDownload = new SimpleFileDownloader();

        mCurrentDownload.downloadBitmapDirectlyToCache(
                new Runnable() {
                    @Override
                    public void run() {
                        // When the activity is gone the callback returns early; the head stays
                        // queued and no further download is started.
                        if(mActivity == null || mActivity.isFinishing()) return;

                        // The bitmap is first written under the URL plus "temp" and renamed only
                        // if that file exists and no error was reported; on failure the fragment
                        // is still notified.
                        if (StorageBitmapCache.isBitmapInCache(previewUrl + "temp") && !mCurrentDownload.isError()) {
                            StorageBitmapCache.renameTempBitmapInCache(previewUrl);
                        } else {
                            MiscUtils.log("Download of bitmap " + previewUrl + " has failed.", true);
                        }

                        mDownloadQueue.remove(0);

                        recycleDownloader();

                        Bundle bundle = new Bundle();
                        bundle.putString("param_preview_url", previewUrl);
                        bundle.putInt("param_preview_position", downloadParams.position);
                        mUpdateFragmentRunnable.setBundle(bundle);
                        mUpdateFragmentRunnable.run();

                        // Recursion through completion callbacks keeps exactly one download active
                        // until the queue empties.
                        startNextDownload();
                    }
                }, previewUrl);
    }

    private void recycleDownloader() {
        if (mCurrentDownload != null) {
            mCurrentDownload.recycle();
            mCurrentDownload = null;
        }
    }
}
