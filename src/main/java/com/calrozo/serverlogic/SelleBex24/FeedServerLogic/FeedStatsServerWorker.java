/*
 * Sends feed post actions (like, report, delete, preset download count, single post fetch) to the
 * feed stats server, and checks the hashes in the server's answers. runTask turns a task code and
 * its untyped params into a ServerApiTaskDelegate and hands it to the inherited queue. Each
 * delegate's sendServerRequest builds a hash over the request fields and
 * Settings.LDP_FEED_SERVER_TOKEN, then posts it with the fields. Its checkResponseHash rebuilds a
 * hash from the reply's fields and marks the shared ServerScriptV1ErrorData failed on a mismatch.
 * All calls use the same script URL, with the action name appended.
 */
package com.calrozo.serverlogic.SelleBex24.FeedServerLogic;

import android.content.Context;

import com.calrozo.sellebex24constants.Settings;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.serverlogic.ServerScriptV1Logic.AbstractQueueServerScriptV1Worker;
import com.calrozo.serverlogic.ServerScriptV1Logic.AbstractServerScriptV1Worker;
import com.calrozo.serverlogic.ServerScriptV1Logic.ServerScriptV1ErrorData;
import com.calrozo.serverlogic.ServerScriptV1Logic.ServerScriptV1Request;
import com.calrozo.serverlogic.ServerWorker;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedStatsServerWorker extends AbstractQueueServerScriptV1Worker {

	// task codes
	public static final int TASK_PRESET_DOWNLOADED = 1;
	/**
	 * Task codes passed to runTask; getTaskByCode picks the delegate by these values, and any
	 * other value is rejected.
	 */
	public static final int TASK_LIKE_POST = 2;
	public static final int TASK_REPORT_POST = 3;
	public static final int TASK_CODE_GET_SINGLE_POST = 4;
	public static final int TASK_DELETE_POST = 5;

	/**
	 * JSON keys read from server replies in checkResponseHash; they are public so callers can read
	 * the same fields from the returned JSON.
	 */
	public static final String FEED_PARAM_IS_LIKED_BY_CURRENT_USER = "isLikedByUser";
	public static final String FEED_PARAM_CURRENT_COUNT_OF_LIKES = "countOfLikes";
	public static final String FEED_PARAM_CURRENT_COUNT_OF_DOWNLOADS = "countOfDownloads";
	public static final String FEED_PARAM_IS_CREATED_BY_CURRENT_USER = "isCreatedByUser";
	public static final String FEED_PARAM_IS_DELETED = "isDeleted";
	public static final String FEED_PARAM_REPORT_ID = "reportId";

	// request params
	private static final String FEED_ACTION_LIKE_POST = "likePost";
	/**
	 * Action names are appended to the server URL and also joined into the request hashes, so
	 * changing one changes both the endpoint and the hash.
	 */
	private static final String FEED_ACTION_PRESET_DOWNLOADED = "downloadPreset";
	private static final String FEED_ACTION_REPORT_POST = "reportPost";
	private static final String FEED_ACTION_DELETE_POST = "deletePost";
	private static final String FEED_ACTION_GET_SINGLE_POST = "getPost";

	/**
	 * Keys of the POST parameters; FEED_PARAM_POST_ID and FEED_PARAM_CUSTOM_PRESET_ID are also
	 * read back from replies.
	 */
	public static final String FEED_PARAM_POST_ID = "postId";
	public static final String FEED_PARAM_CUSTOM_PRESET_ID = "customPresetId";
	private static final String FEED_PARAM_HASH = "hash";
	private static final String FEED_PARAM_USER_ID = "userId";
	private static final String FEED_PARAM_SCRIPT_VERSION = "scriptVersion";


	public FeedStatsServerWorker(Context context) {
		super(context);
	}

	/**
	 * Unknown codes fail straight away through the listener with a developer error message and are
	 * never queued; known codes are queued together with their listener.
	 */
	@Override
	public void runTask(int taskCode, ServerWorker.OnTaskCompletedListener listener, Object... params) {
		AbstractServerScriptV1Worker.ServerApiTaskDelegate task = getTaskByCode(taskCode, params);
		if (task == null) {
			ServerScriptV1ErrorData errorData = new ServerScriptV1ErrorData();
			errorData.hasError = true;
			errorData.displayErrorMessage = "developer error: unknown task code " + taskCode;
			listener.onTaskFailed(errorData.displayErrorMessage, errorData);
			return;
		}
		addTaskToQueue(task, listener);
	}

	/**
	 * Each anonymous delegate captures the varargs params, and the matching sendRequest method
	 * reads them by position only when the queued task runs, so the array must keep the expected
	 * order and String types until then.
	 */
	@Override
	protected AbstractServerScriptV1Worker.ServerApiTaskDelegate getTaskByCode(int taskCode, Object... params) {
		switch (taskCode) {
			case TASK_PRESET_DOWNLOADED:
				return new ServerApiTaskDelegate() {
					@Override
					public String sendServerRequest(ServerScriptV1Request request, ServerScriptV1ErrorData error) {
						return sendRequestPresetDownloaded(request, error, params);
					}

					@Override
					public void checkResponseHash(JSONObject json, ServerScriptV1ErrorData error) throws JSONException{
						// Any missing or mistyped reply field is caught below and reported as a
						// hash failure rather than thrown.
						String customPresetId, postId, hashToCheck, hash;
						int newCount;

						try
						{
							customPresetId = json.getString(FEED_PARAM_CUSTOM_PRESET_ID);
							postId = json.getString(FEED_PARAM_POST_ID);
							newCount = json.getInt(FEED_PARAM_CURRENT_COUNT_OF_DOWNLOADS);
							hashToCheck = json.getString(FEED_PARAM_HASH);

						} catch (JSONException e) {
							MiscUtils.log("[FEED STATS] Malformed JSON returned for post download stat request", true);
							error.hasError = true;
							error.displayErrorMessage = "Hash check has failed";
							return;
						}

						// Calculate hash
						hash = customPresetId + postId + newCount + Settings.LDP_FEED_SERVER_TOKEN;
						// The reply hash is the preset id, then the post id, then the download
						// count as decimal text, then the token; e.g. "c7", "p9" and 42 give
						// "c7p942" followed by the token.
						String md5Hash = getMd5EncryptedString(hash, error);

						// Compare hashes
						if (!md5Hash.equals(hashToCheck)) {
							MiscUtils.log("[FEED STATS] Error checking returned hash: "
									+ hashToCheck + " with calculated hash: " + md5Hash, true);
							error.hasError = true;
							error.displayErrorMessage = "Hash check has failed";
						}
					}
				};
			case TASK_LIKE_POST:
				// Like toggling: the reply carries the new like count and whether the user now
				// likes the post.
				return new ServerApiTaskDelegate() {
					@Override
					public String sendServerRequest(ServerScriptV1Request request, ServerScriptV1ErrorData error) {
						return sendRequestLikePost(request, error, params);
					}

					@Override
					public void checkResponseHash(JSONObject json, ServerScriptV1ErrorData error) throws JSONException{
						String postId, hash, hashToCheck;
						int newCount, isLiked;

						try
						{
							newCount = json.getInt(FEED_PARAM_CURRENT_COUNT_OF_LIKES);
							isLiked = json.getInt(FEED_PARAM_IS_LIKED_BY_CURRENT_USER);
							postId = json.getString(FEED_PARAM_POST_ID);
							hashToCheck = json.getString(FEED_PARAM_HASH);

						} catch (JSONException e) {
							MiscUtils.log("[FEED STATS] Malformed JSON returned for like request", true);
							error.hasError = true;
							error.displayErrorMessage = "Hash check has failed";
							return;
						}

						// Calculate hash
						hash = postId + isLiked + newCount + Settings.LDP_FEED_SERVER_TOKEN;
						String md5Hash = getMd5EncryptedString(hash, error);

						// Compare hashes
						if (!md5Hash.equals(hashToCheck)) {
							MiscUtils.log("[FEED STATS] Error checking returned hash: "
									+ hashToCheck + " with calculated hash: " + md5Hash, true);
							error.hasError = true;
							error.displayErrorMessage = "Hash check has failed";
						}
					}
				};
			case TASK_REPORT_POST:
				// Report reply carries the id the server gave the report, which joins the hash.
				return new ServerApiTaskDelegate() {
					@Override
					public String sendServerRequest(ServerScriptV1Request request, ServerScriptV1ErrorData error) {
						return sendRequestReportPost(request, error, params);
					}

					@Override
					public void checkResponseHash(JSONObject json, ServerScriptV1ErrorData error) throws JSONException{
						String postId, hash, hashToCheck, reportId;

						try
						{
							postId = json.getString(FEED_PARAM_POST_ID);
							reportId = json.getString(FEED_PARAM_REPORT_ID);
							hashToCheck = json.getString(FEED_PARAM_HASH);

						} catch (JSONException e) {
							MiscUtils.log("[FEED STATS] Malformed JSON returned for post report request", true);
							error.hasError = true;
							error.displayErrorMessage = "Hash check has failed";
							return;
						}

						// Calculate hash
						hash = postId + reportId + Settings.LDP_FEED_SERVER_TOKEN;
						// Reply hash for a report is postId then reportId then the token, with no
						// user id.
						String md5Hash = getMd5EncryptedString(hash, error);

						// Compare hashes
						if (!md5Hash.equals(hashToCheck)) {
							MiscUtils.log("[FEED STATS] Error checking returned hash: "
									+ hashToCheck + " with calculated hash: " + md5Hash, true);
							error.hasError = true;
							error.displayErrorMessage = "Hash check has failed";
						}
					}
				};
			case TASK_DELETE_POST:
				// Delete reply echoes the user id and a deleted flag read as an int.
				return new ServerApiTaskDelegate() {
					@Override
					public String sendServerRequest(ServerScriptV1Request request, ServerScriptV1ErrorData error) {
						return sendRequestDeletePost(request, error, params);
					}

					@Override
					public void checkResponseHash(JSONObject json, ServerScriptV1ErrorData error) throws JSONException{
						String postId, hash, hashToCheck, userId;
						int isDeleted;

						try
						{
							postId = json.getString(FEED_PARAM_POST_ID);
							userId = json.getString(FEED_PARAM_USER_ID);
							isDeleted = json.getInt(FEED_PARAM_IS_DELETED);
							hashToCheck = json.getString(FEED_PARAM_HASH);

						} catch (JSONException e) {
							MiscUtils.log("[FEED STATS] Malformed JSON returned for post delete request", true);
							error.hasError = true;
							error.displayErrorMessage = "Hash check has failed";
							return;
						}

						// Calculate hash
						hash = userId + postId + isDeleted + Settings.LDP_FEED_SERVER_TOKEN;
						// Reply hash order is userId, postId, isDeleted, token; it differs from
						// the request hash order.
						String md5Hash = getMd5EncryptedString(hash, error);

						// Compare hashes
						if (!md5Hash.equals(hashToCheck)) {
							MiscUtils.log("[FEED STATS] Error checking returned hash: "
									+ hashToCheck + " with calculated hash: " + md5Hash, true);
							error.hasError = true;
							error.displayErrorMessage = "Hash check has failed";
						}
					}
				};
			case TASK_CODE_GET_SINGLE_POST:
					// The single post reply is passed on without any hash check, so its content is
					// taken as returned.
					return new ServerApiTaskDelegate() {
					@Override
					public String sendServerRequest(ServerScriptV1Request request, ServerScriptV1ErrorData error) {
						return sendRequestGetSinglePostFromFeed(request, error, params);
					}

					@Override
					public void checkResponseHash(JSONObject json, ServerScriptV1ErrorData error) throws JSONException{
						// no hash check for this response
						return;
					}
				};
		// A null delegate is what lets runTask report an unknown code.
		default:
			return null;
		}
	}
	
	/**
	 * Installs the feed stats error parser into the inherited mErrorParser field.
	 */
	@Override
	protected void initErrorParser()
	{
		mErrorParser = new FeedStatsScriptV1ErrorParser();
	}

	// Request server to like the post
	private String sendRequestLikePost(ServerScriptV1Request request, ServerScriptV1ErrorData error, Object... params) {

		// The action doubles as the URL suffix and as part of the hash.
		String action = FEED_ACTION_LIKE_POST;
		String url =  Settings.LDP_FEED_POSTS_STATS_SERVER_URL + action;

		// params[0] must be the user id and params[1] the post id, both Strings, or the cast
		// fails.
		String userId = (String) params[0];
		String postId = (String) params[1];

		// Calculate hash
		String hash = userId + action + postId + Settings.LDP_FEED_SERVER_TOKEN;
		// Request hash order is userId, action, postId, token; e.g. "u1" and "p9" hash
		// "u1likePostp9" plus the token.
		String md5Hash = getMd5EncryptedString(hash, error);

		// Quit in case of error
		if (hasError(error)) return null;

		// Add parameters to request
		HashMap<String, String> params_hashmap = new HashMap<>();
		params_hashmap.put(FEED_PARAM_HASH, md5Hash);
		params_hashmap.put(FEED_PARAM_USER_ID, userId);
		params_hashmap.put(FEED_PARAM_POST_ID, postId);
		params_hashmap.put(FEED_PARAM_SCRIPT_VERSION, "1");

		MiscUtils.log("[FEED SENDING LIKE REQUEST] " + params_hashmap.toString(), true);

		String response_json = request.sendPost(url, params_hashmap, error);
		return response_json;
	}

	// Request server to increase download count
	private String sendRequestPresetDownloaded(ServerScriptV1Request request, ServerScriptV1ErrorData error, Object... params) {
		// Download count request for a preset rather than a post; the user id is sent but not
		// hashed.
		String action = FEED_ACTION_PRESET_DOWNLOADED;
		String url =  Settings.LDP_FEED_POSTS_STATS_SERVER_URL + action;
		// params[0] is the user id and params[1] the custom preset id.
		String userId = (String)params[0];
		String customPresetId = (String) params[1];

		// Calculate hash
		String hash = action + customPresetId + Settings.LDP_FEED_SERVER_TOKEN;
		// The hash covers only the action and preset id, e.g. "downloadPresetc7" plus the token.
		String md5Hash = getMd5EncryptedString(hash, error);

		// Quit in case of error
		if (hasError(error)) return null;

		// Add parameters to request
		HashMap<String, String> params_hashmap = new HashMap<>();
		params_hashmap.put(FEED_PARAM_HASH, md5Hash);
		params_hashmap.put(FEED_PARAM_USER_ID, userId);
		params_hashmap.put(FEED_PARAM_CUSTOM_PRESET_ID, customPresetId);
		params_hashmap.put(FEED_PARAM_SCRIPT_VERSION, "1");

		MiscUtils.log("[FEED SENDING DOWNLOADED REQUEST] " + params_hashmap.toString(), true);

		String response_json = request.sendPost(url, params_hashmap, error);
		return response_json;
	}

	// Request server to report the post
	private String sendRequestReportPost(ServerScriptV1Request request, ServerScriptV1ErrorData error, Object... params) {

		// Report request; the user id may be empty for a report sent without one.
		String action = FEED_ACTION_REPORT_POST;
		String url =  Settings.LDP_FEED_POSTS_STATS_SERVER_URL + action;

		// params[0] is the user id and params[1] the post id; userId must not be null because
		// isEmpty is called on it.
		String userId = (String) params[0];
		String postId = (String) params[1];

		// Calculate hash
		String hash = action + postId + Settings.LDP_FEED_SERVER_TOKEN;
		String md5Hash = getMd5EncryptedString(hash, error);

		// Quit in case of error
		if (hasError(error)) return null;

		// Add parameters to request
		HashMap<String, String> params_hashmap = new HashMap<>();
		params_hashmap.put(FEED_PARAM_HASH, md5Hash);

		// An empty user id is left out of the request entirely instead of being sent as an empty
		// value.
		if (!userId.isEmpty())
			params_hashmap.put(FEED_PARAM_USER_ID, userId);

		params_hashmap.put(FEED_PARAM_POST_ID, postId);
		params_hashmap.put(FEED_PARAM_SCRIPT_VERSION, "1");

		MiscUtils.log("[FEED SENDING REPORT REQUEST] " + params_hashmap.toString(), true);

		String response_json = request.sendPost(url, params_hashmap, error);
		return response_json;
	}

	// Request server to delete the post
	private String sendRequestDeletePost(ServerScriptV1Request request, ServerScriptV1ErrorData error, Object... params) {

		// Delete request; it uses the same parameter order as the like request.
		String action = FEED_ACTION_DELETE_POST;
		String url =  Settings.LDP_FEED_POSTS_STATS_SERVER_URL + action;

		String userId = (String) params[0];
		String postId = (String) params[1];

		// Calculate hash
		String hash = userId + action + postId + Settings.LDP_FEED_SERVER_TOKEN;
		// userId joins the hash even when it is empty and not sent; an empty id adds nothing,
		// giving "deletePostp9" plus the token.
		String md5Hash = getMd5EncryptedString(hash, error);

		// Quit in case of error
		if (hasError(error)) return null;

		// Add parameters to request
		HashMap<String, String> params_hashmap = new HashMap<>();
		params_hashmap.put(FEED_PARAM_HASH, md5Hash);

		// The user id is sent only when non-empty, matching the report request.
		if (!userId.isEmpty())
			params_hashmap.put(FEED_PARAM_USER_ID, userId);

		params_hashmap.put(FEED_PARAM_POST_ID, postId);
		params_hashmap.put(FEED_PARAM_SCRIPT_VERSION, "1");

		MiscUtils.log("[FEED SENDING DELETE REQUEST] " + params_hashmap.toString(), true);

		String response_json = request.sendPost(url, params_hashmap, error);
		return response_json;
	}

	// Request server to find and return a post from feed
	private String sendRequestGetSinglePostFromFeed(ServerScriptV1Request request, ServerScriptV1ErrorData error, Object... params) {

		// Fetches one post by id; the user id is optional here too.
		String action = FEED_ACTION_GET_SINGLE_POST;
		String url =  Settings.LDP_FEED_POSTS_STATS_SERVER_URL + action;

		// Order here is reversed from the other requests: params[0] is the post id and params[1]
		// the user id.
		String postId = (String) params[0];
		String userId = (String) params[1];

		// The hash covers only the action and post id, so the optional user id does not change it.
		String hash = action + postId + Settings.LDP_FEED_SERVER_TOKEN;

		// Add parameters to request; user id only when given
		HashMap<String, String> params_hashmap = new HashMap<>();
		params_hashmap.put(FEED_PARAM_SCRIPT_VERSION, "1");
		params_hashmap.put(FEED_PARAM_POST_ID, postId);

		// An empty user id is not sent.
		if (userId.length() > 0)
			params_hashmap.put(FEED_PARAM_USER_ID, userId);

		// Calculate hash token
		String md5Hash = getMd5EncryptedString(hash, error);
		// The hash is stored before the error check below, but an error still returns null before
		// anything is sent.
		params_hashmap.put(FEED_PARAM_HASH, md5Hash);

		if (hasError(error)) return null;

		MiscUtils.log("[FEED GETTING SINGLE POST] " + params_hashmap.toString(), true);

		// The raw response text is returned for the caller to parse; the delegate above runs no
		// hash check on it.
		String response_json = request.sendPost(url, params_hashmap, error);

		return response_json;
	}
}
