/*
 * Queues two user-API requests about another user: fetching that user's profile data, and paging
 * through their followings, followers or suggestions. runTask turns a task code into a
 * ServerApiTaskDelegate through getTaskByCode and hands it, with the listener, to the inherited
 * queue. When the queue runs the delegate, sendServerRequest builds the POST parameters plus an
 * MD5 hash and sends them, and checkResponseHash then checks the reply. Callers pass positional
 * params that the matching send method casts, and both tasks share the UserApiV1ErrorParser set in
 * initErrorParser.
 */
package com.calrozo.serverlogic.SelleBex24.ForeignUserProfileServerLogic;

import android.content.Context;

import com.calrozo.sellebex24constants.Settings;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.serverlogic.SelleBex24.UserApiServerLogic.UserApiV1ErrorParser;
import com.calrozo.serverlogic.ServerScriptV1Logic.AbstractQueueServerScriptV1Worker;
import com.calrozo.serverlogic.ServerScriptV1Logic.AbstractServerScriptV1Worker;
import com.calrozo.serverlogic.ServerScriptV1Logic.ServerScriptV1ErrorData;
import com.calrozo.serverlogic.ServerScriptV1Logic.ServerScriptV1Request;
import com.calrozo.serverlogic.ServerWorker;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caller-facing task codes map to server action names below, and each code selects one anonymous
 * delegate in getTaskByCode.
 */
public class ForeignUserProfileServerWorker extends AbstractQueueServerScriptV1Worker {

    //task codes
    public static final int TASK_CODE_GET_USER_PROFILE_DATA = 1;
    /**
     * The profile task expects the params userId and internalId as Strings, and either may be null
     * or empty. The users task also expects usersType, limit and sinceUserId, and the last two
     * must be boxed Integers because the int casts unbox them.
     */
    public static final int TASK_CODE_GET_USERS = 2;

    /**
     * Action names are appended to the API URL and are also mixed into each request hash, so
     * renaming one changes both the endpoint and the hash the server must reproduce.
     */
    private static final String ACTION_GET_USER_PROFILE_DATA = "getUserProfileData";
    private static final String ACTION_GET_USERS = "getUsers";

    //for action ACTION_GET_USERS
    public static final String USER_TYPE_FOLLOWINGS = "followings";
    /**
     * These values are sent verbatim as the usersType parameter and are hashed. Nothing here
     * checks that a caller passes one of these three.
     */
    public static final String USER_TYPE_SUGGESTIONS = "suggestions";
    public static final String USER_TYPE_FOLLOWRES = "followers";

    public ForeignUserProfileServerWorker(Context context) {
        super(context);
    }

    /**
     * An unknown code fails at once through the listener on the calling thread and is never
     * queued. A known code is queued with its listener, so the request only runs when the queue
     * reaches it.
     */
    @Override
    public void runTask(int taskCode, ServerWorker.OnTaskCompletedListener listener, Object... objects) {
        AbstractServerScriptV1Worker.ServerApiTaskDelegate worker = getTaskByCode(taskCode, objects);

        if (worker == null) {
            //developer error: unknown task code
            ServerScriptV1ErrorData errorData = new ServerScriptV1ErrorData();
            errorData.hasError = true;
            errorData.displayErrorMessage = "developer error: unknown task code " + taskCode;
            listener.onTaskFailed(errorData.displayErrorMessage, errorData);
            return;
        }

        addTaskToQueue(worker, listener);
    }

    /**
     * The returned delegates capture the params array, so its elements are read and cast only when
     * sendServerRequest runs, not here. Each case returns, so nothing falls through, and null
     * tells runTask the code is unknown.
     */
    @Override
    protected AbstractServerScriptV1Worker.ServerApiTaskDelegate getTaskByCode(int taskCode, Object... params) {
        switch (taskCode) {
            //get user profile data task
            case TASK_CODE_GET_USER_PROFILE_DATA:
                return new AbstractServerScriptV1Worker.ServerApiTaskDelegate() {
                    @Override
                    public String sendServerRequest(ServerScriptV1Request request, ServerScriptV1ErrorData errorData) {
                        return sendGetForeignUserProfileRequest(request, errorData, params);
                    }

                    @Override
                    public void checkResponseHash(JSONObject jsonObject, ServerScriptV1ErrorData errorData) throws JSONException {
                        // The expected hash is rebuilt from the local user id, two fields of the
                        // reply and the shared token, in that order.
                        String localUserId = LocalUserData.getId();

                        // A missing internalUserId or countOfPublicPosts adds an empty string to
                        // the hash source instead of failing. Only a missing hash field raises
                        // JSONException.
                        String returnedInternalUserId = "";
                        String returnedCountOfPublicPosts = "";
                        String returnedHash = "";

                        try {
                            if (jsonObject.has("internalUserId")) {
                                returnedInternalUserId = jsonObject.getString("internalUserId");
                            }
                            if (jsonObject.has("countOfPublicPosts")) {
                                returnedCountOfPublicPosts = jsonObject.getString("countOfPublicPosts");
                            }
                            // getString throws when hash is absent, and the catch turns that into
                            // a failed hash check instead of letting it propagate.
                            returnedHash = jsonObject.getString("hash");
                        } catch (JSONException e) {
                            MiscUtils.log("[ForeignUserProfileServerWorker] Malformed JSON returned for post report request", true);
                            errorData.hasError = true;
                            errorData.displayErrorMessage = "Hash check has failed";
                            return;
                        }

                        // The parts are joined without separators. For local id 7, internalUserId
                        // 42 and countOfPublicPosts 3, the source is "7423" followed by the token.
                        String sourceStringToHash = localUserId + returnedInternalUserId + returnedCountOfPublicPosts + Settings.LDP_SECRET_SERVER_TOKEN;

                        String correctHash = getMd5EncryptedString(sourceStringToHash, errorData);

                        // A mismatch only sets the error fields and logs both hashes; it does not
                        // throw.
                        if (!correctHash.equals(returnedHash)) {
                            MiscUtils.log("[ForeignUserProfileServerWorker] Error checking returned hash: " + returnedHash + " with calculated hash: "
                                    + correctHash, true);
                            errorData.hasError = true;
                            errorData.displayErrorMessage = "Hash check has failed";
                        }
                    }
                };
                //get users task
            case TASK_CODE_GET_USERS:
                return new AbstractServerScriptV1Worker.ServerApiTaskDelegate() {
                    @Override
                    public String sendServerRequest(ServerScriptV1Request request, ServerScriptV1ErrorData errorData) {
                        return sendGetUsersRequest(request, errorData, params);
                    }

                    // Replies to the users task are accepted without any hash verification.
                    @Override
                    public void checkResponseHash(JSONObject jsonObject, ServerScriptV1ErrorData errorData) throws JSONException {
                        //no hash check for this response
                    }
                };
            default:
                return null;
        }
    }

    @Override
    protected void initErrorParser() {
        // Both tasks post to the same user API base URL, so one parser for its error codes serves
        // both.
        mErrorParser = new UserApiV1ErrorParser();
    }

    /*
     Get user profile data by userId or internalUserId
     */
    private String sendGetForeignUserProfileRequest(ServerScriptV1Request request, ServerScriptV1ErrorData errorData, Object... params) {
        // The URL is the user API base plus the action name.
        String destinationURL = Settings.LDP_USER_API_SERVER_WORKER_URL + ACTION_GET_USER_PROFILE_DATA;

        // These casts throw ClassCastException if the first two params are not Strings (null is
        // allowed). Indexing throws ArrayIndexOutOfBoundsException if fewer than two params are
        // passed.
        String userId = (String) params[0];
        String internalId = (String) params[1];

        Map<String, String> postParams = new HashMap<String, String>();

//        Script version. Current = 1
        postParams.put("scriptVersion", "1");

        // internalUserId is sent but never hashed; only a non-empty userId, the action name and
        // the token are. For example, userId "42" gives "42getUserProfileData" plus the token,
        // while an empty userId gives just the action name plus the token.
        String sourceStringToHash = "";

//        User ID on the server, sent only if not empty
        if (userId != null && !userId.isEmpty()) {
            postParams.put("userId", userId);
            sourceStringToHash += userId;
        }
// Internal User ID on the server, sent only if not empty
        if (internalId != null && !internalId.isEmpty()) {
            postParams.put("internalUserId", internalId);
        }

//        MD5 encrypted string (represented in hexadecimal format). The string for encryption consists of the following parameters:
        sourceStringToHash += ACTION_GET_USER_PROFILE_DATA + Settings.LDP_SECRET_SERVER_TOKEN;

        //        Hash of source string
        postParams.put("hash", getMd5EncryptedString(sourceStringToHash, errorData));

        // This is checked after hashing, so an error recorded in errorData makes the method return
        // null before any network call.
        if (hasError(errorData)) {
            return null;
        }

        return request.sendPost(destinationURL, postParams, errorData);
    }

    /*
     Get users of the given type (followings, followers or suggestions)
     */
    private String sendGetUsersRequest(ServerScriptV1Request request, ServerScriptV1ErrorData errorData, Object... params) {

        //delay before sending the request
        try {
            // This blocks the worker thread for six seconds on every call. An interrupt is only
            // printed, the interrupted flag is not restored, and the request still goes ahead.
            Thread.sleep(6000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String destinationURL = Settings.LDP_USER_API_SERVER_WORKER_URL + ACTION_GET_USERS;

        String userId = (String) params[0];
        String internalId = (String) params[1];
        // usersType is put and hashed as given. A null value puts null into the map and the text
        // "null" into the hash source.
        String usersType = (String) params[2];
        int limit = (int) params[3];
        int sinceUserId = (int) params[4];

        Map<String, String> postParams = new HashMap<String, String>();

//        Script version. Current = 1
        postParams.put("scriptVersion", "1");

        // The hash source is userId (if non-empty), then the action, usersType, limit, sinceUserId
        // (if non-zero) and the token. For example, userId "42", followers, limit 20 and
        // sinceUserId 0 give "42getUsersfollowers20" plus the token, and sinceUserId 150 gives
        // "42getUsersfollowers20150" plus the token.
        String sourceStringToHash = "";

//        User ID on the server, sent only if not empty
        if (userId != null && !userId.isEmpty()) {
            postParams.put("userId", userId);
            sourceStringToHash += userId;
        }
// Internal User ID on the server, sent only if not empty
        if (internalId != null && !internalId.isEmpty()) {
            postParams.put("internalUserId", internalId);
        }
        //followings, followers or suggestions

        postParams.put("usersType", usersType);

        // limit is always sent, even when it is zero or negative.
        postParams.put("limit", "" + limit);

//        load users since this userId, omitted if 0
        if (sinceUserId != 0) {
            // Zero means "no cursor" here, so both this parameter and its part of the hash are
            // left out, and the two must stay in step.
            postParams.put("sinceUserId", "" + sinceUserId);
        }

//        MD5 encrypted string (represented in hexadecimal format). The string for encryption consists of the following parameters:
        sourceStringToHash += ACTION_GET_USERS + usersType + limit + (sinceUserId != 0 ? sinceUserId : "") + Settings.LDP_SECRET_SERVER_TOKEN;

        //        Hash of source string
        postParams.put("hash", getMd5EncryptedString(sourceStringToHash, errorData));

        // As in the profile request, an error recorded while hashing returns null instead of
        // posting.
        if (hasError(errorData)) {
            return null;
        }

        return request.sendPost(destinationURL, postParams, errorData);
    }
}
