/*
 * Rotates downloaded banner images in a main-menu flipper, using two background looper threads.
 * The constructor starts the UI-update thread. Only when storage permission is granted does it
 * start a download thread, which fetches a JSON config, orders it by orderBy, caches each large
 * image and marks readiness per slot. registerMainMenuImageFlipper schedules mUpdateUiRunnable,
 * which under mMutex picks the next ready image, loads its bitmap and posts it to the main thread,
 * then reschedules itself every 9 seconds while a flipper is registered. Swipes drop the pending
 * update and run one at once; onDestroy cancels work and quits both loopers.
 */
package com.calrozo.sellebex24base.views.widgets.MainMenuImageFlipper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24configs.StorageBitmapCache;
import com.calrozo.myutillibrary.systemUtils.SimpleFileDownloader;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuImageFlipperWorker {

    /**
     * Index into mImageConfig of the image shown; -1 means none yet, so a forward search starts
     * from slot 0.
     */
    int mCurrentImageIndex = -1;

    /**
     * One entry of the downloaded JSON config; each field is read from the key of the same name.
     */
    private static class ImageConfig {
        public int id;
        public String name;
        public String imageLarge;
        public String imageSmall;
        public String link;
        public int orderBy;
    }

    private MainActivity mActivity;
    LooperThread mUiUpdateThread;
    LooperThread mImageDownloadThread;
    private ImageConfig[] mImageConfig = null;
    /**
     * Parallel to mImageConfig: slot i becomes true once image i is in the bitmap cache.
     */
    private boolean[] mImageReady = null;
    /**
     * Guards replacement of mImageConfig and mImageReady and reads of config entries.
     */
    private final Object mImageConfigMutex = new Object();
    /**
     * Serialises UI updates, readiness writes, registration and teardown.
     */
    private final Object mMutex = new Object();
    private MainMenuImageFlipper mFlipper = null;
    /**
     * Set by a left-to-right swipe so the next update steps backwards; cleared by the next update
     * that finds a config.
     */
    private volatile boolean mIsSweptLeftToRight = false;

    public MainMenuImageFlipperWorker(final MainActivity activity) {

        mActivity = activity;
        mUiUpdateThread = new LooperThread();
        mUiUpdateThread.start();

        // Without the permission no download thread exists, so mImageConfig stays null and updates
        // never show an image.
        if (mActivity.isExternalStoragePermissionAlreadyGranted()) {
            mImageDownloadThread = new LooperThread();
            mImageDownloadThread.start();
            // The config must be loaded before the images, since downloadImages walks
            // mImageConfig; both run in this order on one thread.
            mImageDownloadThread.postRunnable(new Runnable() {
                @Override
                public void run() {
                    downloadImageConfig();
                    downloadImages();
                }
            });
        }
    }

    private void downloadImageConfig() {
        String config = SimpleFileDownloader.downloadTextFileRequest(Settings.LDP_IMAGE_FLIPPER_CONFIG_FILE_URL);
        // A failed download leaves the config null.
        if (config == null) {
            MiscUtils.log("Error while loading image flipper config", true);
        } else {
            try {
                JSONArray arrayConfig = new JSONArray(config);
                // Both arrays are replaced together under the lock, so readers see matching
                // lengths.
                synchronized (mImageConfigMutex) {
                    mImageConfig = new ImageConfig[arrayConfig.length()];
                    mImageReady = new boolean[arrayConfig.length()];
                    for (int i = 0; i < arrayConfig.length(); i++) {
                        ImageConfig imageConfig = new ImageConfig();
                        JSONObject configObject = arrayConfig.getJSONObject(i);
                        imageConfig.id = configObject.getInt("id");
                        imageConfig.name = configObject.getString("name");
                        imageConfig.imageLarge = configObject.getString("imageLarge");
                        imageConfig.imageSmall = configObject.getString("imageSmall");
                        imageConfig.link = configObject.getString("link");
                        imageConfig.orderBy = configObject.getInt("orderBy");
                        mImageConfig[i] = imageConfig;
                    }
                    sortArrayByOrderBy();
                }
                MiscUtils.log("Downloaded config for " + arrayConfig.length() + " menu top images", false);
            } catch (JSONException e) {
                // Any malformed entry drops the whole config rather than keeping a partial array.
                synchronized (mImageConfigMutex) {
                    mImageConfig = null;
                    mImageReady = null;
                }
                MiscUtils.log("Exception: " + e.getMessage(), true);
                MiscUtils.log("Error while processing image flipper config", true);
                e.printStackTrace();
            }
        }
    }

    /**
     * Caller holds mImageConfigMutex. Each pass picks the smallest orderBy among entries not yet
     * picked, then the result is stored reversed, highest orderBy first. Example: orderBy 3, 1, 2
     * sorts to 1, 2, 3 and is stored as 3, 2, 1.
     */
    public void sortArrayByOrderBy() {
        boolean[] used = new boolean[mImageConfig.length];
        ImageConfig[] sortedImageConfig = new ImageConfig[mImageConfig.length];

        for (int j = 0; j < mImageConfig.length; j++) {
            int minIndex = -1;
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < mImageConfig.length; i++) {
                // The minIndex == -1 test takes the first unused entry even when its orderBy
                // equals Integer.MAX_VALUE, so every pass picks one; ties keep the lower index.
                if (!used[i] && (minIndex == -1 || mImageConfig[i].orderBy < min)) {
                    min = mImageConfig[i].orderBy;
                    minIndex = i;
                }
            }
            used[minIndex] = true;
            sortedImageConfig[j] = mImageConfig[minIndex];
        }
        for (int i = 0; i < mImageConfig.length; i++) {
            mImageConfig[i] = sortedImageConfig[mImageConfig.length - 1 - i];
        }
    }

    private void downloadImages() {

        boolean isCurrentImageReady;

        if (mImageConfig != null) {
            for (int i = 0; i < mImageConfig.length; i++) {
                isCurrentImageReady = false;

                // An image already in the cache counts as ready without a new download; its URL
                // serves as the cache key.
                if (StorageBitmapCache.isBitmapInCache(mImageConfig[i].imageLarge)) {
                    isCurrentImageReady = true;
                } else {
                    if (SimpleFileDownloader.downloadBinaryFileToCacheAsync(mImageConfig[i].imageLarge,
                            mImageConfig[i].imageLarge )){
                        isCurrentImageReady = true;
                    } else {
                        MiscUtils.log("Error while downloading bitmap: " + mImageConfig[i].imageLarge, true);
                    }
                }

                synchronized (mMutex) {
                    mImageReady[i] = isCurrentImageReady;
                }

                // Stops early once onDestroy has cleared the activity.
                if (mActivity == null) {
                    break;
                }
            }
        }
    }

    private void updateUi() {
        // Runs on mUiUpdateThread under mMutex. The next update is scheduled while a flipper is
        // registered, so it keeps checking until the config and images are ready.
        if (mFlipper != null && mImageConfig != null && mImageReady.length != 0) {
            // Picks the next ready slot; if none is ready the index is unchanged, so it stays -1
            // until the first image is ready.
            findNextCurrentImageIndex();
            // The reverse direction applies to a single step only.
            mIsSweptLeftToRight = false;
            if (mCurrentImageIndex != -1) {
                synchronized (mImageConfigMutex) {
                    // The bitmap is decoded here, on the worker thread, at the flipper's size;
                    // only the image swap runs on the main thread.
                    final Bitmap bitmap = StorageBitmapCache.getBitmapFromCache(mImageConfig[mCurrentImageIndex].imageLarge,
                            mFlipper.getManualWidth(), mFlipper.getManualHeight());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked on the main thread, because onDestroy or unregister may
                            // have cleared these since the task was posted.
                            if (mActivity != null && !mActivity.isFinishing() && mFlipper != null) {
                                mFlipper.changeImage(bitmap);
                            }
                        }
                    });
                }
            }
        }
        if (mFlipper != null) {
            // Self-rescheduling rotates the image every 9000 ms and keeps polling while images are
            // still downloading.
            mUiUpdateThread.postRunnableDelayed(mUpdateUiRunnable, 9000);
        }
    }


    /**
     * Holding mMutex makes teardown wait for any update already in progress.
     */
    public void onDestroy() {
        synchronized (mMutex) {
            if (mImageDownloadThread != null) {
                mImageDownloadThread.cancelRunnables();
                // The quit task is posted after the queue is cleared, so it is the only task left
                // to run on that looper.
                quitLooper(mImageDownloadThread);
            }
            mUiUpdateThread.cancelRunnables();
            quitLooper(mUiUpdateThread);
            mImageDownloadThread = null;
            mUiUpdateThread = null;
            mActivity = null;
            mFlipper = null;
        }
    }

    /**
     * Posting the quit makes Looper.myLooper() run on the target thread and return that thread's
     * own looper. If the looper has not started yet, the task is queued and replayed.
     */
    private static void quitLooper(LooperThread thread) {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        });
    }

    /**
     * Searches in a circle for a ready slot: forward from the current index, wrapping to the
     * start, or, after a left-to-right swipe, backward, wrapping to the end. Example: ready flags
     * true, false, true with current 0 give 2 going forward, and also 2 going backward via the
     * wrap.
     */
    private void findNextCurrentImageIndex() {

        int i;

        if (mIsSweptLeftToRight) {
            for (i = mCurrentImageIndex - 1; i >= 0; i--) {
                if (mImageReady[i]) {
                    mCurrentImageIndex = i;
                    return;
                }
            }
            for (i = mImageReady.length - 1; i > mCurrentImageIndex; i--) {
                if (mImageReady[i]) {
                    mCurrentImageIndex = i;
                    return;
                }
            }
        } else {
            for (i = mCurrentImageIndex + 1; i < mImageReady.length; i++) {
                if (mImageReady[i]) {
                    mCurrentImageIndex = i;
                    return;
                }
            }
            for (i = 0; i < mCurrentImageIndex; i++) {
                if (mImageReady[i]) {
                    mCurrentImageIndex = i;
                    return;
                }
            }
        }
    }

    public void registerMainMenuImageFlipper(MainMenuImageFlipper flipper) {
        synchronized (mMutex) {
            mFlipper = flipper;
            // Resetting to -1 makes the first update after registration show the first ready
            // image.
            mCurrentImageIndex = -1;
            mUiUpdateThread.postRunnable(mUpdateUiRunnable);
        }
    }

    public void unRegisterMainMenuImageFlipper() {
        synchronized (mMutex) {
            mFlipper = null;
            if (mUiUpdateThread != null) {
                // Cancels the pending update, so no further image is loaded for the old flipper.
                mUiUpdateThread.cancelRunnables();
            }
        }
    }

    private Runnable mUpdateUiRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mMutex) {
                updateUi();
            }
        }
    };

    /**
     * When rightToLeft is false, the next update steps backwards. The pending timed update is
     * dropped and one runs at once, which restarts the 9-second interval.
     */
    public void onSwipe(boolean rightToLeft) {
        mUiUpdateThread.cancelRunnables();
        if (!rightToLeft) {
            mIsSweptLeftToRight = true;
        }
        mUiUpdateThread.cancelRunnables();
        mUiUpdateThread.postRunnable(mUpdateUiRunnable);
    }

    /**
     * Requires that an image has been shown, so that mImageConfig is set and mCurrentImageIndex is
     * not -1.
     */
    public String getCurrentItemLink() {
        synchronized (mImageConfigMutex) {
            return mImageConfig[mCurrentImageIndex].link;
        }
    }

    public String getCurrentItemName() {
        synchronized (mImageConfigMutex) {
            return mImageConfig[mCurrentImageIndex].name;
        }
    }

    /**
     * A looper thread that queues posted tasks with their delays until its Handler exists, then
     * replays them, so callers can post right after start() before the looper is prepared.
     */
    class LooperThread extends Thread {
        private Handler mHandler = null;
        private final Object mutex = new Object();
        private ArrayList<Runnable> runnables = new ArrayList<>();
        private ArrayList<Integer> delays = new ArrayList<>();

        @Override
        public void run() {
            Looper.prepare();
            mHandler = new Handler();
            // The flush runs under the same lock that posting uses, so a task posted while the
            // Handler is being set up is either queued here or posted directly.
            synchronized (mutex) {
                for (int i = 0; i < runnables.size(); i++) {
                    mHandler.postDelayed(runnables.get(i), delays.get(i));
                }
                runnables.clear();
                delays.clear();
            }
            Looper.loop();
        }

        public void postRunnable(Runnable runnable) {
            synchronized (mutex) {
                if (mHandler == null) {
                    runnables.add(runnable);
                    delays.add(0);
                } else {
                    mHandler.post(runnable);
                }
            }
        }

        /**
         * The delay is in milliseconds; before the Handler exists it is stored and applied when
         * the queue is replayed.
         */
        public void postRunnableDelayed(Runnable runnable, int delay) {
            synchronized (mutex) {
                if (mHandler == null) {
                    runnables.add(runnable);
                    delays.add(delay);
                } else {
                    mHandler.postDelayed(runnable, delay);
                }
            }
        }

        public void cancelRunnables() {
            synchronized (mutex) {
                runnables.clear();
                delays.clear();
                if (mHandler != null) {
                    // Passing null removes every queued callback and message of this Handler.
                    mHandler.removeCallbacksAndMessages(null);
                }
            }
        }
    }
}
