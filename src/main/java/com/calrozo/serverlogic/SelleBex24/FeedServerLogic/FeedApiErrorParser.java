/*
 * Turns the error block of a feed-script JSON response into fields of a ServerScriptV1ErrorData.
 * It sets the error flag, copies message, details and code, and maps the code to a readable
 * display message. FeedServerWorker installs it as its error parser, so it runs on feed responses.
 */
package com.calrozo.serverlogic.SelleBex24.FeedServerLogic;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.serverlogic.ErrorParser;
import com.calrozo.serverlogic.ServerErrorData;
import com.calrozo.serverlogic.ServerScriptV1Logic.ServerScriptV1ErrorData;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedApiErrorParser implements ErrorParser {

    /**
     * Codes are compared as exact strings, so "02" or " 2" falls to the default case.
     */
    private static final String ERROR_CODE_LIMIT_NOT_PASSED = "2";
    private static final String ERROR_CODE_WRONG_SCRIPT_VERSION = "16";
    private static final String ERROR_CODE_INVALID_HASH = "32";
    private static final String ERROR_CODE_WRONG_ACTION = "64";

    /**
     * The caller must pass a ServerScriptV1ErrorData, or the cast throws ClassCastException.
     * Without an "error" key nothing is written, so the fields keep whatever they held before.
     */
    @Override
    public void parseServerResponse(JSONObject jsonResponse, ServerErrorData serverErrorData) throws JSONException {
        //if there is error block in response json - parse error data
        ServerScriptV1ErrorData errorData = (ServerScriptV1ErrorData)serverErrorData;


        if (jsonResponse.has("error")) {

            MiscUtils.log("[FEED] Server returned error: " + jsonResponse, true);

            // Set before the sub-fields are read, so a getJSONObject or getString failure below
            // still leaves the data flagged as an error.
            errorData.hasError = true;
            JSONObject errorJsonNode = jsonResponse.getJSONObject("error");

            if (errorJsonNode.has("message")) {
                errorData.serverErrorMessage = errorJsonNode.getString("message");
            }
            if (errorJsonNode.has("details")) {
                errorData.serverErrorDetails = errorJsonNode.getString("details");
            }
            if (errorJsonNode.has("code")) {
                errorData.serverErrorCode = errorJsonNode.getString("code");


                //generate pretty error message to display
                switch (errorData.serverErrorCode) {
                    // Example: code "32" gives "invalid hash 32"; code "99" gives "unknown error
                    // code 99".
                    case ERROR_CODE_LIMIT_NOT_PASSED:
                        errorData.displayErrorMessage = "limit not passed " + errorData.serverErrorCode;
                        break;
                    case ERROR_CODE_INVALID_HASH:
                        errorData.displayErrorMessage = "invalid hash " + errorData.serverErrorCode;
                        break;
                    case ERROR_CODE_WRONG_SCRIPT_VERSION:
                        errorData.displayErrorMessage = "wrong script version " + errorData.serverErrorCode;
                        break;
                    case ERROR_CODE_WRONG_ACTION:
                        errorData.displayErrorMessage = "wrong action " + errorData.serverErrorCode;
                        break;
                    default:
                        errorData.displayErrorMessage = "unknown error code " + errorData.serverErrorCode;
                }
            }

            // If the block had no code, displayErrorMessage was not set here and the log shows its
            // earlier value.
            MiscUtils.log("[FeedApiErrorParser] " + errorData.displayErrorMessage, true);
        }
    }
}
