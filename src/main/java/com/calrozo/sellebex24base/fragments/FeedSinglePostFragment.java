/*
 * Shows one feed post on a menu screen. setCustomPresetData stores the preset and post ids, and
 * initPost shows a preliminary FeedPost built from them, then asks the stats server worker for the
 * full post, which is shown when it arrives. A FeedPostController uses the duration caches held by
 * MainApplication and refreshes the view when an item is invalidated. A MediaPlayerAdapterHelper
 * reports audio preview state through callbacks that cast the holder back to FeedPostView, and a
 * runnable that reposts itself updates the playing holder every 200 ms. The loaded post is saved
 * as JSON with Gson and restored later, and recycle cancels pending duration requests and releases
 * the controller and the player helper.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.feed.FeedAdapter;
import com.calrozo.sellebex24base.feed.FeedDataSetParser;
import com.calrozo.sellebex24base.feed.FeedPost;
import com.calrozo.sellebex24base.feed.FeedPostController;
import com.calrozo.sellebex24base.feed.FeedPostView;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.views.adapters.MediaPlayerAdapterHelper;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.MyThreadPool;
import com.calrozo.myutillibrary.valuesChache.ValuesCache;
import com.calrozo.serverlogic.SelleBex24.FeedServerLogic.FeedStatsServerWorker;
import com.calrozo.serverlogic.ServerErrorData;
import com.calrozo.serverlogic.ServerWorker;

import org.json.JSONObject;

public class FeedSinglePostFragment extends AbstractMenuFragment {
    /**
     * Bundle key for the loaded post's JSON; on restore, a missing or empty value means no post
     * was loaded.
     */
    private static final String SAVE_STATE_LOADED_FEED_POST = "FeedSinglePostFragment_SAVE_STATE_LOADED_FEED_POST";

    private Toolbar mToolbar;
    private View mLoadingView;
    private FeedPostView mFeedPostView;
    private TextView mPostCreationDate;
    private TextView mPostUserName;

    private FeedStatsServerWorker mFeedWorker;
    /**
     * Both caches come from MainApplication, and recycle casts every runnable in their request
     * maps to FeedAdapter.FeedAdapterRunnable, so only that type may be queued there.
     */
    private ValuesCache<String, String, Runnable> mYoutubeVideoDurations;
    private ValuesCache<String, String, Runnable> mAudioPreviewDurations;
    private FeedPostController mFeedPostController;

    private MediaPlayerAdapterHelper<String> mMediaPlayerAdapterHelper;

    /**
     * These stay empty strings until setCustomPresetData runs; the download listener and
     * onSaveInstanceState read whatever values were set last.
     */
    private String mCustomPresetId = "";
    private String mCustomPresetName = "";
    private String mCustomPresetAuthor = "";
    private String mFeedPostId = "";

    /**
     * Set only by initWithLoadedFeedPost, from a server result or a restored state, so the
     * preliminary post from initPost never lands here.
     */
    private FeedPost mLoadedFeedPost = null;

    /**
     * Reads the preset fields when the click happens, not when the listener is created, so it
     * always passes the latest preset data along with auto-download turned on.
     */
    private View.OnClickListener mDownloadButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("custom_preset_id", mCustomPresetId);
            bundle.putString("custom_preset_name", mCustomPresetName);
            bundle.putString("author_name", mCustomPresetAuthor);
            bundle.putBoolean("enable_auto_download", true);

            getMainActivity().replaceFragment(
                    18,
                    true,
                    bundle);

        }
    };

    /**
     * Each run reposts itself on the controller's handler, so the playing-audio holder is
     * refreshed every 200 ms for as long as that handler keeps running it.
     */
    private Runnable mUpdatePlayingAudioHolderRunnable = new Runnable() {
        @Override
        public void run() {
            mMediaPlayerAdapterHelper.updatePlayingAudioOnHolder(false);
            mFeedPostController.getHandler().postDelayed(mUpdatePlayingAudioHolderRunnable, 200);
        }
    };

    /**
     * Every callback casts the holder object to FeedPostView, so the helper must only be given
     * FeedPostView holders or the cast throws.
     */
    private MediaPlayerAdapterHelper.MediaPlayerEvents mMediaPlayerEvents
            = new MediaPlayerAdapterHelper.MediaPlayerEvents() {
        @Override
        public void onPlayingHolderBind(Object holderObj, boolean isPausedOrStopped) {
            FeedPostView feedPostView = (FeedPostView)holderObj;
            feedPostView.onPlayingHolderBind(isPausedOrStopped);
        }

        @Override
        public void onUpdateHolderWhilePlaying(Object holderObj) {
            FeedPostView feedPostView = (FeedPostView)holderObj;
            feedPostView.onUpdateHolderWhilePlaying(mMediaPlayerAdapterHelper);
        }

        @Override
        public void onStartedToPlay(Object holderObj) {
            FeedPostView feedPostView = (FeedPostView)holderObj;
            feedPostView.onStartedToPlay();
        }

        @Override
        public void onStoppedPlaying(Object holderObj) {
            FeedPostView feedPostView = (FeedPostView)holderObj;
            feedPostView.onStoppedPlaying();
        }

        @Override
        public void onStartedToPrepare(Object holderObj) {
            FeedPostView feedPostView = (FeedPostView)holderObj;
            feedPostView.onStartedToPrepare();
        }

        @Override
        public void onNotPrepared(Object holderObj) {
            FeedPostView feedPostView = (FeedPostView)holderObj;
            feedPostView.onNotPrepared();
        }
    };

    /**
     * Inflates the layout but does not look up mFeedPostView; initPost does that, so
     * setCustomPresetData, called directly or through onRestoreInstanceState, must run before
     * anything uses the post view.
     */
    public FeedSinglePostFragment(Context context) {
        super(context);

        View view = inflate(context, R.layout.fragment_feed_single_post, this);

        mToolbar = view.findViewById(R.id.feed_single_post_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });

        mLoadingView = view.findViewById(R.id.single_post_data_loading_view);
        mFeedWorker = new FeedStatsServerWorker(getContext());
        mAudioPreviewDurations = ((MainApplication)getMainActivity().getApplication()).getAudioDurationsCache();
        mYoutubeVideoDurations = ((MainApplication)getMainActivity().getApplication()).getYoutubeDurationsCache();
        // The controller gets the main activity's feed worker, not mFeedWorker. Its invalidation
        // callback rebinds the single post view whatever id it receives.
        mFeedPostController = new FeedPostController(
                getMainActivity(),
                getMainActivity().getFeedWorker(1),
                mYoutubeVideoDurations,
                mAudioPreviewDurations,
                new FeedPostController.OnFeedPostItemInvalidatedListener() {
                    @Override
                    public void onInvalidated(String feedPostId) {
                        mFeedPostView.updateDataViews(mMediaPlayerAdapterHelper);
                    }
                }
        );
        mMediaPlayerAdapterHelper = new MediaPlayerAdapterHelper<>(mMediaPlayerEvents);
        // Starts the 200 ms update loop only after the helper exists, because the runnable calls
        // the helper on its first run.
        mFeedPostController.getHandler().postDelayed(mUpdatePlayingAudioHolderRunnable, 200);
    }

    /**
     * Used by both the server success path and state restore. It needs mFeedPostView, which
     * initPost has already looked up.
     */
    private void initWithLoadedFeedPost(FeedPost feedPost) {
        mLoadedFeedPost = feedPost;
        mFeedPostView.setPost(mLoadedFeedPost, mFeedPostController);
        mFeedPostView.updateDataViews(mMediaPlayerAdapterHelper);
        mFeedPostView.setDownloadPresetButtonClickListener(mDownloadButtonClickListener);
    }

    /**
     * Always consumes the back press and leaves through closeMenu; eventId is ignored.
     */
    public boolean onBackPressed(int eventId) {
        closeMenu();
        return true;
    }

    /**
     * Shared by the toolbar's navigation arrow and the back press.
     */
    private void closeMenu() {
        getMainActivity().replaceFragment(
                19,
                false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        MiscUtils.log("[FeedSinglePostFragment] onSaveInstanceState called", false);

        // Only a post fetched from the server or restored is serialized; the preliminary post
        // built locally is not saved.
        if (mLoadedFeedPost != null) {
            //save last loaded feed post
            Gson gson = new Gson();
            outState.putString(SAVE_STATE_LOADED_FEED_POST, gson.toJson(mLoadedFeedPost));
        }

        // The ids are saved even when empty, so that a restore can rebuild the preliminary post
        // and request the full one again.
        outState.putString("custom_preset_id", mCustomPresetId);
        outState.putString("custom_preset_name", mCustomPresetName);
        outState.putString("author_name", mCustomPresetAuthor);
        outState.putString("feed_post_id", mFeedPostId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        MiscUtils.log("[FeedSinglePostFragment] onRestoreInstanceState called", false);

        // This runs initPost again, which sends a fresh server request; if a saved post exists it
        // is shown immediately below and then replaced when the request succeeds.
        setCustomPresetData(
                savedInstanceState.getString("custom_preset_id"),
                savedInstanceState.getString("custom_preset_name"),
                savedInstanceState.getString("author_name"),
                savedInstanceState.getString("feed_post_id"));

        // Defaulting to an empty string makes a missing key count as no saved post and avoids
        // calling equals on null.
        if (!savedInstanceState.getString(SAVE_STATE_LOADED_FEED_POST, "").equals("")) {
            //restore last loaded feed post from json
            Gson gson = new Gson();
            FeedPost feedPost = gson.fromJson(savedInstanceState.getString(SAVE_STATE_LOADED_FEED_POST), FeedPost.class);

            initWithLoadedFeedPost(feedPost);
        }
    }

    /**
     * Stores the ids, hides the loading view when a preset id is known, then builds the
     * preliminary post and starts the server request through initPost.
     */
    public void setCustomPresetData(String customPresetId, String customPresetName, String customPresetAuthor, String feedPostId) {
        MiscUtils.log("[DownloadCustomPresetFragment] Custom preset data is set: " +
                "customPresetId: " + customPresetId + ", " +
                "customPresetName: " + customPresetName + ", " +
                "customPresetAuthor: " + customPresetAuthor + ", " +
                "feedPostId: " + feedPostId, false);


        mCustomPresetId = customPresetId;
        mCustomPresetName = customPresetName;
        mCustomPresetAuthor = customPresetAuthor;
        mFeedPostId = feedPostId;

        // A null or empty preset id keeps the loading view visible until the server succeeds; for
        // example, "" keeps it shown, while any non-empty id hides it at once.
        if (mCustomPresetId != null && mCustomPresetId.length() > 0) {
            mLoadingView.setVisibility(GONE);
        }
        initPost();
    }

    private void initPost() {
        // Built only from locally known ids, so the view can render before the server replies.
        FeedPost feedPost = new FeedPost();
        feedPost.initForSinglePostView(
                mFeedPostId,
                mCustomPresetAuthor,
                mCustomPresetName,
                mCustomPresetId);

        mFeedPostView = (FeedPostView)findViewById(R.id.feed_single_post_content);
        mFeedPostView.setPost(feedPost, mFeedPostController);
        mFeedPostView.updateDataViews(mMediaPlayerAdapterHelper);
        mFeedPostView.setDownloadPresetButtonClickListener(mDownloadButtonClickListener);

        // Requests the post by mFeedPostId for the logged-in user; the listener gets either the
        // JSON result or a failure message.
        mFeedWorker.runTask(
                4,
                new ServerWorker.OnTaskCompletedListener() {

                    @Override
                    public void onTaskSuccess(JSONObject result) {
                        FeedDataSetParser parser = new FeedDataSetParser();
                        FeedPost feedPost = parser.getSingleFeedPostFromJSON(result);

                        // On a parser error, a toast is shown and the method returns before the
                        // loading view is hidden, so the preliminary post stays on screen.
                        if (parser.getError() != null) {
                            ToastFactory.makeText(getContext(), parser.getError(), Toast.LENGTH_LONG).show();
                            return;
                        }

                        mLoadingView.setVisibility(GONE);
                        initWithLoadedFeedPost(feedPost);
                    }

                    @Override
                    public void onTaskFailed(String message, ServerErrorData errorData) {
                        // A failure only shows the message; the loading view and the preliminary
                        // post stay as they were.
                        ToastFactory.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                },
                mFeedPostId,
                getMainActivity().getCurrentlyLoggedInUserId());
    }

    /**
     * Event 21 refreshes the post's data views and returns null; every other id goes to the
     * superclass, and its result is passed back.
     */
    public Object onEventTriggered(int eventId, Object... vars) {
        Object result = null;

        switch (eventId) {
            case 21: {

                mFeedPostView.updateDataViews(mMediaPlayerAdapterHelper);

                break;
            }
            default:
                result = super.onEventTriggered(eventId, vars);
                break;
        }

        return result;
    }

    /**
     * Both destruction and replacement call recycle, so it can run more than once for one
     * fragment.
     */
    @Override
    public void onDestroy() {
        recycle();
    }

    @Override
    public void onGoingToBeReplaced(boolean isAnimated) {
        recycle();
    }

    public void recycle() {
        mFeedWorker.recycle();

        // Runs under the controller's mutex, so it is serialized with any other code that
        // synchronizes on that object.
        synchronized (mFeedPostController.getMutex()) {
            // Each pending request is both marked cancelled and removed from the pool before the
            // map is cleared; since the maps belong to caches held by MainApplication, clearing
            // them clears them for every holder of those caches.
            for (Runnable runnable : mYoutubeVideoDurations.getRequests().values()) {
                FeedAdapter.FeedAdapterRunnable runnableObj = (FeedAdapter.FeedAdapterRunnable) runnable;
                runnableObj.isCancelled = true;
                MyThreadPool.removeTask(runnableObj, 2);
            }
            mYoutubeVideoDurations.getRequests().clear();

            for (Runnable runnable : mAudioPreviewDurations.getRequests().values()) {
                FeedAdapter.FeedAdapterRunnable runnableObj = (FeedAdapter.FeedAdapterRunnable) runnable;
                runnableObj.isCancelled = true;
                MyThreadPool.removeTask(runnableObj, 2);
            }
            mAudioPreviewDurations.getRequests().clear();
            // The controller and the player helper are released only after their pending requests
            // are cancelled.
            mFeedPostController.recycle();
            mMediaPlayerAdapterHelper.onDestroy();
        }

    }
}
