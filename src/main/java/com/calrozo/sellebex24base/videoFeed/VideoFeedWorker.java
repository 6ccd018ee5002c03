/*
 * Keeps a list of YouTube playlist entries and a cache of per-video statistics, seeded at
 * construction from saved or bundled playlist JSON and refreshed over HTTP. updatePlaylist starts
 * a background playlist fetch. On the main thread the response is parsed into the cache and saved
 * to shared preferences, and then statistics requests run for entries that are missing or stale.
 * After that, view counts are copied into the list and the current fragment is notified.
 * tryUpdateCacheValue refreshes a single video in the same way, the update flags coordinate
 * overlapping requests, and onDestroy cancels the stored tasks and drops the activity reference.
 */
package com.calrozo.sellebex24base.videoFeed;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.sellebex24soundlibrary.BundleParameterRunnable;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.YoutubeUtils;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;
import com.calrozo.myutillibrary.systemUtils.MyThreadPool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFeedWorker {

    private MainActivity mActivity;
    private ArrayList<VideoFeedInfo> mVideoFeedInfo;
    private VideoFeedCache mVideoFeedCache;
    /**
     * Each task reference is kept so onDestroy can cancel it; starting a new task of the same kind
     * overwrites the field, so only the latest one stays cancellable.
     */
    private AsyncTask<Void, Void, Boolean> mPlaylistTask = null;
    private AsyncTask<Void, Void, Boolean> mPlaylistDataTask = null;
    private AsyncTask<Void, Void, Boolean> mSingleVideoDataTask = null;

    /**
     * Set in updatePlaylist and cleared only in onVideoFeedPlaylistUpdateCompleted, so every path
     * that ends an update must reach that method or later updates are refused.
     */
    private boolean mIsUpdateInProgress = false;
    /**
     * Set when a full update is requested while one is running; cleared by the next accepted
     * updatePlaylist call or once a downloaded playlist parses.
     */
    private boolean mAllPreviewsUpdateIsInQueue = false;

    public VideoFeedWorker(MainActivity activity) {
        long startMeasure = SystemClock.elapsedRealtime();

        mActivity = activity;

        new BundleParameterRunnable() {
            @Override
            public void run() {
                mActivity.getCurrentFragment().onVideoFeedWorkerResourceUpdated(mVideoFeedInfo,
                        getBundle().getInt("param_preview_position"));
                mActivity.getCurrentFragment().onVideoFeedBitmapCacheUpdated(getBundle().getString("param_preview_url"));
            }
        };

        mVideoFeedCache = new VideoFeedCache(mActivity);

        // On first run nothing is saved, so the bundled asset is used and written back, and later
        // starts read the saved copy instead; if the asset cannot be read, an empty string is
        // stored and fails to parse below.
        final SharedPreferences sharedPreferences = mActivity.getSharedPreferences("drum_pads_24_shared_preferences", 0);
        String playlistText = sharedPreferences.getString("video_feed_playlist", "");

        if(playlistText.equals("")) {
            String playlistTextFromAssets = FileSystemUtils.readFileFromAssets(mActivity, "default_youtube_playlist.txt");

            if(playlistTextFromAssets == null) {
                MiscUtils.log("Error while reading default playlist", true);
                playlistText = "";
            } else {
                playlistText = playlistTextFromAssets;
            }

            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("video_feed_playlist", playlistText);
            editor.apply();
            MiscUtils.log("[VideoFeedWorker] write SP: " + (SystemClock.elapsedRealtime() - startMeasure), false);
        }

        // On a parse failure mVideoFeedInfo keeps its previous value, which is null here, until a
        // downloaded playlist parses.
        parsePlaylist(playlistText);
        MiscUtils.log("[VideoFeedWorker] parsePlaylist: " + (SystemClock.elapsedRealtime() - startMeasure), false);

        MiscUtils.log("[VideoFeedWorker] VideoPreviewDownloadQueue: " + (SystemClock.elapsedRealtime() - startMeasure), false);
    }

    public void onDestroy() {

        // cancel(true) lets a running background step be interrupted; nulling each field makes a
        // repeated onDestroy skip the cancels.
        if(mPlaylistTask != null) {
            mPlaylistTask.cancel(true);
            mPlaylistTask = null;
        }
        if(mPlaylistDataTask != null) {
            mPlaylistDataTask.cancel(true);
            mPlaylistDataTask = null;
        }
        if(mSingleVideoDataTask != null) {
            mSingleVideoDataTask.cancel(true);
            mSingleVideoDataTask = null;
        }
        mVideoFeedCache.onDestroy();
        mActivity = null;
    }

    public VideoFeedInfo getVideoFeedInfoFromCache(String videoId) {
        return mVideoFeedCache.getVideoFeedInfo(videoId);
    }

    /**
     * An update is needed when the video is not cached or its last update is at least
     * YOUTUBE_UPDATE_INTERVAL_MS old. An empty stored time counts as 0, so the elapsed time equals
     * the current epoch millis and the entry is always refreshed.
     */
    public void tryUpdateCacheValue(final String videoId) {
        long startMeasure = SystemClock.elapsedRealtime();
        MiscUtils.log("[VideoFeedWorker] tryUpdateCacheValue started", false);

        VideoFeedInfo infoFromCache = getVideoFeedInfoFromCache(videoId);
        boolean isUpdateRequired = false;

        if(infoFromCache != null) {
            long lastUpdateTime = stringToLongLastUpdateTime(infoFromCache);

            if (System.currentTimeMillis() - lastUpdateTime >= YoutubeUtils.YOUTUBE_UPDATE_INTERVAL_MS) {
                isUpdateRequired = true;
            }
        } else {
            MiscUtils.log("[VideoFeedWorker] no info with id: " + videoId + " in cache, retrieving...", false);
            isUpdateRequired = true;
        }

        if(!isUpdateRequired) {
            MiscUtils.log("[VideoFeedWorker] tryUpdateCacheValue returned - 24 hours didn't passed" +
                    (SystemClock.elapsedRealtime() - startMeasure), false);
            return;
        }

        // Only the HTTP call runs in the background; JSON parsing, the cache write and the
        // fragment callback run in onPostExecute on the main thread.
        mSingleVideoDataTask =  new AsyncTask<Void, Void, Boolean>() {
            String response = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                // Priority 1 is Thread.MIN_PRIORITY, keeping the network work behind UI threads.
                Thread.currentThread().setPriority(1);

                response = sendYoutubeVideoStatisticsRequest(videoId);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                long startMeasure = SystemClock.elapsedRealtime();
                MiscUtils.log("[VideoFeedWorker] tryUpdateCacheValue onPostExecute started in MAIN THREAD", false);

                // A null response means a non-200 status or an exception in sendGet; the cache is
                // left unchanged and the fragment is not notified.
                if(response != null) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        mVideoFeedCache.putValuesIntoCache(jsonResponse, true, true);
                    } catch (JSONException e) {
                        MiscUtils.log("Exception: " + e.getMessage(), true);
                        e.printStackTrace();
                    }

                    // mActivity is null once onDestroy has run, which can happen if the task
                    // finishes before the cancel takes effect.
                    if(mActivity != null) {
                        MiscUtils.log("[VideoFeedWorker] called onVideoFeedDataCacheUpdated for current fragment with id: " + videoId, false);
                        mActivity.getCurrentFragment().onVideoFeedDataCacheUpdated(getVideoFeedInfoFromCache(videoId));
                    } else {
                        MiscUtils.log("[VideoFeedWorker] mActivity is null", true);
                    }
                } else {
                    MiscUtils.log("[VideoFeedWorker] response is null", true);
                }

                MiscUtils.log("[VideoFeedWorker] tryUpdateCacheValue onPostExecute in MAIN THREAD took " +
                        (SystemClock.elapsedRealtime() - startMeasure), false);
            }
        };
        MyThreadPool.executeAsyncTaskParallel(mSingleVideoDataTask, 2);

        MiscUtils.log("[VideoFeedWorker] tryUpdateCacheValue started in new thread in "
                + (SystemClock.elapsedRealtime() - startMeasure), false);
    }

    /**
     * A call that gets past the first check always clears the queued flag, even when it is then
     * dropped because a featured-only request arrived during a running update.
     */
    public void updatePlaylist(boolean loadOnlyFeatured) {

        // a full update requested while another update runs is only marked as queued
        if (mIsUpdateInProgress && !loadOnlyFeatured) {
            mAllPreviewsUpdateIsInQueue = true;
            return;
        }
        mAllPreviewsUpdateIsInQueue = false;

        if(mIsUpdateInProgress && loadOnlyFeatured) return;

        mIsUpdateInProgress = true;

        loadPlaylist(loadOnlyFeatured);
    }

    public ArrayList<VideoFeedInfo> getVideoFeedInfo() {
        return mVideoFeedInfo;
    }

    public boolean isUpdateInProgress() {
        return mIsUpdateInProgress;
    }

    /**
     * Blocking call that must run off the main thread. It returns the body with every line ending
     * in a newline, so a two-line body "a" and "b" comes back as "a\nb\n". It returns null for any
     * non-200 status or any exception.
     */
    public String sendGet(String request) {
        HttpURLConnection urlConnection = null;
        String response = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(request);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);

            int responseCode = urlConnection.getResponseCode();

            // Redirects and 204 responses also return null here; the finally block still runs, but
            // the reader is still null.
            if (responseCode != 200) {
                return null;
            } else {
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }

                response = stringBuilder.toString();
            }

        } catch (Exception e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
        } finally {
            // Only the reader is closed; exceptions while closing are logged and the already built
            // response is still returned.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    e.printStackTrace();
                }
            }
        }

        return response;
    }

    // parse playlist and update cache
    // return true ok
    // return false on error
    private boolean parsePlaylist(String playlistJson) {
        // A null list from putValuesIntoCache keeps the current mVideoFeedInfo, but the method
        // still reports success.
        boolean result = true;

        try {
            JSONObject jsonObject = new JSONObject(playlistJson);
            ArrayList<VideoFeedInfo> videoFeedInfo = mVideoFeedCache.putValuesIntoCache(jsonObject, false, true);

            if(videoFeedInfo != null) {
                mVideoFeedInfo = videoFeedInfo;
            }

        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            MiscUtils.log("Error while parsing youtube playlist", true);
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Converts the stored epoch-millisecond string; a non-numeric value throws
     * NumberFormatException to the caller.
     */
    private long stringToLongLastUpdateTime(VideoFeedInfo info) {
        String lastUpdateTime = info.getLastUpdateTime();
        long longLastUpdateTime = 0;
        if(!lastUpdateTime.equals("")) {
            longLastUpdateTime = Long.parseLong(lastUpdateTime);
        } else {
            // date not found
            // let it be 01.01.1970
        }

        return longLastUpdateTime;
    }

    /**
     * Requests statistics only for playlist entries that are missing from the cache or strictly
     * older than the update interval, so fresh entries cost no network call. Failed requests are
     * skipped, and those entries keep their cached data.
     */
    private void loadVideoDataForPlaylist() {
        MiscUtils.log("[VideoFeedWorker] loadVideoDataForPlaylist started", false);
        mPlaylistDataTask =  new AsyncTask<Void, Void, Boolean>() {
            ArrayList<String> responseList;

            @Override
            protected Boolean doInBackground(Void... params) {
                Thread.currentThread().setPriority(1);

                responseList = new ArrayList<>();
                // Runs on a background thread and reads mVideoFeedInfo and the cache while the
                // main thread may also use them.
                for(int i = 0; i < mVideoFeedInfo.size(); i++) {
                    String videoId = mVideoFeedInfo.get(i).getVideoId();

                    VideoFeedInfo videoFeedInfo = mVideoFeedCache.getVideoFeedInfo(videoId);

                    String response = null;

                    if(videoFeedInfo == null) {
                        response = sendYoutubeVideoStatisticsRequest(videoId);
                    } else if (System.currentTimeMillis() - stringToLongLastUpdateTime(videoFeedInfo) >
                            YoutubeUtils.YOUTUBE_UPDATE_INTERVAL_MS) {
                        response = sendYoutubeVideoStatisticsRequest(videoId);
                    }

                    if(response != null) {
                        responseList.add(response);
                    }
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                long startMeasure = SystemClock.elapsedRealtime();
                MiscUtils.log("[VideoFeedWorker] loadVideoDataForPlaylist onPostExecute started on MAIN THREAD", false);

                // Each response is parsed separately, so one malformed response does not stop the
                // rest; the cache is saved once after the loop.
                for(int i = 0; i < responseList.size(); i++) {
                    String response = responseList.get(i);

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        mVideoFeedCache.putValuesIntoCache(jsonResponse, true, false);
                    } catch (JSONException e) {
                        MiscUtils.log("Exception: " + e.getMessage(), true);
                        e.printStackTrace();
                    }
                }

                mVideoFeedCache.saveCacheToSharedPreferences();
                // Must run after the cache is filled so the list objects the fragment holds get
                // the new view counts before the completion callback.
                updateViewsValuesInPlaylist();

                onVideoFeedPlaylistUpdateCompleted();

                MiscUtils.log("[VideoFeedWorker] loadVideoDataForPlaylist completed in MAIN THREAD in " +
                        (SystemClock.elapsedRealtime() - startMeasure), false);
            }
        };

        MyThreadPool.executeAsyncTaskParallel(mPlaylistDataTask, 2);
    }

    /**
     * Matches list entries to cache entries by video id; entries without a cached counterpart keep
     * their current view count.
     */
    private void updateViewsValuesInPlaylist() {
        for(int i = 0; i < mVideoFeedInfo.size(); i++) {
            VideoFeedInfo videoFeedInfo = mVideoFeedInfo.get(i);

            VideoFeedInfo cachedVideoFeedInfo = mVideoFeedCache.getVideoFeedInfo(videoFeedInfo.getVideoId());

            if(cachedVideoFeedInfo != null) {
                videoFeedInfo.setViews(cachedVideoFeedInfo.getViews());
            }
        }
    }

    private String sendYoutubeVideoStatisticsRequest(String videoId) {
        return sendGet(YoutubeUtils.getYoutubeVideoStatisticsRequestString(videoId, Settings.LDP_YOUTUBE_API_KEY));
    }


    /**
     * The statistics phase runs only after the playlist parses; a download or parse failure ends
     * the update at once.
     */
    private void loadPlaylist(final boolean loadOnlyFeatured) {
        mPlaylistTask =  new AsyncTask<Void, Void, Boolean>() {
            String response = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                Thread.currentThread().setPriority(1);

                String request = YoutubeUtils.getYoutubePlaylistRequestString(Settings.LDP_YOUTUBE_PLAYLIST_ID, Settings.LDP_YOUTUBE_API_KEY);
                response = sendGet(request);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                long startMeasure = SystemClock.elapsedRealtime();
                MiscUtils.log("[VideoFeedWorker] loadPlaylist onPostExecute started in MAIN THREAD", false);

                if(response != null) {
                    // The raw response is saved only after it parses, so a bad download never
                    // replaces the stored playlist used at the next start.
                    final SharedPreferences sharedPreferences = mActivity.
                            getSharedPreferences("drum_pads_24_shared_preferences", 0);

                    if(!parsePlaylist(response)) {
                        MiscUtils.log("Error parsing downloaded youtube playlist", true);
                        onVideoFeedPlaylistUpdateCompleted();
                        return;
                    } else {
                        final SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("video_feed_playlist", response);
                        // The update time is stored as a locale-formatted short date and time
                        // string, not as millis.
                        editor.putString("video_feed_last_update",
                                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date()));
                        editor.apply();

                        // A successful playlist load covers any queued full request, so that
                        // request is dropped.
                        mAllPreviewsUpdateIsInQueue = false;
                        loadVideoDataForPlaylist();
                    }
                } else {
                    MiscUtils.log("Error downloading youtube playlist", true);
                    onVideoFeedPlaylistUpdateCompleted();
                }

                MiscUtils.log("[VideoFeedWorker] loadPlaylist onPostExecute in MAIN THREAD took" +
                        (SystemClock.elapsedRealtime() - startMeasure), false);
            }
        };

        MyThreadPool.executeAsyncTaskParallel(mPlaylistTask, 1);
    }

    /**
     * The flag is cleared before notifying, so the fragment may start a new update from inside
     * this callback.
     */
    private void onVideoFeedPlaylistUpdateCompleted() {
        mIsUpdateInProgress = false;
        mActivity.getCurrentFragment().onVideoFeedPlaylistUpdated(mVideoFeedInfo);
    }
}
