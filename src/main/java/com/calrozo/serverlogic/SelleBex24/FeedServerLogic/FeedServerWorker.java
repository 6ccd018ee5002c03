/*
 * Builds and sends POST requests to the feed script's getPosts action. One request shape serves
 * the general, featured and following feeds; another serves one user's posts. runTask maps a task
 * code to a ServerApiTaskDelegate, cancels whatever request is running, and hands the delegate to
 * a base-class AsyncTask run on MyThreadPool. Each request carries a hash built from limit,
 * since-id and user id plus a token, and FeedApiErrorParser reads the error replies.
 */
package com.calrozo.serverlogic.SelleBex24.FeedServerLogic;

import android.content.Context;
import android.os.AsyncTask;

import com.calrozo.sellebex24constants.Settings;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.systemUtils.MyThreadPool;
import com.calrozo.serverlogic.ServerScriptV1Logic.AbstractServerScriptV1Worker;
import com.calrozo.serverlogic.ServerScriptV1Logic.ServerScriptV1ErrorData;
import com.calrozo.serverlogic.ServerScriptV1Logic.ServerScriptV1Request;
import com.calrozo.serverlogic.ServerWorker;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FeedServerWorker sends requests to the feed script to get feed posts
 * (all posts, featured posts, posts from followed users or posts of a single user).
 * Starting a new task cancels the one currently running.
 */


public class FeedServerWorker extends AbstractServerScriptV1Worker {

    public static final int FEED_DEFAULT_PORTION_COUNT = 12;
    private static final String FEED_PARAM_HASH = "hash";
    private static final String FEED_PARAM_SCRIPT_VERSION = "scriptVersion";
    private static final String FEED_PARAM_LIMIT = "limit";
    private static final String FEED_PARAM_IS_FEATURED = "isFeatured";
    private static final String FEED_PARAM_ONLY_FOLLOWING = "onlyFollowing";
    private static final String FEED_PARAM_SEARCH_TERM = "searchTerm";
    private static final String FEED_PARAM_SHOW_USER_POSTS_ONLY = "userPostsOnly";
    private static final String FEED_PARAM_SINCE_FEED_POST_ID = "sinceFeedPostId";
    private static final String FEED_PARAM_USER_ID = "userId";
    private static final String FEED_PARAM_INTERNAL_USER_ID = "internalUserId";
    /**
     * Appended to the base feed URL, so every request posts to the same getPosts endpoint and
     * filters travel as parameters.
     */
    private static final String FEED_ACTION_GET_POSTS = "getPosts";
    /**
     * Codes 1, 3 and 4 share one request builder and differ only in the featured and following
     * flags; code 2 uses the per-user builder.
     */
    public static final int TASK_CODE_GET_POSTS_FROM_FEED = 1;
    public static final int TASK_CODE_GET_POSTS_FROM_FEED_FOR_USER = 2;
    public static final int TASK_CODE_GET_POSTS_FROM_FEED_FEATURED = 3;
    public static final int TASK_CODE_GET_POSTS_FROM_FEED_FOLLOWING = 4;

    /**
     * Last AsyncTask started by runTask; cancelCurrentTask cancels and clears it before a new one
     * starts.
     */
    private AsyncTask mCurrentTask;


    //** PUBLIC **//


    public FeedServerWorker(Context ctx) {
        super(ctx);

        mCurrentTask = null;
    }

    /**
     * An unknown code reports failure to the listener synchronously and leaves any running task
     * alone. Otherwise the running task and its request are cancelled first, so an older query is
     * stopped before a newer one starts.
     */
    @Override
    public void runTask(int taskCode, final OnTaskCompletedListener listener, final Object... params) {
        final AbstractServerScriptV1Worker.ServerApiTaskDelegate taskDelegate = getTaskByCode(taskCode, params);
        if (taskDelegate == null) {
            //tried to use a taskCode thats not specified in this class
            ServerScriptV1ErrorData errorData = new ServerScriptV1ErrorData();
            errorData.hasError = true;
            errorData.displayErrorMessage = "developer error: unknown task code " + taskCode;
            listener.onTaskFailed(errorData.displayErrorMessage, errorData);
            return;
        }

        cancelCurrentTask();


        AsyncTask<Void, Void, Boolean> queryServerTask = this.getAsyncTask(taskDelegate, listener);
        // A null task means nothing runs; the old task is already cancelled and mCurrentTask stays
        // null.
        if (queryServerTask == null) {
            return;
        } else {
            mCurrentTask = queryServerTask;
            MyThreadPool.executeAsyncTaskParallel(queryServerTask, 2);
        }
    }


    //** PRIVATE **//


    @Override
    protected ServerApiTaskDelegate getTaskByCode(int taskCode, final Object... params) {

        // Returning null for unmatched codes is what makes runTask report the developer error.
        switch (taskCode) {
            case TASK_CODE_GET_POSTS_FROM_FEED:
            case TASK_CODE_GET_POSTS_FROM_FEED_FEATURED:
            case TASK_CODE_GET_POSTS_FROM_FEED_FOLLOWING:
                return new ServerApiTaskDelegate() {
                    @Override
                    public String sendServerRequest(ServerScriptV1Request serverRequest, ServerScriptV1ErrorData serverErrorData) {
                        // Flags follow from the code: code 3 sends isFeatured=1 and
                        // onlyFollowing=0, code 4 the reverse, code 1 both 0.
                        return sendRequestGetPostsFromFeed(serverRequest, serverErrorData, (taskCode == TASK_CODE_GET_POSTS_FROM_FEED_FEATURED),(taskCode == TASK_CODE_GET_POSTS_FROM_FEED_FOLLOWING), params);
                    }

                    // Left empty in both delegates, so response hashes from the feed script are
                    // not verified.
                    @Override
                    public void checkResponseHash(JSONObject response, ServerScriptV1ErrorData errorData) throws JSONException {
                        //don't check hash for now
                    }
                };

            case TASK_CODE_GET_POSTS_FROM_FEED_FOR_USER:
                return new ServerApiTaskDelegate() {
                    @Override
                    public String sendServerRequest(ServerScriptV1Request serverRequest, ServerScriptV1ErrorData serverErrorData) {
                        return sendRequestGetPostsFromFeedForUser(serverRequest, serverErrorData, params);
                    }

                    @Override
                    public void checkResponseHash(JSONObject response, ServerScriptV1ErrorData errorData) throws JSONException {
                        //don't check hash for now
                    }
                };

            default:
                return null;
        }
    }

    /**
     * Feed responses are parsed with FeedApiErrorParser, whose code table matches the feed script.
     */
    @Override
    protected void initErrorParser() {
        mErrorParser = new FeedApiErrorParser();
    }

    /**
     * params: limit, sinceFeedPostId ("0" or "" to omit), searchTerm (blank to omit), optional userId
     * @return server response as raw string, or null if the request hash couldn't be built
     */
    private String sendRequestGetPostsFromFeed(ServerScriptV1Request serverRequest, ServerScriptV1ErrorData serverErrorData, boolean showFeaturedFeedOnly, boolean onlyFollowing, Object... params) {
        String url = Settings.LDP_FEED_GET_POSTS_SERVER_URL + FEED_ACTION_GET_POSTS;
        String requestResultStr = null;
        // params must hold at least three Strings. A non-String throws ClassCastException, and a
        // null sinceFeedPostId or searchTerm throws NullPointerException below.
        String limit = (String)params[0];
        String sinceFeedPostId = (String)params[1];
        String searchTerm = (String)params[2];
        String userId = "";

        HashMap<String,String> requestParams = new HashMap<>();

        requestParams.put(FEED_PARAM_LIMIT, limit);
        if (!(sinceFeedPostId.equals("0") || sinceFeedPostId.equals(""))) {
            requestParams.put(FEED_PARAM_SINCE_FEED_POST_ID, sinceFeedPostId);
        } else {
            // Reset to empty so the hash uses the same since-id the server sees: an omitted
            // since-id is empty in the signature.
            sinceFeedPostId = "";
        }
        requestParams.put(FEED_PARAM_SCRIPT_VERSION, "1");
        // The user id is taken only when exactly four params are given; a null fourth value is
        // skipped and userId stays empty in the hash.
        if (params.length == 4) {
            String currentUserId = (String)params[3];
            if (currentUserId != null) {
                requestParams.put(FEED_PARAM_USER_ID, currentUserId);
                userId = currentUserId;
            }
        }
        requestParams.put(FEED_PARAM_IS_FEATURED, showFeaturedFeedOnly ? "1" : "0");
        requestParams.put(FEED_PARAM_ONLY_FOLLOWING, onlyFollowing ? "1" : "0");
        // The search term is not part of the hash input.
        if (!searchTerm.trim().isEmpty()) {
            requestParams.put(FEED_PARAM_SEARCH_TERM, searchTerm);
        }

        // Example: limit "12", since "0" and no user give the hash input "12" followed directly by
        // the token.
        requestParams.put(FEED_PARAM_HASH, getMd5EncryptedString(limit + sinceFeedPostId + userId + Settings.LDP_FEED_SERVER_TOKEN, serverErrorData));
        // getMd5EncryptedString reports failure through serverErrorData; returning null here means
        // no request is sent with a missing hash.
        if (hasError(serverErrorData)) {
            return null;
        }
        requestResultStr = serverRequest.sendPost(url ,requestParams, serverErrorData);
        return requestResultStr;

    }

    /**
     * params: limit, sinceId, currentUserId, userId, all Strings, at least four required.
     * userPostsOnly is always 1. internalUserId is sent but kept out of the hash, which uses
     * limit, since-id and current user id as the general builder does.
     */
    private String sendRequestGetPostsFromFeedForUser(ServerScriptV1Request serverRequest, ServerScriptV1ErrorData serverErrorData, Object... params) {
        String url = Settings.LDP_FEED_GET_POSTS_SERVER_URL + FEED_ACTION_GET_POSTS;
        String limit = (String)params[0];
        String sinceId = (String)params[1];
        String currentUserId = (String)params[2]; //sent as userId
        String userId = (String)params[3]; //sent as internalUserId
        HashMap<String,String> requestParams = new HashMap<>();


        requestParams.put(FEED_PARAM_LIMIT, limit);
        String signatureSinceFeedPostId = "";
        // "0" and empty both omit the parameter and leave the signature part empty, matching the
        // general builder.
        if (!(sinceId.equals("0") || sinceId.equals(""))) {
            requestParams.put(FEED_PARAM_SINCE_FEED_POST_ID, sinceId);
            signatureSinceFeedPostId = sinceId;
        }
        requestParams.put(FEED_PARAM_SCRIPT_VERSION, "1");
        String signatureCurrentUserId = "";
        if (currentUserId != null) {
            requestParams.put(FEED_PARAM_USER_ID, currentUserId);
            signatureCurrentUserId = currentUserId;
        }
        requestParams.put(FEED_PARAM_SHOW_USER_POSTS_ONLY, "1");
        if (userId != null) {
            requestParams.put(FEED_PARAM_INTERNAL_USER_ID, userId);
        }

        requestParams.put(FEED_PARAM_HASH, getMd5EncryptedString(limit + signatureSinceFeedPostId + signatureCurrentUserId + Settings.LDP_FEED_SERVER_TOKEN, serverErrorData));

        if (hasError(serverErrorData)) {
            return null;
        }
        // Logs the full parameter map, hash included, only when Settings.DEBUG is true.
        if (Settings.DEBUG) MiscUtils.log("[FEED GETTING PERSONAL FEED] " + requestParams.toString(), true);
        String resultStr = serverRequest.sendPost(url ,requestParams, serverErrorData);
        return resultStr;
    }




    //** OTHER **//

    private void cancelCurrentTask() {
        // mServerRequest and mMutex come from the base class. Both the request object and the
        // AsyncTask are cancelled; cancel(true) also interrupts the task's thread if it is
        // running.
        if (mServerRequest != null) {
            mServerRequest.cancel();
        }

        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
            mCurrentTask = null;
        }

        // Cleared while holding mMutex, the lock object the base class provides for this field.
        synchronized(mMutex) {
            this.mServerRequest = null;
        }
    }
}
