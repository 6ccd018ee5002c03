/*
 * Fills a ServerScriptV1ErrorData from the error block of a script response, copying message,
 * details and code and mapping the code to a display message. It follows the same steps as
 * FeedApiErrorParser but with its own code table. In that table "2" means a missing userId and
 * "32" a missing user, rather than a limit or hash error.
 */
package com.calrozo.serverlogic.SelleBex24.FeedServerLogic;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.serverlogic.ErrorParser;
import com.calrozo.serverlogic.ServerErrorData;
import com.calrozo.serverlogic.ServerScriptV1Logic.ServerScriptV1ErrorData;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedStatsScriptV1ErrorParser implements ErrorParser {

    /**
     * Codes are powers of two matched as exact strings; "8" is the hash error here, unlike "32" in
     * the feed parser.
     */
    private static final String ERROR_CODE_FEED_POST_NO_USER_ID = "2";
    private static final String ERROR_CODE_USER_ACCOUNT_INVALID_HASH = "8";
    private static final String ERROR_CODE_FEED_POST_NOT_ALLOWED_ACTION = "4";
    private static final String ERROR_CODE_USER_ACCOUNT_WRONG_SCRIPT_VERSION = "16";
    private static final String ERROR_CODE_USER_ACCOUNT_NO_USER_DATA = "32";
    private static final String ERROR_CODE_FEED_POST_NO_FEED_POST_DATA = "64";
    private static final String ERROR_CODE_FEED_POST_NO_CUSTOM_PRESET_DATA = "128";
    private static final String ERROR_CODE_FEED_POST_CREATED_BY_ANOTHER_USER = "256";

    /**
     * serverErrorData must be a ServerScriptV1ErrorData or the cast throws ClassCastException; a
     * response without "error" leaves it untouched.
     */
    @Override
    public void parseServerResponse(JSONObject jsonResponse, ServerErrorData serverErrorData) throws JSONException {
        //if there is error block in response json - parse error data
        ServerScriptV1ErrorData errorData = (ServerScriptV1ErrorData)serverErrorData;


        if (jsonResponse.has("error")) {

            MiscUtils.log("[FEED] Server returned error: " + jsonResponse, true);

            // The flag is set first, so a malformed error block that makes getJSONObject or
            // getString throw still leaves hasError true.
            errorData.hasError = true;
            JSONObject errorJsonNode = jsonResponse.getJSONObject("error");

            if (errorJsonNode.has("message")) {
                errorData.serverErrorMessage = errorJsonNode.getString("message");
            }
            if (errorJsonNode.has("details")) {
                errorData.serverErrorDetails = errorJsonNode.getString("details");
            }
            // Without a code the switch is skipped and displayErrorMessage keeps its prior value.
            if (errorJsonNode.has("code")) {
                errorData.serverErrorCode = errorJsonNode.getString("code");


                //generate pretty error message to display
                switch (errorData.serverErrorCode) {
                    // Example: code "256" yields "post doesn't belong to current user 256".
                    case ERROR_CODE_FEED_POST_NO_USER_ID:
                        errorData.displayErrorMessage = "userId param not passed " + errorData.serverErrorCode;
                        break;

                    case ERROR_CODE_USER_ACCOUNT_INVALID_HASH:
                        errorData.displayErrorMessage = "invalid hash " + errorData.serverErrorCode;

                        break;

                    case ERROR_CODE_FEED_POST_NOT_ALLOWED_ACTION:
                        errorData.displayErrorMessage = "action not allowed" + errorData.serverErrorCode;

                        break;

                    case ERROR_CODE_USER_ACCOUNT_WRONG_SCRIPT_VERSION:
                        errorData.displayErrorMessage = "wrong script version " + errorData.serverErrorCode;

                        break;

                    case ERROR_CODE_USER_ACCOUNT_NO_USER_DATA:
                        errorData.displayErrorMessage = "user not found by id " + errorData.serverErrorCode;

                        break;

                    case ERROR_CODE_FEED_POST_NO_FEED_POST_DATA:
                        errorData.displayErrorMessage = "feed not found by id " + errorData.serverErrorCode;

                        break;

                    case ERROR_CODE_FEED_POST_NO_CUSTOM_PRESET_DATA:
                        errorData.displayErrorMessage = "custom preset not found by id " + errorData.serverErrorCode;

                        break;

                    case ERROR_CODE_FEED_POST_CREATED_BY_ANOTHER_USER:
                        errorData.displayErrorMessage = "post doesn't belong to current user " + errorData.serverErrorCode;
                        break;

                    // Any code outside the table, such as "1", gives "unknown error code 1".
                    default:
                        errorData.displayErrorMessage = "unknown error code " + errorData.serverErrorCode;
                }
            }

            // Logged with the same tag string as FeedApiErrorParser.
            MiscUtils.log("[FeedApiErrorParser] " + errorData.displayErrorMessage, true);
        }
    }
}
